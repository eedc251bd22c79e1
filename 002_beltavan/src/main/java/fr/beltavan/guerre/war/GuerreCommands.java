/*
 * Registers the /exil, /guerre and /war command trees with Brigadier and implements each branch as
 * a static handler that returns 1 on success, or 0 through fail, which sends the text to the
 * source as a failure. Handlers read nations from the server's NationData and war state from
 * GuerreService.data(), pass the rule checks to Regles, Mercenaires, Exil and AppelCoalition, and
 * many then call maj to recompute and push the map and war screen. The test branch builds a
 * fictitious enemy nation whose id is kept in GuerreData.testNation. /guerre test, test ennemi and
 * test exil create it, most other test subcommands need it, and test stop dissolves it and
 * restores the war-enabled setting recorded in guerreActiveAvant.
 */
package fr.beltavan.guerre.war;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import fr.beltavan.guerre.GConfig;
import fr.beltavan.guerre.network.GuerreNet;
import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.levelgen.Heightmap;

/** Commandes de guerre (/guerre, /war, /exil), dont les commandes de test (/guerre test ...). */
public final class GuerreCommands {
    /**
     * Not instantiable; everything is reached through the static register method and the handlers
     * it wires.
     */
    private GuerreCommands() {}

    /**
     * Builds three roots on the given dispatcher. Brigadier enforces the integer ranges declared
     * here before a handler runs, so handlers never re-check them (for example etats stays within
     * 1..20 and preavis within 0..10080 minutes). Several branches share one handler and pass an
     * int code that selects the action, so the codes used here must stay in step with the switch
     * or ternary inside exilAction, contratAction, appel and testAller.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // /exil : gouvernement en exil accueilli par une autre nation.
        d.register(Commands.literal("exil")
            .executes(GuerreCommands::exilStatut)
            .then(Commands.literal("inviter").then(Commands.argument("nation", greedyString())
                .executes(c -> exilAction(c, 0))))
            .then(Commands.literal("accepter").executes(c -> exilAction(c, 1)))
            .then(Commands.literal("refuser").executes(c -> exilAction(c, 2)))
            .then(Commands.literal("region")
                .then(Commands.literal("ajouter").executes(c -> exilRegion(c, true, false))
                    .then(Commands.argument("nation", greedyString())
                        .executes(c -> exilRegion(c, true, true))))
                .then(Commands.literal("retirer").executes(c -> exilRegion(c, false, false))
                    .then(Commands.argument("nation", greedyString())
                        .executes(c -> exilRegion(c, false, true)))))
            .then(Commands.literal("fin").executes(c -> exilAction(c, 3))
                .then(Commands.argument("nation", greedyString())
                    .executes(c -> exilAction(c, 4)))));
        // Main root. "recruter" without jours passes 7 days. "forcer" needs permission level 2.
        // "test" needs level 2 and testPermis, and with no argument it creates 5 states with no
        // notice. "aller" turns the user's 1-based n into a 0-based index, so /guerre test aller 3
        // passes 2.
        d.register(Commands.literal("guerre")
            .executes(GuerreCommands::ouvrir)
            .then(Commands.literal("recruter").then(Commands.argument("joueur", EntityArgument.player())
                .then(Commands.argument("pax", IntegerArgumentType.integer(0, 1_000_000))
                    .executes(c -> recruter(c, 7))
                    .then(Commands.argument("jours", IntegerArgumentType.integer(1, 365))
                        .executes(c -> recruter(c, IntegerArgumentType.getInteger(c, "jours")))))))
            .then(Commands.literal("contrat").executes(GuerreCommands::contrat)
                .then(Commands.literal("accepter").executes(c -> contratAction(c, 0)))
                .then(Commands.literal("refuser").executes(c -> contratAction(c, 1)))
                .then(Commands.literal("quitter").executes(c -> contratAction(c, 2))))
            .then(Commands.literal("renvoyer").then(Commands.argument("joueur", EntityArgument.player())
                .executes(GuerreCommands::renvoyer)))
            .then(Commands.literal("forcer").requires(s -> s.hasPermission(2))
                .then(Commands.argument("nation1", string()).suggests(GuerreCommands::nomsNations)
                    .then(Commands.argument("nation2", string()).suggests(GuerreCommands::nomsNations)
                        .executes(GuerreCommands::forcer))))
            .then(Commands.literal("appel")
                .then(Commands.literal("lancer").then(Commands.argument("nation", greedyString())
                    .executes(c -> appel(c, 0))))
                .then(Commands.literal("rejoindre").then(Commands.argument("nation", greedyString())
                    .executes(c -> appel(c, 1))))
                .then(Commands.literal("ignorer").then(Commands.argument("nation", greedyString())
                    .executes(c -> appel(c, 2)))))
            .then(Commands.literal("statut").executes(GuerreCommands::statut))
            .then(Commands.literal("points").executes(GuerreCommands::mesPoints))
            .then(Commands.literal("point").executes(c -> point(c, false))
                .then(Commands.literal("reinitialiser").executes(c -> point(c, true))))
            .then(Commands.literal("test").requires(s -> s.hasPermission(2) && testPermis(s))
                .executes(c -> testDebut(c, 5, 0))
                .then(Commands.argument("etats", IntegerArgumentType.integer(1, 20))
                    .executes(c -> testDebut(c, IntegerArgumentType.getInteger(c, "etats"), 0))
                    .then(Commands.argument("preavis", IntegerArgumentType.integer(0, 10080))
                        .executes(c -> testDebut(c, IntegerArgumentType.getInteger(c, "etats"),
                            IntegerArgumentType.getInteger(c, "preavis")))))
                .then(Commands.literal("points")
                    .then(Commands.argument("n", IntegerArgumentType.integer(1, 10000))
                        .executes(c -> testPoints(c, false)))
                    .then(Commands.literal("ennemi")
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 10000))
                            .executes(c -> testPoints(c, true)))))
                .then(Commands.literal("ennemi").executes(c -> testEnnemi(c, 5))
                    .then(Commands.argument("etats", IntegerArgumentType.integer(1, 20))
                        .executes(c -> testEnnemi(c, IntegerArgumentType.getInteger(c, "etats")))))
                .then(Commands.literal("declarer").executes(c -> testDeclarer(c, 0))
                    .then(Commands.argument("preavis", IntegerArgumentType.integer(0, 10080))
                        .executes(c -> testDeclarer(c, IntegerArgumentType.getInteger(c, "preavis")))))
                .then(Commands.literal("pret").executes(GuerreCommands::testPret))
                .then(Commands.literal("exil").executes(GuerreCommands::testExil))
                .then(Commands.literal("coalition").executes(GuerreCommands::testCoalition))
                .then(Commands.literal("reddition").executes(GuerreCommands::testReddition))
                .then(Commands.literal("combat").executes(GuerreCommands::testCombat))
                .then(Commands.literal("cycle").executes(GuerreCommands::testCycle))
                .then(Commands.literal("agression").executes(GuerreCommands::testAgression))
                .then(Commands.literal("annonce").executes(GuerreCommands::testAnnonce))
                .then(Commands.literal("pertes").executes(GuerreCommands::testPertes))
                .then(Commands.literal("aller").executes(c -> testAller(c, 0))
                    .then(Commands.argument("n", IntegerArgumentType.integer(1, 20))
                        .executes(c -> testAller(c, IntegerArgumentType.getInteger(c, "n") - 1))))
                .then(Commands.literal("defenseur").executes(GuerreCommands::testDefenseur))
                .then(Commands.literal("occuper").executes(GuerreCommands::testOccuper))
                .then(Commands.literal("vitesse")
                    .then(Commands.argument("secondes", IntegerArgumentType.integer(1, 3600))
                        .executes(GuerreCommands::testVitesse)))
                .then(Commands.literal("stop").executes(GuerreCommands::testStop))));
        // English alias root that reuses the same handlers as /guerre for the screen, status,
        // points and point reset. It exposes none of the recruitment, exile, call or test
        // branches.
        d.register(Commands.literal("war")
            .executes(GuerreCommands::ouvrir)
            .then(Commands.literal("status").executes(GuerreCommands::statut))
            .then(Commands.literal("points").executes(GuerreCommands::mesPoints))
            .then(Commands.literal("point").executes(c -> point(c, false))
                .then(Commands.literal("reset").executes(c -> point(c, true)))));
    }

    /** Écran de guerre (si le client le connaît), sinon l'état en chat. */
    private static int ouvrir(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, so console use fails
        // before any lookup.
        ServerPlayer p = c.getSource().getPlayerOrException();
        // GuerreNet.client decides whether this player's client can show the war screen. If it
        // cannot, the same information goes out as chat through statut.
        if (GuerreNet.client(p)) {
            GuerreVue.ouvrir(p);
            return 1;
        }
        return statut(c);
    }

    /** Points de contrôle des États de la nation ; le chef les déplace en allant sur place (en paix). */
    private static int mesPoints(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Membership is resolved by player UUID. A null result means no nation, and the handler
        // stops with a failure.
        Nation n = NationData.get(p.getServer()).ofPlayer(p.getUUID());
        if (n == null) return fail(c, "Vous n'appartenez à aucune nation.");
        GuerreData g = GuerreService.data();
        p.sendSystemMessage(Msg.info(Tr.f("Points de contrôle de %s :", n.officialName())));
        // One line per state the nation owns, in the iteration order of n.states.
        for (int st : n.states) {
            Etat e = Etats.get().parId(st);
            // GuerreService.point returns the effective control point as [x, z]. The label below
            // only says whether it was placed by the leader or is the default.
            int[] pt = GuerreService.point(st);
            // A stored custom point counts as "chosen by the leader" only when its recorded nation
            // equals this nation. A point stored by a previous owner of the state is labelled as
            // the default main town.
            GuerreData.Point perso = g.pointsControle.get(st);
            p.sendSystemMessage(Msg.info(Tr.f("%s : %s %s%s",
                e == null ? "?" : e.nom(), pt[0], pt[1],
                perso != null && perso.nation().equals(n.id)
                    ? Tr.f(" (choisi par le chef)") : Tr.f(" (chef-lieu)"))));
        }
        // Distance and cooldown come from GConfig at call time, so the help text follows the
        // current settings.
        p.sendSystemMessage(Msg.info(Tr.f("Le chef déplace le point de l'État où il se tient avec « /guerre point » (en paix, à l'air libre, %s blocs au plus du chef-lieu, une fois toutes les %s h).",
            GConfig.get(GConfig.POINT_DISTANCE_MAX), GConfig.get(GConfig.POINT_RECHARGE_HEURES))));
        return 1;
    }

    private static int point(CommandContext<CommandSourceStack> c, boolean reinit)
            throws CommandSyntaxException {
        // placerPoint returns null on success or a message to show. reinit is true only for the
        // "reinitialiser" / "reset" literals.
        String err = GuerreService.placerPoint(c.getSource().getPlayerOrException(), reinit);
        return err == null ? 1 : fail(c, err);
    }

    private static int statut(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Reads the JSON view built for the war screen, so chat and screen show the same data. It
        // needs the keys combat, prochain and guerres. Each war needs nom, score, occupes (objects
        // with a boolean occupe) and perdus.
        JsonObject vue = GuerreVue.vue(p);
        p.sendSystemMessage(Msg.info(vue.get("combat").getAsBoolean()
            ? "Combats ouverts."
            : Tr.f("Combats fermés. Prochain créneau : %s.", vue.get("prochain").getAsString())));
        JsonArray wars = vue.getAsJsonArray("guerres");
        if (wars.isEmpty()) p.sendSystemMessage(Msg.info("Aucune guerre en cours."));
        for (JsonElement w : wars) {
            JsonObject x = w.getAsJsonObject();
            // The occupied count keeps only entries whose occupe flag is true, while the lost
            // count is the raw size of perdus. For example, occupes with three entries of which
            // two are true prints 2.
            p.sendSystemMessage(Msg.info(Tr.f("%s : %s points nets, %s État(s) ennemi(s) occupé(s), %s des vôtres perdu(s).",
                x.get("nom").getAsString(), x.get("score").getAsInt(),
                x.getAsJsonArray("occupes").asList().stream().filter(o -> o.getAsJsonObject().get("occupe").getAsBoolean()).count(), x.getAsJsonArray("perdus").size())));
        }
        return 1;
    }

    /**
     * Package-visible helper shared by the handlers. Returning 0 makes Brigadier report the
     * command as producing no result, after the translated message is sent as a failure.
     */
    static int fail(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().sendFailure(Tr.c(msg));
        return 0;
    }

    // ---------------------------------------------------------------- /guerre test

    /** Crée ou reprend un ennemi fictif près de votre territoire, et lui déclare la guerre. */
    private static int testDebut(CommandContext<CommandSourceStack> c, int nbEtats, int preavis)
            throws CommandSyntaxException {
        // Order matters: player, nation and map-loaded checks first, then the enemy is created or
        // reused, then an immediate war is set up, then the summary is printed.
        ServerPlayer p = c.getSource().getPlayerOrException();
        MinecraftServer server = p.getServer();
        NationData d = NationData.get(server);
        GuerreData g = GuerreService.data();
        Nation moi = d.ofPlayer(p.getUUID());
        if (moi == null) return fail(c, "Fondez ou rejoignez d'abord une nation (touche N).");
        if (!Etats.estCharge()) return fail(c, "Carte des États non chargée.");

        // creerEnnemi has already sent its own failure when it returns null, so only 0 is returned
        // here.
        Nation en = creerEnnemi(c, p, d, g, moi, nbEtats);
        if (en == null) return 0;

        // Sans guerre en cours : justification prête d'office, puis déclaration.
        if (d.diplomacy().war(moi.id, en.id) == null) {
            GuerreData.Justif j = Regles.justif(moi.id, en.id);
            // A missing or unfinished justification is replaced by a finished one, so the
            // declaration below does not wait for the normal justification time.
            if (j == null || !j.prete) {
                // Buts : les États ennemis admis par Regles.butPossible, dans la limite de BUTS_MAX.
                List<Integer> etatsBut = new ArrayList<>();
                for (int st : en.states) {
                    // BUTS_MAX is read on every pass, and states are taken in en.states order.
                    // With BUTS_MAX 3 and five enemy states all accepted by Regles.butPossible,
                    // the first three become goals. States that are refused are skipped without
                    // using a slot.
                    if (etatsBut.size() < GConfig.get(GConfig.BUTS_MAX) && Regles.butPossible(moi, st))
                        etatsBut.add(st);
                }
                // Start and end times are both now, and prete is set by hand just after, so the
                // justification counts as done at once.
                GuerreData.Justif nj = new GuerreData.Justif(etatsBut.stream().mapToInt(Integer::intValue).toArray(),
                    System.currentTimeMillis(), System.currentTimeMillis());
                nj.prete = true;
                // Stored under GuerreData.cle(moi, en), with the player's nation first as the
                // justifying side.
                g.justifs.put(GuerreData.cle(moi.id, en.id), nj);
            }
            // The notice is given in minutes and turned into milliseconds. For example, 5 gives
            // 300000 ms, and 0 gives a war that starts at the declaration time.
            d.diplomacy().declareWar(moi.id, en.id, System.currentTimeMillis(),
                preavis * 60_000L);
        }
        return annoncerTest(p, d, g, moi, en);
    }

    private static Nation creerEnnemi(CommandContext<CommandSourceStack> c, ServerPlayer p, NationData d,
                                      GuerreData g, Nation moi, int nbEtats) {
        // Reuses the recorded test nation while it still exists. In that case nbEtats is ignored
        // and no new states are granted.
        Nation en = g.testNation == null ? null : d.byId(g.testNation);
        if (en == null) {
            CountryDef pays = null;
            // Takes the first country, in CountryRegistry.all() order, that no nation holds yet.
            // If every country is taken, creation fails.
            for (CountryDef cd : CountryRegistry.all())
                if (d.byCountry(cd.id()) == null) { pays = cd; break; }
            if (pays == null) { fail(c, "Aucun pays libre pour l'ennemi de test."); return null; }
            // A name-based UUID built from a prefix plus System.nanoTime(), so each created test
            // nation gets a different synthetic leader id.
            UUID chef = UUID.nameUUIDFromBytes(("paxguerre-test-" + System.nanoTime()).getBytes());
            en = d.create(pays.id(), pays.defaultRegime(), chef, "Ennemi (test)",
                System.currentTimeMillis());
            // Ses États : les libres collés à votre territoire d'abord, puis les plus proches de vous.
            List<Etat> libres = new ArrayList<>();
            // Only states with no owner in NationData are candidates. If there are none, the
            // nation is created without states.
            for (Etat e : Etats.get().tous()) if (d.ownerOfState(e.id()) == null) libres.add(e);
            int px = p.getBlockX();
            int pz = p.getBlockZ();
            java.util.Set<Integer> mesEtats = new java.util.HashSet<>(moi.states);
            // Two-level sort. First key: 0 if any neighbour of the state belongs to the player's
            // nation, else 1. Second key: squared distance from the player's block position to the
            // state's control point. A neighbouring state 1000 blocks away still comes before a
            // non-neighbouring one 10 blocks away. The set copy makes each neighbour check a hash
            // lookup.
            libres.sort(java.util.Comparator
                .<Etat>comparingInt(e -> {
                    for (int v : e.voisins()) if (mesEtats.contains(v)) return 0;
                    return 1;
                })
                .thenComparingDouble(e -> {
                    int[] pt = GuerreService.point(e.id());
                    double dx = pt[0] - px;
                    double dz = pt[1] - pz;
                    return dx * dx + dz * dz;
                }));
            // Grants the first nbEtats sorted states, or all of them when fewer are free.
            for (int i = 0; i < Math.min(nbEtats, libres.size()); i++)
                d.grantState(en, libres.get(i).id());
            g.testNation = en.id;
            // Only at creation: when war was already enabled, guerreActiveAvant is set true so
            // that /guerre test stop leaves the setting on.
            if (Config.get(Config.WAR_ENABLED)) g.guerreActiveAvant = true;
        }
        // Active la guerre pour ce monde (remise à faux par /guerre test stop si elle était coupée).
        if (!Config.get(Config.WAR_ENABLED)) {
            g.guerreActiveAvant = false;
            Config.WAR_ENABLED.set(true);
            p.sendSystemMessage(Msg.info("Réglage guerreActive de Territoires passé à vrai pour ce monde."));
        }
        // Both saved-data objects are marked dirty, because nation ownership and test bookkeeping
        // both changed.
        g.setDirty();
        d.setDirty();
        return en;
    }

    private static int annoncerTest(ServerPlayer p, NationData d, GuerreData g, Nation moi, Nation en) {
        // Marked dirty here as well, since callers reach it after changing justifications, wars or
        // test state.
        g.setDirty();
        p.sendSystemMessage(Msg.ok(Tr.f("Mode test : guerre contre %s (ennemi fictif). Contre lui seulement : captures en %s s, pas de créneaux ni de défenseurs en ligne requis.",
            en.officialName(), g.testSecondes)));
        // Numbering starts at 1 and walks en.states in the same order that testAller copies into
        // its list. The number printed here is what /guerre test aller n expects, as long as the
        // enemy's states do not change.
        int i = 1;
        for (int st : en.states) {
            Etat e = Etats.get().parId(st);
            int[] pt = GuerreService.point(st);
            // Regles.front gets the current holder of the state from GuerreService.tenant. 1 is
            // shown as front, 2 as landing, and any other value as off the front.
            int f = Regles.front(d, st, en, GuerreService.tenant(d, st), moi.id);
            p.sendSystemMessage(Msg.info(Tr.f("%s. %s : point de contrôle en %s %s.", i++,
                e == null ? "?" : e.nom(), pt[0], pt[1])
                + (f == 1 ? Tr.f(" · front") : f == 2 ? Tr.f(" · débarquement") : Tr.f(" · hors front"))));
        }
        p.sendSystemMessage(Msg.info("/guerre test aller [n] : s'y rendre · /guerre test defenseur : défenseur factice · /guerre test occuper : l'ennemi occupe un de vos États · /guerre : l'écran de guerre."));
        return 1;
    }

    /** Crée l'ennemi de test SANS guerre (rival) : pour tester revendications et justifications. */
    private static int testEnnemi(CommandContext<CommandSourceStack> c, int nbEtats) throws CommandSyntaxException {
        // Same setup as testDebut without a war. It gives a rival to practise claims and
        // justifications on.
        ServerPlayer p = c.getSource().getPlayerOrException();
        NationData d = NationData.get(p.getServer());
        GuerreData g = GuerreService.data();
        Nation moi = d.ofPlayer(p.getUUID());
        if (moi == null) return fail(c, "Fondez ou rejoignez d'abord une nation (touche N).");
        if (!Etats.estCharge()) return fail(c, "Carte des États non chargée.");
        Nation en = creerEnnemi(c, p, d, g, moi, nbEtats);
        if (en == null) return 0;
        // Rivalry is declared only when there is no war and the relation is not already RIVAL, so
        // repeated calls do not declare it twice.
        if (d.diplomacy().war(moi.id, en.id) == null
                && d.diplomacy().relation(moi.id, en.id) != Diplomacy.Relation.RIVAL) {
            d.diplomacy().declareRival(moi.id, en.id);
            d.setDirty();
        }
        p.sendSystemMessage(Msg.ok(Tr.f("Nation de test %s créée à côté de vous (rivale, pas de guerre).",
            en.officialName())));
        // The instructions are hard-coded. The minutes value passed in is a fixed 2, not read from
        // configuration.
        p.sendSystemMessage(Msg.info(Tr.f("1. Touche N, onglet Carte : cliquez une de ses régions dorées, « Revendiquer cette région », puis « Justifier » (%s min en test).", 2)));
        p.sendSystemMessage(Msg.info("2. Une fois justifiée : déclarez la guerre dans l'onglet Diplomatie, ou /guerre test declarer [préavis en minutes]."));
        // Recomputes and pushes the map so that the new rival's regions appear on the player's map
        // at once.
        maj(c);
        return 1;
    }

    private static int testDeclarer(CommandContext<CommandSourceStack> c, int preavis) throws CommandSyntaxException {
        // Needs a test nation created earlier. Unlike testDebut, it does not create one.
        ServerPlayer p = c.getSource().getPlayerOrException();
        NationData d = NationData.get(p.getServer());
        GuerreData g = GuerreService.data();
        Nation moi = d.ofPlayer(p.getUUID());
        Nation en = g.testNation == null ? null : d.byId(g.testNation);
        if (moi == null || en == null) return fail(c, "Pas de nation de test : /guerre test ennemi.");
        // The normal declaration rules still apply through canDeclareWar, which returns null or a
        // reason. A missing justification therefore blocks this path.
        String err = d.diplomacy().canDeclareWar(moi.id, en.id);
        if (err != null) return fail(c, err);
        // Same guerreActiveAvant bookkeeping as creerEnnemi, so test stop can restore the disabled
        // setting.
        if (!Config.get(Config.WAR_ENABLED)) {
            g.guerreActiveAvant = false;
            Config.WAR_ENABLED.set(true);
        }
        d.diplomacy().declareWar(moi.id, en.id, System.currentTimeMillis(), preavis * 60_000L);
        d.setDirty();
        // The declaration is broadcast to every online player, not only the one who ran the
        // command.
        p.getServer().getPlayerList().broadcastSystemMessage(
            Msg.error(Tr.f("⚔ %s déclare la guerre à %s !", moi.officialName(), en.officialName())), false);
        annoncerTest(p, d, g, moi, en);
        maj(c);
        return 1;
    }

    /** Termine toutes les justifications en cours de votre nation. */
    private static int testPret(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // moi has already sent the failure when it returns null.
        Nation moi = moi(c);
        if (moi == null) return 0;
        int n = 0;
        // Matches justification keys that begin with this nation's id followed by ">". Only
        // entries not yet marked prete are touched.
        String pre = moi.id + ">";
        for (var e : GuerreService.data().justifs.entrySet())
            if (e.getKey().startsWith(pre) && !e.getValue().prete) {
                // Moves the end time one second into the past and leaves prete unchanged. Marking
                // it ready is left to the code that reads the end time.
                e.getValue().fin = System.currentTimeMillis() - 1000;
                n++;
            }
        maj(c);
        // Copied into an effectively final local because the sendSuccess supplier is a lambda.
        int nb = n;
        c.getSource().sendSuccess(() -> Msg.info(Tr.f("%s justification(s) terminée(s).", nb)), false);
        return 1;
    }

    // --------------------------------------------------------------- /guerre recruter <joueur> <pax/jour> [jours]

    private static int recruter(CommandContext<CommandSourceStack> c, int jours)
            throws CommandSyntaxException {
        // jours is 7 when the optional argument is absent. pax ranges from 0 to 1000000, and 0
        // means a volunteer, as the help text in contrat says.
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerPlayer cible = EntityArgument.getPlayer(c, "joueur");
        Nation moi = NationData.get(p.getServer()).ofPlayer(p.getUUID());
        if (moi == null) return fail(c, "Vous n'appartenez à aucune nation.");
        // Mercenaires.offrir checks the offer and stores it. A non-null return is shown as the
        // failure reason.
        String err = Mercenaires.offrir(p, moi, cible,
            IntegerArgumentType.getInteger(c, "pax"), jours);
        if (err != null) return fail(c, err);
        p.sendSystemMessage(Msg.ok(Tr.f("Offre envoyée à %s : il a 24 h pour l'accepter.",
            cible.getGameProfile().getName())));
        return 1;
    }

    private static int contrat(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        NationData d = NationData.get(p.getServer());
        // Contracts are keyed by the hired player's UUID, so a player holds at most one contract.
        GuerreData.Contrat contrat = GuerreService.data().contrats.get(p.getUUID());
        Nation nation = contrat == null ? null : d.byId(contrat.employeur);
        // The "no contract" help is shown both when there is no entry and when the employer nation
        // no longer exists.
        if (contrat == null || nation == null) {
            p.sendSystemMessage(Msg.info("Aucun contrat. Une nation en guerre peut vous engager : /guerre recruter <joueur> <pax par jour> [jours] (0 pax = volontaire)."));
        } else if (!contrat.accepte) {
            p.sendSystemMessage(Mercenaires.offreMessage(nation, contrat));
        } else {
            // Whole days left, rounded up, never negative. With 36 hours left: (129600000 +
            // 86399999) / 86400000 = 2. Once the end time has passed, the sum divides to 0 or a
            // negative number and Math.max clamps it to 0.
            long reste = Math.max(0, (contrat.fin() - System.currentTimeMillis() + 86_399_999L) / 86_400_000L);
            p.sendSystemMessage(Msg.info(Tr.f("Sous contrat avec %s : %s pax par jour, encore %s jour(s). /guerre contrat quitter pour rompre.",
                nation.officialName(), (long) contrat.parJour, reste)));
        }
        return 1;
    }

    /** 0 = accepter, 1 = refuser, 2 = quitter. */
    private static int contratAction(CommandContext<CommandSourceStack> c, int quoi)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // 0 accepts, 1 refuses, and any other code quits. Each returns null on success or an error
        // message.
        String err = quoi == 0 ? Mercenaires.accepter(p)
            : quoi == 1 ? Mercenaires.refuser(p) : Mercenaires.quitter(p);
        if (err != null) return fail(c, err);
        // Only refusing sends its own message here. Accepting and quitting leave feedback to
        // Mercenaires.
        if (quoi == 1) p.sendSystemMessage(Msg.info("Offre refusée."));
        maj(c);
        return 1;
    }

    private static int renvoyer(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerPlayer cible = EntityArgument.getPlayer(c, "joueur");
        Nation moi = NationData.get(p.getServer()).ofPlayer(p.getUUID());
        // The target is passed by UUID. Whether the player is really under this nation's contract
        // is decided by Mercenaires.renvoyer.
        String err = moi == null ? "Vous n'appartenez à aucune nation."
            : Mercenaires.renvoyer(p, moi, cible.getUUID());
        return err != null ? fail(c, err) : 1;
    }

    // --------------------------------------------------------------- /guerre appel

    /** Noms de nation suggérés, entre guillemets s'ils contiennent espaces ou accents. */
    static CompletableFuture<Suggestions> nomsNations(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        // Offers the short name of every nation. Names made only of letters, digits, _ . + - stay
        // bare. Any other name is wrapped in double quotes with inner quotes removed, because the
        // string() arguments that use these suggestions only accept such text when quoted. For
        // example, Terre Neuve becomes "Terre Neuve".
        for (Nation n : NationData.get(c.getSource().getServer()).all()) {
            String nom = n.shortName();
            b.suggest(nom.matches("[A-Za-z0-9_.+-]+") ? nom : "\"" + nom.replace("\"", "") + "\"");
        }
        return b.buildFuture();
    }

    private static int forcer(CommandContext<CommandSourceStack> c) {
        NationData d = NationData.get(c.getSource().getServer());
        // Both names go through Exil.parNom. A name that is not found stops the command before any
        // rule is applied.
        Nation nation1 = Exil.parNom(d, getString(c, "nation1"));
        Nation nation2 = Exil.parNom(d, getString(c, "nation2"));
        if (nation1 == null || nation2 == null) return fail(c, "Nation introuvable.");
        // Regles.forcer decides whether the notice can be skipped and returns null or a reason.
        String err = Regles.forcer(d, nation1, nation2);
        if (err != null) return fail(c, err);
        // Passing true to sendSuccess also reports the action to other operators.
        c.getSource().sendSuccess(() -> Tr.c(Tr.f("Préavis sauté : la guerre entre %s et %s est ouverte.",
            nation1.officialName(), nation2.officialName())), true);
        return 1;
    }

    /** 0 = lancer, 1 = rejoindre, 2 = ignorer. */
    private static int appel(CommandContext<CommandSourceStack> c, int mode) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        NationData d = NationData.get(p.getServer());
        Nation moi = d.ofPlayer(p.getUUID());
        if (moi == null) return fail(c, "Vous n'appartenez à aucune nation.");
        String nom = StringArgumentType.getString(c, "nation");
        Nation cible = null;
        // The argument is tried as a UUID first. Any text that UUID.fromString rejects with
        // IllegalArgumentException is looked up as a nation name instead.
        try { cible = d.byId(UUID.fromString(nom)); } catch (IllegalArgumentException ex) { cible = Exil.parNom(d, nom); }
        if (cible == null) return fail(c, "Nation introuvable.");
        // Mode 0 starts a call to arms. Modes 1 and 2 both answer it, with true for joining and
        // false for ignoring.
        String err = mode == 0 ? AppelCoalition.appeler(p, moi, cible)
            : AppelCoalition.repondre(p, moi, cible, mode == 1);
        if (err != null) return fail(c, err);
        if (mode == 2) p.sendSystemMessage(Msg.info(Tr.f("Appel aux armes ignoré.")));
        return 1;
    }

    static boolean testPermis(CommandSourceStack s) {
        try {
            // Allowed when there is no server or the server is single-player; otherwise the
            // COMMANDES_TEST setting decides. Any RuntimeException raised by these checks gives
            // false, so the test branch stays unavailable instead of failing while the command
            // tree is checked.
            return s.getServer() == null || s.getServer().isSingleplayer()
                || GConfig.get(GConfig.COMMANDES_TEST);
        } catch (RuntimeException e) { return false; }
    }

    // ----------------------------------------------------------------- /exil

    /** Statut de l'exil : invitation reçue, gouvernements en exil. */
    private static int exilStatut(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        NationData d = NationData.get(p.getServer());
        Nation moi = d.ofPlayer(p.getUUID());
        // Exil.resume receives the nation even when it is null and returns either
        // newline-separated text or null.
        String texte = Exil.resume(d, GuerreService.data(), moi);
        UUID inv = moi == null ? null : GuerreService.data().invitationsExil.get(moi.id);
        // An invitation is shown only while the inviting nation still exists.
        if (inv != null && d.byId(inv) != null)
            p.sendSystemMessage(Exil.invitation(d.byId(inv)));
        if (texte != null) {
            for (String ligne : texte.split("\n")) p.sendSystemMessage(Msg.info(ligne));
        } else if (inv == null) {
            p.sendSystemMessage(Msg.info("Pas de gouvernement en exil. Un chef peut accueillir une nation vaincue (fantoche, ou privée de sa capitale) : /exil inviter <nation>, puis /exil region ajouter dans chaque région accordée."));
        }
        return 1;
    }

    /** 0 inviter, 1 accepter, 2 refuser, 3 finir, 4 finir pour la nation nommée. */
    private static int exilAction(CommandContext<CommandSourceStack> c, int quoi)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        NationData d = NationData.get(p.getServer());
        Nation moi = d.ofPlayer(p.getUUID());
        if (moi == null) return fail(c, "Vous n'appartenez à aucune nation.");
        Nation autre = null;
        // Only codes 0 and 4 read the nation argument. Code 3 passes null to Exil.finir.
        if (quoi == 0 || quoi == 4) {
            autre = Exil.parNom(d, getString(c, "nation"));
            if (autre == null) return fail(c, "Nation introuvable.");
        }
        // Each Exil call returns null on success or a reason. Codes 3 and 4 both fall into
        // default.
        String err = switch (quoi) {
            case 0 -> Exil.inviter(p, moi, autre);
            case 1 -> Exil.accepter(p, moi);
            case 2 -> Exil.refuser(p, moi);
            default -> Exil.finir(p, moi, autre);
        };
        if (err != null) return fail(c, err);
        // autre is not null here, because code 0 returned early above when the name was not found.
        if (quoi == 0) p.sendSystemMessage(Msg.ok(Tr.f(
            "Offre d'asile envoyée à %s (3 jours pour répondre).", autre.officialName())));
        else if (quoi == 2) p.sendSystemMessage(Msg.info("Offre d'asile refusée."));
        maj(c);
        return 1;
    }

    /** L'accueillant accorde (ou retire) une région à un gouvernement en exil qu'il accueille. */
    private static int exilRegion(CommandContext<CommandSourceStack> c, boolean ajouter, boolean nomme)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        NationData d = NationData.get(p.getServer());
        Nation moi = d.ofPlayer(p.getUUID());
        if (moi == null) return fail(c, "Vous n'appartenez à aucune nation.");
        // A named nation is resolved by name. Without a name, the exiled government is picked only
        // when this nation hosts exactly one, and zero or several leave it null.
        Nation exile = nomme ? Exil.parNom(d, getString(c, "nation"))
            : Exil.accueillis(GuerreService.data(), moi.id).isEmpty() ? null
            : Exil.accueillis(GuerreService.data(), moi.id).size() > 1 ? null
            : d.byId(Exil.accueillis(GuerreService.data(), moi.id).get(0));
        // When several governments are hosted and none is named, a more specific message replaces
        // the generic "none hosted" failure below.
        if (exile == null && !nomme && Exil.accueillis(GuerreService.data(), moi.id).size() > 1)
            return fail(c, "Vous accueillez plusieurs gouvernements en exil : précisez la nation (/exil region ajouter <nation>).");
        if (exile == null) return fail(c, "Vous n'accueillez aucun gouvernement en exil.");
        // Exil.region grants the player's current region or takes it back, depending on ajouter,
        // and returns a reason when it refuses.
        String err = Exil.region(p, moi, exile, ajouter);
        if (err != null) return fail(c, err);
        maj(c);
        return 1;
    }

    /** Test : l'ennemi de test vous offre l'asile (exil libre jusqu'au redémarrage). */
    private static int testExil(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        NationData d = NationData.get(p.getServer());
        GuerreData g = GuerreService.data();
        Nation moi = d.ofPlayer(p.getUUID());
        if (moi == null) return fail(c, "Fondez ou rejoignez d'abord une nation (touche N).");
        // Creates or reuses the test nation with 5 states, so this subcommand works without a
        // prior /guerre test.
        Nation en = creerEnnemi(c, p, d, g, moi, 5);
        if (en == null) return 0;
        // Refuses while the two nations are at war, since the test nation must be able to host the
        // player's government.
        if (d.diplomacy().war(moi.id, en.id) != null)
            return fail(c, "Vous êtes en guerre avec la nation de test : /guerre test stop d'abord.");
        // Exil.inviter below runs with the test nation as host and the player's nation as guest,
        // so any rivalry between them is removed first.
        if (d.diplomacy().relation(moi.id, en.id) == Diplomacy.Relation.RIVAL) d.diplomacy()
            .breakRelation(moi.id, en.id); // rompt la rivalité posée par /guerre test ennemi
        g.exilLibre = true;            // n'importe quelle nation peut s'exiler, jusqu'au redémarrage
        // The player argument is null because the invitation comes from the test nation and not
        // from a command sender.
        String err = Exil.inviter(null, en, moi);
        if (err != null) return fail(c, err);
        p.sendSystemMessage(Msg.info("Test : n'importe quelle nation peut s'exiler jusqu'au redémarrage. Cliquez [Accepter] : la nation de test vous accordera une de ses régions, puis /guerre test aller 1 pour y aller."));
        return 1;
    }

    /** Nation du joueur, ou échec signalé s'il n'en a pas. */
    private static Nation moi(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Sends the failure when the player has no nation but still returns null, so every caller
        // has to test for it.
        Nation n = NationData.get(p.getServer()).ofPlayer(p.getUUID());
        if (n == null) fail(c, "Fondez ou rejoignez d'abord une nation (touche N).");
        return n;
    }

    /** Recalcul, puis carte et écran de guerre renvoyés au joueur qui a lancé la commande. */
    private static void maj(CommandContext<CommandSourceStack> c) {
        // Regles.suivre runs before the screens are sent, so what the player receives reflects the
        // changes just made. Console sources get only the recomputation.
        Regles.suivre();
        if (c.getSource().getEntity() instanceof ServerPlayer sp) {
            GuerreCarte.envoyer(sp);
            GuerreVue.rafraichir(sp);
        }
    }

    /** Crédite n points de guerre à VOUS (ou à l'ennemi de test si ennemi=true). */
    private static int testPoints(CommandContext<CommandSourceStack> c, boolean ennemi)
            throws CommandSyntaxException {
        // Both lookups run before the null check, so each one may send its own failure.
        Nation en = testEnnemi(c);
        Nation moi = moi(c);
        if (en == null || moi == null) return 0;
        int n = IntegerArgumentType.getInteger(c, "n");
        // The credited side comes first: the player's nation by default, or the test nation when
        // ennemi is true. The numeric 0, null and empty-string arguments are passed as given.
        Bareme.ajouter(ennemi ? en : moi, ennemi ? moi : en, 0, n, null, "");
        // GuerreService.score(moi, en) is the net score from the player's side, so points given to
        // the enemy lower the printed value.
        c.getSource().sendSuccess(() -> Tr.c(Tr.f("+%s points de guerre pour %s. Points nets : %s.",
            n, ennemi ? en.officialName() : moi.officialName(), GuerreService.score(moi, en))), false);
        maj(c);
        return 1;
    }

    // ------------------------------------------------------ scénarios express sur l'ennemi de test

    /** Saute le préavis : la guerre commence tout de suite. */
    private static void sansPreavis(NationData d, Nation moi, Nation en) {
        Diplomacy.War w = d.diplomacy().war(moi.id, en.id);
        // Does nothing when there is no war or when its start time has already passed.
        if (w == null || System.currentTimeMillis() >= w.startsAt()) return;
        // La paix touche aussi aux paires enregistrées : on les restaure après coup.
        GuerreData g = GuerreService.data();
        // Snapshot of the registered pairs taken before peace is made.
        java.util.Set<String> avant = new java.util.HashSet<>(g.paires);
        d.diplomacy().makePeace(moi.id, en.id);
        // Re-creates the war with the same declarer and declaration time, but a start one second
        // in the past. The second nation is whichever of the two is not the declarer.
        d.diplomacy().joinWar(w.declarer(), w.declarer().equals(moi.id) ? en.id : moi.id,
            new Diplomacy.War(w.declarer(), w.declaredAt(), System.currentTimeMillis() - 1000));
        // Replaces the pairs with the snapshot, dropping whatever makePeace and joinWar changed
        // there.
        g.paires.clear();
        g.paires.addAll(avant);
    }

    private static int testCombat(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Nation en = testEnnemi(c);
        Nation moi = moi(c);
        if (en == null || moi == null) return 0;
        // Only the notice is skipped. No declaration happens here, so without an existing war
        // nothing changes apart from the refresh.
        sansPreavis(NationData.get(c.getSource().getServer()), moi, en);
        maj(c);
        c.getSource().sendSuccess(() -> Tr.c("Préavis terminé : les combats commencent."), false);
        return 1;
    }

    /** Nouveau créneau de combat : cibles contre l'ennemi de test effacées, points de défense remis à zéro. */
    private static int testCycle(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Nation en = testEnnemi(c);
        if (en == null) return 0;
        // Removes every target entry whose key contains the test nation's id as text, whichever
        // side of the key it is on.
        GuerreService.data().cibles.entrySet().removeIf(e -> e.getKey().contains(en.id.toString()));
        // Clears all defence points, not only those tied to the test nation.
        Regles.POINTS_DEFENSE.clear();
        GuerreService.data().setDirty();
        maj(c);
        c.getSource().sendSuccess(() -> Tr.c(
            "Nouveau créneau de combat (test) : les cibles sont effacées, choisissez la prochaine région à attaquer."), false);
        return 1;
    }

    /** Occupe assez d'États ennemis (capitale d'abord) pour la capitulation, puis la vérifie. */
    private static int testReddition(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Nation en = testEnnemi(c);
        Nation moi = moi(c);
        if (en == null || moi == null) return 0;
        // The notice is skipped first, so the occupations below apply to a war that has started.
        sansPreavis(NationData.get(c.getSource().getServer()), moi, en);
        GuerreData g = GuerreService.data();
        // Integer ceiling of a percentage of the enemy's state count. With 50% and 5 states: (250
        // + 99) / 100 = 3.
        int besoin = (GConfig.get(GConfig.CAPITULATION_ETATS_PCT) * en.states.size() + 99) / 100;
        List<Integer> sts = new ArrayList<>(en.states);
        // The capital is moved to the front. A capitalState of 0 is treated as having no capital,
        // and removing it then does nothing.
        sts.remove(Integer.valueOf(en.capitalState));
        if (en.capitalState != 0) sts.add(0, en.capitalState); // la capitale, d'abord
        int n = 0;
        for (int st : sts) {
            // Stops once max(1, needed) states are occupied, or before taking the enemy's last
            // remaining state. With 2 states at 100%, needed is 2, but after one occupation 2 - 1
            // ≤ 1 stops the loop, so only 1 state is occupied.
            if (n >= Math.max(1, besoin) || (en.states.size() - n <= 1 && n > 0)) break;
            // An occupation maps a state id to the occupying nation's id, and put replaces any
            // earlier occupier.
            g.occupations.put(st, moi.id);
            n++;
        }
        g.setDirty();
        maj(c);
        // Regles.capitule gives the real verdict, which picks between the two messages below.
        boolean ok = Regles.capitule(NationData.get(c.getSource().getServer()), en, moi);
        int nb = n;
        c.getSource().sendSuccess(() -> Tr.c(ok
            ? Tr.f("%s État(s) ennemi(s) occupé(s), capitale comprise : l'ennemi a capitulé. "
                + "Dans l'onglet Guerre, « Imposer cette paix ».", nb)
            : Tr.f("%s État(s) occupé(s), mais pas de capitulation (l'ennemi n'a pas assez d'États ?).", nb)),
            false);
        return 1;
    }

    /** Simule une agression : l'ennemi de test vous attaque, protection passée, avec des buts annoncés. */
    private static int testAgression(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Nation en = testEnnemi(c);
        Nation moi = moi(c);
        if (en == null || moi == null) return 0;
        NationData d = NationData.get(c.getSource().getServer());
        GuerreData g = GuerreService.data();
        // Any current war is ended first, so the war re-created below is the only one.
        d.diplomacy().makePeace(moi.id, en.id);
        // Efface les occupations laissées par une guerre précédente entre les deux.
        g.occupations.entrySet().removeIf(e -> e.getValue().equals(en.id)
            || (e.getValue().equals(moi.id) && en.states.contains(e.getKey())));
        Regles.suivre();
        // Start time set one day past the protection period. With PROTECTION_JOURS 3, it lies 4 ×
        // 86400000 ms before now.
        long debut = System.currentTimeMillis()
            - (GConfig.get(GConfig.PROTECTION_JOURS) + 1L) * 86_400_000L; // au-delà de la protection
        // The test nation is the declarer and the player's nation the defender. Declaration and
        // start share one time, so there is no notice.
        d.diplomacy().joinWar(en.id, moi.id,
            new Diplomacy.War(en.id, debut, debut));
        // Buts déjà annoncés : deux de vos États au plus, le premier pris pour cible.
        List<Integer> mes = new ArrayList<>(moi.states);
        // Takes up to the first two of the player's states, in iteration order. A nation with no
        // states gets an empty goal list and no target.
        int[] buts = mes.stream().limit(2).mapToInt(Integer::intValue).toArray();
        GuerreData.Buts b = new GuerreData.Buts(buts);
        b.annonce = true;
        // Keyed with the aggressor first, matching the declarer order used above.
        g.buts.put(GuerreData.cle(en.id, moi.id), b);
        // The first goal is stored as the current target together with the value 1.
        if (buts.length > 0) g.cibles.put(GuerreData.cle(en.id, moi.id), new int[]{buts[0], 1});
        g.setDirty();
        maj(c);
        c.getSource().sendSuccess(() -> Tr.c(Tr.f("Nouvelle guerre : %s vous a attaqué il y a %s jours, "
            + "vise %s État(s) à vous et n'occupe rien. Onglet Guerre : « Imposer la paix blanche ».",
            en.officialName(), GConfig.get(GConfig.PROTECTION_JOURS) + 1, buts.length)), false);
        return 1;
    }

    /** Annonce vos buts de guerre contre l'ennemi de test, s'ils ne le sont pas encore. */
    private static int testAnnonce(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Nation en = testEnnemi(c);
        Nation moi = moi(c);
        if (en == null || moi == null) return 0;
        // Looks up the key with the player's nation first, so only goals declared by the player's
        // nation against the test nation can be announced.
        GuerreData.Buts b = GuerreService.data().buts.get(GuerreData.cle(moi.id, en.id));
        if (b == null || b.annonce) {
            return fail(c, "Pas de buts de guerre en attente d'annonce (déjà annoncés, ou vous n'êtes pas le déclarant).");
        }
        // Set before Regles.annoncer runs, so the goals already count as announced when it
        // executes.
        b.annonce = true;
        GuerreService.data().setDirty();
        Regles.annoncer(NationData.get(c.getSource().getServer()), moi.id, en.id, b);
        maj(c);
        return 1;
    }

    /** Des pertes fictives dans les deux camps (morts et véhicules), pour l'onglet « Toutes les guerres ». */
    private static int testPertes(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Nation en = testEnnemi(c);
        Nation moi = moi(c);
        if (en == null || moi == null) return 0;
        // The conflict record is looked up after the recomputation, and the command fails when
        // there is none between the two nations.
        Regles.suivre();
        if (Conflits.de(moi.id, en.id) == null)
            return fail(c, "Guerre introuvable.");
        // Nine calls with (test nation, player nation), where only the first passes true, and four
        // calls with (player nation, test nation) passing false.
        for (int i = 0; i < 9; i++) Conflits.mort(en, moi, i == 0);
        for (int i = 0; i < 4; i++) Conflits.mort(moi, en, false);
        // Seven vehicle ids are recorded with the test nation first and three with the player's
        // nation first. The id listed twice is recorded twice.
        for (String v : List.of(
                "superbwarfare:t_90a", "superbwarfare:t_90a", "superbwarfare:mi_28",
                "superbwarfare:lav_150", "superbwarfare:sodayo_pick_up_hmg", "ultimaratio:caesar",
                "superbwarfare:drone")) Conflits.vehicule(en, moi, v);
        for (String v : List.of("superbwarfare:m_1a_2", "ultimaratio:rafale_c", "superbwarfare:speedboat"))
            Conflits.vehicule(moi, en, v);
        maj(c);
        c.getSource().sendSuccess(() -> Tr.c("Pertes factices ajoutées : voyez « Toutes les guerres » dans l'onglet Guerre."), false);
        return 1;
    }

    /**
     * Overload without a state count: it only looks up the recorded test nation and never creates
     * one. It sends the failure itself and returns null when there is none.
     */
    private static Nation testEnnemi(CommandContext<CommandSourceStack> c) {
        GuerreData g = GuerreService.data();
        Nation en = g.testNation == null ? null
            : NationData.get(c.getSource().getServer()).byId(g.testNation);
        if (en == null) fail(c, "Lancez d'abord « /guerre test ».");
        return en;
    }

    /** Se téléporte au point de contrôle du n-ième État de l'ennemi de test. */
    private static int testAller(CommandContext<CommandSourceStack> c, int n) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation en = testEnnemi(c);
        if (en == null) return 0;
        // Copies en.states in iteration order so it can be indexed, in the same order that
        // annoncerTest numbers the states.
        List<Integer> sts = new ArrayList<>(en.states);
        if (sts.isEmpty()) return fail(c, "L'ennemi de test n'a plus d'État.");
        // Indexes beyond the end are clamped to the last state. With 3 states, /guerre test aller
        // 10 arrives as 9 and lands on index 2.
        int st = sts.get(Math.min(n, sts.size() - 1));
        int[] pt = GuerreService.point(st);
        ServerLevel monde = p.getServer().overworld();
        // Loads the chunk holding the point, which is block coordinate shifted right by 4, before
        // the heightmap is read, so the height comes from real terrain.
        monde.getChunk(pt[0] >> 4, pt[1] >> 4);
        int y = monde.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pt[0], pt[1]);
        // Always teleports into the overworld, to the centre of the block (+0.5), and keeps the
        // player's current rotation.
        p.teleportTo(monde, pt[0] + 0.5, y, pt[1] + 0.5, p.getYRot(), p.getXRot());
        Etat e = Etats.get().parId(st);
        p.sendSystemMessage(Msg.ok(Tr.f("Au point de contrôle de %s : restez ici pour le capturer.",
            e == null ? "?" : e.nom())));
        return 1;
    }

    /** Pose un défenseur factice au point (une armure sur pied) : la capture est bloquée tant qu'il est là. */
    private static int testDefenseur(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // create may return null, and the handler then returns 0 with no message.
        ArmorStand armure = EntityType.ARMOR_STAND.create(p.serverLevel());
        if (armure == null) return 0;
        // Placed at the player's own position and facing, not at a control point, so the player
        // must stand on the point before running this.
        armure.moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), 0);
        // The tag and the visible custom name are set before the entity is added to the level.
        armure.addTag("paxguerre_defenseur");
        armure.setCustomName(Component.literal("Défenseur (test)"));
        armure.setCustomNameVisible(true);
        p.serverLevel().addFreshEntity(armure);
        p.sendSystemMessage(Msg.ok("Défenseur factice posé : il bloque la capture tant qu'il est sur le point (cassez-le pour le retirer)."));
        return 1;
    }

    /** Fait occuper par l'ennemi de test celui de vos États dont le point est le plus proche de vous. */
    private static int testOccuper(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation en = testEnnemi(c);
        if (en == null) return 0;
        NationData d = NationData.get(p.getServer());
        Nation moi = d.ofPlayer(p.getUUID());
        // Fails for a player without a nation as well as for a nation without states.
        if (moi == null || moi.states.isEmpty()) return fail(c, "Votre nation n'a pas d'État.");
        // best starts at 0 but is always replaced, because states is not empty and every finite
        // squared distance is below Double.MAX_VALUE.
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for (int st : moi.states) {
            int[] pt = GuerreService.point(st);
            // Uses the player's exact coordinates against each control point and keeps the
            // smallest squared distance. On a tie, the earlier state in iteration order wins.
            double dx = pt[0] - p.getX();
            double dz = pt[1] - p.getZ();
            if (dx * dx + dz * dz < bestDist) { bestDist = dx * dx + dz * dz; best = st; }
        }
        GuerreData g = GuerreService.data();
        // The test nation becomes the occupier of that state, replacing any earlier occupier.
        g.occupations.put(best, en.id);
        g.setDirty();
        Etat e = Etats.get().parId(best);
        int[] pt = GuerreService.point(best);
        p.sendSystemMessage(Msg.ok(Tr.f("%s est occupé par %s. Reprenez-le en tenant son point (%s %s).",
            e == null ? "?" : e.nom(), en.officialName(), pt[0], pt[1])));
        return 1;
    }

    private static int testVitesse(CommandContext<CommandSourceStack> c) {
        GuerreData g = GuerreService.data();
        // Stores the capture time used only against the test nation, between 1 and 3600 seconds.
        // annoncerTest prints it.
        g.testSecondes = IntegerArgumentType.getInteger(c, "secondes");
        g.setDirty();
        c.getSource().sendSuccess(() -> Tr.c(Tr.f("Captures en %s s en mode test.", g.testSecondes)), false);
        return 1;
    }

    /** Coalition de test avec un allié fictif ; guerre immédiate contre l'ennemi de test s'il existe. */
    private static int testCoalition(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        NationData d = NationData.get(p.getServer());
        GuerreData g = GuerreService.data();
        Nation moi = d.ofPlayer(p.getUUID());
        if (moi == null) return fail(c, "Vous n'appartenez à aucune nation.");
        // Each call creates a new ally nation from the first free country, with a random leader
        // UUID, so repeated calls use up free countries.
        CountryDef pays = null;
        for (CountryDef cd : CountryRegistry.all())
            if (d.byCountry(cd.id()) == null) { pays = cd; break; }
        if (pays == null) return fail(c, "Plus aucun pays libre.");
        long now = System.currentTimeMillis();
        Nation allie = d.create(pays.id(), pays.defaultRegime(), UUID.randomUUID(), "Allie", now);
        var co = d.diplomacy().coalitions().of(moi.id);
        // A coalition is founded only when the player's nation has none, and only that one is
        // recorded in testCoalition for dissolution. An existing coalition is reused and left in
        // place by test stop.
        if (co == null) {
            co = d.diplomacy().coalitions().found(moi.id, "Coalition de test", 0x3366CC, now);
            g.testCoalition = co.id; // dissoute par /guerre test stop
        }
        d.diplomacy().coalitions().join(co, allie.id);
        // Holds the ally from the latest call only.
        g.testAllie = allie.id;
        // Guerre sans préavis contre l'ennemi de test, s'il y en a un.
        Nation en = g.testNation == null ? null : d.byId(g.testNation);
        // A war is declared with zero notice only when a test nation exists and the two are not
        // already at war. War is enabled first, with the same guerreActiveAvant bookkeeping.
        if (en != null && d.diplomacy().war(moi.id, en.id) == null) {
            if (!Config.get(Config.WAR_ENABLED)) {
                g.guerreActiveAvant = false;
                Config.WAR_ENABLED.set(true);
            }
            d.diplomacy().declareWar(moi.id, en.id, now, 0);
        }
        d.setDirty();
        c.getSource().sendSuccess(() -> Tr.c(Tr.f("Coalition « %s » avec %s (test).",
            d.diplomacy().coalitions().of(moi.id).name, allie.officialName())), false);
        return 1;
    }

    /** Efface tout le décor de test : nation ennemie et allié, coalition, appels, captures et réglage. */
    private static int testStop(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        NationData d = NationData.get(server);
        GuerreData g = GuerreService.data();
        // Ends the open-exile test mode set by testExil.
        g.exilLibre = false;
        Nation en = g.testNation == null ? null : d.byId(g.testNation);
        if (en != null) {
            // Peace with every enemy of the test nation comes before it is dissolved, followed by
            // removal of every occupation it holds.
            for (UUID x : d.diplomacy().enemies(en.id)) d.diplomacy().makePeace(en.id, x);
            g.occupations.values().removeIf(en.id::equals); // pas d'occupation fantôme
            d.disband(en);
        }
        g.testNation = null;
        // The test ally is cleaned up the same way, except that its occupations are not removed.
        Nation al = g.testAllie == null ? null : d.byId(g.testAllie);
        if (al != null) {
            for (UUID x : d.diplomacy().enemies(al.id)) d.diplomacy().makePeace(al.id, x);
            d.disband(al);
        }
        // Dissolves only the coalition this mode founded and recorded. A coalition that already
        // existed stays.
        var tco = d.diplomacy().coalitions().byId(g.testCoalition);
        if (tco != null) d.diplomacy().coalitions().dissolve(tco);
        g.testAllie = null;
        g.testCoalition = null;
        // Clears every call to arms and every capture, not only those involving the test nations.
        g.appels.clear();
        g.captures.clear();
        // War is turned off only when a test command enabled it, which is what guerreActiveAvant
        // false records, and only while it is still on.
        if (!g.guerreActiveAvant && Config.get(Config.WAR_ENABLED)) {
            Config.WAR_ENABLED.set(false);
            c.getSource().sendSuccess(() -> Tr.c("Réglage guerreActive de Territoires remis à faux."), false);
        }
        g.setDirty();
        c.getSource().sendSuccess(() -> Tr.c("Mode test terminé : ennemi fictif dissous, paix signée."), false);
        return 1;
    }
}
