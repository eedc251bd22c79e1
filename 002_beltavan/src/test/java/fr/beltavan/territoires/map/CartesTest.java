package fr.beltavan.territoires.map;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Les cartes : BlueMap (les nations sur la carte web) et JourneyMap (les États, les points de contrôle et les
 *  parcelles sur la carte du client). */
class CartesTest {

    @Test
    void lesEtatsLesPointsEtLesParcellesSurLesCartes() {
        // jobs 25, 132, 133
        Hote hote = new Hote();
        // The world is claimed before anything has ticked, so the first bluemap dump comes before
        // any automatic redraw.
        String s = taper(hote, "connect Alice", "close", "op Alice", "/nation creer france", "/nation admin pp france 500",
                "tp 0 64 0", "/nation revendiquer", "bluemap", "/nation admin cartes", "bluemap");
        // job 132 : avant son premier tour, BlueMap n'a rien ; « /nation admin cartes » le redessine aussitôt.
        assertTrue(s.contains("[bluemap] overworld: no marker set\n"), s);
        assertTrue(s.contains("Territoires redessinés sur BlueMap.\n[bluemap] overworld · pax_nations: Nations (Pax Imperia)\n"
                + "  | Île-de-France (France)\n  | Champagne (France)"), s);
        // The test war adds the enemy nation and its Bourgogne, which then shows on the map.
        s = taper(hote, "/guerre test", "tick 600", "bluemap", "map");
        // BlueMap : les États des nations, sur la carte de l'Overworld seulement.
        assertTrue(s.contains("[bluemap] overworld · pax_nations: Nations (Pax Imperia)\n  | Île-de-France (France)\n"
                + "  | Champagne (France)\n  | Bourgogne (Allemagne)"), s);
        assertTrue(s.contains("[bluemap] the_nether: no marker set"), s);
        // JourneyMap : les États et les points de contrôle de la guerre.
        assertTrue(s.contains("Champagne — République française"), s);
        assertTrue(s.contains("Point de contrôle — Rhénanie (120 -120)"), s);
        // Une parcelle tracée sur la carte (clic droit, puis ses deux coins), puis ouverte de son menu.
        s = taper(hote, "map 10 10 right", "press Tracer", "map 4 4", "map 14 14");
        // Corners 4 and 14 are both included, so each side is 14 − 4 + 1 = 11 blocks.
        assertTrue(s.contains("Parcelle créée (11 × 11 blocs)."), s);
        // 8 8 lies inside the parcel just drawn, so the right-click menu lists it.
        s = taper(hote, "map", "map 8 8 right", "press Parcelle « Parcelle 1 »");
        assertTrue(s.contains("Parcelle « Parcelle 1 » · à la nation · clic droit pour la gérer"), s);
        assertTrue(s.contains("  | Parcelle « Parcelle 1 »…\n"), s); // le menu du clic droit
        assertTrue(s.trim().endsWith("Supprimer la parcelle  Fermer"), s); // l'écran de la parcelle
    }

    /** Ce que voit le joueur, sans les marques invisibles de traduction. */
    private static String taper(Hote hote, String... lignes) {
        // The removed range runs from U+2060 (word joiner) to U+2064 (invisible plus). If they
        // stayed, text that looks identical would fail contains().
        return hote.taper(lignes).replaceAll("[\u2060-\u2064]", "");
    }
}
