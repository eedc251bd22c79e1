// Stand-in for Minecraft (not served): the part of a tick elapsed when a frame is drawn.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
        @Override public float getGameTimeDeltaPartialTick(boolean b) { return 1f; }
        @Override public float getGameTimeDeltaTicks() { return 1f; }
    };

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getGameTimeDeltaTicks();
}
