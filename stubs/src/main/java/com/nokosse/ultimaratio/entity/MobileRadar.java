// Stand-in for Ultima Ratio (not served): the radar a vehicle carries; it scans around the vehicle on its energy, and
// sends what it saw to the client of the player it scans for.
package com.nokosse.ultimaratio.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.network.RadarSync;
import com.atsuishio.superbwarfare.tools.RadarScanner;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class MobileRadar {
    public static final int ENERGY_PER_SCAN = 50;
    public static final double RADIUS = 128;

    public void tick(VehicleEntity vehicle) { tick(vehicle, true, null); }

    /** Once a second while on: pays the energy, then scans (for the player looking at the screen, if any). */
    public void tick(VehicleEntity vehicle, boolean on, Player viewer) {
        if (!on || !(vehicle.level() instanceof ServerLevel level) || level.getGameTime() % 20 != 0) return;
        if (drain(vehicle)) scan(level, vehicle, viewer);
    }

    private boolean drain(VehicleEntity vehicle) {
        if (vehicle.getEnergy() < ENERGY_PER_SCAN) return false;
        vehicle.consumeEnergy(ENERGY_PER_SCAN);
        return true;
    }

    private void scan(ServerLevel level, VehicleEntity vehicle, Player viewer) {
        Entity owner = viewer != null ? viewer : vehicle.getControllingPassenger();
        RadarScanner.ScanResult scan = new RadarScanner().scan(level, new RadarScanner.RadarConfig(owner, vehicle.position(), RADIUS,
                RadarScanner.SearchType.ALL, 360, 0, 0));
        RadarSync.send(level, scan, owner);
    }
}
