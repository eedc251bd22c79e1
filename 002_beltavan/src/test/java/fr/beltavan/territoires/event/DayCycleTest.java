package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** La météo clémente (sans la météo régionale) : une pluie qui commence n'est gardée qu'au hasard ; /weather suspend
 *  ce tirage. */
class DayCycleTest {

    @Test
    void weatherSuspendLeTirageDeLaPluie() { // job 125
        // Aucune pluie ne passe le tirage : celle qu'amène le temps (en 180 000 ticks au plus) cesse au tick suivant.
        Hote hote = new Hote("paxterritoires-server.toml", "meteoRegionale = false\npluieChancePct = 0\n");
        String s = hote.taper("connect Alice", "op Alice", "close");
        // The loop steps 20 ticks at a time until rain starts, for at most 180 000 ticks.
        for (int t = 0; t <= 180_000 && !s.contains("[weather -> Alice] rain"); t += 20) s = hote.taper("tick 20");
        // Two more ticks catch the clear weather that comes the tick after the rain is rejected.
        s += hote.taper("tick 2");
        int pluie = s.indexOf("[weather -> Alice] rain");
        assertTrue(pluie >= 0 && s.indexOf("[weather -> Alice] clear", pluie) > 0, s);
        // Celle d'un /weather reste.
        s = hote.taper("/weather rain", "tick 100");
        assertTrue(s.contains("[chat -> Alice] Set the weather to rain") && s.contains("[weather -> Alice] rain"), s);
        assertFalse(s.contains("[weather -> Alice] clear"), s);
    }
}
