package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Un joueur tué laisse un corps (une tête) qui garde son équipement : il ne se casse pas, il se fouille. */
class CorpsesTest {

    @Test
    void corpsGardeLEquipement() {
        Hote hote = new Hote();
        String s = hote.taper("connect Alice", "close", "connect Bob", "op Alice", "as Alice",
                "/give Bob minecraft:copper_ingot 5", "/fill -3 63 -3 3 63 3 minecraft:stone", "hit Bob 30",
                "tp 1 64 1", "break 0 64 0", "use 0 64 0");
        assertTrue(s.contains("[chat -> Bob] Votre corps garde votre équipement en 0, 64, 0 pendant 10 min."), s);
        assertTrue(s.contains("[host] minecraft:player_head at 0, 64, 0: refused"), s);
        assertTrue(s.contains("[menu -> Alice] Corps de Bob"), s);
        assertFalse(hote.entites().contains("5 minecraft:copper_ingot"), hote.entites().toString());
        // Un seul fouilleur à la fois ; un corps que personne ne fouille disparaît au bout de 10 min, son équipement avec.
        s = hote.taper("connect Carol", "use 0 64 0", "tp 2 64 2", "as Alice", "/give Carol minecraft:diamond 2", "hit Carol 30",
                "tick 12100", "block 2 64 2");
        assertTrue(s.contains("[action bar -> Carol] Quelqu'un fouille déjà ce corps."), s);
        assertTrue(s.contains("[chat -> Carol] Votre corps garde votre équipement en 2, 64, 2 pendant 10 min."), s);
        assertTrue(s.contains("[host] at 2, 64, 2: Block{minecraft:air}"), s);
        assertFalse(hote.entites().contains("2 minecraft:diamond"), hote.entites().toString());
    }
}
