package fr.beltavan.territoires;

import fr.beltavan.Hote;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Job 136 : les fichiers de réglages que Territoires lit lui-même dans config/, écrits avant le démarrage ; chacun
 *  change une réponse du jeu. Alice, opératrice, dirige la France. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FichiersConfigTest {

    static final Hote hote = new Hote(
            "paxrevendications.toml", "facteurTailleL3 = 1.0\n",
            "paxlits.toml", "maxLits = 1\n",
            "paxidentite.toml", "pseudoDansTab = true\n",
            "paxpompes.toml", "capaciteMb = 2000\n",
            "paxguerre-vehicules.toml", "carburants = [\"petrochem:diesel_bucket=1000000\"]\n",
            "paxchunks.toml", "rattrapageMinSecondes = 5\n",
            "paxmeteo.toml", "seuilNeige = 60.0\n");

    @Test @Order(1)
    void revendicationEtLits() {
        // La Champagne à sa taille réelle : 11 PP (10 avec le facteur 0,25 par défaut).
        String s = hote.taper("connect Alice", "op Alice", "/identite creer Jean Dupont 30", "close", "/nation creer france",
                "/nation admin pp france 500", "tp 0 64 0", "/nation revendiquer");
        // With facteurTailleL3 = 1.0, Champagne costs 11 PP instead of 10.
        assertTrue(s.contains("[chat -> Alice] [Pax] Champagne revendiqué pour 11 PP."), s);
        // Un lit au plus (3 par défaut).
        s = hote.taper("/fill -10 63 -10 10 63 10 stone", "place 5 64 5 red_bed", "use 5 64 5");
        // maxLits = 1, so the first bed already fills the limit.
        assertTrue(s.contains("[chat -> Alice] [Pax] Lit enregistré (1/1)"), s);
    }

    @Test @Order(2)
    void pseudoApresLeNomRpDansTab() {
        // "tick 40" (2 s) lets the tab list refresh with the pseudonym after the RP name.
        assertTrue(hote.taper("tick 40", "hud").contains("  | ★[France] Jean Dupont (Alice)"));
    }

    @Test @Order(3)
    void cuveDeLaPompeEtPleinAuSeau() {
        String s = hote.taper("place 5 64 -3 paxterritoires:pompe_campagne", "/give Alice petrochem:diesel_bucket 1",
                "use petrochem:diesel_bucket", "use 5 64 -3");
        // The tank holds one 1000 mB bucket out of capaciteMb = 2000.
        assertTrue(s.contains("[action bar -> Alice] Cuve : 1000 mB de diesel sur 2000."), s);
        // Un seau de diesel ne vaut plus que 1 000 000 FE : 13 % du réservoir (25 % par défaut).
        s = hote.taper("summon superbwarfare:bradley 2 64 2", "tick 40", "/give Alice petrochem:diesel_bucket 1",
                "use petrochem:diesel_bucket");
        // A diesel bucket is worth only 1,000,000 FE now, so one refuel reaches 13 %.
        assertTrue(s.contains("[action bar -> Alice] Plein fait : réservoir à 13 %."), s);
    }

    @Test @Order(4)
    void usineRattrapeeEtNeigeAuRetour() {
        // 10 s déchargée suffisent au rattrapage (30 s par défaut : 400 mB) ; au retour, la neige couvre la pierre.
        String s = hote.taper("place 20 64 20 petrochem:pumpjack", "tick 100", "tp 2000 64 2000", "tick 200", "tp 20 64 20",
                "tick 300", "use 20 64 20", "block 1 64 1");
        assertTrue(s.contains("[action bar -> Alice] Pumpjack: 620 mB of crude oil"), s);
        // seuilNeige = 60.0 makes snow form on the stone floor at y 64.
        assertTrue(s.contains("[host] at 1, 64, 1: Block{paxterritoires:neige}"), s);
    }
}
