package fr.beltavan.guerre.war;

import fr.beltavan.Hote;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Une guerre contre l'ennemi du banc d'essai, de la déclaration à la paix : les points de contrôle, la
 *  justification exigée, le préavis levé, l'État verrouillé, le briquet refusé, les points des kills, un
 *  mercenaire payé, la paix qui annexe un but de guerre et ce qu'en garde l'archive. Les tests se suivent
 *  dans le même monde. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeclarationPaixTest {

    static final Hote hote = new Hote();

    @BeforeAll
    static void demarrer() {
        // Alice is made operator before "close" so the admin and test commands below are accepted.
        // Bob, Carol and Dan stay plain players for the war and mercenary steps.
        hote.taper("connect Alice", "op Alice", "close", "connect Bob", "connect Carol", "connect Dan", "as Alice",
                "/nation creer france");
    }

    // job 16 : le point de la capitale reste au chef-lieu, trop près de la frontière.
    @Test @Order(1)
    void pointsDeControle() {
        String s = hote.taper("/guerre points", "/guerre point");
        assertTrue(s.contains("[chat -> Alice] [Pax] Île-de-France : -100 40 (chef-lieu)"), s);
        // The capital's point stays at the chef-lieu because a defence point 68 blocks from the
        // border is short of the 160 required.
        assertTrue(s.contains("Trop près de la frontière (68 blocs) : le point de défense doit être à 160 blocs"), s);
    }

    // job 30 : sans revendications justifiées, pas de déclaration.
    @Test @Order(2)
    void justificationExigee() {
        // The test enemy exists but no claim against it is justified, so the declaration is
        // refused.
        String s = hote.taper("/guerre test ennemi 2", "/guerre test declarer");
        assertTrue(s.contains("[chat -> Alice] Justifiez d'abord des revendications sur République fédérale d'Allemagne"), s);
    }

    // job 19 : 5 min de préavis, levé par l'opératrice.
    @Test @Order(3)
    void preavisLeve() {
        // The war is declared with a 5 min notice, then forced open at once.
        String s = hote.taper("/guerre test 2 5", "/guerre forcer france allemagne");
        assertTrue(s.contains("[chat -> Alice] Préavis sauté : la guerre entre République française et République fédérale d'Allemagne est ouverte."), s);
    }

    // job 33 : en guerre, aucun État ne s'abandonne.
    @Test @Order(4)
    void etatVerrouille() {
        // The refusal is keyed to the state's name and comes from the war opened in the previous
        // test.
        String s = hote.taper("/nation abandonner 1");
        assertTrue(s.contains("Île-de-France : Votre nation est en guerre : aucun État ne peut être abandonné ou cédé avant la paix."), s);
    }

    // job 31 : pas de briquet en territoire ennemi (la Champagne).
    @Test @Order(5)
    void briquetRefuse() {
        // 0 64 0 is Champagne, enemy ground, where the lighter is refused.
        String s = hote.taper("tp 0 64 0", "/give Alice minecraft:flint_and_steel", "use minecraft:flint_and_steel");
        assertTrue(s.contains("[action bar -> Alice] Pas de feu ni de liquide en territoire ennemi."), s);
    }

    // job 28 : un kill rapporte 2 points, 5 sur un ministre ; le même adversaire ne rapporte plus avant 10 min.
    @Test @Order(6)
    void pointsDesKills() {
        // "tick 200" (10 s) lets the new members settle before the hits. Bob is hit twice within
        // 10 min, so only the first kill may score.
        String s = hote.taper("/nation admin ajouter Bob allemagne", "/nation admin ajouter Dan allemagne ministre", "tick 200",
                "hit Bob 30", "hit Bob 30", "hit Dan 30");
        // Splitting with limit -1 keeps trailing empty parts, so length minus one counts every
        // occurrence, including one at the very end.
        assertEquals(1, s.split("\\+2 points de guerre : Bob éliminé", -1).length - 1, s);
        assertTrue(s.contains("[action bar -> Alice] +5 points de guerre : Dan éliminé"), s);
    }

    // job 17 : pas un combattant d'une nation en guerre ; un mercenaire à 100 pax par jour, renvoyé ; pas de mercenaire en paix.
    @Test @Order(7)
    void mercenaire() {
        // Bob is refused because his nation is at war. Carol is hired and then dismissed. Once she
        // founds a nation at peace, her own recruiting is refused.
        String s = hote.taper("/guerre recruter Bob 0", "/guerre recruter Carol 100", "as Carol", "/guerre contrat accepter",
                "as Alice", "/guerre renvoyer Carol", "as Carol", "/nation creer belgique", "/guerre recruter Dan 100", "as Alice");
        assertTrue(s.contains("[chat -> Alice] Sa nation est elle-même en guerre : il combat pour elle."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] ⚔ Carol rejoint vos rangs comme mercenaire pour 7 jours."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Fin du contrat de Carol (renvoyé par la nation)."), s);
        assertTrue(s.contains("[chat -> Carol] Votre nation n'est pas en guerre."), s);
    }

    // job 23 : les points ennemis depuis l'écran de guerre.
    @Test @Order(8)
    void pointsEnnemisALEcran() {
        String s = hote.taper("/guerre", "press Points de contrôle");
        assertTrue(s.contains("[chat -> Alice] [Pax] Points de contrôle de République fédérale d'Allemagne :\n"
                + "[chat -> Alice] [Pax] Champagne : 24 -40 · front"), s);
    }

    // job 29 : la Bourgogne (but de guerre) coûte 10 points : 7 ne suffisent pas, 10 l'annexent.
    @Test @Order(9)
    void paixEtAnnexion() {
        hote.taper("/guerre");
        // Seven scrolls bring the peace button into view. Adding or removing a row on this screen
        // changes the count.
        for (int i = 0; i < 7; i++) hote.taper("scroll -1");
        // The four scrolls after ticking Bourgogne reach the "Propose this peace" button.
        hote.taper("press 🕊", "press ☐ Bourgogne", "scroll -1", "scroll -1", "scroll -1", "scroll -1");
        // At this point Alice holds 7 points from the kills (2 for Bob plus 5 for Dan). That is
        // below Bourgogne's cost of 10, so the button is disabled.
        assertTrue(hote.taper("press Proposer cette").contains("[host] button Proposer cette paix is disabled"));
        // "tick 10" clears the minimum delay between two actions. Three test points raise the
        // total from 7 to 10, exactly the price.
        String s = hote.taper("tick 10", "/guerre test points 3", "press Proposer cette"); // 300 ms entre deux actions
        assertTrue(s.contains("Paix signée entre République française et République fédérale d'Allemagne. Annexion : Bourgogne."), s);
    }

    // job 36 : l'archive de la guerre finie.
    @Test @Order(10)
    void archive() {
        String s = hote.taper("close", "/guerre", "press Toutes");
        // The archive keeps the final 10 to 0 score and who imposed the peace.
        assertTrue(s.contains("  | Points de guerre  10  0\n  | Paix imposée par République française"), s);
    }
}
