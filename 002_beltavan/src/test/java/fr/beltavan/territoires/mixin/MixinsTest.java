package fr.beltavan.territoires.mixin;

import fr.beltavan.Hote;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Les travaux des mixins, joués depuis le démarrage de l'hôte, dont le chargeur applique les mixins.
 *  Les tests se suivent dans le même monde : France (Alice) puis la guerre contre l'ennemi de test. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MixinsTest {

    /**
     * Started once in demarrer() and shared, because each test relies on the world the earlier
     * ones left.
     */
    static Hote hote;

    @BeforeAll
    static void demarrer() {
        // Le fer ajouté aux blocs restaurables : seul le filtre du mixin de restauration l'écarte.
        hote = new Hote("paxguerre-server.toml", "restaurables = [\"minecraft:stone\", \"minecraft:iron_block\"]\n");
        hote.taper("connect Alice", "op Alice", "connect Bob", "connect Carol", "connect Dan", "as Alice", "/nation creer france",
                "/nation admin pp france 500", "/nation revendiquer 2");
    }

    /** Ce que voit le joueur, sans les marques invisibles de traduction. */
    static String taper(String... lignes) {
        return hote.taper(lignes).replaceAll("[\u2060-\u2064]", "");
    }

    @Test @Order(1)
    void tousLesMixinsAppliques() {
        // hote.sortie already holds the output of the startup in demarrer(), including the mixin
        // report.
        String depart = String.join("\n", hote.sortie);
        // The count covers all three mixin configs, so it must change whenever a mixin is added or
        // removed.
        assertTrue(depart.contains("[host] mixins: 55 of 55 applied (paxterritoires.mixins.json, paxguerre.mixins.json,"
                + " paxsbw.mixins.json)"), depart);
    }

    /** Ouvre l'écran de guerre et clique « Proposer la paix… » puis le bouton de proposition, sans exigence. */
    static String paixBlanche() {
        taper("/guerre");
        // Seven scrolls bring the peace button into view.
        for (int i = 0; i < 7; i++) taper("scroll -1");
        taper("press 🕊");
        String s = "";
        // Only the output of the last scroll is kept, the one that has to show the proposal
        // button.
        for (int i = 0; i < 5; i++) s = taper("scroll -1");
        assertTrue(s.contains("Proposer une paix blanche"), s); // le bouton reste actif sans exigence
        // At 20 ticks per second, 10 ticks are 500 ms, more than the 300 ms the server ignores.
        taper("tick 10"); // le serveur ignore deux actions d'un joueur à moins de 300 ms
        return taper("press Proposer une paix blanche", "close");
    }

    @Test @Order(3)
    void paixBlancheDepuisLEcranDeGuerre() {
        // The 200 ticks let the test war start before peace is proposed.
        taper("/guerre test", "tick 200");
        String s = paixBlanche() + taper("/guerre statut");
        assertTrue(s.contains("Paix blanche signée entre République française et République fédérale d'Allemagne :"
                + " la guerre est terminée, personne ne gagne rien."), s);
        assertTrue(s.contains("Aucune guerre en cours."), s);
    }

    // job 32
    @Test @Order(4)
    void restaurationApresLaPaixSansLeFer() {
        // La Bourgogne (point en 24 136) est à l'ennemi de test ; Bob, son citoyen, y bâtit.
        taper("/guerre test", "/nation admin ajouter Bob allemagne", "as Bob", "tp 24 64 146",
                "place 24 64 136 stone", "place 25 64 136 iron_block", "as Alice", "tp 30 64 131", "tick 200");
        // While the war lasts, Alice may break Bob's blocks in the enemy state.
        String s = taper("break 24 64 136", "break 25 64 136");
        assertTrue(s.contains("Alice breaks minecraft:stone") && s.contains("Alice breaks minecraft:iron_block"), s);
        assertTrue(paixBlanche().contains("Paix blanche signée"));
        // After peace, the 200 ticks give the restoration time to run before the blocks are tried
        // again.
        s = taper("tick 200", "break 24 64 136", "break 25 64 136");
        assertTrue(s.contains("minecraft:stone at 24, 64, 136: refused"), s); // remise, en territoire protégé
        assertTrue(s.contains("nothing at 25, 64, 136"), s); // bloc de stockage : jamais remis
    }

    // job 34
    @Test @Order(5)
    void coupDUnMercenaireComptePourLEmployeur() {
        taper("/guerre test", "/guerre recruter Carol 0", "as Carol", "/guerre contrat accepter");
        // Carol is France's mercenary and Dan is not: only Dan's hit takes health.
        String s = taper("hit Alice", "as Dan", "hit Alice", "as Alice");
        assertTrue(s.contains("Carol hits Alice: no effect"), s); // Carol se bat pour la France : tir ami
        assertTrue(s.contains("Dan hits Alice: health 16.0"), s);
        // La paix finit le contrat : Carol ne compte plus pour la France.
        taper("tick 200");
        s = paixBlanche();
        assertTrue(s.contains("Fin du contrat de Carol (la guerre est finie)."), s);
        s = taper("as Carol", "hit Alice", "as Alice");
        // From 20 health, each counted hit takes 4: 16 after Dan, then 12 after Carol once the
        // contract is over.
        assertTrue(s.contains("Carol hits Alice: health 12.0"), s);
    }

    @Test @Order(6)
    void assemblageDepuisUneTableMobile() {
        // La table d'un véhicule : le clic « Assembler » de SBW passe par le mixin, qui refuse (allowMobileTable = false).
        String s = taper("as Alice", "tp 0 64 300", "/nation admin tresor france 100000", "/give Alice minecraft:copper_ingot 10", "/give Alice minecraft:redstone 3",
                "table 0 64 295 mobile", "press bradley", "press Assemble", "close");
        assertTrue(s.contains("[chat -> Alice] A mobile assembly table cannot start an assembly."), s);
    }

    // job 138
    @Test @Order(7)
    void caleSecheConstruitEtPaieUnNavire() {
        // A large negative sum drives the treasury below the 72 000 pax price.
        taper("/nation admin tresor france -100000000", "tp -100 64 40", "place -100 64 44 paxnaval:dry_dock", "use -100 64 44",
                "press patrol_boat");
        String s = taper("press Build");
        assertTrue(s.contains(" pax pour ce véhicule (72 000 pax)."), s); // trésor insuffisant
        assertTrue(s.contains("  | Idle"), s);
        // Mis en chantier et payé ; l'annulation rembourse.
        String tresor = taper("/nation admin tresor france 100100000");
        // Adding 0 to the treasury only reprints its balance, so the output ends on the refunded
        // amount.
        s = taper("press Build", "press Cancel", "/nation admin tresor france 0");
        assertTrue(s.contains("Patrol Boat mis en chantier : 72 000 pax payés par le trésor de République française."), s);
        // The refund brings the treasury back exactly to what it was before Build.
        assertTrue(s.endsWith(tresor.substring(tresor.indexOf("Trésor de"))), s + "\n" + tresor);
        // Lancé, le navire passe à l'entretien de la nation.
        s = taper("press Build", "tick 600", "close", "/nation vehicules");
        // The boat is launched one block above the dock, at -99 65 44 for the dock at -100 64 44.
        assertTrue(s.contains("1. Patrol Boat · 25 pax/h · -99 65 44"), s);
    }

    // jobs 139 et 114
    @Test @Order(8)
    void armeVerrouilleeParLaRecherche() {
        taper("close", "place 2 64 2 tacz:gun_smith_table");
        // L'établi masque l'arme verrouillée ; la demande de fabrication est refusée par le serveur.
        String s = taper("use 2 64 2", "press ak47", "craft tacz:gun/ak47", "close");
        assertTrue(s.contains("  | 🔒 1 recette masquée : recherche requise (touche N › Recherche)"), s);
        assertTrue(s.contains("[host] no button ak47"), s);
        assertTrue(s.contains("Fabrication impossible : Recherche requise : « Armes modernes » (onglet Recherche)."), s);
        // Fabriquée en créatif, elle ne tire pas sans la recherche, puis tire une fois celle-ci faite.
        s = taper("/gamemode creative", "use 2 64 2", "press ak47", "close", "/gamemode survival", "hotbar 3", "tick 40", "shoot");
        assertTrue(s.contains("Vous ne savez pas utiliser cette arme : Recherche requise : « Armes modernes » (onglet Recherche)."), s);
        assertTrue(s.contains("[host] Alice shoots tacz:ak47: no shot"), s);
        s = taper("/nation admin pp france 500", "/nation", "press Rec", "press Armes", "press Lancer",
                "/nation admin recherche france", "close", "shoot");
        // The output now ends without ": no shot", so the shot went off.
        assertTrue(s.endsWith("[host] Alice shoots tacz:ak47"), s);
    }

    // job 135
    @Test @Order(9)
    void leSacGardeCeQuOnYAjoute() {
        // Dan range 10 blés dans son sac, puis 5 sur la même pile : sans le mixin, le sac n'écrit pas l'ajout.
        taper("/give Dan warborn:backpack 1", "/give Dan minecraft:wheat 10", "as Dan", "use warborn:backpack", "slot 37", "close",
                "as Alice", "/give Dan minecraft:wheat 5", "as Dan", "use warborn:backpack", "slot 37", "close");
        String s = taper("use warborn:backpack", "slot 0", "close", "as Alice");
        // Both additions are in the stack: 10 + 5 = 15.
        assertTrue(s.contains("[host] Dan shift-clicks slot 0: 15 × "), s);
    }

    // job 138 à travers un redémarrage : deux navires mis en chantier avant l'arrêt ; après, l'un est lancé, l'autre annulé et remboursé.
    @Test @Order(10)
    void caleSecheApresUnRedemarrage() throws Exception {
        // Both runs share this directory, so the second starts from the world the first saved, as
        // after a restart.
        java.nio.file.Path run = java.nio.file.Files.createTempDirectory("run");
        Hote.lancer(run, "connect Alice", "op Alice", "/nation creer france", "/nation admin tresor france 200000",
                "place 0 64 4 paxnaval:dry_dock", "use 0 64 4", "press patrol_boat", "press Build", "close",
                "place 2 64 4 paxnaval:dry_dock", "use 2 64 4", "press patrol_boat", "press Build", "close", "tick 100");
        // Adding 0 only prints the balance after the cancel refund.
        String s = Hote.lancer(run, "connect Alice", "op Alice", "use 2 64 4", "press Cancel", "close", "/nation admin tresor france 0",
                "tick 600", "/nation vehicules");
        assertTrue(s.contains("Trésor de République française : 153 000 pax"), s); // 225 000 - 2 × 72 000 + 72 000
        assertTrue(s.contains("1. Patrol Boat · 25 pax/h · 0 65 4"), s);
        assertFalse(s.contains("2. Patrol Boat"), s);
    }
}
