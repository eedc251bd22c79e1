package fr.beltavan.paxsbw;

import fr.beltavan.Hote;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** La table d'assemblage de Superb Warfare, ouverte par le mot « table » du lanceur : le bouton
 *  « Assemble » passe par VehicleAssemblingMenuMixin et lance un chantier minuté, que les ticks font
 *  avancer ; la zone, la table et les commandes /paxsbw ; le fantôme du chantier chez le client.
 *  Chaque test a sa table, 200 blocs plus loin. */
class AssemblageTest {

    /**
     * One host serves every test. Each test builds its own table 200 blocks further along X, so
     * their sites and zones do not overlap.
     */
    static Hote hote;

    @BeforeAll
    static void demarrer() {
        hote = new Hote();
        // 2,000,000 covers the vehicle price of every assembly launched in this class.
        hote.taper("connect Alice", "connect Bob", "as Alice", "op Alice", "/nation admin compte Alice 2000000"); // les véhicules se paient
    }

    /** Alice pose une table en X (sur un sol de pierre), l'ouvre, choisit la recette et presse « Assemble ». */
    static String table(int x, String recette, boolean materiaux) {
        // The stone floor spans x-10 to x+10 and z -25 to 5 under y 64. This covers the table at z
        // -5 and the site zone around z -9.
        hote.taper("as Alice", "tp " + x + " 64 0", "/fill " + (x - 10) + " 63 -25 " + (x + 10) + " 63 5 minecraft:stone");
        // Without materials the launch is refused, which "refusDuLancement" relies on.
        if (materiaux) hote.taper("/give Alice minecraft:copper_ingot 10", "/give Alice minecraft:redstone 3");
        return hote.taper("table " + x + " 64 -5", "press " + recette, "press Assemble");
    }

    static long compter(String type) {
        // The suffix match counts entities by type id whatever prefix the entity list puts before
        // it.
        return hote.entites().stream().filter(e -> e.endsWith(type)).count();
    }

    /** Les blocs affichés qu'a reçus le client du joueur, d'après le mot « entities ». */
    static int blocs(String s, String joueur) {
        var m = java.util.regex.Pattern.compile(joueur + "'s client has: (\\d+) minecraft:block_display").matcher(s);
        // A result of -1 means the "entities" output had no line for that player.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    void assemblerLanceUnChantierQueLesTicksTerminent() {
        long bradleys = compter("entity.superbwarfare.bradley");
        String s = table(0, "bradley", true);
        // An unchanged count proves no vehicle spawned at the press.
        assertEquals(bradleys, compter("entity.superbwarfare.bradley")); // le mixin a remplacé l'apparition immédiate
        assertTrue(s.contains("[chat -> Alice] Assembly started: Bradley, ready in 1 h (area 5×8×4)."), s);
        // The assembly screen must be closed once the site starts.
        assertTrue(s.endsWith("[screen] none"), s);
        assertTrue(hote.taper("/paxsbw chantiers").contains("Bradley 0.0% — 1 h left — at 0, 66, -9 (overworld) — Alice"));
        // SitesPayload a porté le chantier au client : SiteVehicleRenderer en dessine le fantôme. Le Bradley dure 1 h (/paxsbw durees).
        s = hote.taper("tick 20", "hud", "/paxsbw durees");
        // The site sits at 0, 64, -9 while the message says 66. The ghost starts at 0 of its 2
        // blocks of height.
        assertTrue(s.contains("[world] superbwarfare:bradley at 0.5, 64.0, -9.0: drawn 0.00 of 2.00 blocks high"), s);
        assertTrue(s.contains("[chat -> Alice]   Bradley : 1 h\n"), s);
        // 36000 ticks is 30 min, half of the Bradley's 1 h, hence 50.0 %.
        s = hote.taper("tick 36000", "/paxsbw sites", "hud");
        assertTrue(s.contains("Bradley 50.0% — 30 min left"), s);
        // The French format is required here: a comma decimal and a space before %.
        assertTrue(s.contains("  | Bradley\n  | ████████████████████ 50,0 %\n"), s); // l'hologramme, au format de serverLanguage (fr)
        // job 6 : à l'heure, le véhicule apparaît et sa propriétaire est prévenue.
        assertTrue(hote.taper("tick 36000").contains("[chat -> Alice] Bradley has been assembled at 0, 66, -9 (minecraft:overworld)!"));
        assertEquals(bradleys + 1, compter("entity.superbwarfare.bradley"));
        assertFalse(hote.taper("hud").contains("[world] superbwarfare:bradley")); // le client a oublié le chantier fini
    }

    @Test
    void refusDuLancement() {
        // No materials were given, so the refusal happens before any zone check.
        assertTrue(table(200, "bradley", false).contains("[chat -> Alice] Not enough materials."));
        // A single stone at 200 64 -9 lies inside the 5×8×4 zone and blocks the launch.
        hote.taper("/fill 200 64 -9 200 64 -9 minecraft:stone");
        String s = table(200, "bradley", true);
        assertTrue(s.contains("Assembly area not usable: block.minecraft.stone in the way at 200 64 -9 (area 5×8×4)."), s);
        hote.taper("/fill 200 64 -9 200 64 -9 minecraft:air");
        // No new /give is needed. The materials from the blocked attempt are still in the
        // inventory, which proves a refused launch consumes nothing.
        assertTrue(hote.taper("table 200 64 -5", "press bradley", "press Assemble").contains("Assembly started"));
        // La table est occupée (les matériaux sont là : le refus vient de la table).
        // job 12 : l'écran de la table montre le chantier en cours.
        s = hote.taper("table 200 64 -5", "/give Alice minecraft:copper_ingot 10", "/give Alice minecraft:redstone 3",
                "press bradley", "press Assemble");
        assertTrue(s.contains("  | Assembly: Bradley") && s.contains("  | Remaining: 1 h 00 min 00 s  by Alice"), s);
        assertTrue(s.contains("[chat -> Alice] This table is already assembling Bradley (0.0%, 1 h left)."), s);
        assertTrue(table(400, "fantome", true).contains("[chat -> Alice] Unknown vehicle: superbwarfare:fantome."));
        // En créatif, Superb Warfare assemble sur-le-champ : pas de chantier.
        long bradleys = compter("entity.superbwarfare.bradley");
        // The count check relies on creative assembly spawning the vehicle at once.
        s = hote.taper("/gamemode creative") + table(600, "bradley", true);
        assertFalse(s.contains("Assembly started"), s);
        assertEquals(bradleys + 1, compter("entity.superbwarfare.bradley"));
        assertFalse(hote.taper("/gamemode survival", "/paxsbw chantiers").contains("600"));
        // The site at 200 is cancelled so it does not count against later tests.
        hote.taper("tp 200 64 0", "/paxsbw annuler");
    }

    @Test
    void zoneReserveeEtEtatALaTable() {
        // Placing a table at 800 64 -10 falls inside the reserved zone, so it is refused.
        table(800, "bradley", true);
        // job 7 : rien ne se pose dans la zone du chantier.
        assertTrue(hote.taper("table 800 64 -10").contains("[action bar -> Alice] Area reserved for the assembly of Bradley."));
        // Un objet en main, Bob lit l'état du chantier dans le chat.
        String s = hote.taper("/give Bob minecraft:diamond 1", "as Bob", "tp 800 64 0", "table 800 64 -5");
        assertTrue(s.contains("[chat -> Bob] Assembly: Bradley — 0.0%, 1 h 00 min 00 s left\nStage: Wheels (1/3) — by Alice"), s);
        // job 6 : la table cassée annule le chantier et rend la moitié des matériaux.
        s = hote.taper("as Alice", "/fill 800 64 -5 800 64 -5 minecraft:air", "tick 20");
        assertTrue(s.contains("Assembly cancelled (assembly table destroyed): Bradley. 50% of the materials were refunded."), s);
    }

    // job 10
    @Test
    void commandesDesChantiers() {
        table(1000, "bradley", true);
        // Bob is not an operator: exactly two of these four subcommands come back as incorrect
        // arguments. The other two answer in chat.
        String s = hote.taper("as Bob", "tp 1000 64 0", "/paxsbw terminer", "/paxsbw nettoyer", "/paxsbw annuler", "/paxsbw sites");
        assertEquals(2, s.split("Incorrect argument for command").length - 1, s);
        assertTrue(s.contains("[chat -> Bob] No assembly within 12 blocks.\n[chat -> Bob] No assembly in progress."), s);
        // "cancel" and "finish" are English aliases of "annuler" and "terminer".
        s = hote.taper("as Alice", "/paxsbw cancel");
        assertTrue(s.contains("[chat -> Alice] Assembly cancelled (cancelled by Alice): Bradley. 50% of the materials were refunded."), s);
        table(1000, "bradley", true);
        s = hote.taper("/paxsbw finish", "/paxsbw durations");
        assertTrue(s.contains("Bradley has been assembled at 1000, 66, -9"), s);
        // Each category has a base duration, and vehicles within it can differ. The Mi-28 takes 3
        // h 50 against a base of 240 min.
        assertTrue(s.contains("Land — base duration 60 min\n[chat -> Alice]   Bradley : 1 h\n"
                + "[chat -> Alice] Aircraft — base duration 240 min\n[chat -> Alice]   Mi-28 : 3 h 50\n"
                + "[chat -> Alice] Defense — base duration 30 min\n[chat -> Alice]   MK-42 : 15 min"), s);
    }

    @Test
    void fantomeDuChantierEtClientSansLeMod() {
        table(1400, "bradley", true);
        // job 13 : les chantiers proches arrivent au client, qui dessine le véhicule jusqu'à la hauteur bâtie.
        String s = hote.taper("tick 100", "hud");
        assertTrue(s.contains("[world] superbwarfare:bradley at 1400.5, 64.0, -9.0: drawn 0.0"), s);
        assertTrue(hote.taper("tick 36000", "hud").contains("[world] superbwarfare:bradley at 1400.5, 64.0, -9.0: drawn 1.2"));
        // Dans une autre dimension, plus de fantôme ; de retour, il revient à la synchro suivante.
        assertFalse(hote.taper("dim nether", "tick 100", "hud").contains("[world]"));
        assertTrue(hote.taper("dim overworld", "tick 100", "hud").contains("[world] superbwarfare:bradley"));
        // job 11 : loin des chantiers, Bob reçoit une fois la liste vide ; un changement de dimension ou une
        // déconnexion oublie cet envoi.
        hote.taper("as Bob", "tp 5000 64 0", "tick 100", "tick 100");
        assertFalse(hote.taper("tick 100").contains("[payload -> Bob] paxsbw:sites"));
        // A dimension change or a reconnection must reset what was sent, so the empty list goes
        // out again.
        assertTrue(hote.taper("dim nether", "tick 100").contains("[payload -> Bob] paxsbw:sites"));
        assertTrue(hote.taper("quit Bob", "connect Bob", "tick 100").contains("[payload -> Bob] paxsbw:sites"));
        // job 8 : main vide, un client sans le mod lit l'état du chantier dans le chat.
        s = hote.taper("dim overworld", "quit Bob", "connect Bob vanilla", "tp 1400 64 0", "table 1400 64 -5");
        assertTrue(s.contains("[chat -> Bob] Assembly: Bradley — 5") && s.contains("— by Alice"), s);
        assertFalse(s.contains("[menu -> Bob]"), s);
        // Bob reconnects with the mod so the following tests see a modded client.
        hote.taper("quit Bob", "connect Bob", "as Alice", "/paxsbw annuler");
    }

    // jobs 4 à 6 : arrêté puis relancé sur le même monde, le serveur retrouve la table (les blocs sont sauvés) ; le chantier finit.
    @Test
    void leChantierSurvitAuRedemarrage() throws Exception {
        // Both launches share this run directory, so the second server reopens the first one's
        // world.
        java.nio.file.Path run = java.nio.file.Files.createTempDirectory("run");
        // The first run stops at 36000 ticks, halfway through the 1 h Bradley. 66000 in the
        // account pays for one vehicle.
        Hote.lancer(run, "connect Alice", "op Alice", "/nation admin compte Alice 66000", "/fill -10 63 -25 10 63 5 minecraft:stone",
                "/give Alice minecraft:copper_ingot 10", "/give Alice minecraft:redstone 3", "table 0 64 -5", "press bradley", "press Assemble", "tick 36000");
        // Another 36000 ticks completes the hour only if the progress was saved, since 36000 +
        // 36000 = 72000.
        String s = Hote.lancer(run, "connect Alice", "tick 36000");
        assertTrue(s.contains("[chat -> Alice] Bradley has been assembled at 0, 66, -9 (minecraft:overworld)!"), s);
    }

    // job 9
    @Test
    void visuelsPresDesJoueursSeulement() {
        table(1200, "bradley", true);
        // More than 20 display entities are expected for one running site.
        long visuels = compter("_display");
        assertTrue(visuels > 20, "" + visuels);
        // Les tranches « vpart » ne vont qu'aux clients sans le mod (EntityBroadcastMixin) : Carol en reçoit plus qu'Alice.
        String s = hote.taper("entities", "connect Carol vanilla", "tp 1200 64 0", "entities", "quit Carol", "as Alice");
        // Carol connects without the mod, so she receives the vpart slices that Alice does not.
        assertTrue(blocs(s, "Alice") > 0 && blocs(s, "Alice") < blocs(s, "Carol"), s);
        // Visuals belonging to a running site are not removed by "nettoyer".
        assertTrue(hote.taper("/paxsbw nettoyer").contains("0 assembly visual(s) removed within 64 blocks."));
        // Personne à moins de 128 blocs pendant 30 s : les visuels sont retirés, puis refaits au retour.
        hote.taper("tp 5000 64 0", "as Bob", "tp 5000 64 0", "tick 800");
        assertEquals(0, compter("_display"));
        hote.taper("as Alice", "tp 1200 64 0", "tick 20");
        // Returning must rebuild the same number of visuals.
        assertEquals(visuels, compter("_display"));
        hote.taper("/paxsbw annuler");
        // Cancelling removes every visual of the site.
        assertEquals(0, compter("_display"));
    }
}
