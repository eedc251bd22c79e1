package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Serveur RP moderne : un objet hors époque, une potion interdite et les enchantements sont retirés de
 *  l'inventaire (hors créatif), la table d'enchantement est bloquée. */
class RpRulesTest {

    @Test
    void objetHorsEpoqueRetire() {
        Hote hote = new Hote();
        String s = hote.taper("connect Alice", "close", "connect Bob", "op Alice", "as Alice",
                "/give Bob minecraft:iron_sword 1", "tick 200");
        // Each give is followed by tick 200 so the inventory sweep has run before the checks.
        assertTrue(s.contains("[chat -> Bob] [Pax] Objets hors époque retirés (serveur RP moderne) : Iron Sword."), s);
        // Only the holder is told: Alice gave the sword and gets no notice.
        assertFalse(s.contains("[chat -> Alice] [Pax] Objets hors époque"), s);
        // job 113 : une potion interdite et les enchantements, puis la table d'enchantement.
        s = hote.taper("/give Bob minecraft:potion[potion_contents={potion:\"minecraft:regeneration\"}]",
                "/give Bob minecraft:iron_axe[enchantments={levels:{\"minecraft:sharpness\":5}}]", "tick 200",
                "place 3 64 3 minecraft:enchanting_table", "as Bob", "use 3 64 3");
        assertTrue(s.contains("[chat -> Bob] [Pax] Objets hors époque retirés (serveur RP moderne) : minecraft:potion."), s);
        assertTrue(s.contains("[action bar -> Bob] Enchantements retirés : pas de magie sur Pax Imperia."), s);
        assertTrue(s.contains("[action bar -> Bob] Pas d'enchantement sur Pax Imperia (serveur RP moderne)."), s);
        // job 113 : ni monstre ni golem de fer n'apparaissent d'eux-mêmes.
        s = hote.taper("summon zombie 5 64 5", "summon iron_golem 6 64 6");
        // The pattern spans the newline, so the two refusals must be consecutive lines.
        assertTrue(s.contains("[host] minecraft:zombie at 5, 64, 5: no spawn\n[host] minecraft:iron_golem at 6, 64, 6: no spawn"), s);
    }
}
