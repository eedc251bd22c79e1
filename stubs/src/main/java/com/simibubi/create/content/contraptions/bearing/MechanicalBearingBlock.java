// Stand-in for Create (not served): the mechanical bearing: a click with an empty hand assembles the blocks attached on
// top of it into a contraption it turns, or puts them back.
package com.simibubi.create.content.contraptions.bearing;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class MechanicalBearingBlock extends BaseEntityBlock {

    public MechanicalBearingBlock(BlockBehaviour.Properties p) { super(p); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(MechanicalBearingBlock::new); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new MechanicalBearingBlockEntity(pos, state); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MechanicalBearingBlockEntity be) be.toggle(player);
        return InteractionResult.SUCCESS;
    }
}
