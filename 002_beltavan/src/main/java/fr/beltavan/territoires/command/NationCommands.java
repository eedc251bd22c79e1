/*
 * Builds the whole "/nation" command tree with Brigadier and implements each branch as a static
 * handler. Player handlers mostly follow one path: resolve the calling player, look up their
 * nation in the server's NationData, check their rank, change the Nation or NationData, mark the
 * data dirty, then answer through ok or fail. Invitations are the one piece of state kept here:
 * inviter writes an entry in INVITES, and rejoindre checks and consumes it. Branches under "admin"
 * need permission level 2 and act on any nation named by its country id. Most of these branches
 * accept offline players, resolved through profile, and reach them later through the mail.
 */
package fr.beltavan.territoires.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.Gifts;
import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.event.Breeding;
import fr.beltavan.territoires.event.CapitalTeleport;
import fr.beltavan.territoires.event.NationTicker;
import fr.beltavan.territoires.event.Radars;
import fr.beltavan.territoires.focus.FocusDef;
import fr.beltavan.territoires.focus.FocusRegistry;
import fr.beltavan.territoires.focus.FocusService;
import fr.beltavan.territoires.nation.ClaimResult;
import fr.beltavan.territoires.nation.FoundingService;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.nation.StateClaims;
import fr.beltavan.territoires.network.NationViewService;
import fr.beltavan.territoires.network.PaxNetwork;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Commandes des nations.
 * <pre>
 *  /nation                              ouvre l'écran de sa nation
 *  /nation creer &lt;pays&gt; [regime]         fonde une nation
 *  /nation inviter &lt;joueur&gt;             (chef/ministre) envoie une invitation
 *  /nation rejoindre &lt;pays&gt;              rejoint sur invitation
 *  /nation quitter
 *  /nation exclure|chef                 chef : retire / transmet la direction
 *  /nation rang &lt;joueur&gt; ministre|citoyen
 *  /nation revendiquer|abandonner [etat]  territoire : l'État sous les pieds, ou un État par son numéro
 *  /nation carte                        carte des territoires
 *  /nation info &lt;pays&gt;                  fiche publique d'une nation
 *  /nation liste|pays                   les nations actives / les pays jouables
 *  /nation dissoudre                    chef
 * </pre>
 */
public final class NationCommands {

    /** Invitations en attente (joueur invité → id de la nation), gardées en mémoire seulement. */
    private static final java.util.Map<java.util.UUID, java.util.UUID> INVITES = new java.util.HashMap<>();

    /** Invitation en attente pour un joueur : id de la nation qui l'a invité, ou null. */
    public static java.util.UUID inviteFor(java.util.UUID player) { return INVITES.get(player); }

    /** Oublie l'invitation d'un joueur. */
    public static void clearInvite(java.util.UUID player) { INVITES.remove(player); }

    /**
     * Never instantiated; everything here is static and reached through register.
     */
    private NationCommands() {}

    /**
     * Suggests every registered country id, whether or not a nation already plays it, because
     * creer needs the free ones too.
     */
    private static final SuggestionProvider<CommandSourceStack> COUNTRIES =
        (ctx, b) -> SharedSuggestionProvider.suggest(CountryRegistry.ids(), b);

    /**
     * Suggests only countries that currently have a nation. The list is read from the server's
     * NationData each time suggestions are asked for, so a nation founded a moment ago shows up at
     * once.
     */
    private static final SuggestionProvider<CommandSourceStack> NATIONS = (ctx, b) ->
        SharedSuggestionProvider.suggest(NationData.get(ctx.getSource().getServer()).all().stream()
                .map(n -> n.countryId), b);

    /**
     * Suggests each RegimeType id plus three extra English words. These words are only
     * suggestions: the handlers still pass whatever was typed to RegimeType.byId and reject it
     * when that returns null.
     */
    private static final SuggestionProvider<CommandSourceStack> REGIMES =
        (ctx, b) -> SharedSuggestionProvider.suggest(java.util.stream.Stream.concat(
                Arrays.stream(RegimeType.values()).map(r -> r.id),
                java.util.stream.Stream.of("democracy", "communism", "monarchy")), b);

    /**
     * Must be given the dispatcher during command registration. The tree reads CITIES, which is
     * declared further down, but this body only runs after class initialisation has set every
     * static field, so the provider is never null here.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // With no sub-command, sends the nation view to the caller. getPlayerOrException throws
        // for a non-player source such as the console, and Brigadier reports that as a command
        // error.
        d.register(Commands.literal("nation")
                .executes(c -> { NationViewService.send(c.getSource().getPlayerOrException(), 0, true, "", false); return 1; })
                .then(Commands.literal("creer")
                        .then(Commands.argument("pays", StringArgumentType.word()).suggests(COUNTRIES)
                                .executes(c -> create(c, null))
                                .then(Commands.argument("regime", StringArgumentType.word()).suggests(REGIMES)
                                        .executes(c -> create(c, StringArgumentType.getString(c, "regime"))))))
                // Téléportation vers la capitale.
                .then(Commands.literal("capitale").executes(NationCommands::toCapital))
                // Grandes villes de la nation : liste, puis /nation ville <nom> pour s'y rendre.
                .then(Commands.literal("ville")
                        .executes(NationCommands::listCities)
                        .then(Commands.argument("nom", StringArgumentType.word())
                                .suggests(CITIES)
                                .executes(NationCommands::toCity)))
                // Compte rendu des dotations encore en attente de conteneur disponible.
                .then(Commands.literal("dotations").executes(NationCommands::gifts))
                // TNT : sans argument, on consulte ; oui/non, le chef ou un ministre tranche.
                .then(Commands.literal("tnt")
                        .executes(c -> tnt(c, null))
                        .then(Commands.literal("oui").executes(c -> tnt(c, true)))
                        .then(Commands.literal("non").executes(c -> tnt(c, false))))
                // Spawn national : réapparition sans lit et /nation capitale y mènent.
                // spawn = ici · spawn reinitialiser = capitale
                .then(Commands.literal("spawn")
                        .executes(NationCommands::setSpawn)
                        .then(Commands.literal("reinitialiser").executes(NationCommands::resetSpawn)))
                .then(Commands.literal("inviter")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(NationCommands::invite)))
                .then(Commands.literal("rejoindre")
                        .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                .executes(NationCommands::join)))
                .then(Commands.literal("quitter").executes(NationCommands::leave))
                .then(Commands.literal("exclure")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(NationCommands::kick)))
                .then(Commands.literal("chef")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(NationCommands::transfer)))
                .then(Commands.literal("rang")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.literal("ministre").executes(c -> setRank(c, true)))
                                .then(Commands.literal("citoyen").executes(c -> setRank(c, false)))
                                .then(Commands.literal("membre").executes(c -> setRank(c, false)))))
                // Sans argument : l'État sous les pieds. Avec le numéro d'un État : cet État.
                .then(Commands.literal("revendiquer")
                        .executes(c -> claimHere(c, true, -1))
                        .then(Commands.argument("etat", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                                .executes(c -> claimHere(c, true, com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "etat")))))
                .then(Commands.literal("abandonner")
                        .executes(c -> claimHere(c, false, -1))
                        .then(Commands.argument("etat", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                                .executes(c -> claimHere(c, false, com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "etat")))))
                .then(Commands.literal("carte").executes(NationCommands::map))
                // Un pays sans nation n'a pas de fiche : on ne liste pas les jamais-joués.
                .then(Commands.literal("info").executes(c -> info(c, null))
                        .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                .executes(c -> info(c, StringArgumentType.getString(c, "pays")))))
                // Rapport d'élevage, ouvert à tout joueur : sans nation, son propre rapport ;
                // sinon celui de la nation, plus le sien s'il a des animaux à lui.
                .then(Commands.literal("elevage").executes(NationCommands::breeding))
                // Rapport des radars de sa nation.
                .then(Commands.literal("radars").executes(c -> {
                    // Any player may ask. A player without a nation gets an info line sent as a
                    // success, so the command still returns 1.
                    var sp = c.getSource().getPlayerOrException();
                    var n = NationData.get(c.getSource().getServer()).ofPlayer(sp.getUUID());
                    if (n == null) return ok(c, Msg.info("Vous n'avez pas de nation."));
                    // Radars.report builds the whole message for the caller's own nation.
                    return ok(c, Radars.report(c.getSource().getServer(), n));
                }))
                // Les véhicules sortis du garage de la nation, à entretenir. « /nation vehicules
                // oublier <n> » en retire un de la liste : son entretien s'arrête.
                .then(Commands.literal("vehicules")
                        .executes(NationCommands::vehicles)
                        .then(Commands.literal("oublier")
                                .then(Commands.argument("numero", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, 10_000))
                                        .executes(c -> forgetVehicle(c, com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "numero"))))))
                .then(Commands.literal("liste").executes(NationCommands::list))
                .then(Commands.literal("pays").executes(NationCommands::countries))
                .then(Commands.literal("dissoudre").executes(NationCommands::disband))
                .then(Commands.literal("admin")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.literal("regime")
                                .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                        .then(Commands.argument("regime", StringArgumentType.word()).suggests(REGIMES)
                                                .executes(NationCommands::adminRegime))))
                        .then(Commands.literal("dissoudre")
                                .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                        .executes(NationCommands::adminDisband)))
                        .then(Commands.literal("contournement").executes(NationCommands::adminBypass))
                        .then(Commands.literal("focus")
                                .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                        .executes(NationCommands::adminFinishFocus)))
                        .then(Commands.literal("pp")
                                .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                        .then(Commands.argument("valeur", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 100_000))
                                                .executes(NationCommands::adminPp))))
                        .then(Commands.literal("saison")
                                .then(Commands.argument("jours", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 3650))
                                        .executes(NationCommands::adminSeason)))
                        .then(Commands.literal("recherche")
                                .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                        .executes(NationCommands::adminFinishResearch)))
                        .then(Commands.literal("tresor")
                                .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                        .then(Commands.argument("montant", com.mojang.brigadier.arguments.IntegerArgumentType.integer(-1_000_000_000, 1_000_000_000))
                                                .executes(NationCommands::adminTreasury))))
                        // Compte personnel : crédite le montant (négatif : débite).
                        .then(Commands.literal("compte")
                                .then(Commands.argument("joueur", EntityArgument.player())
                                        .then(Commands.argument("montant", com.mojang.brigadier.arguments.IntegerArgumentType.integer(-1_000_000_000, 1_000_000_000))
                                                .executes(NationCommands::adminAccount))))
                        // Donner ou libérer l'État où se trouve l'admin.
                        .then(Commands.literal("etat")
                                .then(Commands.literal("donner")
                                        .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                                .executes(c -> adminState(c, true))))
                                .then(Commands.literal("liberer").executes(c -> adminState(c, false))
                                        // Force : libère l'État sous les pieds sans les vérifications de « liberer ».
                                        .then(Commands.literal("force").executes(c -> adminForceRelease(c, null)))
                                        // ...ou désigné par son nom, sans s'y placer.
                                        .then(Commands.literal("nom")
                                                .then(Commands.argument("etat", StringArgumentType.greedyString())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(ownedStateNames(ctx), b))
                                                        .executes(c -> adminForceRelease(c, StringArgumentType.getString(c, "etat")))))))
                        // Couleur d'une nation : hexadécimal, ou auto.
                        .then(Commands.literal("couleur")
                                .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                        .then(Commands.argument("couleur", StringArgumentType.greedyString())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"auto", "#E6194B", "#3CB44B", "#4363D8"}, b))
                                                .executes(NationCommands::adminColor))))
                        // Donne la direction de sa coalition à une nation.
                        .then(Commands.literal("coalition")
                                .then(Commands.literal("chef")
                                        .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                                .executes(NationCommands::adminCoalitionLead))))
                        // Remet le marché mondial à neuf : demande pleine pour tous les produits.
                        .then(Commands.literal("marche")
                                .then(Commands.literal("reinitialiser").executes(NationCommands::adminMarket)))
                        .then(Commands.literal("cartes").executes(NationCommands::adminMaps))
                        // Registre des animaux : recensement, ou reconstruction à partir des animaux chargés.
                        .then(Commands.literal("elevage")
                                .then(Commands.literal("recensement")
                                        .executes(c -> ok(c, Breeding.census(c.getSource().getServer()))))
                                .then(Commands.literal("reinitialiser")
                                        .executes(c -> ok(c, Msg.ok(Tr.f("Registre des animaux reconstruit avec les %s animaux chargés.",
                                                Breeding.reset(c.getSource().getServer())))))))
                        // Les radars d'une nation : consulter, ou vider son compte.
                        .then(Commands.literal("radars")
                                .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                        .executes(c -> {
                                            // The nation is looked up from the raw "pays" text, so
                                            // an id that is not among the suggestions simply
                                            // yields null.
                                            var n = NationData.get(c.getSource().getServer())
                                                    .byCountry(StringArgumentType.getString(c, "pays"));
                                            if (n == null) return ok(c, Msg.error("Nation introuvable."));
                                            return ok(c, Radars.report(c.getSource().getServer(), n));
                                        })
                                        .then(Commands.literal("vider").executes(c -> {
                                            var n = NationData.get(c.getSource().getServer())
                                                    .byCountry(StringArgumentType.getString(c, "pays"));
                                            // Same lookup as the report branch. The confirmation
                                            // shows the count that Radars.clear returns.
                                            if (n == null) return ok(c, Msg.error("Nation introuvable."));
                                            return ok(c, Msg.ok(Tr.f("%s radars retirés du compte de %s.",
                                                    Radars.clear(c.getSource().getServer(), n), n.officialName())));
                                        }))))
                        // Place dans une nation un joueur déjà connu du serveur. Sans grade = citoyen.
                        .then(Commands.literal("ajouter")
                                .then(Commands.argument("joueur", GameProfileArgument.gameProfile())
                                        .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                                .executes(c -> adminAdd(c, false))
                                                .then(Commands.literal("citoyen").executes(c -> adminAdd(c, false)))
                                                .then(Commands.literal("ministre").executes(c -> adminAdd(c, true))))))
                        // Sort un joueur de sa nation.
                        .then(Commands.literal("retirer")
                                .then(Commands.argument("joueur", GameProfileArgument.gameProfile())
                                        .executes(NationCommands::adminRemove)))
                        // Nomme n'importe quel joueur chef d'une nation : l'actuel redescend
                        // ministre (pas exclu). Le joueur rejoint la nation s'il n'en était pas membre.
                        .then(Commands.literal("chef")
                                .then(Commands.argument("pays", StringArgumentType.word()).suggests(NATIONS)
                                        .then(Commands.argument("joueur", GameProfileArgument.gameProfile())
                                                .executes(NationCommands::adminLeader))))));
        // Runs once the full "nation" node is in the dispatcher, so the aliases are set up on the
        // finished tree.
        CommandAliases.apply(d, "nation");
    }

    // ---- helpers ----
    private static NationData data(CommandContext<CommandSourceStack> c) {
        // Every handler reads and writes nations through this per-server NationData. Changes made
        // through it are saved only after setDirty is called.
        return NationData.get(c.getSource().getServer());
    }
    /**
     * Sends the red error line and returns 0. Handlers write "return fail(...)" so that the error
     * also ends the command with a zero result.
     */
    private static int fail(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendFailure(Msg.error(text));
        return 0;
    }
    /**
     * The false flag keeps the success line from also being relayed to other operators. The value
     * 1 is the usual "done" result for a handler.
     */
    private static int ok(CommandContext<CommandSourceStack> c, Component msg) {
        c.getSource().sendSuccess(() -> msg, false);
        return 1;
    }

    /**
     * On a miss this helper already sends the failure message. Callers must only test for null and
     * return 0, or the player would see the error twice.
     */
    private static Nation requireNation(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        Nation n = data(c).ofPlayer(p.getUUID());
        if (n == null) fail(c, "Vous n'appartenez à aucune nation.");
        return n;
    }

    /** Qui peut toucher aux revendications : chef et ministres, et, si la config l'autorise, tout membre. */
    public static boolean canEditClaims(Nation n, java.util.UUID player) {
        // True for ministers and anyone ranked above them, and also for any plain member when
        // MEMBERS_CAN_CLAIM is on. A non-member is refused in both branches.
        return n.atLeast(player, Rank.MINISTRE)
                || (Config.get(Config.MEMBERS_CAN_CLAIM) && n.isMember(player));
    }

    /**
     * Reaches only members who are online at that moment. Offline members never see these lines,
     * unlike tell further down, which mails them.
     */
    private static void broadcast(Nation n, MinecraftServer server, Component msg) {
        for (java.util.UUID m : n.members.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(m);
            if (p != null) p.sendSystemMessage(msg);
        }
    }

    // ---- commandes ----
    private static int create(CommandContext<CommandSourceStack> c, String regimeId) throws CommandSyntaxException {
        // Founding is delegated entirely to FoundingService. This method only parses the optional
        // regime and turns the result into messages.
        ServerPlayer p = c.getSource().getPlayerOrException();
        String id = StringArgumentType.getString(c, "pays");
        // A null regime is passed on as is when the argument is left out, so FoundingService makes
        // the choice.
        RegimeType regime = null;
        if (regimeId != null) {
            regime = RegimeType.byId(regimeId);
            // An unknown regime is refused before founding starts, so a typo changes nothing.
            if (regime == null) return fail(c,
                    "Régime inconnu : democratie, communisme, monarchie ou empire.");
        }
        // FoundingService reports failure as text in error(). On success, nation() carries the new
        // Nation.
        FoundingService.Result r = FoundingService.found(p, id, regime, System.currentTimeMillis());
        if (r.error() != null) return fail(c, r.error());
        Nation n = r.nation();
        // The birth of a nation is announced to every online player, not just to its founder.
        c.getSource().getServer().getPlayerList().broadcastSystemMessage(
                Msg.info("Une nouvelle nation est née : ").copy()
                        .append(Msg.colored(n.officialName(), n.color())), false);
        return ok(c, Msg.ok(Tr.f("Vous dirigez %s depuis sa capitale. Votre territoire de départ est revendiqué.",
                n.officialName())));
    }

    /** Récap des dotations encore en attente. */
    private static int gifts(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Read-only summary for any member. Both the empty and the non-empty case return 1.
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        // Each pending gift is a string, and they are joined with ", " into one line.
        var l = Gifts.pending(n);
        if (l.isEmpty()) {
            c.getSource().sendSuccess(() -> Msg.info(
                    "Aucune dotation en attente : tout a été livré dans vos Entrepôts (le plus proche de la capitale d'abord)."), false);
            return 1;
        }
        c.getSource().sendSuccess(() -> Msg.info(Tr.f(
                "Dotations en attente : %s. Elles partent vers l'Entrepôt (de gare, portuaire ou national) le plus proche de la capitale dès qu'il y en a un avec de la place.",
                String.join(", ", l))), false);
        return 1;
    }

    /**
     * CapitalTeleport.start returns null when the teleport has begun, or a reason for refusing it.
     */
    private static int toCapital(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        String err = CapitalTeleport.start(p, n);
        // A null error means success and gives the result 1.
        return err != null ? fail(c, err) : 1;
    }

    /** Liste des véhicules sortis de la nation, avec leur entretien horaire et leur position. */
    private static int vehicles(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Open to any member. The numbers printed here are the ones forgetVehicle expects. Both
        // methods number the same FleetUpkeep.list in its own order, so the numbers match as long
        // as the list does not change in between.
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        MinecraftServer server = c.getSource().getServer();
        // Only vehicles that have left the garage are listed. The empty message says that garage
        // vehicles are counted elsewhere.
        var list = fr.beltavan.territoires.commerce.FleetUpkeep.list(data(c), n);
        if (list.isEmpty()) {
            p.sendSystemMessage(Msg.info(
                    "Aucun véhicule sorti à entretenir (ceux du garage sont comptés à part)."));
            return 1;
        }
        p.sendSystemMessage(Msg.info(Tr.f("Véhicules sortis de %s (entretien) :", n.officialName())));
        // Numbering starts at 1. For example, the third entry prints as "3." and is forgotten with
        // "oublier 3".
        int i = 1;
        for (var en : list) {
            var t = en.getValue();
            // Turns the stored entity id into a readable name. If the lookup yields null, the raw
            // id string is shown instead.
            net.minecraft.world.entity.EntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                    .get(net.minecraft.resources.ResourceLocation.tryParse(t.entity()));
            String nom = type == null ? t.entity() : type.getDescription().getString();
            // position returns null when the vehicle's location is not known, and the line then
            // says so instead of giving coordinates.
            String pos = fr.beltavan.territoires.commerce.FleetUpkeep.position(server, en.getKey());
            p.sendSystemMessage(Msg.info(Tr.f("%s. %s · %s pax/h · %s",
                    i++, nom, Math.round(fr.beltavan.territoires.commerce.FleetUpkeep.perHour(t.price())),
                    pos == null ? Tr.f("position inconnue (zone non chargée depuis le redémarrage)") : pos)));
        }
        p.sendSystemMessage(Msg.info(
                "Introuvable ou disparu ? Le chef ou un ministre l'oublie avec « /nation vehicules oublier <numéro> » : l'entretien s'arrête (il reprend si quelqu'un le conduit de nouveau)."));
        // The result is the number of vehicles listed, not 1.
        return list.size();
    }

    /** Oublie un véhicule par son numéro (chef ou ministre). */
    private static int forgetVehicle(CommandContext<CommandSourceStack> c, int num) throws CommandSyntaxException {
        // Only the leader and ministers may forget a vehicle, because this stops its upkeep.
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        if (!n.atLeast(p.getUUID(), Rank.MINISTRE)) return fail(c, "Seuls le chef et les ministres gèrent les véhicules de la nation.");
        var d = data(c);
        var list = fr.beltavan.territoires.commerce.FleetUpkeep.list(d, n);
        // The argument already ensures num >= 1, so only the upper bound is checked here. With
        // three vehicles, 4 is refused and 3 removes list.get(2).
        if (num > list.size()) return fail(c, "Numéro inconnu : « /nation vehicules » pour la liste.");
        // The entry is taken out of the shared NationData.vehicles map by its key, and the data is
        // marked dirty so the removal is saved.
        d.vehicles.remove(list.get(num - 1).getKey());
        d.setDirty();
        p.sendSystemMessage(Msg.ok(Tr.f(
                "Véhicule n°%s retiré de la liste : son entretien n'est plus payé.", num)));
        return 1;
    }

    /** Noms des grandes villes du territoire du joueur (vide s'il n'a pas de nation). */
    private static final SuggestionProvider<CommandSourceStack> CITIES = (ctx, b) -> {
        // getPlayer is null when the source is not a player, such as the console. In that case,
        // and for players without a nation, no suggestions are offered.
        var p = ctx.getSource().getPlayer();
        var n = p == null ? null : NationData.get(ctx.getSource().getServer()).ofPlayer(p.getUUID());
        if (n == null) return b.buildFuture();
        // Offers each city's cle, the form that toCity compares against, rather than its display
        // name.
        return SharedSuggestionProvider.suggest(
                FoundingService.villes(ctx.getSource().getServer(), n).stream().map(
                        FoundingService.Ville::cle), b);
    };

    /**
     * Each city prints as "nom (cle)". The part in brackets is what to type after "/nation ville".
     */
    private static int listCities(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        var vs = FoundingService.villes(c.getSource().getServer(), n);
        // No city in the territory is a failure, and the message points to /nation capitale
        // instead.
        if (vs.isEmpty()) return fail(c, "Aucune grande ville dans votre territoire : « /nation capitale » pour la capitale.");
        String noms = String.join(", ", vs.stream()
                .map(v -> v.nom() + " (" + v.cle() + ")").toList());
        // The cooldown shown is read from Config when the list is printed, so it follows the
        // current setting.
        p.sendSystemMessage(Msg.info(Tr.f(
                "Villes de votre nation : %s. « /nation ville <nom> » pour s'y rendre (toutes les %s min).",
                noms, Config.get(Config.CITY_TP_COOLDOWN_MIN))));
        // Returns the number of cities listed.
        return vs.size();
    }

    private static int toCity(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        // The typed name goes through FoundingService.cle so it has the same form as each city's
        // cle before the exact equals test.
        String k = FoundingService.cle(StringArgumentType.getString(c, "nom"));
        // Only the caller's own nation's cities are searched, so a city in another territory gives
        // the "unknown" failure.
        var v = FoundingService.villes(c.getSource().getServer(), n).stream()
                .filter(x -> x.cle().equals(k)).findFirst().orElse(null);
        if (v == null) return fail(c, Tr.f(
                "Ville inconnue ou hors de votre territoire : %s. « /nation ville » pour la liste.", k));
        // Like toCapital, startVille returns null when the teleport starts, or a reason for
        // refusing it.
        String err = CapitalTeleport.startVille(p, n, v);
        return err != null ? fail(c, err) : 1;
    }

    /** TNT : lecture seule sans argument, réglage « oui » / « non » réservé aux gradés. */
    private static int tnt(CommandContext<CommandSourceStack> c, Boolean on) throws CommandSyntaxException {
        // A null flag means the player is only reading the setting, which any member may do.
        // Changing it needs at least the MINISTRE rank.
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        if (on == null) {
            p.sendSystemMessage(Msg.info(n.allowTnt
                    ? "TNT autorisée dans votre territoire (sauf dans les parcelles des citoyens). « /nation tnt non » pour l'interdire."
                    : "TNT interdite dans votre territoire. « /nation tnt oui » pour l'autoriser."));
            return 1;
        }
        // The rank check comes after the read-only branch, so citizens can still read the setting.
        if (!n.atLeast(p.getUUID(), Rank.MINISTRE)) return fail(c, "Seuls le chef et les ministres règlent la TNT.");
        // The player name is passed along with the new value, and the returned text is shown to
        // the caller as a success.
        String r = NationViewService.setTnt(c.getSource().getServer(), n, on, p.getGameProfile().getName());
        p.sendSystemMessage(Msg.ok(r));
        return 1;
    }

    /** Fixe le spawn national à la position du chef/ministre, s'il est chez lui. */
    private static int setSpawn(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The checks run in this order: rank, then overworld, then the standing chunk belongs to
        // the caller's own nation, then the player is on the ground. The first one that fails ends
        // the command.
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        if (!n.atLeast(p.getUUID(), Rank.MINISTRE))
            return fail(c, "Seuls le chef et les ministres peuvent déplacer le spawn national.");
        if (p.level().dimension() != Level.OVERWORLD)
            return fail(c, "Le spawn national doit être dans le monde principal.");
        // Ownership is decided by the chunk under the player. Unowned land gives null and fails
        // the same way as another nation's land.
        Nation owner = data(c).ownerAt(p.chunkPosition());
        if (owner == null || !owner.id.equals(n.id))
            return fail(c, "Placez-vous sur le territoire de votre nation.");
        if (!p.onGround()) return fail(c, "Tenez-vous sur le sol.");
        // Block coordinates are stored. hasSpawn is the flag that resetSpawn clears.
        n.hasSpawn = true;
        n.spawnX = p.getBlockX();
        n.spawnY = p.getBlockY();
        n.spawnZ = p.getBlockZ();
        // Without setDirty the new spawn would stay in memory but would not be saved.
        data(c).setDirty();
        String where = n.spawnX + " " + n.spawnY + " " + n.spawnZ;
        // Other online members are told. The caller is skipped with a reference test because they
        // get the ok line below.
        for (java.util.UUID u : n.members.keySet()) {
            ServerPlayer m = c.getSource().getServer().getPlayerList().getPlayer(u);
            if (m != null && m != p) m.sendSystemMessage(Msg.info(
                    Tr.f("%s a déplacé le spawn national (%s).", p.getGameProfile().getName(), where)));
        }
        return ok(c, Msg.ok(Tr.f(
                "Spawn national fixé ici (%s) : réapparition sans lit et /nation capitale y mènent.", where)));
    }

    /** Remet le spawn national au chef-lieu de l'État-capitale. */
    private static int resetSpawn(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Needs the same rank as setSpawn. Only the hasSpawn flag is cleared; the stored
        // coordinates are left in the Nation.
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        if (!n.atLeast(p.getUUID(), Rank.MINISTRE))
            return fail(c, "Seuls le chef et les ministres peuvent déplacer le spawn national.");
        n.hasSpawn = false;
        data(c).setDirty();
        return ok(c, Msg.ok("Spawn national remis au chef-lieu de l'État-capitale."));
    }

    /**
     * The target must be online, because EntityArgument.player only resolves connected players.
     * The inviter needs at least the MINISTRE rank.
     */
    private static int invite(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(c, "joueur");
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        if (!n.atLeast(p.getUUID(), Rank.MINISTRE)) return fail(c, "Seuls le chef et les ministres peuvent inviter.");
        // A player who already belongs to any nation cannot be invited.
        if (data(c).ofPlayer(target.getUUID()) != null) return fail(c, Tr.f("%s est déjà dans une nation.", target.getGameProfile().getName()));
        // Each player holds at most one pending invite. A new invite from any nation replaces the
        // old one. The map lives in memory only and is empty again after a restart.
        INVITES.put(target.getUUID(), n.id);
        // The invite tells the target the exact country id to type in "/nation rejoindre".
        target.sendSystemMessage(Msg.info("Vous êtes invité à rejoindre ").copy()
                .append(Msg.colored(n.officialName(), n.color()))
                .append(Tr.c(Tr.f(". Tapez /nation rejoindre %s", n.countryId)).withStyle(ChatFormatting.GRAY)));
        return ok(c, Msg.ok(Tr.f("Invitation envoyée à %s.", target.getGameProfile().getName())));
    }

    /**
     * The checks are, in order: the nation exists, the caller has no nation, and the caller's
     * stored invite names this nation.
     */
    private static int join(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        NationData d = data(c);
        Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
        if (n == null) return fail(c, "Cette nation n'existe pas.");
        if (d.ofPlayer(p.getUUID()) != null) return fail(c, "Vous êtes déjà dans une nation.");
        // With no invite, INVITES.get returns null and n.id.equals(null) is false, so joining
        // without an invite is refused.
        if (!n.id.equals(INVITES.get(p.getUUID())))
            return fail(c, "Vous n'avez pas d'invitation de cette nation.");
        // The invite is used up before the player is added, so it cannot be used twice.
        INVITES.remove(p.getUUID());
        d.addMember(n, p.getUUID(), p.getGameProfile().getName());
        // The broadcast comes after addMember, so the newcomer gets the welcome line along with
        // the other online members.
        broadcast(n, c.getSource().getServer(),
                Msg.ok(Tr.f("%s a rejoint %s.", p.getGameProfile().getName(), n.officialName())));
        // Le nouveau membre est envoyé à la capitale.
        FoundingService.goToCapital(p, n);
        return 1;
    }

    private static int leave(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Any member may leave, including the leader.
        ServerPlayer p = c.getSource().getPlayerOrException();
        NationData d = data(c);
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        // The name is read before removal, because the nation may be dissolved by it.
        String name = n.officialName();
        // removeMember returns true when the nation is dissolved by this departure. Nobody is left
        // to tell then, so the broadcast is skipped.
        boolean dissolved = d.removeMember(n, p.getUUID());
        if (dissolved) return ok(c, Msg.info(Tr.f("Vous avez quitté %s, qui est dissoute : ses territoires sont libres.", name)));
        // leaderName is read after the removal, so if the leader left, the line names whoever
        // leads now.
        broadcast(n, c.getSource().getServer(),
                Msg.info(Tr.f("%s a quitté la nation. Chef : %s.", p.getGameProfile().getName(), n.leaderName())));
        return ok(c, Msg.info(Tr.f("Vous avez quitté %s.", name)));
    }

    private static int kick(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Only the leader may kick, and the target must be online because EntityArgument.player is
        // used.
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(c, "joueur");
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        if (!n.leader.equals(p.getUUID())) return fail(c, "Seul le chef peut exclure.");
        // Kicking yourself is refused and pointed to /nation quitter, which handles a leader
        // leaving.
        if (target.getUUID().equals(p.getUUID())) return fail(c, "Utilisez /nation quitter.");
        if (!n.isMember(target.getUUID())) return fail(c, "Ce joueur n'est pas dans votre nation.");
        // The kicked player is told directly because they are no longer a member and would miss a
        // broadcast.
        data(c).removeMember(n, target.getUUID());
        target.sendSystemMessage(Msg.error(Tr.f("Vous avez été exclu de %s.", n.officialName())));
        return ok(c, Msg.ok(Tr.f("%s a été exclu.", target.getGameProfile().getName())));
    }

    private static int transfer(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Only the current leader may hand over leadership, and only to an online member of the
        // same nation.
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(c, "joueur");
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        if (!n.leader.equals(p.getUUID())) return fail(c, "Seul le chef peut transmettre la direction.");
        if (!n.isMember(target.getUUID())) return fail(c, "Ce joueur n'est pas dans votre nation.");
        // All of the handover is done by NationData.setLeader. The broadcast then announces the
        // new leader to online members.
        data(c).setLeader(n, target.getUUID());
        broadcast(n, c.getSource().getServer(),
                Msg.ok(Tr.f("%s dirige désormais %s.", target.getGameProfile().getName(), n.officialName())));
        return 1;
    }

    /**
     * Revendique / libère soit l'État sous les pieds (stateId négatif), soit un État choisi
     * par son numéro.
     */
    private static int claimHere(CommandContext<CommandSourceStack> c, boolean claim, int stateId)
            throws CommandSyntaxException {
        // A negative stateId comes only from the branches without an argument. The numeric
        // argument has a minimum of 1, so a typed number always skips the lookup below.
        ServerPlayer p = c.getSource().getPlayerOrException();
        // The "here" form needs the overworld and a loaded state grid before the chunk can be
        // turned into a state id.
        if (stateId < 0) {
            if (p.level().dimension() != Level.OVERWORLD)
                return fail(c, ClaimResult.WRONG_DIMENSION.message);
            if (!Etats.estCharge()) return fail(c, ClaimResult.NO_GRID.message);
            stateId = Etats.get().idDuChunk(p.chunkPosition());
            // The grid gives id 0 for a chunk outside any state, and that is refused with the SEA
            // message.
            if (stateId == 0) return fail(c, ClaimResult.SEA.message);
        }
        // Every other check and the change itself happen in StateClaims.act. Its outcome carries
        // ok() and the text to show either way.
        StateClaims.Outcome r = StateClaims.act(p, stateId, claim);
        return r.ok() ? ok(c, Msg.ok(r.message())) : fail(c, r.message());
    }

    private static int breeding(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Open to everyone. A player with no nation gets only their own report.
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation n = data(c).ofPlayer(p.getUUID());
        if (n == null) return ok(c, Breeding.reportPlayer(c.getSource().getServer(), p.getUUID()));
        // A member gets the nation's report first. Each ok call sends a separate message.
        ok(c, Breeding.report(c.getSource().getServer(), n));
        // S'il a aussi des animaux à lui, son propre rapport suit.
        if (Breeding.freeCount(c.getSource().getServer(), p.getUUID()) > 0)
            ok(c, Breeding.reportPlayer(c.getSource().getServer(), p.getUUID()));
        return 1;
    }

    private static int map(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The map is centred on the chunk the player stands in. Its coordinates are passed
        // straight to PaxNetwork.sendMap.
        ServerPlayer p = c.getSource().getPlayerOrException();
        ChunkPos pos = p.chunkPosition();
        PaxNetwork.sendMap(p, pos.x, pos.z);
        return 1;
    }

    /** Fiche publique d'une nation : la sienne si aucun pays n'est indiqué. */
    private static int info(CommandContext<CommandSourceStack> c, String countryId) throws CommandSyntaxException {
        // With no country given, the caller's own nation is used and a player is required. With a
        // country id, the console can also ask.
        NationData d = data(c);
        Nation n;
        if (countryId == null) {
            n = requireNation(c, c.getSource().getPlayerOrException());
            if (n == null) return 0;
        } else {
            n = d.byCountry(countryId);
            if (n == null) return fail(c, "Cette nation n'existe pas.");
        }
        // Political power is brought up to the current time before it is displayed, so the value
        // includes time passed since the last update.
        n.updatePp(System.currentTimeMillis());
        MutableComponent m = Component.empty()
                .append(Msg.colored("■ " + n.officialName(), n.color()).copy().withStyle(ChatFormatting.BOLD))
                .append(Tr.c(Tr.f("\n Régime : %s", n.regime.label)).withStyle(ChatFormatting.GRAY))
                .append(Tr.c(Tr.f("\n Chef : %s", n.leaderName())).withStyle(ChatFormatting.GRAY))
                .append(Tr.c(Tr.f("\n Membres (%s) : %s", n.members.size(),
                        String.join(", ", n.members.values()))).withStyle(ChatFormatting.GRAY))
                .append(Tr.c(Tr.f("\n Territoire : %s%s, dont %s / %s étrangers (%s chunks)",
                        n.states.size(), n.states.size() > 1 ? " États" : " État",
                        NationData.capStates(n), d.maxStates(n), n.claims.size())).withStyle(ChatFormatting.GRAY))
                .append(Tr.c(Tr.f("\n Puissance politique : %s (+%s/h)",
                        (int) n.pp, String.format(java.util.Locale.ROOT, "%.1f", n.ppRate()))).withStyle(ChatFormatting.GRAY));
        // The focus line appears only when currentFocus is non-empty. Its display name comes from
        // the country's own focus tree.
        if (!n.currentFocus.isEmpty())
            m.append(Tr.c(Tr.f("\n Focus en cours : %s",
                    FocusRegistry.treeFor(n.countryId).nameOf(n.currentFocus))).withStyle(ChatFormatting.GRAY));
        // The capital line appears only when hasCapital is set. It gives the capital state's name
        // and the X and Z of capitalPos.
        if (n.hasCapital) {
            BlockPos cp = FoundingService.capitalPos(n);
            m.append(Tr.c(Tr.f("\n Capitale : %s · X %s · Z %s", StateClaims.stateName(n.capitalState), cp.getX(),
                    cp.getZ())).withStyle(ChatFormatting.GRAY));
        }
        return ok(c, m);
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        // Lists every nation in NationData. An empty registry gets an info line pointing to
        // /nation creer.
        NationData d = data(c);
        if (d.all().isEmpty())
            return ok(c, Msg.info("Aucune nation pour l'instant. Créez-en une avec /nation creer <pays>."));
        MutableComponent m = Tr.c(Tr.f("Nations (%s) :", d.all().size())).withStyle(ChatFormatting.GOLD);
        for (Nation n : d.all()) {
            m.append(Tr.c("\n ")).append(Msg.colored("■ " + n.officialName(), n.color()))
                    .append(Tr.c(Tr.f(" · %s · %s membres · %s%s",
                            n.regime.label, n.members.size(), n.states.size(),
                            n.states.size() > 1 ? " États" : " État")).withStyle(ChatFormatting.GRAY));
        }
        return ok(c, m);
    }

    /**
     * Every registered country is listed, playable or taken. The square's colour comes from the
     * country's default regime, not from any nation's colour.
     */
    private static int countries(CommandContext<CommandSourceStack> c) {
        NationData d = data(c);
        MutableComponent m = Tr.c("Pays jouables :").withStyle(ChatFormatting.GOLD);
        for (CountryDef cd : CountryRegistry.all()) {
            // A country with no nation shows "libre". Otherwise it shows the leader's name of the
            // nation playing it.
            Nation n = d.byCountry(cd.id());
            m.append(Tr.c("\n ")).append(Msg.colored("■ " + cd.name(), cd.regime(cd.defaultRegime()).color()))
                    .append(Tr.c(n == null ? Tr.f(" (%s) · libre", cd.id())
                            : Tr.f(" (%s) · jouée par %s", cd.id(), n.leaderName())).withStyle(ChatFormatting.GRAY));
        }
        return ok(c, m);
    }

    private static int disband(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Only the leader may disband.
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        if (!n.leader.equals(p.getUUID())) return fail(c, "Seul le chef peut dissoudre la nation.");
        // The name is read first, because disband removes the nation.
        String name = n.officialName();
        // The broadcast must come before disband, while the member list is still there to reach.
        broadcast(n, c.getSource().getServer(), Msg.error(Tr.f("%s a été dissoute par son chef.", name)));
        data(c).disband(n);
        return 1;
    }

    private static int setRank(CommandContext<CommandSourceStack> c, boolean minister)
            throws CommandSyntaxException {
        // Only the leader may set ranks, and the target must be online. "membre" and "citoyen"
        // both demote.
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(c, "joueur");
        Nation n = requireNation(c, p);
        if (n == null) return 0;
        if (!n.leader.equals(p.getUUID())) return fail(c, "Seul le chef peut nommer les ministres.");
        // The leader is refused as a target together with non-members, so the leader's rank can
        // never be changed here.
        if (!n.isMember(target.getUUID()) || target.getUUID().equals(n.leader))
            return fail(c, "Ce joueur n'est pas un membre de votre nation.");
        // The change goes through setMinister, and all online members are told.
        data(c).setMinister(n, target.getUUID(), minister);
        broadcast(n, c.getSource().getServer(), Msg.ok(minister
                ? Tr.f("%s est nommé ministre.", target.getGameProfile().getName())
                : Tr.f("%s redevient citoyen.", target.getGameProfile().getName())));
        return 1;
    }

    private static int adminFinishFocus(CommandContext<CommandSourceStack> c) {
        // Admin only. forceComplete returns null when the nation has no focus running, which is
        // reported as a failure.
        NationData d = data(c);
        Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
        if (n == null) return fail(c, "Cette nation n'existe pas.");
        FocusDef f = FocusService.forceComplete(d, n, FocusRegistry.treeFor(n.countryId));
        if (f == null) return fail(c, "Aucun focus en cours.");
        // A finished focus is announced through NationTicker, so it gets the same announcement as
        // a focus that finishes on its own.
        NationTicker.announceFocus(c.getSource().getServer(), n, f);
        return ok(c, Msg.ok(Tr.f("Focus terminé : %s", f.name())));
    }

    /** Fixe le jour de saison courant. */
    private static int adminSeason(CommandContext<CommandSourceStack> c) {
        // Admin only. Moves the season start so that today becomes the given day.
        NationData d = data(c);
        int days = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "jours");
        long now = System.currentTimeMillis();
        // On fait avancer les recherches jusqu'à maintenant avant de déplacer la saison.
        for (Nation n : d.all())
            fr.beltavan.territoires.research.ResearchService.tick(d, n,
                    fr.beltavan.territoires.research.ResearchRegistry.treeFor(n.countryId), now);
        // The L suffix makes this a long multiplication. 3650 days is 315,360,000,000 ms, far past
        // the int range. For days = 3 the start becomes now − 259,200,000 ms.
        d.setSeasonStart(now - days * 86_400_000L);
        return ok(c, Msg.ok(Tr.f("Saison : jour %s.", days)));
    }

    private static int adminFinishResearch(CommandContext<CommandSourceStack> c) {
        // Admin only. Finishes every research slot in progress for the nation named by its country
        // id.
        NationData d = data(c);
        Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
        if (n == null) return fail(c, "Cette nation n'existe pas.");
        fr.beltavan.territoires.research.ResearchTree tree =
                fr.beltavan.territoires.research.ResearchRegistry.treeFor(n.countryId);
        // On fait d'abord avancer les recherches jusqu'à maintenant.
        long now = System.currentTimeMillis();
        // The first tick brings progress up to now. Research that finishes in this tick leaves
        // researchSlots before the emptiness check.
        fr.beltavan.territoires.research.ResearchService.tick(d, n, tree, now);
        if (n.researchSlots.isEmpty()) return fail(c, "Aucune recherche en cours.");
        // Chaque recherche en cours reçoit son coût total plus un : le tick suivant la termine
        // par le chemin normal.
        for (String id : n.researchSlots) {
            fr.beltavan.territoires.research.ResearchDef t = tree.get(id);
            if (t != null)
                n.researchProgress.put(id, fr.beltavan.territoires.research.ResearchService.cost(d, n, t, now).total() + 1.0);
            n.researchStartedAt.remove(id);
        }
        // Setting the last update 1 ms in the past gives the next tick at now a positive time
        // span.
        n.researchUpdatedAt = now - 1L;
        // Le tick renvoie toutes les recherches terminées : chacune est annoncée.
        for (fr.beltavan.territoires.research.ResearchDef t
                : fr.beltavan.territoires.research.ResearchService.tick(d, n, tree, now))
            NationTicker.announceResearch(c.getSource().getServer(), n, t);
        return ok(c, Msg.ok(Tr.f("Recherches terminées pour %s.", n.officialName())));
    }

    /**
     * Admin only. Sets political power to an exact value between 0 and 100,000.
     */
    private static int adminPp(CommandContext<CommandSourceStack> c) {
        NationData d = data(c);
        Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
        if (n == null) return fail(c, "Cette nation n'existe pas.");
        // Power is first brought up to now and then overwritten, so the new value counts from this
        // moment.
        n.updatePp(System.currentTimeMillis());
        n.pp = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "valeur");
        // The change is written into the Nation, and setDirty makes NationData save it.
        d.setDirty();
        return ok(c, Msg.ok(Tr.f("Puissance politique de %s : %s", n.officialName(), (int) n.pp)));
    }

    /**
     * Premier profil désigné par l'argument « joueur », s'il est connu du serveur : connecté,
     * nom enregistré, ou membre d'une nation. Null sinon.
     */
    private static com.mojang.authlib.GameProfile profile(CommandContext<CommandSourceStack> c) {
        // Only the first profile the argument resolves to is used, even if a selector matches
        // several.
        try {
            var all = GameProfileArgument.getGameProfiles(c, "joueur");
            if (all.isEmpty()) return null;
            var gp = all.iterator().next();
            var d = data(c);
            // A profile counts as known when the player is online, when their name is in
            // playerNames, or when they belong to a nation. Any other profile gives null, and
            // callers report the player as not found.
            boolean known = c.getSource().getServer().getPlayerList().getPlayer(gp.getId()) != null
                    || d.playerNames.containsKey(gp.getId()) || d.ofPlayer(gp.getId()) != null;
            return known ? gp : null;
        } catch (CommandSyntaxException e) { return null; }
    }

    /** Préviens le joueur s'il est là, sinon mets-le dans son courrier pour sa prochaine connexion. */
    private static void tell(CommandContext<CommandSourceStack> c, java.util.UUID u, String text, boolean good) {
        // Online players get a coloured line now. Offline players get the plain text in their
        // mail, and the good flag, which only picks the colour, is not kept.
        ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayer(u);
        if (p != null) p.sendSystemMessage(good ? Msg.ok(text) : Msg.error(text));
        else data(c).mail(u, text);
    }

    /** Retire le joueur de sa nation actuelle s'il en a une (différente de celle voulue) ; chaîne « Il a quitté X. ». */
    private static String detach(CommandContext<CommandSourceStack> c, NationData d, java.util.UUID u, String name, Nation keep) {
        // Returns "" when the player has no nation or is already in keep. The comparison is by
        // reference on the Nation object.
        Nation old = d.ofPlayer(u);
        if (old == null || old == keep) return "";
        String oldName = old.officialName();
        // Whether the player led the old nation must be read before removeMember changes the
        // leader.
        boolean wasLeader = old.leader.equals(u);
        boolean dissolved = d.removeMember(old, u);
        // If the removal dissolved the old nation, no broadcast is sent and only the dissolution
        // sentence is returned.
        if (dissolved) return Tr.f(" %s, dont il était le seul membre, est dissoute.", oldName);
        // The old nation's online members are told, and leaderName, read after removal, names the
        // new leader when the removed player was leader.
        broadcast(old, c.getSource().getServer(),
                Msg.info(Tr.f("%s a quitté la nation (décision d'un administrateur).%s", name,
                        wasLeader ? Tr.f(" Chef : %s.", old.leaderName()) : "")));
        // The returned text starts with a space so callers can append it straight after their own
        // sentence.
        return Tr.f(" Il a quitté %s%s.", oldName, wasLeader ? Tr.f(" (nouveau chef : %s)", old.leaderName()) : "");
    }

    /** Place un joueur dans une nation, depuis n'importe où. minister = true → rang ministre, sinon citoyen. */
    private static int adminAdd(CommandContext<CommandSourceStack> c, boolean minister) {
        // Admin only. Any known profile can be placed, online or not. A player in another nation
        // is first taken out of it by detach.
        var gp = profile(c);
        if (gp == null) return fail(c, "Joueur introuvable (il doit s'être déjà connecté au serveur).");
        NationData d = data(c);
        Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
        if (n == null) return fail(c, "Cette nation n'existe pas.");
        java.util.UUID u = gp.getId();
        String name = gp.getName();
        String info = detach(c, d, u, name, n);
        // addMember runs only for a newcomer. A player who is already a member keeps their place,
        // and only their rank is adjusted below.
        if (!n.isMember(u)) {
            d.addMember(n, u, name);
            broadcast(n, c.getSource().getServer(), Msg.ok(Tr.f("%s a rejoint %s.", name, n.officialName())));
        }
        // A leader is never touched by the rank flag. Ranks are otherwise changed directly on
        // n.ministers rather than through setMinister.
        if (n.leader.equals(u)) {
            // déjà chef : son rang ne change pas.
        } else if (minister) {
            n.ministers.add(u);
        } else {
            n.ministers.remove(u);
        }
        // setDirty runs whatever changed, so the membership and rank edits are both saved.
        d.setDirty();
        // The placed player is told now or by mail. The suffix names their role: chef, ministre or
        // citoyen.
        tell(c, u, Tr.f("Un administrateur vous a placé dans %s%s Touche N pour ouvrir votre nation, /nation capitale pour rejoindre la capitale.", n.officialName(), n.leader.equals(u) ? " (chef)." : (minister ? " comme ministre." : " comme citoyen.")), true);
        String role = n.leader.equals(u) ? "chef" : (minister ? "ministre" : "citoyen");
        // The admin's confirmation ends with detach's sentence about any nation the player left.
        return ok(c, Msg.ok(Tr.f("%s est maintenant %s de %s.%s", name, role, n.officialName(), info)));
    }

    /** Retire un joueur de sa nation. */
    private static int adminRemove(CommandContext<CommandSourceStack> c) {
        // Admin only. Removes any known profile from whatever nation holds them, online or not.
        var gp = profile(c);
        if (gp == null) return fail(c, "Joueur introuvable (il doit s'être déjà connecté au serveur).");
        NationData d = data(c);
        Nation old = d.ofPlayer(gp.getId());
        // A player with no nation is refused before anything changes.
        if (old == null) return fail(c, Tr.f("%s n'est dans aucune nation.", gp.getName()));
        String oldName = old.officialName();
        // Passing null as keep means the player is detached from any nation, since the old nation
        // can never equal null.
        String info = detach(c, d, gp.getId(), gp.getName(), null);
        tell(c, gp.getId(), Tr.f("Un administrateur vous a retiré de %s.", oldName), false);
        // The admin's extra sentence is picked by searching the plain text of detach's result for
        // "dissoute" or "nouveau chef". For example, removing the leader of a three-member nation
        // gives the line about the new leader.
        String extra = Tr.plain(info).contains("dissoute") ? Tr.f(" %s, dont il était le seul membre, est dissoute.", oldName)
                      : (Tr.plain(info).contains("nouveau chef") ? Tr.f(" Nouveau chef : %s.", old.leaderName()) : "");
        return ok(c, Msg.ok(Tr.f("%s ne fait plus partie de %s.%s", gp.getName(), oldName, extra)));
    }

    /** Nomme n'importe quel joueur chef d'une nation ; l'actuel redescend ministre. */
    private static int adminLeader(CommandContext<CommandSourceStack> c) {
        // Admin only. The new leader may come from outside the nation: detach takes them out of
        // any other nation first, and addMember joins them here.
        var gp = profile(c);
        if (gp == null) return fail(c, "Joueur introuvable (il doit s'être déjà connecté au serveur).");
        NationData d = data(c);
        Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
        if (n == null) return fail(c, "Cette nation n'existe pas.");
        java.util.UUID u = gp.getId();
        // Naming the current leader again is refused, so no redundant broadcast is sent.
        if (n.leader.equals(u)) return fail(c, Tr.f("%s dirige déjà %s.", gp.getName(), n.officialName()));
        String info = detach(c, d, u, gp.getName(), n);
        if (!n.isMember(u)) d.addMember(n, u, gp.getName());
        // The outgoing leader's name must be read before setLeader replaces it.
        String before = n.leaderName();
        d.setLeader(n, u); // l'actuel redescend ministre (setLeader le rétrograde)
        broadcast(n, c.getSource().getServer(), Msg.ok(Tr.f("%s dirige désormais %s (décision d'un administrateur). %s devient ministre.", gp.getName(), n.officialName(), before)));
        tell(c, u, Tr.f("Un administrateur vous a nommé chef de %s.", n.officialName()), true);
        return ok(c, Msg.ok(Tr.f("%s est le nouveau chef de %s ; %s devient ministre.%s", gp.getName(), n.officialName(), before, info)));
    }

    private static int adminTreasury(CommandContext<CommandSourceStack> c) {
        // Admin only. Adds a signed amount to the national treasury, between −1,000,000,000 and
        // +1,000,000,000.
        NationData d = data(c);
        Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
        if (n == null) return fail(c, "Cette nation n'existe pas.");
        long now = System.currentTimeMillis();
        // The treasury is settled up to now before the amount is added, so the adjustment applies
        // on top of everything owed so far.
        fr.beltavan.territoires.commerce.Money.settle(n, now);
        n.treasury += com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "montant");
        d.setDirty();
        return ok(c, Msg.ok(Tr.f("Trésor de %s : %s", n.officialName(), fr.beltavan.territoires.commerce.Money.fmt(n.treasury))));
    }

    /** Crédite le compte personnel d'un joueur connecté (négatif : débite). */
    private static int adminAccount(CommandContext<CommandSourceStack> c) {
        // Admin only. The target must be online. A failure to resolve the player is turned into
        // the "Joueur introuvable" message.
        try {
            ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
            NationData d = data(c);
            // A negative amount debits the account. The reply shows the balance read back through
            // Wallet.balance after the credit.
            fr.beltavan.territoires.commerce.Wallet.credit(d, p.getUUID(),
                    com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "montant"));
            return ok(c, Msg.ok(Tr.f("Compte de %s : %s", p.getGameProfile().getName(),
                    fr.beltavan.territoires.commerce.Money.fmt(fr.beltavan.territoires.commerce.Wallet.balance(d, p.getUUID())))));
        } catch (CommandSyntaxException ex) {
            return fail(c, "Joueur introuvable.");
        }
    }

    /** Donne l'État où se trouve l'admin à une nation, ou le libère. */
    private static int adminState(CommandContext<CommandSourceStack> c, boolean give) {
        // Admin only. Works on the state under the command source's position, so it needs the
        // state grid to be loaded.
        NationData d = data(c);
        if (!Etats.estCharge()) return fail(c, "Grille des États non chargée.");
        Vec3 pos = c.getSource().getPosition();
        // Flooring before the shift sends negative positions to the right chunk. x = −0.5 floors
        // to −1, which is chunk −1, while a plain int cast would give 0, chunk 0.
        int id = Etats.get().idDuChunk(new ChunkPos((int) Math.floor(pos.x) >> 4, (int) Math.floor(pos.z) >> 4));
        Etat e = Etats.get().parId(id);
        if (e == null) return fail(c, "Aucun État ici.");
        Nation owner = d.ownerOfState(id);
        // Giving needs a free state. An owned state must first be released, so one nation's state
        // is never handed straight to another.
        if (give) {
            Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
            if (n == null) return fail(c, "Cette nation n'existe pas.");
            if (owner != null) return fail(c, Tr.f("%s appartient déjà à %s : libérez-le d'abord.", e.nom(), owner.officialName()));
            d.grantState(n, id);
            return ok(c, Msg.ok(Tr.f("%s est donné à %s.", e.nom(), n.officialName())));
        }
        if (owner == null) return fail(c, Tr.f("%s n'appartient à personne.", e.nom()));
        // Release goes through unclaimState with its usual checks. Any result other than UNCLAIMED
        // is refused, and the enum name is shown in lower case.
        fr.beltavan.territoires.nation.ClaimResult r = d.unclaimState(owner, id);
        if (r != fr.beltavan.territoires.nation.ClaimResult.UNCLAIMED)
            return fail(c, Tr.f("Impossible de libérer %s (%s : capitale, ou cela couperait le territoire en deux).",
                    e.nom(), r.name().toLowerCase(java.util.Locale.ROOT)));
        return ok(c, Msg.ok(Tr.f("%s est libéré (n'appartient plus à %s).", e.nom(), owner.officialName())));
    }

    /** Les noms des États revendiqués par les nations — pour la saisie par nom, /nation admin etat liberer nom ... */
    private static java.util.List<String> ownedStateNames(CommandContext<CommandSourceStack> c) {
        // Feeds the suggestions for "liberer nom". Names come only from states that some nation
        // holds, sorted alphabetically. Duplicates are kept, and the list is empty when the grid
        // is not loaded.
        java.util.List<String> out = new java.util.ArrayList<>();
        if (!Etats.estCharge()) return out;
        Etats g = Etats.get();
        for (Nation n : data(c).all())
            for (int s : n.states) { Etat e = g.parId(s); if (e != null) out.add(e.nom()); }
        java.util.Collections.sort(out);
        return out;
    }

    /**
     * Libère de force un État revendiqué : celui où se trouve l'admin, ou celui qui porte ce nom
     * (refusé si plusieurs États revendiqués portent le même nom).
     */
    private static int adminForceRelease(CommandContext<CommandSourceStack> c, String name) {
        // Admin only. Unlike adminState, it releases through forceUnclaim, skipping the capital
        // and split checks.
        NationData d = data(c);
        if (!Etats.estCharge()) return fail(c, "Grille des États non chargée.");
        Etats g = Etats.get();
        Etat e = null;
        if (name == null) {
            Vec3 pos = c.getSource().getPosition();
            // Uses the same floor-then-shift conversion as adminState to find the chunk.
            e = g.parId(g.idDuChunk(new ChunkPos((int) Math.floor(pos.x) >> 4, (int) Math.floor(pos.z) >> 4)));
            if (e == null) return fail(c, "Aucun État ici.");
        } else {
            // The name is trimmed and compared without regard to case, and only among claimed
            // states. "  paris " matches a claimed state called "Paris".
            String q = name.trim();
            java.util.List<Etat> found = new java.util.ArrayList<>();
            for (Nation n : d.all())
                for (int s : n.states) {
                    Etat x = g.parId(s);
                    if (x != null && x.nom().equalsIgnoreCase(q)) found.add(x);
                }
            if (found.isEmpty()) return fail(c, Tr.f("Aucun État revendiqué ne s'appelle « %s ».", q));
            // Two claimed states with the same name are refused, and the admin is asked to stand
            // in the right one and use the "force" form.
            if (found.size() > 1) return fail(c, Tr.f(
                    "Plusieurs États s'appellent « %s » : placez-vous dedans et tapez /nation admin etat liberer force.", q));
            e = found.get(0);
        }
        Nation owner = d.ownerOfState(e.id());
        if (owner == null) return fail(c, Tr.f("%s n'appartient à personne.", e.nom()));
        // The capital test is made before forceUnclaim, so the message can still say that the
        // released state was the capital.
        boolean capital = e.id() == owner.capitalState;
        d.forceUnclaim(owner, e.id());
        return ok(c, Msg.ok(capital
                ? Tr.f("%s est libéré de force. C'était la capitale de %s : la nation doit en refonder une.", e.nom(), owner.officialName())
                : Tr.f("%s est libéré de force (n'appartient plus à %s).", e.nom(), owner.officialName())));
    }

    /** Recolorie une nation : « auto » efface la couleur choisie, un hexa (3CA9FF ou #3CA9FF) la fixe. */
    private static int adminColor(CommandContext<CommandSourceStack> c) {
        // Admin only. "auto" clears the chosen colour. Anything else is read as hex, with or
        // without a leading "#".
        NationData d = data(c);
        Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
        if (n == null) return fail(c, "Cette nation n'existe pas.");
        String v = StringArgumentType.getString(c, "couleur").trim();
        if (v.equalsIgnoreCase("auto")) {
            n.customColor = -1;
        } else {
            try {
                // The value is masked to its low 24 bits. "#3CB44B" gives 0x3CB44B, and "123CB44B"
                // also gives 0x3CB44B. Text that is not hex, or is too large for an int, goes to
                // the NumberFormatException branch.
                n.customColor = Integer.parseInt(v.startsWith("#") ? v.substring(1) : v, 16) & 0xFFFFFF;
            } catch (NumberFormatException e) {
                return fail(c, "Couleur illisible : écrivez par exemple #3CB44B, ou auto.");
            }
        }
        // Colours are recomputed across all of NationData after any change. The reply shows
        // n.color(), the colour after that recompute.
        fr.beltavan.territoires.nation.NationColors.recompute(d);
        d.setDirty();
        return ok(c, Msg.ok(Tr.f("Couleur de %s : %s.", n.officialName(),
                String.format("#%06X", n.color()))));
    }

    /** Confie la direction d'une coalition à l'une de ses nations membres. */
    private static int adminCoalitionLead(CommandContext<CommandSourceStack> c) {
        // Admin only. The named nation must belong to a coalition and not already be its founder.
        NationData d = data(c);
        Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
        if (n == null) return fail(c, "Cette nation n'existe pas.");
        fr.beltavan.territoires.nation.Coalitions co = d.diplomacy().coalitions();
        fr.beltavan.territoires.nation.Coalitions.Coalition coal = co.of(n.id);
        if (coal == null) return fail(c, Tr.f("%s n'est dans aucune coalition.", n.officialName()));
        if (coal.founder.equals(n.id)) return fail(c, Tr.f("%s dirige déjà « %s ».", n.officialName(), coal.name));
        // The coalition's founder becomes this nation, and the change is announced to every online
        // player.
        co.setFounder(coal, n.id);
        c.getSource().getServer().getPlayerList().broadcastSystemMessage(
                Msg.info(Tr.f("%s prend la direction de la coalition « %s ».", n.officialName(), coal.name)), false);
        return ok(c, Msg.ok(Tr.f("%s dirige maintenant « %s ».", n.officialName(), coal.name)));
    }

    /** Remet le marché mondial à neuf : demande pleine pour tous les produits, sans historique. */
    private static int adminMarket(CommandContext<CommandSourceStack> c) {
        // Admin only. Empties demand and history and zeroes marketAt, then settles at the current
        // time.
        NationData d = data(c);
        d.marketDemand.clear();
        d.marketHistory.clear();
        d.marketAt = 0L;
        fr.beltavan.territoires.commerce.WorldMarket.settle(d, System.currentTimeMillis());
        return ok(c, Msg.ok("Marché mondial réinitialisé : demande pleine pour tous les produits."));
    }

    /** Répond selon que BlueMap est installé ou non. */
    private static int adminMaps(CommandContext<CommandSourceStack> c) {
        // The mod list is checked first, so BlueMapHook is only called when BlueMap is loaded.
        if (!net.neoforged.fml.ModList.get().isLoaded("bluemap")) return fail(c, "BlueMap n'est pas installé.");
        fr.beltavan.territoires.map.BlueMapHook.forceRefresh(c.getSource().getServer());
        return ok(c, Msg.ok("Territoires redessinés sur BlueMap."));
    }

    /**
     * Admin only. The regime id goes through RegimeType.byId, and a null result is refused.
     */
    private static int adminRegime(CommandContext<CommandSourceStack> c) {
        NationData d = data(c);
        Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
        if (n == null) return fail(c, "Cette nation n'existe pas.");
        RegimeType r = RegimeType.byId(StringArgumentType.getString(c, "regime"));
        if (r == null) return fail(c, "Régime inconnu. Choix : democratie, communisme, monarchie, empire.");
        // The old official name is read before setRegime, so the announcement can show both the
        // old name and the new one.
        String before = n.officialName();
        d.setRegime(n, r);
        c.getSource().getServer().getPlayerList().broadcastSystemMessage(
                Msg.info(Tr.f("%s devient ", before)).copy().append(Msg.colored(n.officialName(), n.color()))
                        .append(Tr.c(" !")), false);
        // The only reply is the server-wide announcement, and the result is 1.
        return 1;
    }

    private static int adminDisband(CommandContext<CommandSourceStack> c) {
        // Admin only. Unlike disband, members get no broadcast before the nation is removed.
        NationData d = data(c);
        Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
        if (n == null) return fail(c, "Cette nation n'existe pas.");
        // The name is read before disband removes the nation.
        String name = n.officialName();
        d.disband(n);
        return ok(c, Msg.ok(Tr.f("%s a été dissoute.", name)));
    }

    private static int adminBypass(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Needs a player source. Each call flips that player's bypass, and the reply reports the
        // new state returned by toggleBypass.
        ServerPlayer p = c.getSource().getPlayerOrException();
        boolean on = fr.beltavan.territoires.event.ProtectionEvents.toggleBypass(p.getUUID());
        return ok(c, Msg.info(Tr.f("Contournement des protections : %s.", on ? "activé" : "désactivé")));
    }
}
