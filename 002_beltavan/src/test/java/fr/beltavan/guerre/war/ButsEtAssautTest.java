package fr.beltavan.guerre.war;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Une guerre déclarée dans l'onglet Diplomatie : un but de guerre choisi d'un clic sur la carte pendant le préavis,
 *  puis, la guerre ouverte, pas de seau plein en territoire ennemi. */
class ButsEtAssautTest {

    @Test
    void butSurLaCartePuisSeauRefuse() {
        // The first file turns war on; the second lets a war be declared without a justification.
        Hote hote = new Hote("paxterritoires-server.toml", "guerreActive = true\n",
                "paxguerre-server.toml", "justificationObligatoire = false\n");
        hote.taper("connect Alice", "op Alice", "close", "connect Bob", "/nation creer allemagne", "as Alice", "/nation creer france",
                "/nation admin pp france 200", "tp 0 64 0", "/nation revendiquer", "/nation", "press Dipl", "press Déclarer ri",
                "press Déclarer la", "close", "tick 100", "tp 120 64 -120");
        // job 24 : la Rhénanie, voisine de la Champagne française, au centre de la carte (là où se tient la cheffe).
        String s = hote.taper("/nation", "press Carte", "click 336 157", "close", "/nation", "press Carte");
        // Only the last map screen printed is checked, since the map was opened earlier in the
        // same output.
        assertTrue(s.substring(s.lastIndexOf("[screen] Carte des États")).contains("Buts contre Allemagne : 1/3"), s);
        // job 31 : un seau vide passe, un seau d'eau non.
        s = hote.taper("close", "/guerre forcer france allemagne", "/give Alice minecraft:bucket", "/give Alice minecraft:water_bucket",
                "use minecraft:bucket", "use minecraft:water_bucket");
        // The refusal must follow Alice's water bucket use, and that use line must be present.
        int refus = s.indexOf("[action bar -> Alice] Pas de feu ni de liquide en territoire ennemi.");
        assertTrue(refus > s.indexOf("[host] Alice uses Water Bucket") && s.indexOf("[host] Alice uses Water Bucket") > 0, s);
    }
}
