package fr.beltavan.territoires.map;

import fr.beltavan.guerre.war.GuerreData;
import fr.beltavan.guerre.war.GuerreService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Pont doux vers l'etat de guerre : lit la Map des cibles de GuerreData pour savoir qui est en
 * guerre et contre qui. Si le mod de guerre est absent ou son API change, on renvoie une liste vide
 * et la carte continue sans casser.
 */
final class GuerreCibles {

    private GuerreCibles() {}

    /** Une cible de guerre : son niveau, les camps, et si elle est figee. */
    record Cible(int state, UUID attaquant, UUID defenseur, boolean figee) {}

    /** Les cibles de guerre actives ; vide si le mod de guerre est absent ou en erreur (jamais de plantage). */
    static List<Cible> lire() {
        List<Cible> out = new ArrayList<>();
        try {
            GuerreData g = GuerreService.data();
            if (g == null) return out;
            // Copie defensive : on itere sur un instantane meme si le serveur mute la Map par-dessus.
            for (Map.Entry<String, int[]> e : new ArrayList<>(g.cibles.entrySet())) {
                int[] v = e.getValue();
                // Keys read as "attaquant>defenseur". Any other number of ">" parts skips the
                // entry, and a side that is not a UUID throws.
                String[] k = e.getKey().split(">");
                // A level of 0 or less means no active target. A second value of exactly 1 marks
                // it frozen, and a missing one means not frozen.
                if (v == null || v.length < 1 || v[0] <= 0 || k.length != 2) continue;
                out.add(new Cible(v[0], UUID.fromString(k[0]), UUID.fromString(k[1]),
                        v.length > 1 && v[1] == 1));
            }
        } catch (RuntimeException | LinkageError ex) {
            // API guerre absente ou changee : la carte continue sans surcouche de guerre.
            return new ArrayList<>();
        }
        return out;
    }
}
