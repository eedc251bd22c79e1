package fr.beltavan.territoires.compat;

import fr.beltavan.territoires.event.VehicleAccess;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Qui a le droit de <b>contrôler</b> un drone : un membre de la nation qui le possède, ou n'importe qui si
 * le drone n'a pas de nation.
 */
public final class DroneAccess {
    private DroneAccess() {}

    /** La nation d'un drone : enregistrée, sinon celle de celui qui en prend le contrôle. */
    public static UUID nationOf(NationData d, Entity drone, UUID controller) {
        UUID owner = VehicleAccess.owner(d, drone);
        // A recorded owner counts only while its nation still exists. Otherwise the controller's
        // nation is used.
        if (owner != null && d.byId(owner) != null) return owner;
        if (controller != null) {
            Nation c = d.ofPlayer(controller);
            if (c != null) return c.id;
        }
        return null;
    }

    /** Ce joueur peut-il piloter ce drone ? (les opérateurs en créatif passent toujours) */
    public static boolean mayControl(ServerPlayer sp, Entity drone, UUID controller) {
        // Without a player, a drone or a server there is nothing to check against, so control is
        // allowed.
        if (sp == null || drone == null || sp.getServer() == null) return true;
        if (sp.hasPermissions(2) && sp.isCreative()) return true;
        NationData d = NationData.get(sp.getServer());
        UUID n = nationOf(d, drone, controller);
        // This also covers an unowned drone whose controller has no nation.
        if (n == null) return true; // drone sans nation : n'importe qui
        Nation mine = d.ofPlayer(sp.getUUID());
        return mine != null && mine.id.equals(n);
    }

    /** Rattache un drone sans propriétaire à la nation du joueur. */
    public static void claim(ServerPlayer sp, Entity drone) {
        if (sp == null || drone == null || sp.getServer() == null) return;
        NationData d = NationData.get(sp.getServer());
        // A drone that already has an owner keeps it. A player without a nation leaves the drone
        // unowned.
        if (VehicleAccess.owner(d, drone) != null) return;
        Nation mine = d.ofPlayer(sp.getUUID());
        if (mine != null) VehicleAccess.setOwner(drone, mine.id);
    }
}
