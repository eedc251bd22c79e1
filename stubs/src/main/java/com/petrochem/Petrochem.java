// Stand-in for Petrochem (not served): the mod and what it registers here: the pumpjack, a machine that ticks; the diesel
// and kerosene fluids, and their buckets, that the program names.
package com.petrochem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.fml.common.Mod;

@Mod("petrochem")
public class Petrochem {
    public static final PumpjackBlock PUMPJACK = Registry.register(BuiltInRegistries.BLOCK,
            "petrochem:pumpjack", new PumpjackBlock(BlockBehaviour.Properties.of().strength(3f)));
    public static final BlockEntityType<PumpjackBlockEntity> PUMPJACK_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, "petrochem:pumpjack",
            BlockEntityType.Builder.of(PumpjackBlockEntity::new, PUMPJACK).build(null));
    public static final Fluid DIESEL = Registry.register(BuiltInRegistries.FLUID, "petrochem:diesel", new Fluid("diesel") { });
    public static final Fluid KEROSENE = Registry.register(BuiltInRegistries.FLUID, "petrochem:kerosene", new Fluid("kerosene") { });
    public static final Item DIESEL_BUCKET = Registry.register(BuiltInRegistries.ITEM, "petrochem:diesel_bucket",
            new BucketItem(DIESEL, new Item.Properties().stacksTo(1)));
    public static final Item KEROSENE_BUCKET = Registry.register(BuiltInRegistries.ITEM, "petrochem:kerosene_bucket",
            new BucketItem(KEROSENE, new Item.Properties().stacksTo(1)));

    public Petrochem() { }
}
