package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Les idées nationales de la branche Militaire de la France, achevées une à une : la garde de la capitale,
 *  les dégâts infligés en plus, et davantage hors du territoire ; la vie en plus chez soi, le kit de mobilisation.
 *  Carol dirige l'Allemagne. */
class IdeesTest {

    /**
     * Opens the focus tab, chooses with the given keys, launches, then has an admin complete it at
     * once. Each call finishes one idea and returns the output of that last step.
     */
    static String focus(Hote hote, String... mots) {
        hote.taper("/nation", "press Foc");
        hote.taper(mots);
        return hote.taper("press Lancer", "/nation admin focus france", "close");
    }

    // job 116
    @Test
    void lesIdeesMilitairesChangentLesDegats() {
        Hote hote = new Hote();
        hote.taper("connect Alice", "op Alice", "close", "/nation creer france", "/nation admin pp france 200",
                "connect Carol", "/nation creer allemagne", "as Alice");
        // The foci are taken in order, and each one is completed before the next is chosen.
        focus(hote, "press Doctrine");
        focus(hote, "press Garde");
        assertTrue(focus(hote, "press Armée").contains("  • +5 % de dégâts infligés"));
        // Dans l'État-capitale : −10 % de la doctrine, −15 % de la garde.
        String s = hote.taper("tp -100 64 40", "as Carol", "hit Alice 4", "as Alice", "tp 0 64 0", "hit Carol 4");
        // Carol's 4 less 25 % is 3, so Alice goes from 20 to 17.0; Alice's 4 × 1.05 = 4.2 leaves
        // Carol at 15.8.
        assertTrue(s.contains("[host] Carol hits Alice: health 17.0"), s);
        assertTrue(s.contains("[host] Alice hits Carol: health 15.8"), s); // +5 %
        focus(hote, "scroll -1", "scroll -1", "scroll -1", "scroll -1", "press Mobilisation");
        s = hote.taper("hit Carol 4", "tp -100 64 40", "hit Carol 4");
        // 4 × 1.15 = 4.6 takes Carol from 15.8 to 11.2, then 4 × 1.05 = 4.2 leaves 7.0.
        assertTrue(s.contains("[host] Alice hits Carol: health 11.2"), s); // +15 % en Champagne, hors de chez elle
        assertTrue(s.contains("[host] Alice hits Carol: health 7.0"), s); // +5 % chez elle
        // Chez elle, 2 cœurs de plus (la trousse soigne jusqu'à 24), perdus hors du territoire ; le kit, perdu à la mort.
        s = hote.taper("/give Alice paxterritoires:trousse_soins 1", "tick 100", "use paxterritoires:trousse_soins", "hotbar 2",
                "as Carol", "hit Alice 4", "as Alice", "tp 0 64 0", "tick 20", "as Carol", "hit Alice 4", "hit Alice 30");
        assertTrue(s.contains("[chat -> Alice] [Pax] Mobilisation : vous recevez votre kit (il disparaît si vous mourez avec).")
                && s.contains("[host] Alice holds Gun"), s); // le fusil du kit
        assertTrue(s.contains("[host] Carol hits Alice: health 21.0"), s); // 24 − 3 dans la capitale
        assertTrue(s.contains("[host] Carol hits Alice: health 16.0"), s); // 20 − 4 en Champagne
        assertTrue(s.contains("[chat -> Alice] Votre kit de mobilisation est perdu : un nouveau vous sera remis."), s);
    }
}
