package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Les règles du monde sur le bois et le minerai : l'arbre abattu d'un coup de hache, le bonus de production
 *  de la nation sur le minerai de son sol, le poids du minerai porté. */
class AbattageMineraiTest {

    /**
     * Each entry reads "<count> <item>", so this counts ground stacks, not items.
     */
    private static long compte(Hote hote, String objet) {
        return hote.entites().stream().filter(e -> e.endsWith(" " + objet)).count();
    }

    @Test
    void arbreEtMinerai() {
        Hote hote = new Hote();
        hote.taper("connect Alice", "close", "op Alice", "/nation creer france", "tp 0 64 0", "/nation revendiquer",
                "/fill -3 63 -3 3 63 3 stone", "/fill -2 66 -2 2 69 2 oak_leaves", "/fill 0 64 0 0 69 0 oak_log",
                "/give Alice minecraft:iron_axe", "use minecraft:iron_axe", "break 0 64 0", "tp 0 64 8", "tick 40"); // hors de portée de ce qui tombe
        assertEquals(6, compte(hote, "minecraft:oak_log"), hote.entites().toString()); // job 124 : tout l'arbre
        // The felled tree's corner leaf is gone too.
        assertTrue(hote.taper("break 0 67 0", "break 2 69 2").contains("[host] nothing at 2, 69, 2"));
        // Accroupi, on ne coupe qu'une bûche.
        hote.taper("/fill 8 66 -2 12 69 2 oak_leaves", "/fill 10 64 0 10 69 0 oak_log", "sneak on", "break 10 64 0", "sneak off", "tick 40");
        // Sneaking fells a single log: 6 + 1 = 7 stacks.
        assertEquals(7, compte(hote, "minecraft:oak_log"), hote.entites().toString());
        // job 123 : le Plan industriel, +5 % de production ; 20 minerais de fer sur la Champagne revendiquée en donnent 21.
        hote.taper("/nation admin pp france 500", "/nation", "press Foc", "press Lancer", "/nation admin focus france",
                "close", "/fill 1 64 -3 3 65 -1 iron_ore", "/fill 1 66 -3 2 66 -3 iron_ore");
        // The 27 positions include empty ones. The fills place 3×2×3 + 2 = 20 ores.
        for (int x = 1; x <= 3; x++)
            for (int y = 64; y <= 66; y++)
                for (int z = -3; z <= -1; z++) hote.taper("break " + x + " " + y + " " + z);
        // The counts are summed because drops may merge. Worked number: 20 × 1.05 = 21.
        assertEquals(21, hote.entites().stream().filter(e -> e.endsWith(" minecraft:raw_iron"))
                .mapToInt(e -> Integer.parseInt(e.substring(0, e.indexOf(' ')))).sum(), hote.entites().toString());
        // Worked number: 64 + 64 raw iron + 64 ore = 192, enough to be slowed but under the cap.
        String s = hote.taper("/give Alice minecraft:raw_iron 64", "/give Alice minecraft:raw_iron 64",
                "/give Alice minecraft:iron_ore 64", "tick 20");
        assertTrue(s.contains("[action bar -> Alice] Chargé de minerai (192) : vous êtes ralenti."), s);
        // job 121 : au-delà de 384 minerais (6 piles), le plafond dur.
        s = hote.taper("/give Alice minecraft:raw_iron 256", "tick 20");
        assertTrue(s.contains("[action bar -> Alice] Trop de minerai : 448 pour 384 au plus (6 piles). Déposez-en."), s);
        // Au-delà du plafond, le minerai au sol reste au sol.
        s = hote.taper("tp 2 64 -2", "tick 40", "entities");
        assertTrue(s.contains("[action bar -> Alice] Trop de minerai : 6 piles au plus sur vous."), s);
        // Every drop stays on the ground, even under Alice at 2 64 -2.
        assertTrue(s.endsWith("[host] Alice's client has: 28 minecraft:item"), s); // les 7 bûches et les 21 minerais, tous au sol
    }
}
