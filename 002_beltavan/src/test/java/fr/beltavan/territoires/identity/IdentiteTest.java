package fr.beltavan.territoires.identity;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** L'identité RP : le formulaire ouvert à la connexion, rempli et validé ; la carte montrée d'un clic
 *  droit ; la commande pour un client sans écran, avec ses refus. */
class IdentiteTest {

    // job 117
    @Test
    void formulaireCarteEtRefus() {
        Hote hote = new Hote();
        String s = hote.taper("connect Alice");
        assertTrue(s.contains("[screen] Carte d'identité\n  | VOTRE IDENTITÉ RP"), s);
        // Names are typed in lower case; the greeting and the card show them capitalised.
        s = hote.taper("type jean", "press Nom", "type dupont", "press Âge", "type 9", "press Valider");
        assertTrue(s.contains("  | Prénom  jean\n  | Nom  dupont"), s);
        // 259 : l'âge tapé « 259 » est bloqué à deux chiffres ; « 25 » reste, et la validation passe.
        assertTrue(s.contains("[chat -> Alice] Bienvenue, Jean Dupont ! Votre carte d'identité n° PI-000001"), s);
        s = hote.taper("use paxterritoires:carte_identite");
        assertTrue(s.contains("  | DUPONT\n  | Prénom\n  | Jean\n  | Âge\n  | 25 ans\n  | N° PI-000001"), s);

        // "jean DUPONT" clashes with "jean dupont", so the duplicate check ignores case. The
        // age-17 attempt issues no card, since PI-000002 goes to the age-40 one.
        s = hote.taper("close", "connect Bob", "/identite creer jean DUPONT 30", "/identite creer Hans Muller 17",
                "/identite creer Hans Muller 40", "/identite creer Otto Weber 40");
        assertTrue(s.contains("[chat -> Bob] Ce nom est déjà porté par un autre joueur."), s);
        assertTrue(s.contains("[chat -> Bob] Bienvenue, Hans Muller ! Votre carte d'identité n° PI-000002"), s);
        assertTrue(s.contains("[chat -> Bob] Vous avez déjà une carte d'identité. Un admin peut la refaire (/identite reset)."), s);
        // The first reset comes from Bob, who is not an operator, and does nothing. Only Alice's
        // reset, once she is an operator, clears his card.
        s = hote.taper("/identite reset Bob", "op Alice", "as Alice", "/identite reset Bob", "as Bob", "/identite creer Otto Weber 40");
        assertTrue(s.contains("[chat -> Alice] Identité de Bob effacée : il doit en créer une nouvelle."), s);
        // Numbers are not reused after a reset: Bob's new card is PI-000003.
        assertTrue(s.contains("[chat -> Bob] Bienvenue, Otto Weber ! Votre carte d'identité n° PI-000003"), s);
        // La carte perdue se redemande ; seule une opératrice voit celle d'un autre joueur.
        s = hote.taper("/identite carte", "/identite voir Alice", "as Alice", "/identite voir Bob");
        assertTrue(s.contains("[chat -> Bob] Nouvelle carte d'identité remise."), s);
        // Bob is not an operator, so "voir" fails to parse rather than showing Alice's card.
        assertTrue(s.contains("[chat -> Bob] Incorrect argument for command at position 9: identite <--[HERE]"), s);
        assertTrue(s.contains("  | Nom\n  | WEBER\n  | Prénom\n  | Otto\n  | Âge\n  | 40 ans\n  | N° PI-000003"), s);
    }
}
