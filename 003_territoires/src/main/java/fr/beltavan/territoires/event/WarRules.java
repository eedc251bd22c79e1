package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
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

public final class WarRules {

    private WarRules() {
    }

    /** Joueur responsable d'un projectile / d'une explosion (chaîne propriétaire), sinon null. */
    public static UUID culprit(Entity e) {
        // At most 6 hops, so owner chains that loop back cannot run forever.
        for (int i = 0; e != null && i < 6; i++) {
            if (e instanceof Player p) {
                return p.getUUID();
            }
            // A projectile that owns itself falls through to the passenger check instead of
            // looping.
            if (e instanceof Projectile pr && pr.getOwner() != null && pr.getOwner() != e) {
                e = pr.getOwner();
            } else if (e instanceof OwnableEntity o && o.getOwner() != null) {
                e = o.getOwner();
            } else {
                // Véhicules et assimilés : le responsable est le conducteur, sinon le premier passager.
                Entity driver = e.getControllingPassenger();
                if (driver == null && !e.getPassengers().isEmpty()) {
                    driver = e.getPassengers().get(0);
                }
                if (driver == null || driver == e) {
                    return null;
                }
                e = driver;
            }
        }
        return null;
    }

    /**
     * Vrai si l'explosion/le dégât peut modifier le bloc (monde natif uniquement).
     * @param culprit le joueur responsable, ou null : autorisé seulement si la nation propriétaire est
     *                en guerre.
     */
    public static boolean allowed(ServerLevel sl, BlockPos pos, UUID culprit) {
        if (sl.dimension() != Level.OVERWORLD || !Config.get(Config.PROTECT_EXPLOSIONS)) {
            return true; // hors monde principal ou protection désactivée
        }
        NationData d = NationData.get(sl.getServer());
        Nation owner = d.ownerAt(ChunkPos.asLong(pos));
        if (owner == null) {
            return true; // terres libres : tout passe
        }
        if (!Config.get(Config.WAR_ENABLED)) {
            // With war off, owned land can never be changed by explosions.
            return false; // pas de guerre mécanique : nations intouchables
        }
        long now = System.currentTimeMillis();
        if (culprit != null) {
            Nation att = d.ofPlayer(culprit);
            // The culprit's nation must exist, differ from the owner and be at war with it.
            return att != null && !att.id.equals(owner.id) && d.diplomacy().atWar(att.id, owner.id, now);
        }
        // With no known culprit, any war involving the owner is enough.
        return d.diplomacy().atWarAny(owner.id, now);
    }


    /** Le tir vient-il d'une arme d'un mod listé dans la configuration ? */
    public static boolean fromWeaponMod() {
        List<String> pk = Config.weaponPackages();
        // Only the 40 innermost frames are checked, comparing class-name prefixes; an empty
        // package list never matches.
        return StackWalker.getInstance().walk(s -> s
                .limit(40)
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

    /** Vrai si la destruction du bloc par une arme de mod doit être empêchée dans un territoire protégé. */
    public static boolean blockDestroy(Level level, BlockPos pos, Entity breaker) {
        if (!(level instanceof ServerLevel sl)
                || sl.dimension() != Level.OVERWORLD || !Config.get(Config.PROTECT_EXPLOSIONS)) {
            return false;
        }
        // Un joueur à pied casse normalement.
        if (breaker instanceof Player p && !p.isPassenger()) {
            return false;
        }
        NationData d = NationData.get(sl.getServer());
        if (d.ownerAt(ChunkPos.asLong(pos)) == null) {
            return false; // terres libres : le vanilla suffit
        }
        if (!fromWeaponMod()) {
            return false; // hors armes de mod : règles vanilla
        }
        // The culprit may be null, in which case any war involving the owner decides.
        return !allowed(sl, pos, culprit(breaker));
    }
}
