// Stand-in for Minecraft (not served): the kinds of statistics the program awards.
package net.minecraft.stats;

import net.minecraft.world.level.block.Block;

public final class Stats {
    private Stats() {}

    public static final StatType<Block> BLOCK_MINED = new StatType<>();
}
