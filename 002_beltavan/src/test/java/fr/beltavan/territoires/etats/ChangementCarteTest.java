package fr.beltavan.territoires.etats;

import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/** Un monde sauvé sur la carte actuelle des États (ses fichiers dans config/), redémarré sur la carte L3 :
 *  ses nations gardent leurs États. Deux démarrages : le programme est lancé comme par start.sh. */
class ChangementCarteTest {

    // jobs 53 et 136 (la carte des États dans config/paxterritoires/etats/)
    @Test
    void uneSauvegardeDeLAutreCarteGardeSesEtats() throws Exception {
        Path run = Files.createTempDirectory("run");
        Path etats = Files.createDirectories(run.resolve("config/paxterritoires/etats"));
        for (String f : new String[]{"regions.json", "regions_chunks.bin"})
            try (InputStream in = getClass().getResourceAsStream("/assets/paxterritoires/etats/" + f)) {
                Files.copy(in, etats.resolve(f));
            }
        lancer(run, "connect Alice", "/nation creer france", "tp 0 64 0", "/nation revendiquer");
        for (String f : new String[]{"regions.json", "regions_chunks.bin"}) Files.delete(etats.resolve(f));
        String s = lancer(run, "connect Alice", "/nation info");
        assertTrue(s.contains("Changement de carte (actuelle → l3) : France : 2 États → 2"), s);
        assertTrue(s.contains("Territoire : 2 États"), s);
    }

    /** Lance l'hôte sur le dossier du monde, les mots sur son entrée ; rend ce qu'il affiche, journal compris. */
    private static String lancer(Path run, String... mots) throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "net.minecraft.server.Main", "--run", run.toString())
                .redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write((String.join("\n", mots) + "\n").getBytes(UTF_8));
        }
        String s = new String(p.getInputStream().readAllBytes(), UTF_8);
        p.waitFor();
        return s;
    }
}
