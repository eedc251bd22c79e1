/*
 * Holds one node of a focus tree as FocusRegistry reads it from JSON: its position in the layout,
 * its political power cost and duration in days, its prerequisite, exclusion and regime lists, and
 * the effects applied when it completes. The two methods turn the duration into milliseconds for
 * the completion timer and into a short label for players.
 */
package fr.beltavan.territoires.focus;

import fr.beltavan.territoires.country.RegimeType;

import java.util.List;
import java.util.Locale;

/** Un nœud d'un arbre de focus. */
public record FocusDef(String id, String name, String description, String branch,
                       int x, int y, int cost, double days,
                       List<String> requires, List<String> requiresAny,
                       List<String> exclusive, List<RegimeType> regimes,
                       List<RegimeType> regimesNot,
                       List<FocusEffect> effects,
                       int minMembers, List<String> requiresResearch,
                       List<String> requiresDecision) {

    /** Durée en millisecondes, multipliée par le facteur de vitesse donné. */
    public long durationMillis(double speed) {
        // The speed factor scales the real duration. For example, 0.5 days at speed 1 gives 0.5 ×
        // 24 × 3,600,000 = 43,200,000 ms. The cast to long drops any fraction of a millisecond.
        return (long) (days * 24.0 * 3600_000.0 * speed);
    }

    /** Durée lisible pour les joueurs. */
    public String durationText() {
        // Durations under a day are shown in rounded hours, so 0.25 days shows as "6 h". Longer
        // ones are shown in days: a whole number prints as "2 j" and any other value prints with
        // one decimal and a dot, so 1.5 shows as "1.5 j".
        double h = days * 24.0;
        if (h < 24.0) return Math.round(h) + " h";
        return (days == Math.rint(days) ? String.valueOf((long) days) : String.format(Locale.ROOT, "%.1f", days)) + " j";
    }

}
