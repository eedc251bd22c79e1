package fr.beltavan.territoires.etats;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Un monde sauvé sur la carte actuelle des États (ses fichiers dans config/), redémarré sur la carte L3 :
 *  ses nations gardent leurs États. Deux démarrages : le programme est lancé comme par start.sh. */
class ChangementCarteTest {

    // jobs 53 et 136 (la carte des États dans config/paxterritoires/etats/)
    @Test
    void uneSauvegardeDeLAutreCarteGardeSesEtats() throws Exception {
        // The temporary run directory receives the current map's files, so the first start uses
        // that map.
        Path run = Files.createTempDirectory("run");
        Path etats = Files.createDirectories(run.resolve("config/paxterritoires/etats"));
        for (String f : new String[]{"regions.json", "regions_chunks.bin"})
            try (InputStream in = getClass().getResourceAsStream("/assets/paxterritoires/etats/" + f)) {
                // getResourceAsStream returns null when the resource is missing, and Files.copy
                // then throws.
                Files.copy(in, etats.resolve(f));
            }
        Hote.lancer(run, "connect Alice", "/nation creer france", "tp 0 64 0", "/nation revendiquer");
        // With the files removed, the second start runs on the L3 map and converts the saved
        // States.
        for (String f : new String[]{"regions.json", "regions_chunks.bin"}) Files.delete(etats.resolve(f));
        String s = Hote.lancer(run, "connect Alice", "/nation info");
        assertTrue(s.contains("Changement de carte (actuelle → l3) : France : 2 États → 2"), s);
        assertTrue(s.contains("Territoire : 2 États"), s);
    }
}
