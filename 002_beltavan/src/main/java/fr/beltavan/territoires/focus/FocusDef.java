package fr.beltavan.territoires.focus;

import fr.beltavan.territoires.country.RegimeType;

import java.util.List;
import java.util.Locale;

/** Un nœud d'arbre de focus (données de domaine). */
public record FocusDef(String id, String name, String description, String branch,
                       int x, int y, int cost, double days,
                       List<String> requires, List<String> requiresAny, List<String> exclusive,
                       List<RegimeType> regimes, List<RegimeType> regimesNot,
                       List<FocusEffect> effects, int minMembers,
                       List<String> requiresResearch, List<String> requiresDecision,
                       List<String> requiresWorld, boolean hidden) {

    /** Durée réelle en millis, multipliée par le facteur de vitesse. */
    public long durationMillis(double speedFactor) {
        // Milliseconds per day times the speed factor; the cast truncates. 1.5 days at factor 1
        // gives 129,600,000 ms.
        return (long) (days * 24 * 3_600_000L * speedFactor);
    }

    /** Durée lisible pour le joueur (« 2 h », « 5 j »). */
    public String durationText() {
        double h = days * 24;
        // Under one day, rounded hours are shown: 0.5 days gives "12 h".
        if (h < 24) return Math.round(h) + " h";
        // Whole days drop decimals ("5 j"); others keep one, with a dot from Locale.ROOT ("1.5
        // j").
        return (days == Math.rint(days) ? String.valueOf((long) days)
                                        : String.format(Locale.ROOT, "%.1f", days)) + " j";
    }
}
