/*
 * Drives a shared host with typed commands and checks the chat and screen text it prints back,
 * first for a world event (donations toward a goal, ranking bonuses, cancellation), then for the
 * leader's guide pages. The order annotations matter, because the second test reuses the players
 * and nations left by the first.
 */
package fr.beltavan.territoires.evenement;

import fr.beltavan.Hote;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Deux onglets de l'écran de la nation : un événement mondial créé par l'opératrice, auquel la France et
 *  l'Allemagne donnent jusqu'à l'objectif (podium et primes de PP) ; le guide du dirigeant, page par page. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EvenementsTest {

    /**
     * Shared by both tests: the guide test relies on Alice still being the active player, with her
     * nation, when the first test ends.
     */
    static final Hote hote = new Hote();

    // job 130
    @Test @Order(1)
    void donsJusquALObjectifPuisPrimes() {
        // Before any event exists, Bob tries both commands. Donating reports that no event is
        // running, and creating is rejected by the command parser without any Pax message.
        String s = hote.taper("connect Alice", "close", "op Alice", "/nation creer france", "connect Bob", "as Bob",
                "/evenement donner", "/evenement creer minecraft:wheat 100 3 Famine");
        assertTrue(s.contains("[chat -> Bob] [Pax] Aucun événement en cours."), s);
        assertTrue(s.contains("[chat -> Bob] Incorrect argument for command at position 10: evenement <--[HERE]"), s);
        // Alice tries an unknown item, then creates the event, then repeats the same creation. The
        // repeat is refused while « Famine » runs, and her donation fails because she carries no
        // wheat.
        s = hote.taper("as Alice", "/evenement creer minecraft:licorne 100 3 Famine", "/evenement creer minecraft:wheat 100 3 Famine",
                "/evenement creer minecraft:wheat 100 3 Famine", "/evenement donner");
        assertTrue(s.contains("[chat -> Alice] Objet inconnu : minecraft:licorne"), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] Objectif : 100 Wheat en 3 jours. Les 3 nations qui donnent le plus gagnent des PP en plus."), s);
        assertTrue(s.contains("[chat -> Alice] Un événement est déjà en cours (« Famine ») : /evenement terminer ou /evenement annuler d'abord."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Vous ne portez pas de Wheat (ni dans vos boîtes)."), s);
        s = hote.taper("/give Alice minecraft:wheat 30", "/nation", "press Évé", "press Donner", "close");
        assertTrue(s.contains("[chat -> Bob] [Pax] « Famine » : 25 % de l'objectif atteints (30 / 100). En tête : France."), s);
        // The event tab ranks nations by amount given and shows the viewer's own total and place.
        assertTrue(s.contains("  | 1.  France  30\n  | Votre nation : 30 donnés, 1re place"), s);
        // Bob, sans nation, ne donne pas ; chef de l'Allemagne, il donne les 70 qui manquent (sur 80 portés).
        s = hote.taper("/give Bob minecraft:wheat 80", "as Bob", "/evenement donner", "/nation creer allemagne", "/evenement donner");
        assertTrue(s.contains("[chat -> Bob] [Pax] Il faut être membre d'une nation pour donner."), s);
        assertTrue(s.contains("[chat -> Alice] ══ Événement terminé : Famine ══\n[chat -> Bob] ══ Événement terminé : Famine ══\n"
                + "[chat -> Alice] [Pax] 100 / 100 donnés."), s);
        // The podium follows the amounts given: 70 puts Allemagne first at +3 PP/h, and 30 puts
        // France second at +2 PP/h, both for 7 days.
        assertTrue(s.contains("[chat -> Alice] [Pax] 1. Allemagne : 70 — +3 PP/h pendant 7 j"), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] 2. France : 30 — +2 PP/h pendant 7 j"), s);
        s = hote.taper("as Alice", "/nation");
        // The bonus appears on Alice's nation screen as its own line, next to the base gain, with
        // the days remaining.
        assertTrue(s.contains("  | Gain : base +3/h · événement mondial\n  | Chef  Alice\n  | +2/h (encore 7 j)"), s);
        // Annulé, un événement ne prime personne.
        s = hote.taper("close", "/evenement creer minecraft:apple 10 2 Vergers", "/evenement annuler", "/evenement terminer");
        assertTrue(s.contains("[chat -> Bob] [Pax] Événement annulé : pas de prime."), s);
        // Once the event is cancelled, ending it finds nothing left to close.
        assertTrue(s.contains("[chat -> Alice] Aucun événement en cours."), s);
    }

    // job 131
    @Test @Order(2)
    void leGuideSeLitParPages() {
        String s = hote.taper("/nation", "press Guide");
        assertTrue(s.contains("  | GUIDE DU DIRIGEANT\n  | BIEN DÉMARRER\n  | 1. Bien démarrer"), s);
        // The button whose label starts with « 7. Déc » opens the Decisions chapter. Closing
        // afterwards leaves no screen open.
        s = hote.taper("press 7. Déc", "close");
        assertTrue(s.contains("  | GUIDE DU DIRIGEANT\n  | DÉCISIONS"), s);
    }
}
