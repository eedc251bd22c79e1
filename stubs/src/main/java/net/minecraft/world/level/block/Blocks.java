// Stand-in for Minecraft (not served): the vanilla blocks the program names.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

import java.util.function.Function;

public final class Blocks {

    /** Filled as the constants are made, registered once they all exist (items made meanwhile may name them). */
    private static final java.util.Map<String, Block> MADE = new java.util.LinkedHashMap<>();

    public static final Block AIR = register("air", AirBlock::new, Properties.of().replaceable().noCollission().noLootTable().air());
    public static final Block STONE = solid("stone", 1.5f, 6f);
    /**
     * A plain block here, so gravel never falls as it does in Minecraft.
     */
    public static final Block GRAVEL = solid("gravel", 0.6f, 0.6f);
    public static final Block CLAY = solid("clay", 0.6f, 0.6f);
    public static final Block SANDSTONE = solid("sandstone", 0.8f, 0.8f);
    public static final Block RED_SANDSTONE = solid("red_sandstone", 0.8f, 0.8f);
    public static final Block SMOOTH_STONE = solid("smooth_stone", 2f, 6f);
    public static final Block CALCITE = solid("calcite", 0.75f, 0.75f);
    public static final Block TUFF = solid("tuff", 1.5f, 6f);
    public static final Block POLISHED_BLACKSTONE = solid("polished_blackstone", 2f, 6f);
    public static final Block POLISHED_DEEPSLATE = solid("polished_deepslate", 3.5f, 6f);
    public static final Block POLISHED_BASALT = register("polished_basalt", RotatedPillarBlock::new, Properties.of().strength(1.25f, 4.2f));
    public static final Block DIRT_PATH = solid("dirt_path", 0.65f, 0.65f);
    public static final Block FARMLAND = solid("farmland", 0.6f, 0.6f);
    public static final Block IRON_BLOCK = solid("iron_block", 5f, 6f);
    public static final Block NETHERITE_BLOCK = solid("netherite_block", 50f, 1200f);
    public static final Block BLACK_CONCRETE = solid("black_concrete", 1.8f, 1.8f);
    public static final Block GRAY_CONCRETE = solid("gray_concrete", 1.8f, 1.8f);
    public static final Block LIGHT_GRAY_CONCRETE = solid("light_gray_concrete", 1.8f, 1.8f);
    public static final Block YELLOW_CONCRETE = solid("yellow_concrete", 1.8f, 1.8f);
    public static final Block WHITE_CONCRETE = solid("white_concrete", 1.8f, 1.8f);
    public static final Block ORANGE_CONCRETE = solid("orange_concrete", 1.8f, 1.8f);
    public static final Block MAGENTA_CONCRETE = solid("magenta_concrete", 1.8f, 1.8f);
    public static final Block LIGHT_BLUE_CONCRETE = solid("light_blue_concrete", 1.8f, 1.8f);
    public static final Block LIME_CONCRETE = solid("lime_concrete", 1.8f, 1.8f);
    public static final Block PINK_CONCRETE = solid("pink_concrete", 1.8f, 1.8f);
    public static final Block CYAN_CONCRETE = solid("cyan_concrete", 1.8f, 1.8f);
    public static final Block PURPLE_CONCRETE = solid("purple_concrete", 1.8f, 1.8f);
    public static final Block BLUE_CONCRETE = solid("blue_concrete", 1.8f, 1.8f);
    public static final Block BROWN_CONCRETE = solid("brown_concrete", 1.8f, 1.8f);
    public static final Block GREEN_CONCRETE = solid("green_concrete", 1.8f, 1.8f);
    public static final Block RED_CONCRETE = solid("red_concrete", 1.8f, 1.8f);
    public static final Block BLAST_FURNACE = solid("blast_furnace", 3.5f, 3.5f);
    public static final Block SHROOMLIGHT = register("shroomlight", Block::new, Properties.of().strength(1f).lightLevel(s -> 15));
    /**
     * No light level is set, so a lit lamp gives no light here, unlike Minecraft, where it gives
     * 15.
     */
    public static final Block REDSTONE_LAMP = register("redstone_lamp", RedstoneLampBlock::new, Properties.of().strength(0.3f));
    public static final Block CHAIN = register("chain", RotatedPillarBlock::new, Properties.of().strength(5f, 6f).noOcclusion());
    public static final Block WHEAT = register("wheat", CropBlock::new, Properties.of().noCollission().randomTicks().instabreak());
    public static final Block SNOW = register("snow", SnowLayerBlock::new, Properties.of().mapColor(MapColor.SNOW).replaceable().strength(0.1f).randomTicks());
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, Properties.of().mapColor(MapColor.SNOW).strength(0.2f));
    public static final Block ICE = register("ice", IceBlock::new, Properties.of().mapColor(MapColor.ICE).friction(0.98f).strength(0.5f).randomTicks().noOcclusion());
    public static final Block PACKED_ICE = register("packed_ice", Block::new, Properties.of().mapColor(MapColor.ICE).friction(0.98f).strength(0.5f));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100f).pushReaction(PushReaction.DESTROY).noLootTable());
    /**
     * A plain block here: fire neither spreads nor burns out as in Minecraft.
     */
    public static final Block FIRE = register("fire", Block::new, Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().instabreak().lightLevel(s -> 15));
    public static final Block SOUL_FIRE = register("soul_fire", Block::new, Properties.of().replaceable().noCollission().instabreak().lightLevel(s -> 10));
    public static final Block PLAYER_HEAD = register("player_head", SkullBlock::new, Properties.of().strength(1f));
    public static final Block RED_BED = register("red_bed", BedBlock::new, Properties.of().strength(0.2f));
    public static final Block OAK_LOG = register("oak_log", RotatedPillarBlock::new, Properties.of().strength(2f));
    public static final Block OAK_LEAVES = register("oak_leaves", LeavesBlock::new, Properties.of().strength(0.2f).randomTicks().noOcclusion());
    public static final Block IRON_ORE = solid("iron_ore", 3f, 3f);
    public static final Block ENCHANTING_TABLE = register("enchanting_table", EnchantingTableBlock::new, Properties.of().strength(5f, 1200f));
    public static final Block PLAYER_WALL_HEAD = register("player_wall_head", WallSkullBlock::new, Properties.of().strength(1f));

    static {
        // All blocks enter the block registry here, in declaration order, once every constant
        // exists; Minecraft registers each block as soon as it is made.
        MADE.forEach((id, b) -> Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), b));
    }

    private Blocks() { }

    /**
     * Each block made here gets the stone map colour, so every concrete shows as stone on maps,
     * unlike Minecraft, where each concrete takes its dye's colour.
     */
    private static Block solid(String id, float destroy, float resist) { return register(id, Block::new, Properties.of().mapColor(MapColor.STONE).strength(destroy, resist)); }

    private static <B extends Block> B register(String id, Function<Properties, B> factory, Properties p) {
        B b = factory.apply(p);
        MADE.put(id, b);
        return b;
    }
}
