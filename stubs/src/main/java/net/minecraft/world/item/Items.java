// Stand-in for Minecraft (not served): the game's items that the program names, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    /**
     * No food properties are set, so unlike Minecraft an apple cannot be eaten; BREAD below is the
     * same.
     */
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new BucketItem(net.minecraft.world.level.material.Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(net.minecraft.world.level.material.Fluids.WATER, new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(net.minecraft.world.level.material.Fluids.LAVA, new Item.Properties().stacksTo(1)));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    /**
     * A plain item, while Minecraft's iron sword is a sword item with attack damage and
     * durability.
     */
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().stacksTo(1))); // a banned item (RpRules)
    /**
     * A plain item, while Minecraft gives the fire charge and flint and steel their own classes
     * that light fire.
     */
    public static final Item FIRE_CHARGE = register("fire_charge", new Item(new Item.Properties()));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1))); // its potion in potion_contents
    /**
     * A plain item, while Minecraft's ice is a block item that places ice; SNOW below is likewise
     * a block item in Minecraft.
     */
    public static final Item ICE = register("ice", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item SNOW = register("snow", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));

    public static final Item OAK_LOG = register("oak_log", new BlockItem(net.minecraft.world.level.block.Blocks.OAK_LOG, new Item.Properties()));
    public static final Item IRON_ORE = register("iron_ore", new BlockItem(net.minecraft.world.level.block.Blocks.IRON_ORE, new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item WHITE_CONCRETE = register("white_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.WHITE_CONCRETE, new Item.Properties()));
    public static final Item ORANGE_CONCRETE = register("orange_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.ORANGE_CONCRETE, new Item.Properties()));
    public static final Item MAGENTA_CONCRETE = register("magenta_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.MAGENTA_CONCRETE, new Item.Properties()));
    public static final Item LIGHT_BLUE_CONCRETE = register("light_blue_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.LIGHT_BLUE_CONCRETE, new Item.Properties()));
    public static final Item YELLOW_CONCRETE = register("yellow_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.YELLOW_CONCRETE, new Item.Properties()));
    public static final Item LIME_CONCRETE = register("lime_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.LIME_CONCRETE, new Item.Properties()));
    public static final Item PINK_CONCRETE = register("pink_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.PINK_CONCRETE, new Item.Properties()));
    public static final Item GRAY_CONCRETE = register("gray_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.GRAY_CONCRETE, new Item.Properties()));
    public static final Item LIGHT_GRAY_CONCRETE = register("light_gray_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.LIGHT_GRAY_CONCRETE, new Item.Properties()));
    public static final Item CYAN_CONCRETE = register("cyan_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.CYAN_CONCRETE, new Item.Properties()));
    public static final Item PURPLE_CONCRETE = register("purple_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.PURPLE_CONCRETE, new Item.Properties()));
    public static final Item BLUE_CONCRETE = register("blue_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.BLUE_CONCRETE, new Item.Properties()));
    public static final Item BROWN_CONCRETE = register("brown_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.BROWN_CONCRETE, new Item.Properties()));
    public static final Item GREEN_CONCRETE = register("green_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.GREEN_CONCRETE, new Item.Properties()));
    public static final Item RED_CONCRETE = register("red_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.RED_CONCRETE, new Item.Properties()));
    public static final Item BLACK_CONCRETE = register("black_concrete", new BlockItem(net.minecraft.world.level.block.Blocks.BLACK_CONCRETE, new Item.Properties()));
    /**
     * Carries no tier or attack attributes, unlike Minecraft's iron axe.
     */
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(new Item.Properties().durability(250)));
    static { net.minecraft.world.level.block.Blocks.IRON_ORE.dropping(RAW_IRON); }

    private static Item register(String id, Item item) { return Registry.register(BuiltInRegistries.ITEM, id, item); }
}
