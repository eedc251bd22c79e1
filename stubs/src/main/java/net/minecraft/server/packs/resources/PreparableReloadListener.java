// Stand-in for Minecraft (not served): something reloaded with the packs: it prepares in the background, then applies.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {

    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepProfiler,
                                   ProfilerFiller applyProfiler, Executor background, Executor game);

    default String getName() { return getClass().getSimpleName(); }

    /** Where the preparations of all the listeners wait for each other before any applies. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T prepared);
    }
}
