// Stand-in for Create (not served): the mod and what it registers here: the mechanical bearing (with its block entity)
// and the mechanical drill.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlock;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.common.Mod;

@Mod("create")
public class Create {
    public static final MechanicalBearingBlock MECHANICAL_BEARING = Registry.register(BuiltInRegistries.BLOCK,
            "create:mechanical_bearing", new MechanicalBearingBlock(BlockBehaviour.Properties.of().strength(2f)));
    /**
     * A plain block here, with no block entity: unlike Create's drill, it never turns or breaks
     * blocks.
     */
    public static final Block MECHANICAL_DRILL = Registry.register(BuiltInRegistries.BLOCK,
            "create:mechanical_drill", new Block(BlockBehaviour.Properties.of().strength(2f)));
    public static final BlockEntityType<MechanicalBearingBlockEntity> MECHANICAL_BEARING_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, "create:mechanical_bearing",
            BlockEntityType.Builder.of(MechanicalBearingBlockEntity::new, MECHANICAL_BEARING).build(null));

    public Create() { }
}
