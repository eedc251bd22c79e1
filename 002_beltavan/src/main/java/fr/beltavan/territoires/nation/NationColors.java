package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Couleurs distinctes sur la carte : une nation dont la couleur se confond avec celle d'une
 * voisine (un de ses États touche un des siens) reçoit une teinte décalée
 * ({@link Nation#distinctColor}). Les plus anciennes gardent leur couleur ; celle choisie par
 * le chef n'est jamais changée.
 */
public final class NationColors {
    private NationColors() {}

    /** Écart minimal entre deux couleurs voisines (distance RVB). */
    private static final int ECART = 60;

    public static void recompute(NationData d) {
        List<Nation> ordre = new ArrayList<>(d.all());
        // Oldest first, with id breaking ties, so the order is stable between runs and older
        // nations keep their colour.
        ordre.sort(Comparator.comparingLong((Nation n) -> n.foundedAt).thenComparing(n -> n.id));
        // Everything is reset first. If the states are not loaded, every distinctColor stays -1.
        for (Nation n : ordre) n.distinctColor = -1;
        if (Etats.estCharge()) {
            Set<Nation> faites = new HashSet<>();
            for (Nation n : ordre) {
                // Only nations already processed count as neighbours, so a colour never moves
                // because of a younger nation. Nations with a custom colour are still added, so
                // younger ones steer clear of them.
                if (n.customColor < 0) n.distinctColor = choisir(n, voisines(d, n, faites));
                faites.add(n);
            }
        }
        // Les vassaux mêlent la couleur de leur suzerain : elle suit.
        for (Nation n : ordre) {
            Nation o = d.byId(n.overlord);
            // Computed even when the states are not loaded. No overlord gives 0.
            n.overlordColor = o == null ? 0 : o.ownColor();
        }
    }

    /** Couleurs des voisines déjà colorées. */
    private static List<Integer> voisines(NationData d, Nation n, Set<Nation> faites) {
        List<Integer> out = new ArrayList<>();
        for (int st : n.states) {
            Etat e = Etats.get().parId(st);
            if (e == null) continue;
            for (int v : e.voisins()) {
                Nation o = d.ownerOfState(v);
                if (o != null && o != n && faites.contains(o)) out.add(o.ownColor());
            }
        }
        return out;
    }

    /** -1 si la couleur de base convient ; sinon la première teinte décalée qui s'écarte des voisines. */
    private static int choisir(Nation n, List<Integer> voisines) {
        int base = n.baseColor();
        float[] hsb = java.awt.Color.RGBtoHSB((base >> 16) & 0xFF, (base >> 8) & 0xFF, base & 0xFF, null);
        for (int k = 0; k < 12; k++) {
            // Each step turns the hue by 0.618 of a turn, e.g. k=2 adds 1.236, which wraps to
            // 0.236. Saturation is raised to at least 0.45 and brightness to at least 0.6. The
            // mask drops the alpha byte set by HSBtoRGB.
            int c = k == 0 ? base : java.awt.Color.HSBtoRGB((hsb[0] + k * 0.618034f) % 1f,
                    Math.max(hsb[1], 0.45f), Math.max(hsb[2], 0.6f)) & 0xFFFFFF;
            if (loin(c, voisines)) return k == 0 ? -1 : c;
        }
        // If all 12 candidates clash, the base colour is kept.
        return -1;
    }

    private static boolean loin(int c, List<Integer> voisines) {
        for (int v : voisines) {
            int dr = ((c >> 16) & 0xFF) - ((v >> 16) & 0xFF);
            int dg = ((c >> 8) & 0xFF) - ((v >> 8) & 0xFF);
            int db = (c & 0xFF) - (v & 0xFF);
            // Compares squared distances against 3600. For example, gaps of (40, 40, 20) give
            // exactly 3600, which is not below, so the colours count as far enough apart.
            if (dr * dr + dg * dg + db * db < ECART * ECART) return false;
        }
        return true;
    }
}
