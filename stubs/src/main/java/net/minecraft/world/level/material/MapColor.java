// Stand-in for Minecraft (not served): the colour of a block on maps.
package net.minecraft.world.level.material;

public class MapColor {

    /**
     * Only a few of the game's map colours exist here, and there is no lookup by id as the game
     * offers.
     */
    public static final MapColor NONE = new MapColor(0, 0), FIRE = new MapColor(4, 0xFF0000), ICE = new MapColor(5, 0xA0A0FF),
            METAL = new MapColor(6, 0xA7A7A7), SNOW = new MapColor(8, 0xFFFFFF), STONE = new MapColor(11, 0x707070),
            WATER = new MapColor(12, 0x4040FF), QUARTZ = new MapColor(14, 0xFFFCF5), WOOL = new MapColor(3, 0xC7C7C7),
            COLOR_YELLOW = new MapColor(18, 0xE5E533), COLOR_GREEN = new MapColor(27, 0x667F33), COLOR_RED = new MapColor(28, 0x993333);

    public final int id, col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
