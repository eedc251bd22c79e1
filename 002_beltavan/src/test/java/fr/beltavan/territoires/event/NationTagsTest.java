package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Le tag de nation précède le nom du joueur (chat, liste Tab) ; un coup reçu annule la téléportation à la capitale. */
class NationTagsTest {

    @Test
    void tagEtTeleportationBlessee() {
        Hote hote = new Hote();
        // tick 120 after the hit gives a pending teleport time to finish; the missing welcome
        // message proves it was cancelled.
        String s = hote.taper("connect Alice", "close", "connect Bob", "as Bob", "/nation creer allemagne",
                "tick 40", "type Hallo", "hud", "tp 300 64 300", "/nation capitale", "as Alice", "hit Bob 2", "as Bob", "tick 120");
        assertTrue(s.contains("[chat -> Alice] <★[Allemagne] Bob> Hallo"), s);
        // job 128 : la liste Tab porte le tag ; les joueurs d'une nation avant ceux sans nation.
        assertTrue(s.contains("[hud]\n  | ★[Allemagne] Bob\n  | Alice"), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] Téléportation annulée : vous avez été blessé."), s);
        assertFalse(s.contains("Bienvenue à la capitale."), s);
    }
}
