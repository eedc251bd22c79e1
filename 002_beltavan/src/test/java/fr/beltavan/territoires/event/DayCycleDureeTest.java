package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** La météo clémente, une pluie et un orage qui passent le tirage : ils ne durent pas plus que leur maximum. */
class DayCycleDureeTest {

    @Test
    void laPluieEtLOrageDuCycleCessentAuBoutDeLeurMinute() { // job 125
        Hote hote = new Hote("paxterritoires-server.toml", "meteoRegionale = false\npluieChancePct = 100\npluieDureeMaxMinutes = 1\n"
                + "orageChancePct = 100\norageDureeMaxMinutes = 1\n");
        hote.taper("connect Alice", "close");
        // Le jeu tire l'un et l'autre en 180 000 ticks au plus.
        List<String> morceaux = new ArrayList<>();
        // Worked number: 141 × 1 300 = 183 300 ticks, covering the 180 000-tick bound plus one
        // chunk.
        for (int i = 0; i < 141; i++) morceaux.add(hote.taper("tick 1300"));
        String tout = String.join("\n", morceaux);
        assertTrue(cesse(morceaux, "rain", "clear"), tout);
        assertTrue(cesse(morceaux, "thunder", "no thunder"), tout);
    }

    /** Commencé dans un morceau de 1 300 ticks, le temps {@code debut} cesse ({@code fin}) dans les 1 300 suivants au plus tard. */
    private static boolean cesse(List<String> morceaux, String debut, String fin) {
        // This returns false when the weather never starts, or when it starts only in the last
        // chunk.
        for (int i = 0; i + 1 < morceaux.size(); i++) {
            String s = morceaux.get(i) + "\n" + morceaux.get(i + 1) + "\n";
            int d = s.indexOf("[weather -> Alice] " + debut + "\n");
            // Only a start inside chunk i counts, so the end must come within the next 1 300
            // ticks. That is more than 1 min (1 200 ticks).
            if (d >= 0 && d < morceaux.get(i).length()) return s.indexOf("[weather -> Alice] " + fin + "\n", d) > 0;
        }
        return false;
    }
}
