package fr.beltavan.territoires.meteo;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** La météo régionale : /forecast seul répond comme /meteo (l'écran du client qui a le mod) ; en chat, les
 *  grandes villes et la saison que change un opérateur. */
class MeteoTest {

    // job 126
    @Test
    void forecastSeulRepondCommeMeteo() {
        Hote hote = new Hote();
        String s = hote.taper("connect Alice", "close", "/forecast");
        assertTrue(s.contains("[screen] Météo\n  | PAX IMPERIA\n  | Europe  Actualiser\n  | ICI\n  | Champagne, France"), s);
        // En chat, les grandes villes ; la saison, réservée aux opérateurs.
        s = hote.taper("close", "/meteo europe", "/meteo saison hiver", "op Alice", "/meteo saison hiver", "/meteo chat");
        assertTrue(s.contains("[chat -> Alice] [Pax] Grandes villes : maintenant → dans 12 h\n[chat -> Alice]   Londres "), s);
        assertTrue(s.contains("[chat -> Alice] Incorrect argument for command at position 6: meteo <--[HERE]"), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Saison : Hiver (jour 1)."), s);
        assertTrue(s.contains("[chat -> Alice] Météo · Champagne, France · Hiver, jour 1/7\n[chat -> Alice]   Maintenant : "), s);
        // A season lasts seven days: from day 1 of winter, spring is 7 days away.
        assertTrue(s.contains("[chat -> Alice] [Pax] Printemps dans 7 jour(s). /meteo europe : les grandes villes."), s);
    }
}
