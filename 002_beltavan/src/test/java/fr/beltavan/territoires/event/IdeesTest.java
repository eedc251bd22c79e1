package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Les idées nationales de la branche Militaire de la France, achevées une à une : la garde de la capitale,
 *  les dégâts infligés en plus, et davantage hors du territoire. Carol dirige l'Allemagne. */
class IdeesTest {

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
        focus(hote, "press Doctrine");
        focus(hote, "press Garde");
        assertTrue(focus(hote, "press Armée").contains("  • +5 % de dégâts infligés"));
        // Dans l'État-capitale : −10 % de la doctrine, −15 % de la garde.
        String s = hote.taper("tp -100 64 40", "as Carol", "hit Alice 4", "as Alice", "tp 0 64 0", "hit Carol 4");
        assertTrue(s.contains("[host] Carol hits Alice: health 17.0"), s);
        assertTrue(s.contains("[host] Alice hits Carol: health 15.8"), s); // +5 %
        focus(hote, "scroll -1", "scroll -1", "scroll -1", "scroll -1", "press Mobilisation");
        s = hote.taper("hit Carol 4", "tp -100 64 40", "hit Carol 4");
        assertTrue(s.contains("[host] Alice hits Carol: health 11.2"), s); // +15 % en Champagne, hors de chez elle
        assertTrue(s.contains("[host] Alice hits Carol: health 7.0"), s); // +5 % chez elle
    }
}
