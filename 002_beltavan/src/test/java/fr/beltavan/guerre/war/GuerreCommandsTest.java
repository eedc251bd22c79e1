package fr.beltavan.guerre.war;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** /guerre statut, en paix puis en guerre contre l'ennemi du banc d'essai (/guerre test). */
class GuerreCommandsTest {

    @Test
    void statutCompteLesEtatsOccupesDesDeuxCotes() {
        Hote hote = new Hote();
        String s = hote.taper("connect Alice", "op Alice", "/nation creer france", "/guerre statut");
        assertTrue(s.contains("[chat -> Alice] [Pax] Aucune guerre en cours."), s);
        s = hote.taper("/guerre test 2", "tick 100", "/guerre statut");
        assertTrue(s.contains("Mode test : guerre contre République fédérale d'Allemagne (ennemi fictif)."), s);
        // Les buts de guerre (Champagne, Bourgogne) ne sont pas occupés pour autant.
        assertTrue(s.contains("Buts de guerre de République française contre République fédérale d'Allemagne : Champagne, Bourgogne."), s);
        assertTrue(s.contains("République fédérale d'Allemagne : 0 points nets, 0 État(s) ennemi(s) occupé(s), 0 des vôtres perdu(s)."), s);
        s = hote.taper("/guerre test occuper", "/guerre statut");
        assertTrue(s.contains("Île-de-France est occupé par République fédérale d'Allemagne."), s);
        assertTrue(s.contains("0 État(s) ennemi(s) occupé(s), 1 des vôtres perdu(s)."), s);
    }
}
