package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Les véhicules de Superb Warfare d'une nation, depuis la table d'assemblage : le prix et l'entretien, l'accès,
 *  la tourelle, le plein, le conteneur et la flotte marchande. Les tests se suivent dans le même monde : la France
 *  d'Alice, Bob qui la rejoint, Carol à l'ennemi, Dan sans nation. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VehiculesTest {

    /**
     * One world is shared by the ordered tests, and each relies on the vehicles, members and
     * treasury left by those before.
     */
    static Hote hote;

    @BeforeAll
    static void demarrer() {
        // A 1-minute dismantling delay lets the defence test wait only 1200 ticks.
        hote = new Hote("paxterritoires-server.toml", "defenseDelaiDemontageMinutes = 1\n");
        hote.taper("connect Alice", "op Alice", "close", "connect Bob", "connect Carol", "connect Dan", "as Alice",
                "/nation creer france", "/fill -10 63 -25 10 63 5 minecraft:stone");
    }

    /** Alice assemble la recette à la table, les matériaux donnés. */
    static String assembler(String recette, String... materiaux) {
        // With no materials passed nothing is given, and the paid retry relies on that.
        hote.taper("as Alice");
        for (String m : materiaux) hote.taper("/give Alice " + m);
        // Closing the menu makes the next call start from normal play.
        return hote.taper("tp 0 64 -9", "table 0 64 -5", "press " + recette, "press Assemble", "close");
    }

    @Test @Order(1)
    void assemblagePayeParLeTresorPuisEntretenu() {
        // job 111 : le conteneur de la recette nomme le Bradley, 66 000 pax ; le trésor de départ n'en a que 25 000.
        String s = assembler("bradley", "minecraft:copper_ingot 10", "minecraft:redstone 3");
        // 25 000 is below 66 000, so assembly must not start at all.
        assertTrue(s.contains("Trésor insuffisant : 25 000 pax pour ce véhicule (66 000 pax)."), s);
        assertFalse(s.contains("Assembly started"), s);
        // Materials from the refused attempt are still held, so this call passes none.
        s = hote.taper("/nation admin tresor france 150000") + assembler("bradley");
        assertTrue(s.contains("Bradley mis en chantier : 66 000 pax payés par le trésor de République française."), s);
        s = hote.taper("/paxsbw annuler");
        // Half of 66 000 is 33 000.
        assertTrue(s.contains("Chantier annulé : 33 000 pax remboursés (50 % du prix)."), s);
        // The treasury now holds 150 000 − 66 000 + 33 000 = 117 000, enough for another 66 000.
        assembler("bradley", "minecraft:copper_ingot 10", "minecraft:redstone 3");
        // job 81 : son premier conducteur le met au compte de sa nation, qui l'entretient à l'heure.
        s = hote.taper("/paxsbw terminer", "mount Bradley", "/nation vehicules");
        // The vehicle joins the fleet only once someone drives it, so the mount comes before the
        // listing.
        assertTrue(s.contains("[host] Alice rides Bradley (driver)"), s);
        assertTrue(s.contains("1. Bradley · 23 pax/h · 0 64 -9"), s);
    }

    @Test @Order(2)
    void laTourelleSansProprietaireAuMembreDeSaNation() {
        // job 94 : la MK-42, sans propriétaire SBW, est à la France dès qu'Alice l'a montée.
        assembler("mk_42", "minecraft:copper_ingot 5", "minecraft:diamond 2");
        // Bob joins after Alice has mounted it, so the turret is France's through her; Dan,
        // outside the nation, gets PASS.
        String s = hote.taper("/paxsbw terminer", "mount MK-42", "dismount", "/nation admin ajouter Bob france",
                "as Bob", "interact MK-42", "as Dan", "interact MK-42");
        assertTrue(s.contains("[host] Bob right-clicks MK-42: SUCCESS"), s); // un membre la commande
        assertTrue(s.contains("[host] Dan right-clicks MK-42: PASS"), s);
        // job 93 : mise en marche par Bob, elle épargne Dan, sans nation, Bob et Alice, plus proche, à qui elle revient ;
        // elle vise Carol, d'une nation rivale.
        s = hote.taper("tp 0 64 -3", "tick 20");
        // Bob, Alice and Dan are all spared, so no target yet.
        assertFalse(s.contains("aims at"), s);
        // The 500 granted pp pay for declaring the rivalry; only after that does Carol become a
        // target.
        s = hote.taper("as Carol", "/nation creer belgique", "tp 2 64 -3", "as Alice", "/nation admin pp france 500", "/nation",
                "press Dipl", "press Royaume de Be", "press Déclarer ri", "close", "tick 20");
        assertTrue(s.contains("[host] MK-42 aims at Carol"), s);
    }

    @Test @Order(3)
    void pleinAuSeauPuisALaPompe() {
        // job 104 : un seau de diesel, le véhicule le plus proche ; le kérosène ne va pas à un blindé.
        String s = hote.taper("as Alice", "/give Alice petrochem:diesel_bucket 1", "use petrochem:diesel_bucket",
                "/give Alice petrochem:kerosene_bucket 1", "use petrochem:kerosene_bucket");
        // One bucket fills 25 %; kerosene is then refused by the same Bradley.
        assertTrue(s.contains("[action bar -> Alice] Plein fait : réservoir à 25 %."), s);
        assertTrue(s.contains("[action bar -> Alice] Mauvais carburant : ce véhicule roule au diesel."), s);
        // job 106 : le diesel versé dans la pompe, le pistolet décroché à main vide, puis le plein.
        s = hote.taper("tp 5 64 0", "place 5 64 -3 paxterritoires:pompe_campagne", "/give Alice petrochem:diesel_bucket 1",
                "use petrochem:diesel_bucket", "use 5 64 -3", "hotbar 9", "use 5 64 -3", "tp 2 64 -4", "interact Bradley", "tick 120");
        // 1000 mB is one bucket; 8000 is the tank capacity.
        assertTrue(s.contains("Cuve : 1000 mB de diesel sur 8000."), s);
        assertTrue(s.contains("Pistolet décroché"), s);
        // 1000 mB takes the tank from 25 % to 50 %, so one bucket is a quarter tank.
        assertTrue(s.contains("[action bar -> Alice] Cuve vide : réservoir à 50 %."), s);
    }

    @Test @Order(4)
    void conteneurRefuseMaisDefenseDemontee() {
        // job 107 : le Bradley sorti de son conteneur n'y retourne pas.
        String s = hote.taper("as Alice", "/give Alice superbwarfare:crowbar 1", "/give Bob superbwarfare:crowbar 1",
                "/give Dan superbwarfare:crowbar 1", "use superbwarfare:crowbar", "interact Bradley sneak");
        assertTrue(s.contains("[action bar -> Alice] Un véhicule sorti de son conteneur ne peut plus y retourner."), s);
        assertTrue(s.contains("[host] Alice right-clicks Bradley: FAIL"), s);
        // job 108 : la MK-42, défense démontable, par un membre seulement ; redéployée, son entretien suit.
        s = hote.taper("as Dan", "use superbwarfare:crowbar", "interact MK-42 sneak");
        // Dan has no nation, so he is refused before any delay is checked.
        assertTrue(s.contains("[action bar -> Dan] Défense de République française : seuls ses membres la démontent."), s);
        s = hote.taper("as Bob", "tp 3 64 -5", "use superbwarfare:crowbar", "interact MK-42 sneak");
        // The turret was placed less than a minute ago; 1200 ticks is the 1-minute delay set in
        // demarrer.
        assertTrue(s.contains("[action bar -> Bob] Défense posée récemment : démontable dans 1 min (une fois par heure)."), s);
        s = hote.taper("tick 1200", "interact MK-42 sneak", "use superbwarfare:container",
                "use 3 63 -12", "use 3 64 -12", "/nation vehicules");
        assertTrue(s.contains("[host] Bob right-clicks MK-42: SUCCESS\n[host] Bob uses Container"), s);
        assertTrue(s.contains("[host] Bob places superbwarfare:container at 3, 64, -12"), s);
        // The redeployed turret keeps its upkeep: 13 pax/h against the Bradley's 23.
        assertTrue(s.contains("2. MK-42 · 13 pax/h · 3 64 -11"), s);
    }

    @Test @Order(5)
    void leCargoDeLaFlotteMarchande() {
        // job 78 : le cargo offert est un conteneur de Superb Warfare, livré à l'Entrepôt.
        String s = hote.taper("as Alice", "tp -100 64 40", "place -100 64 42 paxterritoires:entrepot", "/nation admin pp france 500",
                "/nation", "press Déci", "press Flotte", "press Activer", "close", "tick 200");
        // Activating the fleet decision spends the granted pp; tick 200 lets the delivery reach
        // the Entrepôt placed just before.
        assertTrue(s.contains("Dotation de l'État : 1 × Cargo (Pax Naval) livrés à l'Entrepôt (-100, 42)."), s);
        // Sorti du stock, posé et ouvert, le conteneur laisse un cargo.
        s = hote.taper("/fill -98 63 42 -94 63 46 minecraft:stone", "use -100 64 42", "press Ouvrir le stock", "slot 0", "close",
                "use superbwarfare:container", "use -96 63 44", "use -96 64 44", "mount Cargo", "dismount");
        // slot 0 takes the container out of stock, and the stone pad gives it ground to be placed
        // on.
        assertTrue(s.contains("[host] Alice rides Cargo Ship (driver)"), s);
    }

    @Test @Order(6)
    void lEnnemiNeMontePasLeNeutreEnPassager() {
        // job 91 : le Bradley est à la France, qu'Alice conduit ; Carol à l'ennemi, Dan sans nation.
        String s = hote.taper("as Alice", "tp 0 64 -9", "mount Bradley", "/guerre test", "/nation admin ajouter Carol allemagne", "as Carol", "mount Bradley",
                "as Dan", "mount Bradley", "dismount", "as Alice", "dismount", "as Dan", "mount Bradley");
        // Alice drives first so the driver seat is taken; after both dismount, Dan alone is
        // refused the wheel.
        assertTrue(s.contains("[action bar -> Carol] Véhicule de République française : vos nations sont ennemies, impossible d'y monter."), s);
        assertTrue(s.contains("[host] Carol rides Bradley: refused"), s);
        assertTrue(s.contains("[host] Dan rides Bradley (passenger)"), s);
        // Seul, le neutre ne prend pas le volant.
        assertTrue(s.contains("[action bar -> Dan] Véhicule de République française : seuls sa nation et ses alliés le conduisent."
                + " Vous pouvez monter en passager."), s);
        // Dan's solo mount is the last command, so endsWith ties the refusal to it.
        assertTrue(s.endsWith("[host] Dan rides Bradley: refused"), s);
    }

    @Test @Order(7)
    void lesAmisNeLAbimentPasLEnnemiLeDetruit() {
        // job 92 : un membre de la France n'abîme pas son Bradley ; Dan, sans nation, si.
        String s = hote.taper("as Bob", "hit Bradley 50", "as Dan", "hit Bradley 50");
        // Dan's 50 leaves 250.0, so the Bradley started at 300.
        assertTrue(s.contains("[host] Bob hits superbwarfare:bradley: no effect"), s);
        assertTrue(s.contains("[host] Dan hits superbwarfare:bradley: health 250.0"), s);
        // job 34 : devenu mercenaire de la France, Dan compte dans son camp.
        s = hote.taper("as Alice", "/guerre recruter Dan 0", "as Dan", "/guerre contrat accepter", "hit Bradley 50");
        // Recruited at price 0 with the contract accepted, Dan counts as France's side and his 50
        // no longer lands.
        assertTrue(s.contains("[host] Dan hits superbwarfare:bradley: no effect"), s);
        // job 28 : l'ennemie le détruit et marque des points de guerre pour son prix ; job 92 : la flotte ne l'entretient plus.
        s = hote.taper("as Carol", "hit Bradley 250", "as Alice", "/nation vehicules");
        // 250 takes the remaining health to exactly 0.0, which destroys it.
        assertTrue(s.contains("[action bar -> Carol] +8 points de guerre : Bradley détruit\n"
                + "[host] Carol hits superbwarfare:bradley: health 0.0, destroyed"), s);
        // With the Bradley gone, the MK-42 moves up to entry 1.
        assertTrue(s.contains("1. MK-42 · 13 pax/h") && !s.contains("Bradley ·"), s);
    }

    @Test @Order(8)
    void lEpaveQuittePourtantLaFlotteAuBalayage() {
        // job 81 : conduite, l'épave revient au compte de la France ; le balayage des épaves l'en retire.
        String s = hote.taper("as Alice", "mount Bradley", "dismount", "/nation vehicules");
        // The entry number is left open because the wreck may come back after the MK-42.
        assertTrue(s.contains(". Bradley · 23 pax/h"), s);
        // tick 6000 is 5 min at 20 ticks per second, enough for the wreck sweep to run.
        s = hote.taper("tick 6000", "/nation vehicules");
        assertTrue(s.contains("1. MK-42 · 13 pax/h") && !s.contains("Bradley ·"), s);
    }

    @Test @Order(9)
    void lHelicoptereMasqueEtRefuseAvantLaRecherche() {
        // job 111 : sans la recherche Aviation, la table (chez la France) masque le Mi-28 et le serveur en refuse l'assemblage.
        String s = hote.taper("tp -96 64 40", "table -94 64 42", "craft superbwarfare:mi_28", "close");
        // The server refuses the craft even when the hidden recipe is requested directly.
        assertTrue(s.contains("  | 🔒 1 recette masquée : recherche requise (touche N › Recherche)") && !s.contains("  | mi_28"), s);
        assertTrue(s.contains("[action bar -> Alice] Fabrication impossible : Recherche requise : « Aviation » (onglet Recherche)."), s);
        // An admin completes the research; tick 100 lets it take effect before the table is
        // reopened.
        s = hote.taper("/nation admin pp france 500", "/nation", "press Rec", "press Aviation", "press Lancer",
                "/nation admin recherche france", "close", "tick 100", "table -94 64 42", "close");
        assertTrue(s.contains("  | aircraft: superbwarfare:mi_28") && !s.contains("masquée"), s);
    }

    @Test @Order(10)
    void lHelicoptereAuKeroseneEtSaSoutePlafonnee() {
        // job 104 : le Mi-28 vole au kérosène ; sa soute garde trois piles de roquettes, le surplus va au sol.
        String s = hote.taper("connect Eve", "as Alice", "/nation admin ajouter Eve france", "/give Eve petrochem:kerosene_bucket 1",
                "/give Eve superbwarfare:small_rocket 64", "summon superbwarfare:mi_28 -90 64 40", "as Eve", "tp -90 64 42", "mount Mi-28",
                "use petrochem:kerosene_bucket", "interact Mi-28 sneak", "slot 55", "slot 56", "slot 57", "slot 58", "close", "tick 20");
        // 64 rockets are moved into four slots; the hold keeps 48, three stacks of 16, and the
        // rest drops.
        assertTrue(s.contains("[host] Eve rides Mi-28 (driver)"), s);
        assertTrue(s.contains("[action bar -> Eve] Plein fait : réservoir à 25 %."), s);
        assertTrue(s.contains("[action bar -> Eve] Soute pleine : 48 × item.superbwarfare.small_rocket au plus en réserve."), s);
    }
}
