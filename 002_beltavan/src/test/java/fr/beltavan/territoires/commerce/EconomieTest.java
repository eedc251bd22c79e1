package fr.beltavan.territoires.commerce;

import fr.beltavan.Hote;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Le commerce de la France (Alice, Carol) avec l'Allemagne (Bob) : une dotation en attente d'Entrepôt, une offre
 *  de la Bourse chargée dans le train, rompue par un embargo ; l'achat au marché mondial, la flotte marchande ;
 *  l'entreprise de Dan sous contrat avec la France. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EconomieTest {

    /**
     * One host is shared by all four ordered tests. The embargo needs the contracts of Order(1),
     * and the market test opens from the screen Order(2) leaves open.
     */
    static final Hote hote = new Hote();

    // jobs 77, 74 et 75
    @Test @Order(1)
    void dotationBourseEtTrain() {
        hote.taper("connect Alice", "op Alice", "close", "connect Bob", "/nation creer allemagne", "tp 120 64 -120",
                "place 120 64 -118 paxterritoires:entrepot", "connect Carol", "as Alice", "/nation creer france",
                "/nation admin ajouter Carol france ministre", "/nation admin pp france 500");
        // Sans Entrepôt, la dotation des Grands travaux attend.
        String s = hote.taper("/nation", "press Foc", "press Lancer", "/nation admin focus france", "press Nati", "press Foc",
                "press Grands", "press Lancer", "/nation admin focus france", "tick 200", "/nation dotations");
        // France has no Entrepôt yet, so the dotation is only listed. Placing one and waiting 200
        // ticks sends it there.
        assertTrue(s.contains("[chat -> Alice] [Pax] Dotations en attente : 128 × blé des greniers. Elles partent vers l'Entrepôt"), s);
        s = hote.taper("tp -100 64 40", "place -100 64 42 paxterritoires:entrepot", "tick 200", "/nation", "press Com",
                "press Proposer", "press République fédérale", "press Toutes", "press + #2", "press Publier");
        assertTrue(s.contains("  | Offre publiée à la Bourse pour 3 jours."), s);
        // Alice switches to Germany to take France's offer from the Bourse, then returns to France
        // below.
        s = hote.taper("/nation admin ajouter Alice allemagne ministre", "/nation", "press Com", "press Bourse", "press Acheter");
        assertTrue(s.contains("[chat -> Carol] [Pax] République fédérale d'Allemagne a pris votre offre de la Bourse (64 × Wheat) :"
                + " le contrat est signé, voir l'onglet Commerce."), s);
        // Un second contrat, de 65 × blé : avec les 64 de la Bourse, ses deux commandes dépassent les 128 en stock.
        s = hote.taper("/nation admin ajouter Alice france ministre", "/nation", "press Com",
                "press Proposer", "press Toutes", "press République fédérale", "press +", "press Proposer à",
                "/nation admin ajouter Alice allemagne ministre", "/nation", "press Com", "press République française",
                "press Accepter", "/nation admin ajouter Alice france ministre", "close", "use -100 64 42",
                "press 64 × Wheat", "press Wagon 1", "press 65 × Wheat", "press Wagon 2", "press Charger ma");
        assertTrue(s.contains("  | « Livraison 1/7 » : il en manque 1 dans cet Entrepôt et ses conteneurs."), s);
        // La commande de la livraison se charge au quai de l'Entrepôt, puis le train part.
        s = hote.taper("press Tout charger");
        // Tout charger loads at the Entrepôt's dock, where the single button above was refused.
        // The train is then shown with its one stop.
        assertTrue(s.contains("  | Train → Allemagne · arrêt 1/1"), s);
        s = hote.taper("tick 2000");
        assertTrue(s.contains("[chat -> Carol] [Pax] Le train est chargé et part pour sa tournée."), s);
    }

    // job 62
    @Test @Order(2)
    void lEmbargoRompLesContrats() {
        // The embargo is decreed from France's side. The Contracts tab is then empty because both
        // contracts are broken.
        String s = hote.taper("close", "/nation", "press Dipl", "press Décréter un", "press Com", "press Contrats");
        assertTrue(s.contains("[chat -> Bob] [Pax] République française décrète un embargo contre République fédérale d'Allemagne !"), s);
        assertTrue(s.contains("  | Embargo décrété : les contrats avec cette nation sont rompus."), s);
        assertTrue(s.contains("  | Aucun contrat. Chaque livraison crée une"), s);
    }

    // jobs 73 et 78
    @Test @Order(3)
    void marcheMondialEtFlotteMarchande() {
        // L'achat se paie sur le compte personnel : vide, les boutons sont éteints.
        String s = hote.taper("press Mar", "press Acheter", "press 16");
        // Alice's personal account is empty at this point, so the purchase buttons are disabled.
        assertTrue(s.contains("[host] button 16 is disabled"), s);
        s = hote.taper("/nation admin compte Alice 5000", "/nation", "press Mar", "press Acheter", "press 16");
        assertTrue(s.contains("  | 16 × pain achetés au marché mondial : 643 pax débités …"), s);
        // La flotte coûte 10 000 pax du trésor, puis attend 3 jours.
        s = hote.taper("/nation admin tresor france -30000", "/nation", "press Déci", "press Flotte", "press Activer");
        // tresor adds, so -30 000 takes the treasury below the 10 000 the fleet needs, and +30 000
        // restores it.
        assertTrue(s.contains("  | Trésor insuffisant : 10 000 pax nécessaires."), s);
        s = hote.taper("/nation admin tresor france 30000", "/nation", "press Déci", "press Flotte", "press Activer",
                "press Prochaine");
        assertTrue(s.contains("  | Flotte marchande : douane maritime +30 % pendant 24 h. Un cargo Pax Naval est offert (E…"), s);
        assertTrue(s.contains("[host] button Prochaine activation dans ") && s.endsWith(" h is disabled"), s); // 3 j 0 h, moins le temps écoulé
    }

    // job 79
    @Test @Order(4)
    void uneEntrepriseDuBtpSousContrat() {
        String s = hote.taper("close", "connect Dan", "/entreprise creer btp Bâtisseurs");
        // Dan's personal account is empty, so founding the company is refused.
        assertTrue(s.contains("[chat -> Dan] Créer une entreprise coûte 5000 pax (compte personnel)."), s);
        s = hote.taper("as Alice", "/nation admin compte Dan 5000", "as Dan", "/entreprise creer btp Bâtisseurs",
                "/entreprise contrat france 500 2 Un pont sur la Seine", "tp -100 64 45", "place -100 64 45 stone");
        assertTrue(s.contains("[chat -> Bob] [Pax] Nouvelle entreprise : Bâtisseurs (BTP), dirigée par Dan."), s);
        assertTrue(s.contains("[chat -> Carol] [Pax] Bâtisseurs (BTP) propose un contrat de 2 jours pour 500 pax : Un pont sur la Seine"), s);
        // The BTP company cannot build on French territory before France accepts its contract.
        assertTrue(s.contains("[host] stone at -100, 64, 45: refused"), s);
        // Sous contrat accepté par la France, le BTP bâtit sur son territoire.
        s = hote.taper("as Alice", "/entreprise", "press Contrats", "press Accepter", "as Dan", "place -100 64 45 stone");
        assertTrue(s.contains("[chat -> Dan] [Pax] République française accepte le contrat : Un pont sur la Seine (500 pax versés au trésor)."), s);
        assertTrue(s.contains("[host] Dan places minecraft:stone at -100, 64, 45"), s);
    }
}
