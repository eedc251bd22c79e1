package fr.beltavan.guerre.war;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** /guerre statut, en paix puis en guerre contre l'ennemi du banc d'essai (/guerre test) ; les rappels de la
 *  connexion ; /guerre pour un client sans le mod. */
class GuerreCommandsTest {

    @Test
    void statutCompteLesEtatsOccupesDesDeuxCotes() {
        Hote hote = new Hote();
        // Before any test war, the status reports peace.
        String s = hote.taper("connect Alice", "op Alice", "/nation creer france", "/guerre statut");
        assertTrue(s.contains("[chat -> Alice] [Pax] Aucune guerre en cours."), s);
        // "/guerre test 2" starts a war against the fictitious enemy. "tick 100" (5 s) lets it
        // take effect before the status is read.
        s = hote.taper("/guerre test 2", "tick 100", "/guerre statut");
        assertTrue(s.contains("Mode test : guerre contre République fédérale d'Allemagne (ennemi fictif)."), s);
        // Les buts de guerre (Champagne, Bourgogne) ne sont pas occupés pour autant.
        assertTrue(s.contains("Buts de guerre de République française contre République fédérale d'Allemagne : Champagne, Bourgogne."), s);
        // Points and occupations start at zero on both sides.
        assertTrue(s.contains("République fédérale d'Allemagne : 0 points nets, 0 État(s) ennemi(s) occupé(s), 0 des vôtres perdu(s)."), s);
        // The enemy occupying Île-de-France must count as a loss for France, not as an enemy state
        // held.
        s = hote.taper("/guerre test occuper", "/guerre statut");
        assertTrue(s.contains("Île-de-France est occupé par République fédérale d'Allemagne."), s);
        assertTrue(s.contains("0 État(s) ennemi(s) occupé(s), 1 des vôtres perdu(s)."), s);

        // Les rappels de la connexion, et /guerre pour un client sans le mod.
        hote.taper("close", "connect Bob", "as Alice", "/guerre test coalition", "/nation admin ajouter Bob belgique ministre",
                "/guerre appel lancer allemagne");
        // job 15 : /guerre ouvre l'écran d'un client qui a le mod…
        s = hote.taper("as Bob", "/guerre");
        assertTrue(s.contains("[payload -> Bob] paxguerre:vue"), s);
        // job 18 : l'appel aux armes est rappelé quand le ministre allié revient, ici sans le mod…
        s = hote.taper("quit Bob", "connect Bob vanilla");
        assertTrue(s.contains("[chat -> Bob] [Pax] 📯 Appel aux armes de la coalition « Coalition de test » : République française attaque"), s);
        // … et son /guerre donne l'état en chat.
        s = hote.taper("/guerre");
        assertTrue(s.contains("[chat -> Bob] [Pax] Aucune guerre en cours."), s);
        // A client without the mod must not be sent the screen payload.
        assertFalse(s.contains("paxguerre:vue"), s);
        // job 22 : l'opératrice est prévenue à la connexion tant que l'ennemi de test existe.
        s = hote.taper("quit Alice", "connect Alice");
        // The reminder depends only on the test enemy existing. Once "/guerre test stop" removes
        // it, the next login stays silent.
        assertTrue(s.contains("[chat -> Alice] [Pax] Pax Imperia Guerre : un ennemi de test existe encore dans ce monde."), s);
        assertFalse(hote.taper("/guerre test stop", "quit Alice", "connect Alice").contains("ennemi de test"));
    }
}
