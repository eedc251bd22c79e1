package fr.beltavan.territoires.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.world.entity.Entity;

/**
 * Reconnaît une épave de véhicule SBW.
 */
public final class SbwVehicles {
    private SbwVehicles() {}

    /** Vrai si l'entité est un véhicule SBW détruit. */
    public static boolean isWreck(Entity e) {
        // This is false for any entity that is not an SBW vehicle, including null.
        return e instanceof VehicleEntity v && v.isWreck();
    }
}
