/*
 * Assembles a Bradley, places a garage platform and terminal, checks that the terminal refuses to
 * store it from a distance, then stores it and brings it back out once the player stands close.
 */
package fr.beltavan.territoires.garage;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Un véhicule assemblé près d'une Plateforme de garage : rangé puis sorti depuis la borne ; la borne refuse de loin. */
class GarageTest {

    // job 80
    @Test
    void rangerEtSortirUnVehicule() {
        Hote hote = new Hote();
        hote.taper("connect Alice", "op Alice", "close", "/nation creer france", "/nation admin tresor france 50000", "tp -100 64 40",
                "/fill -115 63 30 -85 63 70 minecraft:stone", "/give Alice minecraft:copper_ingot 10",
                "/give Alice minecraft:redstone 3", "table -100 64 60", "press bradley", "press Assemble", "tick 72000");
        // Alice is still at -100 64 40, about 8 blocks from the terminal, so this first Ranger
        // must be refused.
        String s = hote.taper("close", "place -100 64 50 paxterritoires:plateforme_garage",
                "place -102 64 48 paxterritoires:borne_garage", "use -102 64 48", "press Ranger");
        assertTrue(s.contains("  | Bradley  Aucun véhicule rangé.\n  | Ranger\n"), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Approchez-vous de la borne de garage."), s);
        // From -102 64 46 she is 2 blocks from the terminal, close enough for Ranger to succeed
        // and Sortir to follow.
        s = hote.taper("tp -102 64 46", "press Ranger", "press Sortir");
        assertTrue(s.contains("Bradley rangé au garage."), s);
        assertTrue(s.contains("Bradley sorti sur la plateforme."), s);
    }
}
