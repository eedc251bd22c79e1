package fr.beltavan.territoires.region;

import java.util.Map;
import java.util.Set;

/**
 * Une région statique éditée par datapack. bonus clé -> pourcent (activation
 * nationale) ; veins clé -> chances de gisement.
 *
 * Région attachée à un État : état actuel, ou état L3 quand ces polygones sont chargés.
 */
public record RegionDef(String id, String name, int x, int z, int radius,
                        Map<String, Integer> bonus, Map<String, Double> veins,
                        Set<Integer> statesActuelle, Set<Integer> statesL3) {

    /** Zone circulaire sans attache d'État. */
    public RegionDef(String id, String name, int x, int z, int radius,
                     Map<String, Integer> bonus, Map<String, Double> veins) {
        this(id, name, x, z, radius, bonus, veins, Set.of(), Set.of());
    }

    public RegionDef(String id, String name, int x, int z, int radius,
                     Map<String, Integer> bonus, Map<String, Double> veins, Set<Integer> states) {
        this(id, name, x, z, radius, bonus, veins, states, Set.of());
    }

    /**
     * States are loaded with L3 active: statesL3. Otherwise statesActuelle.
     */
    public Set<Integer> states() {
        return fr.beltavan.territoires.etats.Etats.estCharge()
                && fr.beltavan.territoires.etats.Etats.estL3() ? statesL3 : statesActuelle;
    }

    public boolean contains(double bx, double bz) {
        Set<Integer> states = states();
        // When states are not loaded, a state-attached region falls back to its circle.
        if (!states.isEmpty() && fr.beltavan.territoires.etats.Etats.estCharge()) {
            int id = fr.beltavan.territoires.etats.Etats.get().idDuChunk(
                    ((int) Math.floor(bx)) >> 4, ((int) Math.floor(bz)) >> 4);
            return states.contains(id);
        }
        double dx = bx - x, dz = bz - z;
        // The edge is inclusive; radius 0 covers only the exact centre point.
        return dx * dx + dz * dz <= (double) radius * radius;
    }
}
