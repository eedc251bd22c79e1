package fr.beltavan.territoires.diplo;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** L'onglet Diplomatie de la cheffe française (le client local) : une lettre, une alliance signée sur le
 *  traité imprimé, une coalition ; le camp allemand répond quand un admin la nomme cheffe de l'Allemagne. */
class DiplomatieTest {

    @Test
    void lettreAllianceEtCoalition() {
        Hote hote = new Hote();
        // Carol joins France as a minister so that France-wide announcements reach her.
        hote.taper("connect Alice", "close", "connect Bob", "connect Carol", "op Alice", "as Alice", "/nation creer france",
                "/nation admin pp france 500", "/nation admin ajouter Carol france ministre", "as Bob",
                "/nation creer allemagne", "as Alice", "/nation admin pp allemagne 500");
        String s = hote.taper("/nation", "press Dipl", "press ✉ Écrire", "press Objet", "type Frontière",
                "press Lettre", "type Rencontrons-nous.", "press Envoyer");
        assertTrue(s.contains("[chat -> Bob] [Pax] ✉ Lettre diplomatique de République française : « Frontière »"), s);
        // job 67 : la lettre non lue est signalée au chef qui se reconnecte.
        s = hote.taper("quit Bob", "connect Bob", "as Alice");
        assertTrue(s.contains("[chat -> Bob] [Pax] ✉ 1 lettre diplomatique non lue (onglet Diplomatie › Lettres)."), s);
        // job 61 : le traité imprimé se signe d'un clic droit, une fois par nation.
        s = hote.taper("press Fiche", "press Alliance", "close", "use paxterritoires:traite", "use paxterritoires:traite");
        assertTrue(s.contains("[chat -> Alice] [Pax] Signé au nom de République française. Au tour du chef ou d'un ministre de République fédérale d'Allemagne"), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Votre nation a déjà signé (Alice)."), s);

        // L'Allemagne signe son propre exemplaire : l'alliance entre en vigueur.
        s = hote.taper("/nation admin chef allemagne Alice", "/nation", "press Dipl", "press Imprimer", "close",
                "use paxterritoires:traite");
        assertTrue(s.contains("  | République française vous propose une alliance.\n") && s.contains("Exemplaire du traité dans votre inventaire."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] République française et République fédérale d'Allemagne signent un traité d'alliance (Alice, Alice)."), s);

        // job 64 : coalition fondée par l'Allemagne, la France invitée, son traité signé des deux côtés.
        s = hote.taper("/nation", "press Dipl", "press Coalitions", "press Nom", "type Entente", "press Fonder",
                "press Inviter", "close", "use Traité de coalition", "/nation admin chef france Alice", "use Traité de coalition");
        assertTrue(s.contains("[chat -> Carol] [Pax] République fédérale d'Allemagne fonde la coalition « Entente »."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] République française rejoint la coalition « Entente » (Alice, Alice)."), s);
    }
}
