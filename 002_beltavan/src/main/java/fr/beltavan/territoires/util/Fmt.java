package fr.beltavan.territoires.util;

import java.util.Locale;

/** Formatage des durées et nombres. */
public final class Fmt {
    private Fmt() {}

    /** Durée lisible à partir d'un nombre de millisecondes. */
    public static String duration(long ms) {
        // Zero or negative durations print "terminé".
        if (ms <= 0) return "terminé";
        long s = ms / 1000;
        long m = s / 60;
        long h = m / 60;
        long d = h / 24;
        // Only the two largest units show: 90 061 000 ms gives "1 j 1 h".
        if (d > 0) return d + " j " + (h % 24) + " h";
        if (h > 0) return h + " h " + (m % 60) + " min";
        if (m > 0) return m + " min";
        return s + " s";
    }

    public static String num(double v) {
        return String.format(java.util.Locale.FRANCE, "%.1f", v);
    }

    /** Formate un nombre entier groupé par milliers à la française (15 114 500). */
    public static String integer(double v) {
        long n = (long) Math.floor(v);
        // Both no-break spaces become plain spaces, whichever one the JDK's French locale groups
        // with.
        return String.format(java.util.Locale.FRANCE, "%,d", n)
                .replace('\u202F', ' ').replace('\u00A0', ' ');
    }
}
