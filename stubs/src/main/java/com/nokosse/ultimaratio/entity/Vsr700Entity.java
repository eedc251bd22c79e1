// Stand-in for Ultima Ratio (not served): the VSR-700 drone helicopter, flown by one controller at a time.
package com.nokosse.ultimaratio.entity;

import java.util.UUID;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vsr700Entity extends VehicleEntity {
    private UUID controller;

    public Vsr700Entity(EntityType<?> type, Level level) { super(type, level); }

    public UUID getController() { return controller; }
    public void setController(UUID id) { controller = id; }
}
