// Stand-in for Superb Warfare (not served): the creative charging station's block entity: each tick it fills the energy
// of the blocks beside it (their energy capability) and of the vehicles within 8 blocks.
package com.atsuishio.superbwarfare.block.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.SbwContent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class CreativeChargingStationBlockEntity extends BlockEntity {
    public static final double RANGE = 8;

    public CreativeChargingStationBlockEntity(BlockPos pos, BlockState state) { super(SbwContent.CREATIVE_CHARGING_STATION_ENTITY, pos, state); }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CreativeChargingStationBlockEntity be) {
        for (Direction d : Direction.values()) {
            IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos.relative(d), d.getOpposite());
            if (energy != null) energy.receiveEnergy(Integer.MAX_VALUE, false);
        }
        for (VehicleEntity v : level.getEntitiesOfClass(VehicleEntity.class, new AABB(pos).inflate(RANGE), v -> true))
            v.setEnergy(v.getMaxEnergy());
    }
}
