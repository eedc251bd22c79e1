package fr.beltavan.territoires.nation;

import fr.beltavan.Hote;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Le gouvernement de la France (Alice cheffe, Bob citoyen) : sa puissance politique et sa recherche, le décret
 *  des salaires et impôts et la paie qui le suit, son Parlement dissous, l'Empire proclamé. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GouvernementTest {

    static final Hote hote = new Hote("paxterritoires-server.toml", "parlementJoueursMin = 2\n");

    // jobs 54 et 57
    @Test @Order(1)
    void puissancePolitiqueEtRecherche() {
        hote.taper("connect Alice", "op Alice", "close", "connect Bob", "as Alice", "/nation creer france",
                "/nation inviter Bob", "as Bob", "/nation rejoindre france", "as Alice");
        // Faute de PP, le focus ne se lance pas ; la PP donnée au-delà du plafond y redescend.
        String s = hote.taper("/nation admin pp france 5", "/nation", "press Foc", "press Lancer");
        // 5 PP is below the focus cost of 10 PP, so the launch button stays disabled.
        assertTrue(s.contains("[host] button Lancer (10 PP) is disabled"), s);
        s = hote.taper("/nation admin pp france 600", "/nation info");
        // 600 PP was given, but it is capped at 500.
        assertTrue(s.contains("Puissance politique : 500 (+3.0/h)"), s);
        // job 55 : un focus annulé rend la moitié de son coût.
        s = hote.taper("/nation", "press Foc", "press Lancer", "press Annuler");
        // The focus costs 10, taking the PP from 500 to 490. Cancelling it gives back half the
        // cost (5), which brings it to 495.
        assertTrue(s.contains("PP 490/500") && s.contains("PP 495/500"), s);

        // At 20 ticks a second, 180000 ticks is 2.5 hours. That is enough for the research to
        // finish and for an hourly pay to fall in the same output.
        s = hote.taper("/nation", "press Rec", "press Lancer", "tick 180000");
        assertTrue(s.contains("[chat -> Bob] [Pax] Recherche terminée : Outillage moderne"), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] République française est la première nation à maîtriser « Outillage moderne » :"
                + " prime du pionnier de 5 000 pax et 10 PP."), s);
        // job 71 : la paie de l'heure, l'aide de l'État au citoyen connecté
        assertTrue(s.contains("[chat -> Bob] [Pax] Salaire : 500 pax versés sur votre compte (Distributeur)."), s);
        // La génération III ne s'ouvre qu'au jour 7 de la saison.
        s = hote.taper("/nation", "press Rec", "press Méca", "press Lancer", "/nation admin recherche france",
                "/nation", "press Rec", "press Autom #2");
        assertTrue(s.contains("  | Ouvre au jour 7\n"), s);
        // The research stays locked until the season reaches day 7, so the admin command moves the
        // season there first.
        s = hote.taper("/nation admin saison 7", "/nation", "press Rec", "press Autom #2", "press Lancer");
        assertTrue(s.contains("[chat -> Bob] [Pax] Alice lance la recherche « Automobile » (fin dans 1 j 12 h)."), s);
    }

    // jobs 56, 70 et 71
    @Test @Order(2)
    void decretEtPaieDuTresor() {
        String s = hote.taper("/nation", "press Déci", "press Salaires", "press +", "press + #3", "press Décréter");
        assertTrue(s.contains("[chat -> Bob] [Pax] Alice décrète : salaire des citoyens 550 pax par heure, impôt sur le revenu 0 %,"
                + " fiscalité élevée."), s);
        // Impôts ×1,35 (capitale, État, deux citoyens actifs), et plus de décret avant 12 h.
        assertTrue(s.contains("Recettes du trésor  4 725 pax/h") && s.contains("Prochain décret dans "), s);
        // En dette, le surplus décrété n'est plus payé, et la PP vient moitié moins vite.
        s = hote.taper("/nation admin tresor france -100000", "tick 72000", "/nation info");
        // Setting the treasury to −100000 puts the nation in debt before the next hourly pay,
        // 72000 ticks later.
        assertTrue(s.contains("[chat -> Alice] [Pax] Trésor de République française : −"), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] Salaire : 500 pax versés sur votre compte (Distributeur)."), s);
        // The decree raised the salary from 500 to 550. In debt, only the 500 base is paid, and
        // the 50 above it is reported as unpaid.
        assertTrue(s.contains("[chat -> Bob] [Pax] Trésor insuffisant : le surplus de 1 salaire(s) n'a pas été payé"), s);
        assertTrue(s.contains(" (+1.0/h)\n"), s); // (3 − 1 de fiscalité) × 0,5
    }

    // job 58 (hors le scrutin)
    @Test @Order(3)
    void leParlementDissous() {
        // Each focus is launched and then finished at once by the admin command. Réforme has to
        // finish before Parlementarisme is started.
        String s = hote.taper("press Nati", "press Foc", "scroll -1", "scroll -1", "scroll -1", "scroll -1", "press Réforme",
                "press Lancer", "/nation admin focus france", "press Nati", "press Foc", "scroll -1", "scroll -1", "scroll -1",
                "scroll -1", "press Parlementarisme", "press Lancer", "/nation admin focus france", "tick 200", "press Nati");
        assertTrue(s.contains("Gain : base +3/h · Parlement +2/h"), s);
        s = hote.taper("press Parl", "press Dissoudre", "press Parlement dissous");
        assertTrue(s.contains("[chat -> Bob] [Pax] Alice dissout le Parlement ! Le président gouverne par décret jusqu'aux élections"
                + " (fin dans 1 j 0 h)."), s);
        // Once the Parliament is dissolved, the button cannot be pressed again until the
        // elections.
        assertTrue(s.contains("[host] button Parlement dissous is disabled"), s);
    }

    // job 56
    @Test @Order(4)
    void lEmpireProclame() {
        // This test relies on the third focus and the two claims at distant points having been
        // made before the Empire is proclaimed.
        String s = hote.taper("press Nati", "press Foc", "scroll -1", "scroll -1", "scroll -1", "scroll -1", "press L'esprit",
                "press Lancer", "/nation admin focus france", "tp 0 64 0", "/nation revendiquer", "tp 120 64 -120",
                "/nation revendiquer", "/nation", "press Déci", "press l'Empire", "press Proclamer");
        assertTrue(s.contains("[chat -> Bob] [Pax] République française proclame Empire français !"), s);
    }
}
