// Stand-in for Petrochem (not served): the mod and what it registers here: the pumpjack, a machine that ticks.
package com.petrochem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.common.Mod;

@Mod("petrochem")
public class Petrochem {
    public static final PumpjackBlock PUMPJACK = Registry.register(BuiltInRegistries.BLOCK,
            "petrochem:pumpjack", new PumpjackBlock(BlockBehaviour.Properties.of().strength(3f)));
    public static final BlockEntityType<PumpjackBlockEntity> PUMPJACK_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, "petrochem:pumpjack",
            BlockEntityType.Builder.of(PumpjackBlockEntity::new, PUMPJACK).build(null));

    public Petrochem() { }
}
