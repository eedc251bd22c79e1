// Stand-in for Minecraft (not served): the profiler that times the sections of a tick (nothing is timed here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {

    ProfilerFiller EMPTY = new ProfilerFiller() {};

    default void push(String name) {}

    default void pop() {}
}
