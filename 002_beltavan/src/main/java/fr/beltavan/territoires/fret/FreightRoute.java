package fr.beltavan.territoires.fret;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordonnancement de la tournée d'un convoi — un problème de voyageur de commerce
 * dans sa forme la plus petite : partir du dépôt, toucher tous les arrêts, rentrer.
 */
public final class FreightRoute {

    private FreightRoute() {}

    /** Coût d'un trajet entre deux points. */
    public interface Metric { double between(long[] from, long[] to); }

    /** À vol d'oiseau. */
    public static final Metric STRAIGHT = (a, b) -> Math.hypot(a[0] - b[0], a[1] - b[1]);

    /** Longueur totale {@code home → stops… → home}. */
    public static double length(long[] home, List<long[]> stops, Metric m) {
        double d = 0; long[] cur = home;
        for (long[] s : stops) { d += m.between(cur, s); cur = s; }
        // The return leg is counted. Home (0,0) with one stop at (3,4) gives 5 + 5 = 10 under
        // STRAIGHT.
        return d + m.between(cur, home);
    }

    /**
     * Permutation d'indices la plus courte.
     *
     * Jusqu'à huit arrêts on énumère toutes les permutations ; à longueur égale,
     * la plus faible attente cumulée des arrêts l'emporte. Au-delà, plus proche
     * voisin puis amélioration 2-opt.
     */
    public static int[] best(long[] home, List<long[]> stops, Metric m) {
        int n = stops.size();
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        // With zero or one stop, the identity order is already the only order.
        if (n <= 1) return idx;

        // Eight stops means 8! = 40320 full orders to try. Each extra stop multiplies that count.
        if (n <= 8) {
            int[] bestIdx = idx.clone();
            // Slot 0 is the best length and slot 1 its cumulative wait, used only to break ties.
            double[] bestLen = {Double.MAX_VALUE, Double.MAX_VALUE};
            permute(idx, 0, home, stops, m, bestIdx, bestLen);
            return bestIdx;
        }
        List<Integer> left = new ArrayList<>();
        for (int i = 0; i < n; i++) left.add(i);
        long[] cur = home;
        for (int k = 0; k < n; k++) {
            int bi = 0; double bd = Double.MAX_VALUE;
            for (int j = 0; j < left.size(); j++) {
                double d = m.between(cur, stops.get(left.get(j)));
                // Because the test is strict, a tie keeps the stop found first among those
                // remaining.
                if (d < bd) { bd = d; bi = j; }
            }
            idx[k] = left.remove(bi);
            cur = stops.get(idx[k]);
        }
        boolean better = true;
        while (better) {
            better = false;
            for (int i = 0; i < n - 1; i++)
            for (int j = i + 1; j < n; j++) {
                int[] b = idx.clone();
                // This reverses the segment between positions i and j, which is the 2-opt move.
                for (int a = i, c = j; a < c; a++, c--) { int t = b[a]; b[a] = b[c]; b[c] = t; }
                // The 1e-6 margin stops float noise from counting as a gain. Without it the loop
                // could flip the same segment back and forth forever.
                if (len(home, stops, b, m) + 1e-6 < len(home, stops, idx, m)) { idx = b; better = true; }
            }
        }
        return idx;
    }

    /** Longueur d'un ordonnancement donné. */
    private static double len(long[] home, List<long[]> stops, int[] order, Metric m) {
        List<long[]> l = new ArrayList<>();
        for (int i : order) l.add(stops.get(i));
        return length(home, l, m);
    }

    private static void permute(int[] a, int k, long[] home, List<long[]> stops, Metric m,
                                int[] best, double[] bestLen) {
        if (k == a.length) {
            double d = len(home, stops, a, m);
            // À longueur égale, la plus faible attente cumulée des arrêts départage.
            double wait = 0, acc = 0; long[] cur = home;
            // Wait is the sum of the distances at which each stop is reached. Legs of 3 then 4
            // give 3 + 7 = 10.
            for (int i : a) { acc += m.between(cur, stops.get(i)); wait += acc; cur = stops.get(i); }
            // Lengths within 1e-6 of each other count as equal, and only then does the lower wait
            // win.
            if (d < bestLen[0] - 1e-6 || (Math.abs(d - bestLen[0]) <= 1e-6 && wait < bestLen[1])) {
                bestLen[0] = d; bestLen[1] = wait; System.arraycopy(a, 0, best, 0, a.length);
            }
            return;
        }
        for (int i = k; i < a.length; i++) {
            // Swap, recurse, then swap back, so the array is restored for the next branch.
            int t = a[k]; a[k] = a[i]; a[i] = t;
            permute(a, k + 1, home, stops, m, best, bestLen);
            t = a[k]; a[k] = a[i]; a[i] = t;
        }
    }
}
