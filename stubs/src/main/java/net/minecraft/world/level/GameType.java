// Stand-in for Minecraft (not served): a game mode.
package net.minecraft.world.level;

public enum GameType implements net.minecraft.util.StringRepresentable {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public int getId() { return ordinal(); }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public boolean isCreative() { return this == CREATIVE; }
    public static GameType byId(int id) { return id >= 0 && id < values().length ? values()[id] : SURVIVAL; }
    public static GameType byName(String n) { for (GameType g : values()) if (g.getName().equals(n)) return g; return SURVIVAL; }
    @Override public String getSerializedName() { return getName(); }
}
