// Stand-in for Minecraft (not served): a reload listener that only needs the new resource manager.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {

    void onResourceManagerReload(ResourceManager manager);

    @Override
    default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepProfiler,
                                           ProfilerFiller applyProfiler, Executor background, Executor game) {
        return barrier.wait(null).thenRunAsync(() -> onResourceManagerReload(manager), game);
    }
}
