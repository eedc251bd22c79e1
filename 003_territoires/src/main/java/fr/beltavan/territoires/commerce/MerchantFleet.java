package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Fmt;

/**
 * Flotte marchande nationale : une activation payée en pax et en PP, soumise
 * à un délai de recharge, qui modifie le multiplicateur de douane pendant sa
 * durée et livre un Cargo à la première activation.
 */
public final class MerchantFleet {

    /** Objet livré à la première activation. */
    public static final String CARGO = "superbwarfare:container@paxnaval:cargo_ship";

    private MerchantFleet() {}

    public static long cooldown() {
        // The long literal avoids int overflow: 24 h gives 86,400,000 ms.
        return Config.get(Config.FLEET_COOLDOWN_H) * 3_600_000L;
    }

    public static long duration() {
        return Config.get(Config.FLEET_DURATION_H) * 3_600_000L;
    }

    public static long readyIn(Nation n, long now) {
        // A fleetUsedAt of 0 means never activated, so the fleet is ready at once. Example: 24 h
        // cooldown, used 20 h ago, 4 h left.
        return n.fleetUsedAt == 0 ? 0 : Math.max(0, n.fleetUsedAt + cooldown() - now);
    }

    public static long activeFor(Nation n, long now) {
        return n.fleetUsedAt == 0 ? 0 : Math.max(0, n.fleetUsedAt + duration() - now);
    }

    /** Multiplicateur de douanes : 1.0 hors flotte, ajusté du bonus configuré sous flotte. */
    public static double customsMult(Nation n, long now) {
        return activeFor(n, now) > 0 ? 1.0 + Config.get(Config.FLEET_BONUS_PCT) / 100.0 : 1.0;
    }

    /** Activation : null si OK, sinon le refus. */
    public static String activate(NationData d, Nation n, long now) {
        long wait = readyIn(n, now);
        if (wait > 0) {
            return "Flotte marchande : prochaine activation dans " + Fmt.duration(wait) + ".";
        }
        int pp = Config.get(Config.FLEET_COST_PP);
        int pax = Config.get(Config.FLEET_COST_PAX);
        Money.settle(n, now);
        // The small tolerance lets a treasury exactly equal to the cost pass despite double
        // rounding.
        if (n.treasury + 1e-9 < pax) {
            return "Trésor insuffisant : " + Money.fmt(pax) + " nécessaires.";
        }
        // The treasury is checked first and debited only after spendPp succeeds, so a PP refusal
        // leaves the pax untouched.
        if (!n.spendPp(pp, now)) {
            return "Il faut " + pp + " PP.";
        }
        n.treasury -= pax;
        n.fleetUsedAt = now;
        if (!n.fleetCargoGiven) {
            // The flag is set before queuing, so the cargo and unlock are granted once per nation.
            n.fleetCargoGiven = true;
            // Première activation : débloque le cargo côtier et livre le Cargo.
            n.unlocks.add("cargo_cotier");
            Gifts.queue(n, CARGO, 1, "Cargo (Pax Naval)");
        }
        d.setDirty();
        return null;
    }
}
