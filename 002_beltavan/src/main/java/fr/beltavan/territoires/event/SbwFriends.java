package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;

/** Pont optionnel SBW : entités amicales entre membres d'une même nation ou de nations alliées. */
public final class SbwFriends {
    private SbwFriends() {}

    /**
     * Reading the config can throw before it is loaded, and friendship then stays on.
     */
    static boolean enabled() {
        try {
            return Config.get(Config.SBW_FRIENDS);
        } catch (RuntimeException ex) {
            return true; // config pas encore chargée → comportement par défaut
        }
    }

    /** Amis si même nation ou alliance conclue. */
    static boolean friends(NationData d, Nation a, Nation b) {
        // Players with no nation are never friends, not even with each other.
        if (a == null || b == null) {
            return false;
        }
        return a.id.equals(b.id) || d.diplomacy().relation(a.id, b.id) == Diplomacy.Relation.ALLIANCE;
    }

    /** Le joueur derrière une entité : elle-même, son passager, ou son propriétaire. */
    static Player player(Entity e) {
        if (e instanceof Player p) {
            return p;
        }
        if (e == null) {
            return null;
        }
        // The controlling passenger is preferred. Otherwise the first passenger counts, even if it
        // does not steer.
        Entity c = e.getControllingPassenger() != null ? e.getControllingPassenger() : e.getFirstPassenger();
        if (c instanceof Player p) {
            return p;
        }
        return e instanceof OwnableEntity o && o.getOwner() instanceof Player p ? p : null;
    }

    /** Nation d'une entité : le joueur qui la contrôle, sinon le propriétaire (véhicules). */
    static Nation nation(NationData d, Entity e) {
        Player p = player(e);
        if (p != null) {
            return d.ofPlayer(p.getUUID());
        }
        if (e == null) {
            return null;
        }
        // Without a player, the vehicle owner decides. VehicleAccess.owner may rewrite the fleet
        // registry and mark the data dirty.
        UUID owner = VehicleAccess.owner(d, e);
        return owner == null ? null : d.byId(owner);
    }

    /** Vrai si les deux entités doivent être amies. */
    public static boolean friendly(Entity a, Entity b) {
        // An entity is never its own friend.
        if (a == null || b == null || a == b) {
            return false;
        }
        try {
            if (a.level().isClientSide() || !enabled() || a.getServer() == null) {
                return false;
            }
            NationData d = NationData.get(a.getServer());
            return friends(d, nation(d, a), nation(d, b));
        } catch (RuntimeException | LinkageError ex) {
            return false; // erreur : pas d'amitié
        }
    }
}
