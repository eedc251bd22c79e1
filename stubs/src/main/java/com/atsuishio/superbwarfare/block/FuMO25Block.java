// Stand-in for Superb Warfare (not served): the FuMO 25 radar block: its block entity ticks; it belongs to who placed it;
// a click shows its energy and what it marks.
package com.atsuishio.superbwarfare.block;

import com.atsuishio.superbwarfare.block.entity.FuMO25BlockEntity;
import com.atsuishio.superbwarfare.init.SbwContent;
import com.mojang.serialization.MapCodec;
import java.util.List;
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

public class FuMO25Block extends BaseEntityBlock {
    public FuMO25Block(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(FuMO25Block::new); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new FuMO25BlockEntity(SbwContent.FUMO_25_ENTITY, pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, SbwContent.FUMO_25_ENTITY,
                (l, pos, s, be) -> FuMO25BlockEntity.Companion.serverTick(l, pos, s, be));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (placer != null && level.getBlockEntity(pos) instanceof FuMO25BlockEntity be) be.setOwnerUUID(placer.getUUID());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof FuMO25BlockEntity be) {
            List<String> marked = be.getGlowing().stream().map(e -> e.getName().getString()).toList();
            player.displayClientMessage(Component.literal(getName().getString() + ": " + be.energy.getEnergyStored() + " FE, marks "
                    + (marked.isEmpty() ? "nothing" : String.join(", ", marked))), true);
        }
        return InteractionResult.SUCCESS;
    }
}
