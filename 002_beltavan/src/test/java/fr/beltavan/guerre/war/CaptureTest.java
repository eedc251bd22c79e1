package fr.beltavan.guerre.war;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Prise d'un point de contrôle contre l'ennemi du banc d'essai : cible choisie sur la carte, barre de capture. */
class CaptureTest {

    // job 27
    @Test
    void ciblePuisPriseDuPoint() {
        // Le rapport de force de Territoires suspend les combats contre un ennemi sans joueur : coupé ici
        // (job 136 : paxguerre-combat-server.toml).
        Hote hote = new Hote("paxguerre-combat-server.toml", "rapportForceMax = 0.0\n");
        // Tick counts assume 20 ticks per second: "tick 100" gives the test war 5 s to set up
        // before Alice moves.
        hote.taper("connect Alice", "op Alice", "close", "/nation creer france", "/guerre test 3", "tick 100");
        // Point 1 is not the target of the current slot, so the capture bar only warns instead of
        // counting.
        String s = hote.taper("/guerre test aller 1", "tick 20");
        assertTrue(s.contains("[boss bar -> Alice] Champagne : ce n'est pas votre cible de ce créneau"), s);
        // Buttons are pressed by part of their label. "tick 400" is 20 s, which must cover both
        // the 6 % step and the full capture.
        s = hote.taper("/nation", "press Carte", "press Ma position", "press ⚔ Attaquer", "close", "tick 400");
        assertTrue(s.contains("Cible choisie contre République fédérale d'Allemagne : Champagne"), s);
        assertTrue(s.contains("[boss bar -> Alice] Prise de Champagne par France : 6 %"), s);
        assertTrue(s.contains("Champagne (République fédérale d'Allemagne) est occupé par République française."), s);
        // The finished capture must show in the war score as well as in the occupation message.
        assertTrue(hote.taper("/guerre statut").contains("30 points nets, 1 État(s) ennemi(s) occupé(s)"));
    }
}
