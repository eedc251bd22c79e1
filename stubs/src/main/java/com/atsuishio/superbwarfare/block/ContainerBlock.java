// Stand-in for Superb Warfare (not served): the vehicle container, a block: opened, it lets its vehicle out.
package com.atsuishio.superbwarfare.block;

import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ContainerBlock extends BaseEntityBlock {
    public ContainerBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(ContainerBlock::new); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ContainerBlockEntity(pos, state); }

    /** Right-clicked: the container opens and goes; its vehicle (as it was packed, or a new one) stands there. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof ContainerBlockEntity be)) return InteractionResult.PASS;
        Entity vehicle = EntityType.byString(be.entityType).map(t -> (Entity) t.create(level)).orElse(null);
        if (vehicle == null) return InteractionResult.PASS;
        if (be.entityTag != null) vehicle.load(be.entityTag);
        level.removeBlock(pos, false);
        vehicle.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player.getYRot(), 0);
        level.addFreshEntity(vehicle);
        return InteractionResult.SUCCESS;
    }
}
