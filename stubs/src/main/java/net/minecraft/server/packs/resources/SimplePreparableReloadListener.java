// Stand-in for Minecraft (not served): a reload listener that prepares a value, then applies it.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {

    @Override
    public final CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepProfiler,
                                                ProfilerFiller applyProfiler, Executor background, Executor game) {
        return CompletableFuture.supplyAsync(() -> prepare(manager, prepProfiler), background)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(v -> apply(v, manager, applyProfiler), game);
    }

    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);
}
