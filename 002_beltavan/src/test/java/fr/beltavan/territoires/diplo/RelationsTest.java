package fr.beltavan.territoires.diplo;

import fr.beltavan.Hote;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** La France (Alice cheffe, Carol ministre) et l'Allemagne (Bob) : un pacte, un fantoche et son tribut, une licence de
 *  technologie ; puis l'ONU sanctionne la France. Alice répond pour l'Allemagne quand un admin l'en nomme cheffe. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RelationsTest {

    // Une technologie se prête 72 min après avoir été maîtrisée (2 jours par défaut).
    static final Hote hote = new Hote("paxterritoires-server.toml", "licenceAncienneteJours = 0.05\n");

    /** Alice prend la tête de l'Allemagne, y tape les mots, puis revient à celle de la France. */
    static String commeAllemagne(String... mots) {
        // Alice opens France's page in Germany's diplomacy tab before the words are typed. Making
        // her chief of France again afterwards means later steps act for France.
        String s = hote.taper("/nation admin chef allemagne Alice", "/nation", "press Dipl", "press République fr");
        return s + hote.taper(mots) + hote.taper("/nation admin chef france Alice");
    }

    // jobs 60 et 66
    @Test @Order(1)
    void pacteEtFantoche() {
        // Only this first test connects the players. The later tests reuse them through the shared
        // host.
        hote.taper("connect Alice", "op Alice", "close", "connect Bob", "/nation creer allemagne", "connect Carol", "as Alice",
                "/nation creer france", "/nation admin ajouter Carol france ministre");
        // Une nation fondée il y a moins de 7 jours ne s'absorbe pas.
        String s = hote.taper("/nation", "press Dipl", "press Fusion", "press Absorber");
        // Germany was founded moments ago, well under the 7-day minimum.
        assertTrue(s.contains("République fédérale d'Allemagne est trop récente pour être absorbée : fusion possible d…"), s);
        s = hote.taper("press Pacte") + commeAllemagne("press Accepter");
        assertTrue(s.contains("[chat -> Bob] [Pax] République française vous propose : Pacte de non-agression."), s);
        assertTrue(s.contains("[chat -> Carol] [Pax] République fédérale d'Allemagne et République française signent : Pacte de non-agression."), s);
        s = hote.taper("/nation", "press Dipl", "press Fusion", "press En faire") + commeAllemagne("press Accepter");
        assertTrue(s.contains("[chat -> Carol] [Pax] 🏳 République fédérale d'Allemagne devient un fantoche de République française"
                + " et s'appelle désormais « Allemagne française »."), s);
        // Le pacte a coûté 15 PP ; le fantoche verse 15 % de ses impôts (3 200 pax/h) au trésor de son suzerain.
        s = hote.taper("tick 200", "/nation", "press Déci", "press Salaires");
        // Worked number: 15 % of 3 200 pax/h is 480, added to France's own 3 500.
        assertTrue(s.contains("PP 35/500") && s.contains("Recettes du trésor  3 980 pax/h"), s); // 3 500 + 480
        s = hote.taper("press Dipl", "press Libérer");
        assertTrue(s.contains("[chat -> Bob] [Pax] République française rend son indépendance à Allemagne française, qui redevient"
                + " « République fédérale d'Allemagne »."), s);
    }

    // job 68
    @Test @Order(2)
    void licence() {
        // The research is granted just before the offer, so the offer is refused as too recent.
        String s = hote.taper("press Rec", "press Lancer", "/nation admin recherche france", "/nation", "press Dipl",
                "press Licences", "press Prix", "type 500", "press Proposer");
        assertTrue(s.contains("République française maîtrise « Outillage moderne » depuis trop peu de temps : licence po…"), s);
        // 90 000 ticks exceeds the 86 400 needed for 72 min, so the same offer now goes through.
        s = hote.taper("tick 90000", "/nation", "press Dipl", "press Licences", "press Proposer");
        assertTrue(s.contains("[chat -> Bob] [Pax] République française vous propose une licence « Outillage moderne » pour 500 pax"
                + " par cycle de 24 h."), s);
        s = commeAllemagne("press Licences", "press Accepter");
        assertTrue(s.contains("[chat -> Carol] [Pax] République française accorde à République fédérale d'Allemagne une licence"
                + " « Outillage moderne »."), s);
    }

    // job 69
    @Test @Order(3)
    void lOnuSanctionneLaFrance() {
        // Dan's Belgium is the third nation, which the vote needs.
        hote.taper("connect Dan", "/nation creer belgique", "as Bob");
        String s = hote.taper("/onu proposer sanction france Espionnage", "/onu proposer declaration La paix", "/onu voter 1 pour");
        assertTrue(s.contains("[chat -> Dan] [Pax] Nouvelle résolution déposée à l'ONU : #1 Sanctions contre République française"
                + " — Allemagne : « Espionnage »"), s);
        assertTrue(s.contains("[chat -> Bob] Le vote n'est ouvert que pendant la réunion de l'ONU (/onu pour la date)."), s);
        // Resolution #1 gets three votes (Bob and Dan for, Alice against) and is adopted 2–1.
        // Resolution #2 gets only Bob's vote and falls short of three voters.
        s = hote.taper("as Alice", "/onu seance ouvrir", "as Bob", "/onu voter 1 pour", "/onu voter 2 pour", "as Dan",
                "/onu voter 1 pour", "as Alice", "/onu voter 1 contre", "/onu seance fermer");
        assertTrue(s.contains("[chat -> Dan] #1 Sanctions contre République française — Allemagne : « Espionnage » → adoptée"
                + " (pour 2, contre 1, abstention 0)"), s);
        // Trois nations doivent voter pour ou contre.
        assertTrue(s.contains("[chat -> Dan] #2 Déclaration — Allemagne : « La paix » → rejetée, pas assez de votants"
                + " (pour 1, contre 0, abstention 0)"), s);
        // Sous sanctions : embargo de toutes les nations (la licence tombe), plus de marché mondial.
        s = hote.taper("tick 200", "/give Alice minecraft:wheat 64", "/nation", "press Mar", "press 64");
        // This is the licence granted in test 2, now cancelled by the sanctions.
        assertTrue(s.contains("[chat -> Carol] [Pax] Licence « Outillage moderne » entre République française et République fédérale"
                + " d'Allemagne annulée (rivalité, guerre ou embargo)."), s);
        assertTrue(s.contains("  | Sanctions de l'ONU : votre nation ne peut plus commercer avec le monde."), s);
    }
}
