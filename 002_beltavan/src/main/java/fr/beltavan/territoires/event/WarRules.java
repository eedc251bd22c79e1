package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.api.WarHooks;
import fr.beltavan.territoires.map.CombatZones;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Qualification des destructions : l'auteur du dégât et la relation diplomatique avec la
 * nation propriétaire d'un chunk décident si la brèche est permise.
 */
public final class WarRules {
    private WarRules() {}

    /** Remonte une entité (projectiles, entités possédées, véhicules) jusqu'au joueur responsable. */
    public static UUID culprit(Entity e) {
        // At most 6 hops, so owner or passenger cycles cannot loop forever.
        for (int i = 0; e != null && i < 6; i++) {
            if (e instanceof Player p) {
                return p.getUUID();
            }
            // A projectile that owns itself is not followed.
            if (e instanceof Projectile pr && pr.getOwner() != null && pr.getOwner() != e) {
                e = pr.getOwner();
            } else if (e instanceof OwnableEntity o && o.getOwner() != null) {
                e = o.getOwner();
            } else {
                Entity driver = e.getControllingPassenger();
                if (driver == null && !e.getPassengers().isEmpty()) {
                    driver = e.getPassengers().get(0); // sinon le premier passager
                }
                // Stops when no rider is found or the entity rides itself.
                if (driver == null || driver == e) {
                    return null; // aucun responsable trouvé
                }
                e = driver;
            }
        }
        return null;
    }

    /** Décide si une brèche au point donné est permise à cet acteur. */
    public static boolean allowed(ServerLevel sl, BlockPos pos, UUID culprit) {
        // Outside the Overworld, or with protection off, every breach is allowed.
        if (sl.dimension() != Level.OVERWORLD || !Config.get(Config.PROTECT_EXPLOSIONS)) {
            return true;
        }
        NationData d = NationData.get(sl.getServer());
        Nation owner = d.ownerAt(ChunkPos.asLong(pos));
        if (owner == null) {
            return true; // terres libres : jamais bloqué
        }
        // A claimed chunk with war disabled is never breachable.
        if (!Config.get(Config.WAR_ENABLED)) {
            return false; // guerre désactivée : intouchable
        }
        long now = System.currentTimeMillis();
        boolean ok;
        Nation att = null;
        // A known culprit must have a nation other than the owner, be at war with it, and pass the
        // war hooks. Players with no nation can never breach.
        if (culprit != null) {
            att = d.ofPlayer(culprit);
            ok = att != null && !att.id.equals(owner.id)
                    && d.diplomacy().atWar(att.id, owner.id, now)
                    && WarHooks.combatAllowed(sl, pos, owner, att);
        } else {
            // With no culprit, a breach is allowed if the owner is at war with anyone.
            ok = d.diplomacy().atWarAny(owner.id, now)
                    && WarHooks.combatAllowed(sl, pos, owner, null);
        }
        // Side effects happen only on success, so each call on an allowed breach reports damage
        // again.
        if (ok) {
            // Dégât permis : signalé aux crochets de guerre et aux zones de combat.
            WarHooks.notifyDamage(sl, pos);
            CombatZones.weaponDamage(sl, pos, owner, att, now);
        }
        return ok;
    }

    /** Le coup vient-il d'un mod d'armes configuré ? Laisse intactes les autres destructions. */
    public static boolean fromWeaponMod() {
        // Matches class name prefixes in the top 40 stack frames only. A weapon mod called deeper
        // than that goes unmatched.
        List<String> pk = Config.weaponPackages();
        // Seuls les 40 premiers cadres de la pile sont examinés.
        return StackWalker.getInstance().walk(s -> s.limit(40)
                .anyMatch(f -> {
                    String c = f.getClassName();
                    for (String p : pk) {
                        if (c.startsWith(p)) {
                            return true;
                        }
                    }
                    return false;
                }));
    }

    /**
     * Destruction de bloc par un mod d'armes en territoire national : vrai si elle doit
     * être annulée faute de guerre permettant la brèche.
     */
    public static boolean blockDestroy(Level level, BlockPos pos, Entity breaker) {
        if (!(level instanceof ServerLevel sl)
                || sl.dimension() != Level.OVERWORLD
                || !Config.get(Config.PROTECT_EXPLOSIONS)) {
            return false;
        }
        // Players on foot are skipped. Riding players and non-player breakers are checked.
        if (breaker instanceof Player p && !p.isPassenger()) {
            return false; // joueur à pied : non concerné
        }
        NationData d = NationData.get(sl.getServer());
        // The cheap ownership check comes before the stack walk.
        if (d.ownerAt(ChunkPos.asLong(pos)) == null) {
            return false;
        }
        if (!fromWeaponMod()) {
            return false; // hors mod d'armes : non concerné
        }
        // A null breaker gives a null culprit, which falls back to the "at war with anyone" rule.
        return !allowed(sl, pos, culprit(breaker));
    }

}
