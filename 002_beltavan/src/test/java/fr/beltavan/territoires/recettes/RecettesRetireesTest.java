package fr.beltavan.territoires.recettes;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Une recette retirée par paxrecettes.toml (le MK-42 de Superb Warfare) manque à la table d'assemblage, même après
 *  /reload. */
class RecettesRetireesTest {

    @Test
    void recetteRetireeResteRetireeApresReload() { // jobs 115 et 136 (paxrecettes.toml)
        // Each test here gets a fresh host that writes paxrecettes.toml with the removed recipe.
        Hote hote = new Hote("paxrecettes.toml", "recettesRetirees = [\"superbwarfare:mk_42\"]\n");
        String s = hote.taper("connect Alice", "close", "op Alice", "/fill -10 63 -25 10 63 5 minecraft:stone", "table 0 64 -5");
        assertTrue(s.contains("  | bradley") && !s.contains("mk_42"), s);
        // Closing the table screen before /reload means the table is opened again against the
        // reloaded recipes.
        s = hote.taper("close", "/reload", "table 0 64 -5");
        assertTrue(s.contains("[chat -> Alice] Reloading!") && s.contains("  | bradley") && !s.contains("mk_42"), s);
    }
}
