/*
 * Operator-only commands checked through one shared host, with test order fixed so the second test
 * relies on the nations and op rights set up in the first. Bob founds Germany and tries the rating
 * commands before Alice is made operator. Alice then founds France, rates countries and runs the
 * /nation admin subcommands on treasury, regime, colour, market, research, season, States and
 * members, ending with both nations gone.
 */
package fr.beltavan.territoires.admin;

import fr.beltavan.Hote;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Les commandes des opérateurs : les notes des pays (/noter, /notes pour tous), puis /nation admin, refusées
 *  à Bob qui n'est pas opérateur. Alice, opératrice, dirige la France ; Bob l'Allemagne (capitale en Rhénanie). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminTest {

    /**
     * Shared by both ordered tests, so the world and its nations carry over from notesDesPays into
     * nationAdmin.
     */
    static final Hote hote = new Hote();

    // job 129
    @Test @Order(1)
    void notesDesPays() {
        String s = hote.taper("connect Alice", "close", "connect Bob", "as Bob", "/nation creer allemagne",
                "/noter allemagne rp 5", "/notes");
        // Bob is not an operator, so /noter does not even parse for him.
        assertTrue(s.contains("[chat -> Bob] Unknown or incomplete command"), s);
        // /notes works for any player, and answers with the empty-list message before any rating
        // exists.
        assertTrue(s.contains("[chat -> Bob] Aucun pays n'est encore noté par les admins."), s);
        // Alice only becomes operator here, after Bob's refused attempt; "espagne" names no
        // founded nation.
        s = hote.taper("as Alice", "op Alice", "/nation creer france", "/noter france rp 4", "/noter france diplomatie 2",
                "/noter france commentaire Belle capitale", "/noter allemagne activite 5", "/noter espagne rp 1", "as Bob", "/notes");
        assertTrue(s.contains("[chat -> Alice] République française : RP 4/5."), s);
        assertTrue(s.contains("[chat -> Alice] Nation inconnue."), s);
        // Le classement suit la moyenne des critères notés.
        assertTrue(s.contains("[chat -> Bob] 1. République fédérale d'Allemagne  ★★★★★ 5.0\n[chat -> Bob]    Activité 5 · \n"
                + "[chat -> Bob] 2. République française  ★★★☆☆ 3.0\n[chat -> Bob]    RP 4 · Diplomatie 2 · « Belle capitale »"), s);
        // Clearing Germany's rating leaves France first in the list.
        s = hote.taper("as Alice", "/noter allemagne effacer", "/notes");
        assertTrue(s.contains("[chat -> Alice] Note de République fédérale d'Allemagne effacée.\n[chat -> Alice] Notes des pays (admins) :\n"
                + "[chat -> Alice] 1. République française"), s);
    }

    // jobs 59 et 134
    @Test @Order(2)
    void nationAdmin() {
        String s = hote.taper("as Bob", "/nation admin tresor allemagne 1000");
        // Position 7 is just after "nation ", so for a non-operator the admin branch is not
        // offered at all.
        assertTrue(s.contains("[chat -> Bob] Incorrect argument for command at position 7: nation <--[HERE]"), s);
        s = hote.taper("as Alice", "/nation admin tresor france 5000", "/nation admin regime france empire",
                "/nation admin regime france tyrannie", "/nation admin couleur france #3CB44B", "/nation admin couleur france bleu",
                "/nation admin marche reinitialiser", "/nation admin coalition chef france");
        assertTrue(s.contains("[chat -> Alice] [Pax] Trésor de République française : 30 000 pax"), s);
        // The regime change is broadcast, reaching Bob, and renames France to Empire français, the
        // name every later message uses.
        assertTrue(s.contains("[chat -> Bob] [Pax] République française devient Empire français !"), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Régime inconnu. Choix : democratie, communisme, monarchie, empire."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Couleur de Empire français : #3CB44B."), s);
        // A colour name such as "bleu" is refused; only a hex code or auto is read.
        assertTrue(s.contains("[chat -> Alice] [Pax] Couleur illisible : écrivez par exemple #3CB44B, ou auto."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Marché mondial réinitialisé : demande pleine pour tous les produits."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Empire français n'est dans aucune coalition."), s);
        // La saison au jour 8 ; la recherche lancée ce jour-là, terminée d'un coup.
        s = hote.taper("/nation admin recherche france", "/nation admin saison 8", "/nation", "press Rec", "press Lancer",
                "close", "/nation admin recherche france");
        // The first /nation admin recherche runs before anything is launched; the second, after
        // the screen's Lancer, completes the research at once.
        assertTrue(s.contains("[chat -> Alice] [Pax] Aucune recherche en cours."), s);
        assertTrue(s.contains("  | Jour 8 de la saison"), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Recherche terminée : Outillage moderne"), s);
        // Les États : donner la Champagne, puis libérer la capitale allemande (de force seulement) et la Champagne.
        s = hote.taper("tp 0 64 0", "/nation admin etat donner allemagne", "/nation admin etat donner france", "tp 120 64 -120",
                "/nation admin etat liberer", "/nation admin etat liberer force", "/nation admin etat liberer",
                "/nation admin etat liberer nom Champagne");
        assertTrue(s.contains("[chat -> Alice] [Pax] Champagne est donné à République fédérale d'Allemagne."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Champagne appartient déjà à République fédérale d'Allemagne : libérez-le d'abord."), s);
        // A plain release of Rhénanie is refused because it is the capital; the next line forces
        // it.
        assertTrue(s.contains("[chat -> Alice] [Pax] Impossible de libérer Rhénanie (capital : capitale, ou cela couperait le territoire en deux)."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Rhénanie est libéré de force. C'était la capitale de République fédérale d'Allemagne :"
                + " la nation doit en refonder une."), s);
        // The third release finds Rhénanie already free.
        assertTrue(s.contains("[chat -> Alice] [Pax] Rhénanie n'appartient à personne."), s);
        // The "nom" form picks the State by name, so Champagne is released although Alice stands
        // in Rhénanie.
        assertTrue(s.contains("[chat -> Alice] [Pax] Champagne est libéré de force (n'appartient plus à République fédérale d'Allemagne)."), s);
        // Bob retiré de sa nation, dont il était le seul membre ; la France dissoute.
        s = hote.taper("/nation admin retirer Bob", "/nation admin dissoudre france", "/nation liste");
        assertTrue(s.contains("[chat -> Bob] [Pax] Un administrateur vous a retiré de République fédérale d'Allemagne."), s);
        // Removing the only member of a nation dissolves it, so no /nation admin dissoudre is
        // needed for Germany.
        assertTrue(s.contains("[chat -> Alice] [Pax] Bob ne fait plus partie de République fédérale d'Allemagne."
                + " République fédérale d'Allemagne, dont il était le seul membre, est dissoute."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Empire français a été dissoute."), s);
        // With both nations gone, the list is empty.
        assertTrue(s.contains("[chat -> Alice] [Pax] Aucune nation pour l'instant."), s);
    }
}
