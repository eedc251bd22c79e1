/*
 * Keeps the last ratings received per nation and builds the one-line text shown for a nation. Each
 * set call replaces the whole map, so a nation absent from the payload has no rating afterwards,
 * and a repeated nationId keeps its last entry.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.rating.Ratings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** État côté client des notes, par nation. */
public final class ClientRatings {

    private ClientRatings() {}

    private static final Map<String, Ratings.Entry> BY_NATION = new HashMap<>();

    public static void set(Ratings.Payload p) {
        BY_NATION.clear();
        for (Ratings.Entry e : p.entries()) {
            BY_NATION.put(e.nationId(), e);
        }
    }

    public static Ratings.Entry of(String nationId) {
        return nationId == null ? null : BY_NATION.get(nationId);
    }

    /** Ligne d'étoiles moyennes + commentaire, ou {@code null} si aucune note ni commentaire. */
    public static String line(String nationId) {
        Ratings.Entry e = of(nationId);
        if (e == null) {
            return null;
        }
        int n = 0;
        int s = 0;
        StringBuilder det = new StringBuilder();
        // Negative scores mean no score and are skipped; labels and scores are paired by index up
        // to the shorter array.
        for (int i = 0; i < e.scores().length && i < Ratings.LABELS.length; i++) {
            if (e.scores()[i] >= 0) {
                n++;
                s += e.scores()[i];
                if (det.length() > 0) {
                    det.append(" · ");
                }
                det.append(L.tr(Ratings.LABELS[i])).append(' ').append(e.scores()[i]);
            }
        }
        // With scores 4, 5 and -1, n is 2 and s is 9, so the mean 4.5 rounds to five filled stars
        // and no empty ones, and prints as 4,5 with a decimal comma.
        String base = n == 0
                ? ""
                : "★".repeat((int) Math.round((double) s / n))
                        + "☆".repeat(5 - (int) Math.round((double) s / n))
                        + String.format(Locale.ROOT, " %.1f", (double) s / n).replace('.', ',')
                        + (det.length() > 0 ? " (" + det + ")" : "");
        if (!e.comment().isEmpty()) {
            base = base.isEmpty() ? "« " + e.comment() + " »" : base + " — « " + e.comment() + " »";
        }
        // Null only when no score counted and the comment is empty.
        return base.isEmpty() ? null : base;
    }
}
