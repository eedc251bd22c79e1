// Stand-in for Ultima Ratio (not served): the GF300 radar block: its block entity ticks; it belongs to who placed it;
// a click shows its energy.
package com.nokosse.ultimaratio.block;

import com.mojang.serialization.MapCodec;
import com.nokosse.ultimaratio.UltimaRatio;
import com.nokosse.ultimaratio.block.entity.Gf300BlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class Gf300Block extends BaseEntityBlock {
    public Gf300Block(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(Gf300Block::new); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Gf300BlockEntity(UltimaRatio.GF300_ENTITY, pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, UltimaRatio.GF300_ENTITY, Gf300BlockEntity::serverTick);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (placer != null && level.getBlockEntity(pos) instanceof Gf300BlockEntity be) be.setOwnerUUID(placer.getUUID());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof Gf300BlockEntity be)
            player.displayClientMessage(Component.literal(getName().getString() + ": " + be.energy.getEnergyStored() + " FE"), true);
        return InteractionResult.SUCCESS;
    }
}
