package fr.beltavan.territoires.machine;

import fr.beltavan.Hote;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Les machines de la nation, à Paris : le Graveur grave une puce, le Calculateur la fait calculer pour la
 *  recherche en cours ; les plafonds par nation et les refus de pose ; les Entrepôts et le conteneur. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MachinesTest {

    // Un seul Calculateur par nation sur ce serveur.
    static final Hote hote = new Hote("paxterritoires-server.toml", "calculateursMax = 1\n");

    // jobs 84, 83 et 137
    @Test @Order(1)
    void unePuceGraveePuisCalculee() {
        // Exactly four copper ingots are given, so the engraver shows 0/4 once it has taken them.
        hote.taper("connect Alice", "op Alice", "close", "/nation creer france", "tp -100 64 40",
                "/give Alice minecraft:copper_ingot 4", "/give Alice minecraft:redstone 8", "/give Alice minecraft:quartz 2");
        String s = hote.taper("place -98 64 42 paxterritoires:graveur", "use -98 64 42", "press Graver");
        assertTrue(s.contains("  | Lingot de cuivre  0/4") && s.contains("  | Gravure lancée : Puce de recherche T1."), s);
        s = hote.taper("tick 12000", "press Récupérer", "close"); // 10 min
        assertTrue(s.contains("  | Puce récupérée."), s);
        // La puce installée accélère aussitôt la recherche en cours : 2 h 23 min / 1,15.
        s = hote.taper("/nation", "press Rec", "press Lancer", "close", "place -100 64 42 paxterritoires:calculateur",
                "use -100 64 42", "press Ins");
        // 2 h 23 min is 143 min, and 143 / 1.15 ≈ 124.3 min, shown as 2 h 5 min.
        assertTrue(s.contains("  | Reste 2 h 5 min · +15 %\n  | Puce T1 · +15 %") && s.contains("  | Puce T1 installée."), s);
        // Une heure de calcul use la puce d'autant ; la paie de l'heure tombe au passage (job 137).
        s = hote.taper("tick 72000", "screen");
        assertTrue(s.contains("[chat -> Alice] [Pax] Salaire : 1500 pax versés sur votre compte (Distributeur)."), s);
        assertTrue(s.contains("  | Vie 2 h 59 min"), s);
        // En pause, elle ne s'use plus.
        s = hote.taper("press Mettre en pause", "tick 12000", "screen");
        assertTrue(s.contains("  | Calculateur en pause."), s);
        // Only the last screen is read, so the earlier identical line cannot pass the check by
        // itself.
        assertTrue(s.substring(s.lastIndexOf("[screen]")).contains("  | Vie 2 h 59 min"), s);
        // From -120 the machine is about 20 blocks away and removal is refused. Back at -100 it
        // works.
        s = hote.taper("tp -120 64 40", "press Retirer", "tp -100 64 40", "press Retirer", "close");
        assertTrue(s.contains("[chat -> Alice] [Pax] Vous êtes trop loin de la machine."), s);
        assertTrue(s.contains("  | Puce retirée."), s);
    }

    // job 85
    @Test @Order(2)
    void plafondsParNationEtRefusDePose() {
        // 0 64 0 lies outside France's territory. The second Calculator at -102 64 42 goes over
        // calculateursMax = 1.
        String s = hote.taper("place 0 64 0 paxterritoires:entrepot", "place -102 64 42 paxterritoires:calculateur");
        assertTrue(s.contains("[action bar -> Alice] Les machines se posent sur le territoire de votre nation."), s);
        // job 136 : calculateursMax = 1, lu dans paxterritoires-server.toml.
        assertTrue(s.contains("[action bar -> Alice] Plafond atteint : 1 Calculateurs par nation (+2 avec le focus"
                + " « Centre de calcul national », branche Recherche)."), s);
        // Deux Entrepôts de base pour un État ; un Entrepôt national au moins, un de plus tous les 10 États.
        s = hote.taper("place -96 64 40 paxterritoires:entrepot", "place -96 64 44 paxterritoires:entrepot_port",
                "place -96 64 48 paxterritoires:entrepot", "place -92 64 40 paxterritoires:entrepot_national",
                "place -92 64 44 paxterritoires:entrepot_national");
        // Plain and port warehouses count against the same cap of two, so the third one is
        // refused.
        assertTrue(s.contains("[action bar -> Alice] Plafond atteint : 2 Entrepôts pour 1 États (+1 tous les 4 États)."), s);
        assertTrue(s.contains("[action bar -> Alice] Plafond atteint : 1 Entrepôt(s) national(aux) pour 1 États (1 tous les 10 États)."), s);
        // The second national warehouse is refused and the host leaves the block unplaced.
        assertTrue(s.contains("[host] paxterritoires:entrepot_national at -92, 64, 44: refused"), s);
        s = hote.taper("use -92 64 40", "close", "place -92 64 48 paxterritoires:conteneur", "use -92 64 48", "close");
        assertTrue(s.contains("[menu -> Alice] Entrepôt national · stock pour le Marché mondial"), s);
        assertTrue(s.contains("[menu -> Alice] Conteneur"), s);
    }

    // job 84
    @Test @Order(3)
    void lesPucesGrilleesSeRecyclentEtUnClientSansLeModEstPrevenu() {
        String s = hote.taper("/give Alice paxterritoires:puce_grillee 2", "use -98 64 42", "press Recycler", "close");
        // Each burnt chip gives back two copper ingots and one gold nugget: 2 chips make 4 and 2.
        assertTrue(s.contains("  | 2 puce(s) recyclée(s) : 4 lingots de cuivre et 2 pépite(s) d'or."), s);
        // Bob joins with a vanilla client and becomes a citizen, so only the missing mod blocks
        // him.
        s = hote.taper("connect Bob vanilla", "as Alice", "/nation admin ajouter Bob france", "as Bob", "use -100 64 42");
        assertTrue(s.contains("[chat -> Bob] [Pax] Cette machine nécessite le mod Pax Imperia Territoires côté client."), s);
    }
}
