package fr.beltavan.territoires.compat;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Le FuMO 25 dans la configuration par défaut : le filtre « ce qui vole » et l'IFF des radars s'appliquent l'un
 *  après l'autre. */
class RadarsEnVolTest {

    @Test
    void leFumoNeMontreQueCeQuiVoleMoinsLAllie() { // job 95
        Hote hote = new Hote();
        String s = hote.taper("connect Alice", "close", "op Alice", "/nation creer france", "/guerre test", "connect Bob",
                "as Alice", "/nation admin ajouter Bob allemagne", "/fill -110 63 30 -90 63 50 minecraft:stone", "tp -100 64 40",
                "place -100 64 40 superbwarfare:creative_charging_station", "place -99 64 40 superbwarfare:fumo_25",
                "summon ultimaratio:samp_t_ng -104 64 46", "summon superbwarfare:bradley -95 64 45",
                "as Bob", "tp -96 64 44", "mount Bradley", "as Alice",
                // Le drone que pilote la France est allié ; l'autre vole sans nation.
                "summon ultimaratio:vsr_700 -98 80 42", "place -98 64 36 ultimaratio:gcs", "use -98 64 36",
                "summon ultimaratio:vsr_700 -92 80 48", "tick 40");
        // With the default setup the FuMO 25 lists only what flies, so the ground Bradley carrying
        // Bob is absent. The drone piloted from France's station is dropped as allied, leaving one
        // neutral VSR-700.
        assertTrue(s.contains("[radar -> Alice] hostile: none · neutral: VSR-700\n"), s);
        // Only the drone with no nation is reported here, with its position -92 80 48.
        assertTrue(s.contains("[radar -> Alice] beyond sight: VSR-700 -92 80 48\n"), s);
    }
}
