package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Tr;

/**
 * Flotte marchande : activable une fois par intervalle contre des PP et une
 * somme du Trésor, elle applique un multiplicateur douanier pendant une
 * fenêtre ; la première activation dote la nation d'un cargo.
 */
public final class MerchantFleet {
    /**
     * Holds only static helpers; never instantiated.
     */
    private MerchantFleet() {}

    /**
     * Gifts.stack() turns this spec into the container item with the cargo entity type in its
     * block-entity data.
     */
    public static final String CARGO = "superbwarfare:container@paxnaval:cargo_ship";

    /**
     * Hours to milliseconds in long arithmetic. Example: 24 h gives 86,400,000.
     */
    public static long cooldown() { return Config.get(Config.FLEET_COOLDOWN_H) * 3_600_000L; }
    public static long duration() { return Config.get(Config.FLEET_DURATION_H) * 3_600_000L; }

    /** ms avant une prochaine activation possible (0 = prête). */
    public static long readyIn(Nation n, long now) {
        // A fleetUsedAt of 0 means the fleet was never used, so it is ready.
        return n.fleetUsedAt == 0 ? 0 : Math.max(0, n.fleetUsedAt + cooldown() - now);
    }

    /** ms restantes de la fenêtre de bonus (0 = inactive). */
    public static long activeFor(Nation n, long now) {
        return n.fleetUsedAt == 0 ? 0 : Math.max(0, n.fleetUsedAt + duration() - now);
    }

    /** Multiplicateur douanier courant : 1 hors fenêtre, (1+bonus) dedans. */
    public static double customsMult(Nation n, long now) {
        return activeFor(n, now) > 0 ? 1.0 + Config.get(Config.FLEET_BONUS_PCT) / 100.0 : 1.0;
    }

    /** Convoque la flotte : débite PP+pax, arme la fenêtre, 1re fois : dote le
        cargo (entrepôts).  null si OK, sinon le motif. */
    public static String activate(NationData d, Nation n, long now) {
        long wait = readyIn(n, now);
        if (wait > 0) return Tr.f("Flotte marchande : prochaine activation dans %s.", Fmt.duration(wait));
        int pp = Config.get(Config.FLEET_COST_PP), pax = Config.get(Config.FLEET_COST_PAX);
        fr.beltavan.territoires.commerce.Money.settle(n, now);
        // The 1e-9 tolerance accepts a treasury that equals the cost after floating-point
        // settling.
        if (n.treasury + 1e-9 < pax) return Tr.f("Trésor insuffisant : %s nécessaires.", fr.beltavan.territoires.commerce.Money.fmt(pax));
        // spendPp is called only after the treasury check, so a treasury shortfall leaves PP
        // untouched.
        if (!n.spendPp(pp, now)) return Tr.f("Il faut %s PP.", pp);
        n.treasury -= pax;
        n.fleetUsedAt = now;
        // Dotation du cargo : 1re convocation seulement, via les entrepôts.
        if (!n.fleetCargoGiven) {
            n.fleetCargoGiven = true;
            n.unlocks.add("cargo_cotier");
            Gifts.queue(n, CARGO, 1, "Cargo (Pax Naval)");
        }
        d.setDirty();
        return null;
    }
}
