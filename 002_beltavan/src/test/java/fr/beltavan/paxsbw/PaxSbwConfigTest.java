package fr.beltavan.paxsbw;

import fr.beltavan.Hote;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** run/config/paxsbw-common.toml, écrit avant le démarrage : langue du serveur, durées, plafond de
 *  chantiers, remboursement et taille d'un véhicule (sa zone, marge comprise). */
class PaxSbwConfigTest {

    static Hote hote;

    @BeforeAll
    static void demarrer() {
        // The file is written before the server starts. The Bradley override of 5x8x3 becomes a
        // 7×10×4 area once the margin is added (+2, +2, +1).
        hote = new Hote("paxsbw-common.toml", """
                serverLanguage = "en"
                [assembly]
                maxSitesPerPlayer = 1
                refundPercent = 25
                allowMobileTable = true
                [assembly.durations]
                land = 120
                overrides = ["superbwarfare:mk_42=45"]
                [assembly.zone]
                sizeOverrides = ["superbwarfare:bradley=5x8x3"]
                """);
        // Alice is the only player, so the helpers below need no "as Alice".
        hote.taper("connect Alice", "op Alice", "/nation admin compte Alice 200000"); // les véhicules se paient
    }

    static String table(int x) {
        return hote.taper("tp " + x + " 64 0", "/fill " + (x - 10) + " 63 -25 " + (x + 10) + " 63 5 minecraft:stone",
                "/give Alice minecraft:copper_ingot 10", "/give Alice minecraft:redstone 3",
                "table " + x + " 64 -5", "press bradley", "press Assemble");
    }

    @Test
    void valeursLuesDansLeToml() {
        // job 5 : 120 min pour un véhicule terrestre, 45 pour le MK-42.
        String s = hote.taper("/paxsbw durees");
        assertTrue(s.contains("Land — base duration 120 min\n[chat -> Alice]   Bradley : 2 h\n"
                + "[chat -> Alice] Aircraft — base duration 240 min\n[chat -> Alice]   Mi-28 : 3 h 50\n"
                + "[chat -> Alice] Defense — base duration 30 min\n[chat -> Alice]   MK-42 : 45 min"), s);
        // The 2 h comes from land = 120, and 7×10×4 from the size override plus margin.
        assertTrue(table(0).contains("Assembly started: Bradley, ready in 2 h (area 7×10×4)."));
        s = hote.taper("tick 20", "hud");
        assertTrue(s.contains("  | Bradley\n  | ████████████████████ 0.0%\n"), s); // l'hologramme au format de serverLanguage = "en"
        // With maxSitesPerPlayer = 1, the first site already fills the limit.
        assertTrue(table(200).contains("[chat -> Alice] You already have 1 assemblies running: that is the maximum."));
        s = hote.taper("tp 0 64 0", "/paxsbw annuler");
        assertTrue(s.contains("Assembly cancelled (cancelled by Alice): Bradley. 25% of the materials were refunded."), s);
        // 25 % de 10 cuivres et de 3 redstones, arrondis vers le bas.
        assertEquals(List.of("2 minecraft:copper_ingot"), hote.entites().stream().filter(e -> e.contains(" minecraft:")).toList());
    }

    @Test
    void tableMobileAutorisee() {
        // jobs 4, 14 : allowMobileTable = true, la table d'un véhicule assemble sur-le-champ, comme SBW.
        long bradleys = hote.entites().stream().filter(e -> e.equals("entity.superbwarfare.bradley")).count();
        String s = hote.taper("tp 400 64 0", "/give Alice minecraft:copper_ingot 10", "/give Alice minecraft:redstone 3",
                "table 400 64 -5 mobile", "press bradley", "press Assemble");
        // With allowMobileTable, a mobile table assembles at once and starts no site.
        assertFalse(s.contains("Assembly started") || s.contains("mobile"), s);
        assertEquals(bradleys + 1, hote.entites().stream().filter(e -> e.equals("entity.superbwarfare.bradley")).count());
    }
}
