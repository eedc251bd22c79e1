// Stand-in for Ultima Ratio (not served): flying a VSR-700 from a ground control station.
package com.nokosse.ultimaratio.event;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import com.nokosse.ultimaratio.entity.Vsr700Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class VsrRemote {
    private VsrRemote() {}

    /** The drone each player flies, by player. */
    private static final Map<UUID, UUID> FLOWN = new ConcurrentHashMap<>();

    /** A drone is free, or already the player's. */
    public static boolean canFlyFromGcs(ServerPlayer player, Vsr700Entity vsr) {
        return vsr.isAlive() && (vsr.getController() == null || vsr.getController().equals(player.getUUID()));
    }

    /** The player at the station at {@code pos} picks a drone to fly. */
    public static void selectFromGcs(ServerPlayer player, BlockPos pos, UUID drone) {
        if (player.serverLevel().getEntity(drone) instanceof Vsr700Entity vsr && canFlyFromGcs(player, vsr)) {
            vsr.setController(player.getUUID());
            FLOWN.put(player.getUUID(), drone);
        }
    }

    /** The player leaves the controls of the drone he flies: it loiters where it is, free. */
    public static void release(ServerPlayer player) {
        UUID id = FLOWN.remove(player.getUUID());
        if (id != null && player.serverLevel().getEntity(id) instanceof Vsr700Entity vsr && player.getUUID().equals(vsr.getController()))
            vsr.setController(null);
    }

    /** The drone the player flies (for the map's loiter orders), or null. */
    public static Entity loiterVehicleOf(ServerPlayer player) {
        UUID id = FLOWN.get(player.getUUID());
        return id == null ? null : player.serverLevel().getEntity(id);
    }
}
