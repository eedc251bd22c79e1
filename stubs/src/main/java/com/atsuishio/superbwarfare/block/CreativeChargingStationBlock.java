// Stand-in for Superb Warfare (not served): the creative charging station: its block entity gives energy, without end, to
// the blocks beside it and the vehicles near it.
package com.atsuishio.superbwarfare.block;

import com.atsuishio.superbwarfare.block.entity.CreativeChargingStationBlockEntity;
import com.atsuishio.superbwarfare.init.SbwContent;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeChargingStationBlock extends BaseEntityBlock {
    public CreativeChargingStationBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(CreativeChargingStationBlock::new); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new CreativeChargingStationBlockEntity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, SbwContent.CREATIVE_CHARGING_STATION_ENTITY, CreativeChargingStationBlockEntity::serverTick);
    }
}
