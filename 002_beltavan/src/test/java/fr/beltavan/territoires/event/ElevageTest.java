package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Les animaux : des vaches apparues comme à l'état sauvage, leurs naissances et les plafonds de l'élevage,
 *  les os d'un animal abattu. */
class ElevageTest {

    @Test
    void naissancesPlafonneesEtOs() {
        // Toutes les apparitions sauvages ont lieu ; trois animaux au plus par chunk ; un os au moins par animal.
        Hote hote = new Hote("paxterritoires-server.toml", "animauxSauvagesPct = 100\nelevageMaxParChunk = 3\nosAnimauxMin = 1\n");
        // The cows at x 3 and 4 and the calf bred next to them share one chunk, making three, the
        // cap set in the config, so the next breed and summon must both be refused.
        String s = hote.taper("connect Alice", "close", "op Alice", "summon cow 3 64 3", "summon cow 4 64 3", "breed 4 64 3",
                "/nation elevage");
        // job 120 : le veau est à Alice, compté dans ses animaux hors des nations.
        assertTrue(s.contains("[host] two minecraft:cow breed: a young one is born at 4, 64, 3"), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Vos animaux en zone libre : 1 / 30"), s);
        // Trois animaux dans le chunk : ni naissance ni apparition de plus.
        s = hote.taper("breed 4 64 3", "summon cow 5 64 3");
        assertTrue(s.contains("[action bar -> Alice] Enclos trop serré : 3 animaux au plus par chunk (16 × 16 blocs)."), s);
        assertTrue(s.contains("[host] two minecraft:cow breed: no birth\n[host] minecraft:cow at 5, 64, 3: no spawn"), s);
        // job 113 : une vache adulte abattue lâche des os ; sortie du monde, elle sort du registre des animaux.
        s = hote.taper("/nation admin elevage recensement", "hit cow 30", "/nation admin elevage recensement");
        // The bone count is matched as one digit, 1 or 2, because the drop varies; osAnimauxMin =
        // 1 fixes only the lower bound.
        assertTrue(s.matches("(?s).*\\[host] minecraft:cow dies, drops: [12] minecraft:bone\n.*"), s);
        // The census runs before and after the kill, so 3 falling to 2 shows the dead cow left the
        // register.
        assertTrue(s.contains("Animaux recensés : 3 (dont 3 hors des nations).") && s.contains("Animaux recensés : 2 (dont 2"), s);
    }
}
