package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Les explosions, celle du jeu (la TNT qu'allume un joueur) et celle de Superb Warfare : les terres d'une nation et sa
 *  politique de la TNT, le béton qui se fissure et abrite, les cratères bornés, les corps épargnés. Alice mène la
 *  France, qui tient la Champagne ; Bob est étranger. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExplosionsTest {

    /**
     * One world is shared by the ordered tests, and each test relies on the claims, blocks and
     * positions the earlier ones left.
     */
    static Hote hote;

    @BeforeAll
    static void demarrer() {
        hote = new Hote();
        // The stone floor from -10 to 10 on both axes gives every explosion in the claim something
        // to break, so "0 blocks" means the explosion was blocked, not that nothing was there.
        hote.taper("connect Alice", "op Alice", "close", "connect Bob", "as Alice", "/nation creer france",
                "/fill -10 63 -10 10 63 10 minecraft:stone", "tp 0 64 0", "/nation revendiquer", "tp -9 64 9", "as Bob", "tp 9 64 -9");
    }

    @Test @Order(1)
    void lesTerresDUneNationEtSaTnt() {
        // job 49 : hors guerre, ni un étranger ni la nation elle-même ne font sauter ses terres.
        String s = hote.taper("explode 5 64 5 3", "as Alice", "explode 5 64 5 3", "explode 5 64 5 3 sbw");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
        // count: Bob's explosion, Alice's, and her Superb Warfare one.
        assertEquals(3, s.split("\\[host] explosion at 5, 64, 5: 0 blocks destroyed", -1).length - 1, s);
        // job 46 : la TNT autorisée, celle d'un membre creuse ; celle d'un étranger, non.
        s = hote.taper("/nation tnt oui", "explode 5 64 5 3", "as Bob", "explode 10 64 10 3", "as Alice");
        assertTrue(s.contains("[host] explosion at 5, 64, 5: 1 blocks destroyed"), s);
        // 10, 64, 10 is still on the stone floor and inside the claimed chunk, so zero blocks
        // comes from the foreign TNT rule.
        assertTrue(s.contains("[host] explosion at 10, 64, 10: 0 blocks destroyed"), s);
    }

    @Test @Order(2)
    void leBetonSeFissureAbriteEtSeRepare() {
        // job 101 : un mur de béton hors des terres de la nation ; le souffle lui prend un point, il tient, et Alice,
        // derrière lui, n'encaisse qu'un quart des dégâts (5 à découvert).
        hote.taper("/fill 95 63 -5 115 63 5 minecraft:stone", "/fill 103 64 -1 103 65 1 minecraft:gray_concrete", "tp 105 64 0");
        // A sneaking use on the wall shows its points in the action bar.
        String s = hote.taper("explode 100 64 0 3", "sneak on", "use 103 64 0");
        // A quarter of 5 damage is 1.25, so health goes from 20 to 18.75.
        assertTrue(s.contains("[host] the explosion hits Alice: health 18.75"), s);
        assertTrue(s.contains("[action bar -> Alice] Béton : 4 / 5 points"), s);
        // L'explosion de Superb Warfare le fissure aussi.
        s = hote.taper("explode 100 64 0 3 sbw", "use 103 64 0");
        assertTrue(s.contains("[action bar -> Alice] Béton : 3 / 5 points"), s);
        // Un bloc de béton le répare, mais pas sous le feu : 15 s après la dernière frappe.
        s = hote.taper("/give Alice minecraft:gray_concrete 2", "use minecraft:gray_concrete", "use 103 64 0", "tick 300", "use 103 64 0", "sneak off");
        // tick 300 is 15 s at 20 ticks per second, the wait the first repair attempt reports.
        assertTrue(s.contains("[action bar -> Alice] Sous le feu : réparation possible dans 15 s."), s);
        assertTrue(s.contains("[action bar -> Alice] Béton réparé : 5 / 5 points"), s);
    }

    @Test @Order(3)
    void unCratereBorne() {
        // job 102 : sous une explosion de rayon 10, un cube de fer ne se creuse que jusqu'à la moitié du rayon, et de 80 blocs
        // au plus ; une arme légère de Superb Warfare (rayon 6 au plus) n'emporte que le léger.
        hote.taper("/fill 195 59 -5 205 69 5 minecraft:iron_block", "tp 200 64 40");
        String s = hote.taper("explode 200 64 0 10", "explode 200 64 4 4 sbw");
        // Reaching exactly 80 shows the block cap limited the crater, not the half-radius.
        assertTrue(s.contains("[host] explosion at 200, 64, 0: 80 blocks destroyed"), s);
        // Radius 4 is within the light-weapon limit of 6, and iron is not light, so nothing
        // breaks.
        assertTrue(s.contains("[host] explosion at 200, 64, 4: 0 blocks destroyed"), s);
        // Le sol de pierre ne part qu'au cœur du cratère (coeurSol, la moitié de son rayon de 4) : 10 blocs, pas 80.
        hote.taper("/fill 190 55 30 210 63 50 minecraft:stone");
        s = hote.taper("explode 200 64 40 8 sbw");
        // This stone lies at z 40, away from the iron cube, so only the ground-core rule applies.
        assertTrue(s.contains("[host] explosion at 200, 64, 40: 10 blocks destroyed"), s);
    }

    @Test @Order(4)
    void unCorpsTraverseLesExplosions() {
        // job 35 : le corps de Bob (une tête de joueur) reste sous une explosion du jeu, puis de Superb Warfare.
        hote.taper("/fill 295 63 -5 305 63 5 minecraft:stone", "/give Bob minecraft:copper_ingot 3", "tp 300 64 20", "as Bob",
                "tp 300 64 0", "as Alice", "hit Bob 30");
        // One explosion from each source goes off next to the body, and the body is opened only
        // after both.
        String s = hote.taper("explode 301 64 0 3", "explode 299 64 0 3 sbw", "use 300 64 0");
        // The single block is floor broken by the vanilla blast; the body at x 300 lies far
        // outside France's claim.
        assertTrue(s.contains("[host] explosion at 301, 64, 0: 1 blocks destroyed"), s);
        assertTrue(s.contains("[menu -> Alice] Corps de Bob"), s);
    }

    @Test @Order(5)
    void unCorpsTraverseLesExplosionsDuNether() {
        // job 35 : hors de l'Overworld, où la protection des terres ne joue pas, le corps reste aussi.
        hote.taper("connect Carol", "dim nether", "tp 400 64 0", "as Alice", "dim nether", "/fill 395 63 -5 405 63 5 minecraft:stone",
                "/give Carol minecraft:copper_ingot 3", "tp 400 64 20", "hit Carol 30");
        // Carol went to the Nether before Alice killed her, so her body lies in that dimension.
        String s = hote.taper("explode 399 64 0 3 sbw", "use 400 64 0");
        assertTrue(s.contains("[menu -> Alice] Corps de Carol"), s);
    }
}
