package fr.beltavan.territoires.compat;

import fr.beltavan.Hote;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Les radars, mines et drones de Superb Warfare et d'Ultima Ratio face aux nations : la France (Alice, Carol) contre
 *  l'Allemagne de la guerre de test (Bob), chez la France, sur un sol de pierre, une station de recharge au milieu. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SbwUltimaRatioTest {

    /**
     * One host is shared by the ordered tests. Each test relies on the state the previous one left
     * (radars, SAMP/T NG, Bradley, Bob mounted, drone), so reordering them breaks the assertions.
     */
    static Hote hote;

    @BeforeAll
    static void demarrer() {
        // Deux radars par nation ; le FuMO25 voit aussi ce qui est au sol.
        hote = new Hote("paxterritoires-server.toml", "radarsMaxNation = 2\nradarFumoVolSeulement = false\n");
        hote.taper("connect Alice", "close", "op Alice", "/nation creer france", "/guerre test",
                "connect Bob", "connect Carol", "as Alice", "/nation admin ajouter Bob allemagne", "/nation admin ajouter Carol france",
                "/fill -110 63 30 -90 63 50 minecraft:stone", "tp -100 64 40",
                "place -100 64 40 superbwarfare:creative_charging_station");
    }

    // job 95
    @Test @Order(1)
    void troisiemeRadarRefuseAuQuota() {
        // The third placement fails because radarsMaxNation = 2 already counts the FuMO25 and the
        // GF300.
        String s = hote.taper("place -99 64 40 superbwarfare:fumo_25", "place -101 64 40 ultimaratio:gf300",
                "place -100 64 41 superbwarfare:fumo_25", "/nation radars");
        assertTrue(s.contains("[chat -> Alice] [Pax] République française a déjà 2 radars (maximum). Démontez ou détruisez-en un d'abord (/nation radars)."), s);
        assertTrue(s.contains("[host] superbwarfare:fumo_25 at -100, 64, 41: refused"), s);
        assertTrue(s.contains("Radars de République française : 2 / 2\n  FuMO25 (fixe) : -99 64 40\n  GF300 (fixe) : -101 64 40"), s);
        // Le radar mobile aussi : le SAMP/T NG reste inutilisable.
        s = hote.taper("summon ultimaratio:samp_t_ng -104 64 46", "interact ultimaratio:samp_t_ng");
        // The mobile radar counts against the same quota, so its right-click is passed on unused.
        assertTrue(s.contains("a déjà 2 radars (maximum)"), s);
        assertTrue(s.contains("[host] Alice right-clicks SAMP/T NG: PASS"), s);
        // Le FuMO25 ne prend que 25 % de son énergie par tick (8 FE au lieu de 32).
        s = hote.taper("tick 20", "use -99 64 40");
        // Worked number: 500 000 FE less the reduced 8 FE draw gives 499 992. A full 32 FE draw
        // would show 499 968.
        assertTrue(s.contains("[action bar -> Alice] FuMO 25: 499992 FE"), s);
    }

    // jobs 93 et 97
    @Test @Order(2)
    void lEnnemiAPiedEchappeAuRadarLAllieEnEstRetire() {
        // Bob stands on foot and Carol is allied, so the radar names neither of them. Only the
        // vehicles show.
        String s = hote.taper("summon superbwarfare:bradley -95 64 45", "as Bob", "tp -96 64 44", "as Carol", "tp -97 64 44",
                "as Alice", "tick 40");
        assertTrue(s.contains("[radar -> Alice] hostile: none · neutral: SAMP/T NG, Bradley"), s);
        assertFalse(s.contains("[radar -> Alice] players:"), s); // toujours personne : Bob à pied masqué, Carol alliée retirée
        s = hote.taper("as Bob", "mount Bradley", "as Alice", "tick 40");
        // Once Bob mounts, the Bradley turns hostile and Bob is listed as riding it.
        assertTrue(s.contains("[radar -> Alice] hostile: Bradley · neutral: SAMP/T NG"), s);
        assertTrue(s.contains("[radar -> Alice] players: Bob (hostile, on a vehicle)"), s);
    }

    // job 96
    @Test @Order(3)
    void leTerminalTactiqueNeMontreQueCeQuiVole() {
        String s = hote.taper("summon ultimaratio:vsr_700 -98 80 42", "tick 40", "terminal", "close");
        // The FuMO25 sees ground and air alike.
        assertTrue(s.contains("[radar -> Alice] hostile: Bradley · neutral: SAMP/T NG, VSR-700"), s);
        // The terminal keeps only the flying drone.
        assertTrue(s.contains("[screen] Tactical Terminal\n  | friendly: none\n  | neutral: VSR-700\n  | hostile: none"), s);
    }

    // job 93
    @Test @Order(4)
    void laMineEpargneLAllieEtSauteSousLEnnemi() {
        // Carol, an ally, stands on the mine and it stays. Bob has to dismount first, because he
        // mounted in test 2.
        hote.taper("/give Alice superbwarfare:blu_43 1", "use -93 63 47", "as Carol", "tp -93 64 47", "tick 5");
        assertTrue(hote.entites().contains("entity.superbwarfare.blu_43"));
        hote.taper("as Bob", "dismount", "tp -93 64 47", "tick 5", "as Alice");
        assertFalse(hote.entites().contains("entity.superbwarfare.blu_43"));
    }

    // job 98
    @Test @Order(5)
    void seuleLaNationDuDroneLePilote() {
        // The first use takes control and the second releases it. The drone stays over -98 80 42.
        String s = hote.taper("place -98 64 36 ultimaratio:gcs", "use -98 64 36", "use -98 64 36");
        assertTrue(s.contains("[action bar -> Alice] You fly the VSR-700 from the station."), s);
        assertTrue(s.contains("[action bar -> Alice] VSR-700 loiters at -98, 80, 42: its controls are free."), s);
        // Libre de commandes, il reste à la France : l'Allemand est refusé, la Française le pilote.
        s = hote.taper("as Bob", "tp 0 64 0", "place 0 64 0 ultimaratio:gcs", "use 0 64 0", "as Carol", "use -98 64 36");
        assertTrue(s.contains("[action bar -> Bob] You cannot fly this VSR-700."), s);
        assertTrue(s.contains("[action bar -> Carol] You fly the VSR-700 from the station."), s);
    }
}
