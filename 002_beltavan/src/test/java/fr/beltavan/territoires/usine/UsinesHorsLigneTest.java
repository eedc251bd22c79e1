package fr.beltavan.territoires.usine;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Les usines hors ligne : une zone de machines Petrochem déchargée rattrape, quand elle se recharge, le temps passé à
 *  l'arrêt. */
class UsinesHorsLigneTest {

    @Test
    void unChevaletDePompageRattrapeLeTempsDecharge() {
        // job 110
        Hote hote = new Hote();
        // 100 ticks give 100 mB, so the pump yields 1 mB a tick.
        String s = hote.taper("connect Alice", "close", "place 0 64 0 petrochem:pumpjack", "tick 100", "use 0 64 0");
        assertTrue(s.contains("[action bar -> Alice] Pumpjack: 100 mB of crude oil"), s);
        // Alice s'éloigne : le chunk se décharge et la pompe s'arrête ; à son retour, la zone rattrape ses ticks
        // d'arrêt en plus des 300 joués.
        s = hote.taper("tp 2000 64 2000", "tick 6000", "tp 0 64 0", "tick 300", "use 0 64 0");
        assertTrue(s.contains("[action bar -> Alice] Pumpjack: 6500 mB of crude oil"), s);
        // Moins de 30 s à l'arrêt : rien n'est rattrapé.
        s = hote.taper("tp 2000 64 2000", "tick 200", "tp 0 64 0", "tick 300", "use 0 64 0");
        assertTrue(s.contains("[action bar -> Alice] Pumpjack: 6800 mB of crude oil"), s);
    }
}
