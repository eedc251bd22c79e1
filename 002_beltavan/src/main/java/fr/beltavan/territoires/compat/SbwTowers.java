package fr.beltavan.territoires.compat;

import fr.beltavan.territoires.event.VehicleAccess;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Propriétaire des tourelles SBW : sans propriétaire déclaré, une tourelle est rattachée au membre vivant
 * le plus proche de sa nation.
 */
public final class SbwTowers {
    private SbwTowers() {}

    /** Résultat mis en cache : le propriétaire trouvé (ou null) et le tick du calcul. */
    private record Cached(long tick, LivingEntity owner) {}

    /**
     * The cache is keyed by entity id and is a concurrent map, since lookups may come from several
     * threads.
     */
    private static final Map<Integer, Cached> CACHE = new ConcurrentHashMap<>();

    /** La nation d'une tourelle : enregistrée, sinon celle de son propriétaire SBW. */
    public static Nation nation(NationData d, Entity tower) {
        UUID n = VehicleAccess.owner(d, tower);
        // An owner pointing to a nation that no longer exists is ignored.
        if (n != null && d.byId(n) != null) return d.byId(n);
        if (tower instanceof OwnableEntity o && o.getOwnerUUID() != null)
            return d.ofPlayer(o.getOwnerUUID());
        return null;
    }

    /**
     * Le propriétaire d'une tourelle : celui donné par SBW, sinon le membre vivant le plus proche de sa
     * nation dans le même monde (résultat gardé 40 ticks).
     */
    public static LivingEntity owner(Entity tower, LivingEntity original) {
        if (original != null) return original;
        try {
            if (!(tower.level() instanceof ServerLevel sl) || sl.getServer() == null) return null;
            long now = sl.getGameTime();
            Cached c = CACHE.get(tower.getId());
            // An entry computed at tick 100 is reused through tick 139 and recomputed at 140. A
            // cached null is reused as well. A cached owner is dropped if it has died or left this
            // level.
            if (c != null && now - c.tick() < 40
                    && (c.owner() == null || (c.owner().isAlive() && c.owner().level() == sl)))
                return c.owner();
            NationData d = NationData.get(sl.getServer());
            Nation n = nation(d, tower);
            LivingEntity best = null; double bd = Double.MAX_VALUE;
            // Squared distance is enough to pick the nearest member and avoids a square root.
            if (n != null) for (ServerPlayer p : sl.players())
                if (p.isAlive() && n.isMember(p.getUUID())) {
                    double dd = p.distanceToSqr(tower);
                    if (dd < bd) { bd = dd; best = p; }
                }
            // Entries for removed towers are never evicted one by one, so the whole cache is
            // cleared past 4096 entries to bound it.
            if (CACHE.size() > 4096) CACHE.clear();
            CACHE.put(tower.getId(), new Cached(now, best));
            return best;
        } catch (RuntimeException | LinkageError e) { return null; } // API SBW différente : pas de propriétaire.
    }

    /**
     * Un membre de la nation de la tourelle qui clique dessus en est traité comme le propriétaire
     * (serveur seulement).
     */
    public static LivingEntity ownerFor(Entity tower, LivingEntity original, Player clicker) {
        // Nothing changes when the clicker is already the owner or when there is no clicker.
        if (original != clicker && clicker != null) {
            try {
                // Nation data exists only on the server, so the client keeps the original owner.
                if (clicker.level().isClientSide() || clicker.getServer() == null) return original;
                NationData d = NationData.get(clicker.getServer());
                Nation n = nation(d, tower);
                if (n != null && n.isMember(clicker.getUUID())) return clicker;
            } catch (RuntimeException | LinkageError ignored) {}
        }
        return original;
    }
}
