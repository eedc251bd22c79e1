// Stand-in for Minecraft (not served): what a level records about itself (weather...).
package net.minecraft.world.level.storage;

public interface LevelData {
    boolean isRaining();
    boolean isThundering();
    boolean isHardcore();
    void setRaining(boolean raining);
}
