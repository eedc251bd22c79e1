// Stand-in for Minecraft (not served): the game's block tags that the program names.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.registries.Registries;

public final class BlockTags {
    public static final TagKey<Block> BANNERS = create("banners");
    public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> BEDS = create("beds");
    public static final TagKey<Block> CANDLES = create("candles");
    public static final TagKey<Block> DEEPSLATE_ORE_REPLACEABLES = create("deepslate_ore_replaceables");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> DOORS = create("doors");
    public static final TagKey<Block> FENCE_GATES = create("fence_gates");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> IMPERMEABLE = create("impermeable");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> REPLACEABLE = create("replaceable");
    public static final TagKey<Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> SIGNS = create("signs");
    public static final TagKey<Block> STONE_ORE_REPLACEABLES = create("stone_ore_replaceables");
    public static final TagKey<Block> TERRACOTTA = create("terracotta");
    public static final TagKey<Block> TRAPDOORS = create("trapdoors");
    public static final TagKey<Block> WART_BLOCKS = create("wart_blocks");
    public static final TagKey<Block> WOODEN_FENCES = create("wooden_fences");
    public static final TagKey<Block> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<Block> WOODEN_STAIRS = create("wooden_stairs");
    public static final TagKey<Block> WOOL = create("wool");
    public static final TagKey<Block> WOOL_CARPETS = create("wool_carpets");

    private BlockTags() {}

    private static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)); }
}
