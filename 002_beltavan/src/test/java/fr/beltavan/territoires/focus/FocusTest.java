package fr.beltavan.territoires.focus;

import fr.beltavan.Hote;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** La cheffe lance un focus dans l'onglet Focus : il s'achève au bout de ses 6 h de jeu, la PP monte
 *  pendant ce temps ; puis un Parlement, institué par focus, vote le suivant et ses députés sont élus ; la
 *  Restauration en fait un royaume où il ne siège plus. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FocusTest {

    /**
     * One host shared by every test in order. Two players are enough for a Parliament, and
     * electionHeures = 0.1 makes an election last 6 minutes.
     */
    static final Hote hote = new Hote("paxterritoires-server.toml", "parlementJoueursMin = 2\nelectionHeures = 0.1\n");

    @Test @Order(1)
    void unFocusSAcheveAuBoutDeSaDuree() {
        String s = hote.taper("connect Alice", "op Alice", "close", "/nation creer france",
                "/nation admin pp france 100", "/nation", "press Foc", "press Lancer");
        assertTrue(s.contains("[chat -> Alice] [Pax] Alice lance le focus « Plan industriel »."), s);
        // The 100 PP granted just before, less the 10 the launch shows as spent.
        assertTrue(s.contains("PP 90/500"), s);
        // Six hours is 21 600 s, or 432 000 ticks at 20 ticks per second. Stopping at 430 000
        // stays just short of the end.
        s = hote.taper("tick 430000");
        assertFalse(s.contains("Focus terminé"), s);
        // The extra 2 000 ticks carry the clock past 432 000, so the focus must now be finished.
        s = hote.taper("tick 2000", "press Nati");
        assertTrue(s.contains("Focus terminé : Plan industriel\n  • +5 % de rendement des mines et récoltes sur le territoire"), s);
        assertTrue(s.contains("PUISSANCE POLITIQUE  108 / 500"), s); // 90 + 6 h × 3 PP
    }

    @Test @Order(2)
    void leParlementVoteLeFocusSuivant() {
        // Bob has to join France so it reaches the two players a Parliament needs.
        hote.taper("connect Bob", "as Alice", "/nation inviter Bob", "as Bob", "/nation rejoindre france", "as Alice");
        // The admin focus command ends the running focus at once, so the next one in the chain can
        // be launched without waiting.
        String s = hote.taper("press Foc", "scroll -1", "scroll -1", "scroll -1", "scroll -1", "press Réforme", "press Lancer",
                "/nation admin focus france", "press Nati", "press Foc", "press Parlementarisme", "press Lancer",
                "/nation admin focus france", "tick 200");
        assertTrue(s.contains("[chat -> Bob] [Pax] Le Parlement est institué : votez pour vos députés"), s);
        // The 200 ticks give the Parliament time to count the single vote and launch the focus.
        s = hote.taper("press Nati", "press Foc", "press Grands", "press Voter", "tick 200");
        assertTrue(s.contains("Vote enregistré pour « Grands travaux du Bassin parisien »."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] Le Parlement a voté : focus « Grands travaux du Bassin parisien » lancé (1 voix)."), s);
    }

    @Test @Order(3)
    void unDeputeEluAuScrutin() { // job 58
        // L'élection ouverte avec le Parlement (6 min ici) : la cheffe, qui siège d'office, vote pour Bob.
        String s = hote.taper("press Nati", "press Parl", "press Bob", "press Voter");
        assertTrue(s.contains("Bulletin déposé pour Bob"), s);
        // The 7 300 ticks pass the 7 200 ticks (6 min) that electionHeures = 0.1 gives the
        // election.
        s = hote.taper("tick 7300");
        assertTrue(s.contains("[chat -> Bob] [Pax] Résultat des élections : Bob élu(s)."), s);
    }

    @Test @Order(4)
    void laRestaurationFaitUnRoyaumeSansParlement() {
        String s = hote.taper("/nation admin focus france", "press Nati", "press Foc", "press Restauration");
        assertTrue(s.contains("(le Parlement"), s);
        s = hote.taper("press Lancer", "/nation admin focus france", "press Foc", "press Nati");
        assertTrue(s.contains("[chat -> Bob] [Pax] Focus terminé : Restauration\n  • Changement de régime : Monarchie"), s);
        // Le Parlement ne siège plus : son bonus de PP disparaît avec la démocratie.
        assertTrue(s.substring(s.lastIndexOf("[screen] Nation")).contains("+3,0 par heure, même hors ligne\n  | Régime  Monarchie"), s);
    }

    // jobs 63 et 65
    @Test @Order(5)
    void lesFocusOuvrentLeRachatDEtatsEtLUnionPersonnelle() {
        // Carol claims the state at 120 64 40 that France later buys. Dan founds Belgium for the
        // personal union.
        hote.taper("connect Carol", "/nation creer allemagne", "tp 120 64 40", "/nation revendiquer", "connect Dan",
                "/nation creer belgique", "as Alice", "/nation admin pp france 200");
        String s = hote.taper("press Foc", "press L'esprit", "press Lancer", "/nation admin focus france", "press Dipl",
                "press République féd", "press Cession", "press Prix", "type 20000", "press Proposer ce prix");
        assertTrue(s.contains("[chat -> Carol] [Pax] Royaume de France propose de racheter Bade pour 20 000 pax."), s);
        // La Restauration a ouvert l'union avec la Belgique : sa cheffe (un temps Alice) l'accepte.
        s = hote.taper("press ← Dipl", "press Royaume de Be", "press Proposer l'", "/nation admin chef belgique Alice",
                "/nation", "press Dipl", "press Royaume de Fr", "press Accepter l'", "/nation admin chef france Alice");
        assertTrue(s.contains("[chat -> Dan] [Pax] 👑 Royaume de France propose une union personnelle"), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] 👑 Union personnelle entre Royaume de France et Royaume de Belgique"), s);
        // Carol, qui prend le client local, cède Bade : l'État change de mains, les 20 000 pax passent à son trésor.
        s = hote.taper("quit Alice", "quit Carol", "connect Carol", "close", "/nation", "press Dipl", "press Royaume de Fr",
                "press Cession", "press Céder");
        assertTrue(s.contains("[chat -> Bob] [Pax] République fédérale d'Allemagne cède Bade à Royaume de France."), s);
        assertTrue(s.contains("Trésor 45 000 pax"), s); // 25 000 avant la vente
    }
}
