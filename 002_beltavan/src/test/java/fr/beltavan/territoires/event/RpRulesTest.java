package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Serveur RP moderne : un objet hors époque est retiré de l'inventaire (hors créatif). */
class RpRulesTest {

    @Test
    void objetHorsEpoqueRetire() {
        Hote hote = new Hote();
        String s = hote.taper("connect Alice", "close", "connect Bob", "op Alice", "as Alice",
                "/give Bob minecraft:iron_sword 1", "tick 200");
        assertTrue(s.contains("[chat -> Bob] [Pax] Objets hors époque retirés (serveur RP moderne) : Iron Sword."), s);
        assertFalse(s.contains("[chat -> Alice] [Pax] Objets hors époque"), s);
    }
}
