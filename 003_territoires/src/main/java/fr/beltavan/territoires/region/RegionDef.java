package fr.beltavan.territoires.region;

import java.util.Map;
import java.util.Set;

/**
 * Une région de bonus : soit un cercle (x/z/radius), soit un ensemble
 * d'États déclaré par la liste d'identifiants.
 *
 * @param bonus bonus de production en % par ressource
 *              (ex. {"fer": 20, "ble": 15})
 * @param veins valeur de filon par ressource, additionnée par
 *              {@link RegionRegistry#veinAt}
 * @param states identifiants d'États : si non vide et les États chargés, la
 *               région est l'union de ces États au lieu du cercle
 */
public record RegionDef(
        String id,
        String name,
        int x, int z,
        int radius,
        Map<String, Integer> bonus,
        Map<String, Double> veins,
        Set<Integer> states
) {
    /** Forme géométrique : cercle pur, aucun État. */
    public RegionDef(String id, String name, int x, int z, int radius,
                     Map<String, Integer> bonus, Map<String, Double> veins) {
        this(id, name, x, z, radius, bonus, veins, Set.of());
    }

    public boolean contains(double bx, double bz) {
        // The state set is used only while the states are loaded. Otherwise the circle applies,
        // which for a state-only region is radius 0 at x = 0, z = 0 by default.
        if (!states.isEmpty() && fr.beltavan.territoires.etats.Etats.estCharge())
            // bloc → chunk → État.
            return states.contains(fr.beltavan.territoires.etats.Etats.get()
                    .idDuChunk((int) Math.floor(bx) >> 4, (int) Math.floor(bz) >> 4));
        double dx = bx - x, dz = bz - z;
        // The boundary is inclusive. Squaring as a double avoids int overflow for large radii.
        return dx * dx + dz * dz <= (double) radius * radius;
    }
}
