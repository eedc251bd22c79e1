package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Un joueur tué laisse un corps (une tête) qui garde son équipement : il ne se casse pas, il se fouille,
 *  par un seul joueur à la fois. */
class CorpsesTest {

    @Test
    void corpsGardeLEquipement() {
        Hote hote = new Hote();
        // 30 damage kills Bob. Breaking the head is refused, and his copper ingots do not drop.
        String s = hote.taper("connect Alice", "close", "connect Bob", "op Alice", "as Alice",
                "/give Bob minecraft:copper_ingot 5", "/fill -3 63 -3 3 63 3 minecraft:stone", "hit Bob 30",
                "tp 1 64 1", "break 0 64 0", "use 0 64 0");
        assertTrue(s.contains("[chat -> Bob] Votre corps garde votre équipement en 0, 64, 0 pendant 10 min."), s);
        assertTrue(s.contains("[host] minecraft:player_head at 0, 64, 0: refused"), s);
        assertTrue(s.contains("[menu -> Alice] Corps de Bob"), s);
        assertFalse(hote.entites().contains("5 minecraft:copper_ingot"), hote.entites().toString());
        // job 118 : un seul pilleur à la fois ; refermé, le corps s'ouvre au suivant, qui le vide.
        s = hote.taper("connect Carol", "use 0 64 0");
        assertTrue(s.contains("[action bar -> Carol] Quelqu'un fouille déjà ce corps."), s);
        // Alice closes the corpse, freeing it for Carol. Carol empties it, and reopening finds
        // nothing because an empty, closed corpse disappears.
        s = hote.taper("as Alice", "close", "as Carol", "use 0 64 0", "slot 0", "close", "use 0 64 0");
        assertTrue(s.contains("[menu -> Carol] Corps de Bob"), s);
        assertTrue(s.contains("[host] Carol shift-clicks slot 0: 5 × Copper Ingot moved"), s);
        assertTrue(s.contains("[host] nothing at 0, 64, 0"), s); // vide et refermé, le corps disparaît
        // job 118 : un tribut de l'arène (job 3) ne laisse pas de corps, son équipement tombe au sol.
        s = hote.taper("as Carol", "arena tribut", "tp 2 64 2", "as Alice", "/give Carol minecraft:redstone 7",
                "hit Carol 30", "use 2 64 2");
        assertFalse(s.contains("Votre corps garde votre équipement"), s);
        assertTrue(s.contains("[host] nothing at 2, 64, 2"), s);
        assertTrue(hote.entites().contains("7 minecraft:redstone"), hote.entites().toString());
        // Un corps que personne ne fouille disparaît au bout de 10 min, son équipement avec.
        s = hote.taper("connect Dan", "tp 4 64 4", "as Alice", "/give Dan minecraft:diamond 2", "hit Dan 30", "tick 12100", "block 4 64 4");
        assertTrue(s.contains("[chat -> Dan] Votre corps garde votre équipement en 4, 64, 4 pendant 10 min."), s);
        assertTrue(s.contains("[host] at 4, 64, 4: Block{minecraft:air}"), s);
        assertFalse(hote.entites().contains("2 minecraft:diamond"), hote.entites().toString());
    }
}
