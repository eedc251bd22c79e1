/*
 * Runs scripted player commands through one shared Hote and checks the chat, action-bar, screen
 * and host lines it prints back for Pax's flag, door, lamp, plans and drill. The tests build on
 * each other in @Order sequence: test 1 connects Alice and founds her nation, and test 2 makes her
 * operator. Later tests need both, for the /give commands and for the nation named in the plans
 * messages, so running one test alone or in another order changes their results.
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.Hote;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Les blocs et objets de Pax : le drapeau et son écran, les portes et les lampes posées face au joueur
 *  et basculées au clic, les plans d'une technologie, la foreuse qui se décharge en creusant. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BlocsEtObjetsTest {

    /**
     * Static, so every test acts on one world and one set of connected players.
     */
    static final Hote hote = new Hote();

    // job 86
    @Test @Order(1)
    void leDrapeauDUneAutreNationResteLeSien() {
        // Alice founds france; the commands after "as Bob" run as Bob, who founds allemagne and
        // places the flag; "as Alice" hands the following commands back to her.
        hote.taper("connect Alice", "close", "/nation creer france", "connect Bob", "as Bob", "/nation creer allemagne",
                "tp 0 64 0", "place 0 64 2 paxterritoires:drapeau", "as Alice", "tp 0 64 0");
        String s = hote.taper("use 0 64 2");
        assertTrue(s.contains("[screen] Drapeau\n  | Drapeau · celui de ma nation (suit les changements de régime)"), s);
        // Alice's validation is refused: the message names Bob's nation as the flag's owner.
        s = hote.taper("press Valider");
        assertTrue(s.contains("[chat -> Alice] [Pax] Ce drapeau appartient à République fédérale d'Allemagne."), s);
        // Un étendard sans nation, validé par Alice, passe à la France : l'étranger ne le ramasse plus.
        s = hote.taper("connect Carol", "tp 0 64 0", "place -3 64 2 paxterritoires:etendard", "as Alice", "use -3 64 2",
                "press Valider", "as Bob", "sneak on", "use -3 64 2", "sneak off", "as Alice");
        // The closing "as Alice" in the call above leaves Alice as the acting player for the tests
        // that follow.
        assertTrue(s.contains("[chat -> Bob] [Pax] Cet étendard appartient à République française."), s);
    }

    // job 87
    @Test @Order(2)
    void unePorteSOuvreOuManqueDePlace() {
        // Alice becomes operator here, and test 5's /give commands rely on it; both block states
        // must appear in the text of this one call.
        String s = hote.taper("op Alice", "place 0 64 6 paxterritoires:porte_garage", "block 0 64 6", "use 0 64 6", "tick 100", "block 0 64 6");
        assertTrue(s.contains("[host] at 0, 64, 6: Block{paxterritoires:porte_garage}[facing=south,open=false]"), s);
        assertTrue(s.contains("[host] at 0, 64, 6: Block{paxterritoires:porte_garage}[facing=south,open=true]"), s);
        // The stone row at y 65 runs from x -5 to 5 along z 10, right above the door spot 0 64 10,
        // so a door 4 blocks tall starting at y 64 runs into it.
        s = hote.taper("/fill -5 65 10 5 65 10 minecraft:stone", "place 0 64 10 paxterritoires:porte_garage");
        assertTrue(s.contains("[action bar -> Alice] Pas assez de place : cette porte fait 3 blocs de large sur 4 de haut"), s);
        assertTrue(s.contains("[host] paxterritoires:porte_garage at 0, 64, 10: refused"), s);
    }

    // job 88
    @Test @Order(3)
    void uneLampeSAllumeEtSEteint() {
        String s = hote.taper("place 3 64 3 paxterritoires:lampadaire", "block 3 64 3", "use 3 64 3", "block 3 64 3");
        assertTrue(s.contains("[host] at 3, 64, 3: Block{paxterritoires:lampadaire}[facing=north,lit=true]"), s);
        assertTrue(s.contains("[host] at 3, 64, 3: Block{paxterritoires:lampadaire}[facing=north,lit=false]"), s);
    }

    // job 89
    @Test @Order(4)
    void lesPlansDonnentLaTechnologieUneFois() {
        // Two plans in one stack: the first use grants the technology, and the second is refused
        // because the nation already has it.
        String s = hote.taper("/give Alice paxterritoires:plans[custom_data={tech:\"mecanisation\",nom:\"Mécanisation\"}] 2",
                "use paxterritoires:plans", "use paxterritoires:plans");
        // République française is the nation Alice founded in test 1.
        assertTrue(s.contains("[chat -> Alice] [Pax] Licence exploitée : « Mécanisation » est acquise par République française."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Votre nation maîtrise déjà « Mécanisation »."), s);
    }

    // job 90
    @Test @Order(5)
    void laForeuseSeDechargeSurLaPierre() {
        // The two fills put stone at x 0 and 1 and an oak log at x 2, on row y 63, z 20, so the
        // three breaks hit two stones and one log.
        String s = hote.taper("/give Alice paxterritoires:foreuse_main", "/give Alice minecraft:redstone 2",
                "use paxterritoires:foreuse_main", "/fill 0 63 20 1 63 20 minecraft:stone", "/fill 2 63 20 2 63 20 minecraft:oak_log",
                "break 0 63 20", "break 1 63 20", "break 2 63 20", "use");
        assertTrue(s.contains("[action bar -> Alice] Foreuse : 32 / 512"), s);
        assertTrue(s.contains("[action bar -> Alice] Foreuse : 62 / 512"), s); // deux pierres, pas le bois
    }
}
