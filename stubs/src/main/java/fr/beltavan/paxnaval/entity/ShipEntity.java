// Stand-in for PaxNaval (not served): a ship, a vehicle of Superb Warfare's kind, with nothing of its own.
package fr.beltavan.paxnaval.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ShipEntity extends VehicleEntity {
    public ShipEntity(EntityType<?> type, Level level) { super(type, level); }
}
