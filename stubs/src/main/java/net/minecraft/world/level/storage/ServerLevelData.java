// Stand-in for Minecraft (not served): the server's record of a level: weather and its timers.
package net.minecraft.world.level.storage;

/**
 * Only the weather members of the game's interface are declared; the game's also covers level
 * name, game rules and day time.
 */
public interface ServerLevelData extends LevelData {
    void setThundering(boolean thundering);
    int getRainTime();
    void setRainTime(int t);
    int getThunderTime();
    void setThunderTime(int t);
    int getClearWeatherTime();
    void setClearWeatherTime(int t);

    /** The plain record a level starts with. */
    class Simple implements ServerLevelData {
        private boolean raining, thundering, hardcore;
        private int rainTime, thunderTime, clearTime;

        @Override public boolean isRaining() { return raining; }
        @Override public boolean isThundering() { return thundering; }
        @Override public boolean isHardcore() { return hardcore; }
        @Override public void setRaining(boolean r) { raining = r; }
        @Override public void setThundering(boolean t) { thundering = t; }
        @Override public int getRainTime() { return rainTime; }
        @Override public void setRainTime(int t) { rainTime = t; }
        @Override public int getThunderTime() { return thunderTime; }
        @Override public void setThunderTime(int t) { thunderTime = t; }
        @Override public int getClearWeatherTime() { return clearTime; }
        @Override public void setClearWeatherTime(int t) { clearTime = t; }
    }
}
