// Stand-in for Ultima Ratio (not served): the SAMP/T NG, a vehicle whose radar ticks with it.
package com.nokosse.ultimaratio.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SampTNgEntity extends VehicleEntity {
    private final MobileRadar radar = new MobileRadar();

    public SampTNgEntity(EntityType<?> type, Level level) { super(type, level); }


    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) radar.tick(this);
    }
}
