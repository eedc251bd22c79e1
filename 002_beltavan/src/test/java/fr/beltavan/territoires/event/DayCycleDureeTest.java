package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** La météo clémente, une pluie qui passe le tirage : elle ne dure pas plus que son maximum. */
class DayCycleDureeTest {

    @Test
    void laPluieDuCycleCesseAuBoutDeSaMinute() { // job 125
        Hote hote = new Hote("paxterritoires-server.toml", "meteoRegionale = false\npluieChancePct = 100\npluieDureeMaxMinutes = 1\n");
        hote.taper("connect Alice", "close");
        for (int i = 0; i < 140; i++) {
            String s = hote.taper("tick 1300");
            if (!s.contains("[weather -> Alice] rain")) continue;
            // La pluie a commencé dans ces 1 300 ticks : elle cesse dans les 1 300 suivants au plus tard.
            s += hote.taper("tick 1300");
            assertTrue(s.indexOf("[weather -> Alice] clear", s.indexOf("[weather -> Alice] rain")) > 0, s);
            return;
        }
        fail("pas de pluie");
    }
}
