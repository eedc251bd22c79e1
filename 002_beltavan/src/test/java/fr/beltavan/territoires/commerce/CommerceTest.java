package fr.beltavan.territoires.commerce;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** L'économie d'une nation depuis le début : la dotation d'un focus livrée à l'Entrepôt, vendue au marché
 *  mondial et promise par contrat à une autre nation, livrée en mains propres ; le distributeur et le porte-monnaie ; la Concession. */
class CommerceTest {

    @Test
    void dotationMarcheContratEtLivraison() {
        Hote hote = new Hote();
        // Germany gets an Entrepôt near 120 64 -120, used later as the delivery target. Carol is
        // made a minister and the 500 PP pay for the focus.
        hote.taper("connect Alice", "op Alice", "close", "connect Bob", "/nation creer allemagne", "tp 120 64 -120",
                "place 120 64 -118 paxterritoires:entrepot", "connect Carol", "as Alice", "/nation creer france",
                "/nation admin ajouter Carol france ministre", "/nation admin pp france 500", "tp -100 64 40");
        // Each Lancer is followed by admin focus to complete the focus. The Grands travaux
        // dotation of 128 wheat reaches the Entrepôt at -100 42 within tick 200.
        String s = hote.taper("place -100 64 42 paxterritoires:entrepot", "/nation", "press Foc", "press Lancer",
                "/nation admin focus france", "/nation", "press Foc", "press Grands", "press Lancer",
                "/nation admin focus france", "tick 200");
        assertTrue(s.contains("[chat -> Alice] [Pax] Dotation de l'État : 128 × blé des greniers livrés à l'Entrepôt (-100, 42)."), s);
        // L'inventaire est vide : seul le « 64 » des Entrepôts vend, au profit du trésor.
        s = hote.taper("/nation", "press Mar", "press 64");
        assertTrue(s.contains("64 × blé vendus au marché mondial : 255 pax versés au trésor."), s);

        s = hote.taper("press Com", "press Proposer", "press Proposer à");
        assertTrue(s.contains("[chat -> Bob] [Pax] République française vous propose un contrat de livraisons."), s);
        // Alice joins Germany as a minister to accept on Germany's side, then returns to France.
        // One player plays both parties of the contract.
        s = hote.taper("/nation admin ajouter Alice allemagne ministre", "/nation", "press Com", "press République française",
                "press Accepter", "close", "/nation admin ajouter Alice france ministre", "use -100 64 42");
        assertTrue(s.contains("[chat -> Carol] [Pax] République fédérale d'Allemagne a accepté votre contrat."), s);
        assertTrue(s.contains("  | 64 × Wheat · Livraison 1/7"), s);
        // job 76 : livrée en mains propres à l'Entrepôt du client, plutôt que par le train.
        s = hote.taper("close", "/give Alice minecraft:wheat 64", "tp 120 64 -120", "use 120 64 -118", "press Livrer", "tp -100 64 40");
        // The delivery is made at Germany's Entrepôt with the 64 wheat given to Alice. It earns
        // France 1 PP and Germany 200 pax of customs.
        assertTrue(s.contains("[chat -> Bob] [Pax] Reçu : « Livraison 1/7 » 64/64 · +1 PP · douane +200 pax. (en mains propres)"), s);

        // Of the 5 000 pax on Alice's account, 1 000 go into the wallet. A transfer of 100 goes to
        // France's treasury, and a bare use opens the wallet.
        s = hote.taper("close", "/nation admin compte Alice 5000", "/give Alice paxterritoires:porte_monnaie 1",
                "place -98 64 42 paxterritoires:distributeur", "use -98 64 42", "press 1 000", "press France", "press Virer",
                "close", "use");
        assertTrue(s.contains("1 000 pax retirés dans votre porte-monnaie."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Alice a versé 100 pax au trésor."), s);
        assertTrue(s.contains("[screen] Porte-monnaie · 1 000 pax"), s);
        // job 72 : la Banque nationale, que fonde la Réforme monétaire ; les billets qu'on y dépose vont au trésor.
        s = hote.taper("close", "place -94 64 42 paxterritoires:banque");
        // The first bank is refused because the Réforme monétaire focus has not been completed
        // yet.
        assertTrue(s.contains("[action bar -> Alice] La Banque nationale se fonde par le focus « Banque nationale » (branche Économie)."), s);
        // The four scrolls bring the Réforme focus into view. The three 100-pax notes are put in
        // slot 82 of the bank screen.
        s = hote.taper("/nation", "press Foc", "scroll -1", "scroll -1", "scroll -1", "scroll -1", "press Réforme", "press Lancer",
                "/nation admin focus france", "close", "place -94 64 42 paxterritoires:banque", "/give Alice paxterritoires:billet_100 3",
                "use -94 64 42", "slot 82", "close", "tick 200");
        assertTrue(s.contains("[chat -> Alice] [Pax] Banque nationale : 300 pax déposés au trésor."), s);

        // job 82 : la Concession automobile ; sans la recherche « Automobile », la berline reste verrouillée.
        s = hote.taper("close", "place -96 64 42 paxterritoires:concession", "use -96 64 42", "close");
        assertTrue(s.contains("  | Recherche requise : « Automobile » (ligne"), s);
        // Day 7 of the season, and three researches completed in turn, the last being Autom #2,
        // unlock the sedan.
        hote.taper("/nation admin saison 7", "/nation", "press Rec", "press Lancer", "/nation admin recherche france",
                "/nation", "press Rec", "press Méca", "press Lancer", "/nation admin recherche france", "/nation",
                "press Rec", "press Autom #2", "press Lancer", "/nation admin recherche france", "close");
        // Le chef paie avec le trésor ; avec son compte, la TVA revient au trésor.
        s = hote.taper("/nation admin compte Alice 5000", "use -96 64 42", "press Trésor", "press Mon compte");
        // The account is refilled first, so the second purchase, paid personally, can go through.
        // Its 800 pax of VAT go back to the treasury.
        assertTrue(s.contains("Belroft Modèle B bleu nuit livrée, payé par le trésor de République française. Clic droi…"), s);
        assertTrue(s.contains("Belroft Modèle B bleu nuit livrée, payé avec votre compte (dont 800 pax de TVA pour F…"), s);
        // Un ancien porte-monnaie : le solde qui ne tient pas en billets dans ses six cases y reste.
        s = hote.taper("close", "/give Alice paxterritoires:porte_monnaie[custom_data={pax:1000000}]", "hotbar 4", "use", "close", "use");
        // 384 000 is 6 × 64 × 1 000. The remainder of the 1 000 000 pax stays in the old wallet.
        assertTrue(s.endsWith("[screen] Porte-monnaie · 1 000 000 pax\n  | Porte-monnaie  384 000 pax\n  | Inventory"), s);
    }
}
