package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;

import java.util.UUID;

/**
 * Points de Pouvoir gagnés en commerçant, sous plafond quotidien par paire ET total.
 */
public final class TradePp {

    /**
     * One day in milliseconds, so every now passed in here is in epoch milliseconds.
     */
    private static final long DAY = 86_400_000L;

    private TradePp() {}

    /** PP bruts pour une cargaison de N stacks (avant plafonds). */
    public static double raw(int stacks) {
        // Zero or negative stacks earn nothing. Otherwise the floor applies: with min 2 and 0.5
        // per stack, 3 stacks give 2.
        if (stacks <= 0) return 0;
        return Math.max(Config.get(Config.TRADE_PP_MIN),
                stacks * Config.get(Config.TRADE_PP_PER_STACK));
    }

    /** PP gagnés par {@code n} en commerçant dans la dernière journée (purge les entrées plus anciennes). */
    public static double earned(Nation n, UUID partner, long now) {
        // Entries are "time|partner|gain", as written by award. This call removes entries older
        // than a day from n.tradePp.
        n.tradePp.removeIf(s -> now - Long.parseLong(s.split("\\|")[0]) > DAY);
        double sum = 0;
        for (String s : n.tradePp) {
            String[] p = s.split("\\|");
            // A null partner sums over every partner, which gives the total cap.
            if (partner != null && !p[1].equals(partner.toString())) continue;
            sum += Double.parseDouble(p[2]);
        }
        return sum;
    }

    /**
     * Crédite {@code n} des PP bruts {@code amount} provenant d'un commerce avec
     * {@code partner}, dans la limite des plafonds restants. Retourne le PP
     * réellement accordé (0 si le quota est épuisé).
     */
    public static double award(Nation n, UUID partner, double amount, long now) {
        if (amount <= 0 || n.id.equals(partner)) return 0;
        // room is the smaller of the remaining pair cap and the remaining daily cap. It can be
        // negative, and the next line clamps it to 0.
        double room = Math.min(Config.get(Config.TRADE_PP_PAIR_DAY) - earned(n, partner, now),
                Config.get(Config.TRADE_PP_DAY) - earned(n, null, now));
        double gain = Math.max(0, Math.min(amount, room));
        // Rounding can bring a small gain down to 0 (0.04 becomes 0.0). In that case nothing is
        // credited or recorded.
        gain = Math.round(gain * 10) / 10.0; // 0,1 près
        if (gain <= 0) return 0;
        n.addPp(gain, now);
        // Records the rounded gain, so earned sums exactly what was credited.
        n.tradePp.add(now + "|" + partner + "|" + gain);
        return gain;
    }
}
