package fr.beltavan.territoires.meteo;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** La météo régionale : /forecast seul répond comme /meteo (l'écran du client qui a le mod). */
class MeteoTest {

    // job 126
    @Test
    void forecastSeulRepondCommeMeteo() {
        Hote hote = new Hote();
        String s = hote.taper("connect Alice", "close", "/forecast");
        assertTrue(s.contains("[screen] Météo\n  | PAX IMPERIA\n  | Europe  Actualiser\n  | ICI\n  | Champagne, France"), s);
    }
}
