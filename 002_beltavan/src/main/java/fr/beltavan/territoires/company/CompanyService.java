/*
 * Runs player companies on the server. Brigadier commands under /entreprise create, staff, fund,
 * locate and dissolve a company and let it offer contracts to a nation. Commands under
 * /contrats-entreprises let that nation's higher ranks accept, refuse or end those offers.
 * Handlers that change state edit the shared Companies and NationData saved data and then mark it
 * dirty so it is saved. A server tick listener calls pay once every 1200 ticks to move per-minute
 * wage slices from company treasuries to online members and to announce contracts that have just
 * ended. A contract is proposed unpaid; on acceptance its price moves from the nation treasury to
 * the company's, and its end time is set from its length in days.
 */
package fr.beltavan.territoires.company;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.commerce.Wallet;
import fr.beltavan.territoires.identity.IdentityService;
import fr.beltavan.territoires.identity.NameFilter;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Entreprises joueurs : créées par une commande contre un coût, gérées par rôles (PDG, cadres,
 * employés), salaires payés à la minute sur leur trésor, et contrats avec une nation payés par
 * le trésor national. Chaque catégorie a son avantage (voir {@link #perk}).
 */
public final class CompanyService {
    /**
     * The class only holds static handlers, so the private constructor keeps it from being
     * instantiated.
     */
    private CompanyService() {
    }

    /**
     * Counts post-tick events since startup. It sets the pay cadence, and pay reads it again to
     * space out its "cannot pay" warnings.
     */
    private static int ticks;
    /**
     * One day in milliseconds (86,400,000). It is a long, so days * DAY in nationAnswer is
     * computed in long arithmetic.
     */
    private static final long DAY = 24 * 3600_000L;

    /**
     * Both listeners go on the bus passed in. Commands are registered each time the dispatcher is
     * rebuilt, and the tick listener drives payroll.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterCommandsEvent e) -> commands(e.getDispatcher()));
        bus.addListener((ServerTickEvent.Post e) -> {
            // At 20 ticks per second, 1200 ticks is about one minute. pay therefore runs only when
            // ticks is a multiple of 1200.
            if (++ticks % 1200 != 0) return;      // ~1 minute : salaires
            pay(e.getServer());
        });
    }

    /** Salaires à l'heure payés à la minute sur la trésorerie, contrats échus signalés. */
    static void pay(MinecraftServer server) {
        // Wages are computed per hour and paid per minute. A wage of 60 pax/h pays 60 / 60 = 1 pax
        // each run, so about 60 pax per hour of presence.
        Companies cs = Companies.get(server);
        NationData d = NationData.get(server);
        long now = System.currentTimeMillis();
        // dirty records whether any wage moved money, so the company data is marked for saving
        // only when something changed.
        boolean dirty = false;
        for (Companies.Company c : cs.all()) {
            for (Map.Entry<UUID, Double> en : c.wages.entrySet()) {
                // Skips zero or negative wages, and skips entries for players no longer in the
                // members map. Such an entry would be left over if a wage was ever kept after
                // removal.
                if (en.getValue() <= 0 || !c.members.containsKey(en.getKey())) continue;
                ServerPlayer sp = server.getPlayerList().getPlayer(en.getKey());
                if (sp == null) continue;                  // pas de travail sans présence
                // The hourly rate divided by 60 gives the per-minute slice. Example: 150 pax/h
                // gives 2.5 pax per run.
                double due = en.getValue() / 60.0;
                // The 1e-9 margin keeps floating-point rounding from refusing a payment the
                // treasury can just cover. A treasury of 2.4999999999 still pays a 2.5 slice.
                if (c.treasury + 1e-9 < due) {
                    // pay only runs when ticks is a multiple of 1200, so this test is true on
                    // every tenth run. An unpaid employee is warned about every ten minutes rather
                    // than every minute.
                    if (ticks % 12_000 == 0) sp.sendSystemMessage(Msg.error(Tr.f(
                            "%s n'a plus de quoi payer votre salaire.", c.name)));
                    continue;
                }
                // The company is debited the gross slice. The employee is credited only the first
                // element returned by Wallet.taxIncome.
                c.treasury -= due;
                double[] net = Wallet.taxIncome(d, sp.getUUID(), due, now);   // impôt sur revenu
                Wallet.credit(d, sp.getUUID(), net[0]);
                dirty = true;
            }
            for (Companies.Contract k : c.contracts) {
                // Announces a contract only in the minute after its end: it must have ended (now
                // >= end) but no more than 60 s ago. Because pay runs about once a minute, each
                // contract is normally announced once. An end of 0 marks a contract that has no
                // end set, and the k.end > 0 test skips it.
                if (k.accepted && k.end > 0 && now >= k.end && k.end > now - 60_000) {
                    Nation n = d.byId(k.nation);
                    tellCompany(server, c, Msg.info(Tr.f("Contrat terminé avec %s : %s",
                            n == null ? "?" : n.officialName(), k.text)));
                }
            }
        }
        // One setDirty per pass at most, and none when no wage was paid.
        if (dirty) cs.setDirty();
    }

    /**
     * Display name for a UUID. An online player's identity name comes first, then the name stored
     * in NationData, and last the first 8 characters of the UUID string.
     */
    static String name(MinecraftServer s, UUID u) {
        ServerPlayer sp = s.getPlayerList().getPlayer(u);
        if (sp != null) return IdentityService.name(sp);
        return NationData.get(s).playerNames.getOrDefault(u, u.toString().substring(0, 8));
    }

    /**
     * Resolves a typed name to a member UUID by case-insensitive comparison. It accepts either the
     * name stored in NationData or an online player's account name. The first match in the members
     * map's iteration order wins, and null means no member matched.
     */
    static UUID member(MinecraftServer s, Companies.Company c, String who) {
        for (UUID u : c.members.keySet()) {
            String n = NationData.get(s).playerNames.getOrDefault(u, "");
            ServerPlayer sp = s.getPlayerList().getPlayer(u);
            if (n.equalsIgnoreCase(who)
                    || (sp != null && sp.getGameProfile().getName().equalsIgnoreCase(who))) return u;
        }
        return null;
    }

    /**
     * Sends a message only to members who are online; offline members receive nothing.
     */
    static void tellCompany(MinecraftServer s, Companies.Company c, Component msg) {
        for (UUID u : c.members.keySet()) {
            ServerPlayer sp = s.getPlayerList().getPlayer(u);
            if (sp != null) sp.sendSystemMessage(msg);
        }
    }

    /**
     * Only online nation members whose rank passes atLeast(MINISTRE) get the message. These are
     * the same ranks nationAnswer accepts for answering contracts.
     */
    static void tellNation(MinecraftServer s, Nation n, Component msg) {
        for (UUID u : n.members.keySet()) {
            ServerPlayer sp = s.getPlayerList().getPlayer(u);
            if (sp != null && n.atLeast(u, Rank.MINISTRE)) sp.sendSystemMessage(msg);
        }
    }

    /**
     * Returns null when the name is acceptable, otherwise the error text to show. The length limit
     * of 3 to 32 and the character class are checked on the trimmed name.
     */
    static String validName(String name) {
        String n = name.trim();
        if (n.length() < 3 || n.length() > 32 || !n.matches("[\\p{L}0-9 &'\\-.]+"))
            return "Nom d'entreprise : 3 à 32 caractères (lettres, chiffres, espace, & ' - .).";
        // Banned words are compared after both sides go through NameFilter.norm. The check is a
        // substring test, so a banned word embedded inside a longer name is still caught.
        String norm = NameFilter.norm(n);
        for (String w : Config.strings(Config.BANNED_NAMES)) {
            String b = NameFilter.norm(w);
            // Normalized banned entries shorter than 5 characters are ignored, so short entries
            // never block a company name.
            if (b.length() >= 5 && norm.contains(b)) return "Ce nom n'est pas accepté sur Pax Imperia.";
        }
        return null;
    }

    /**
     * Returns the caller's company, or null after already sending the failure message. Callers
     * simply return 0 on null. A source that is not a player throws CommandSyntaxException.
     */
    static Companies.Company mine(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer sp = c.getSource().getPlayerOrException();
        Companies.Company co = Companies.get(sp.getServer()).ofPlayer(sp.getUUID());
        if (co == null) c.getSource().sendFailure(Tr.c("Vous ne travaillez pour aucune entreprise."));
        return co;
    }

    /**
     * Returns 0 as the Brigadier result count after reporting the error.
     */
    static int fail(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().sendFailure(Tr.c(msg));
        return 0;
    }

    /**
     * Returns 1 as the Brigadier result count. The false argument keeps the success message from
     * being echoed to operators.
     */
    static int ok(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().sendSuccess(() -> Msg.ok(msg), false);
        return 1;
    }

    /** Bouton de chat cliquable. */
    static MutableComponent button(String label, String cmd, ChatFormatting color) {
        return Tr.c("[").append(Tr.c(label)).append("]").withStyle(s -> s.withColor(color)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Tr.c(cmd))));
    }

    private static void commands(CommandDispatcher<CommandSourceStack> d) {
        // Suggests the ids of all categories.
        SuggestionProvider<CommandSourceStack> cats = (ctx, b) -> SharedSuggestionProvider.suggest(
                Arrays.stream(Companies.Category.values()).map(x -> x.id), b);
        // Suggests every company name. Names are greedy arguments, so names containing spaces can
        // be typed whole.
        SuggestionProvider<CommandSourceStack> names = (ctx, b) -> SharedSuggestionProvider.suggest(
                Companies.get(ctx.getSource().getServer()).all().stream().map(x -> x.name), b);
        SuggestionProvider<CommandSourceStack> nations = (ctx, b) -> SharedSuggestionProvider.suggest(
                NationData.get(ctx.getSource().getServer()).all().stream().map(n -> n.countryId), b);
        // Suggests the stored names of the caller's company members. A source that is not a
        // player, or a player outside any company, gets an empty suggestion list.
        SuggestionProvider<CommandSourceStack> members = (ctx, b) -> {
            try {
                Companies.Company co = Companies.get(ctx.getSource().getServer())
                        .ofPlayer(ctx.getSource().getPlayerOrException().getUUID());
                if (co != null) return SharedSuggestionProvider.suggest(co.members.keySet().stream()
                        .map(u -> NationData.get(ctx.getSource().getServer()).playerNames
                                .getOrDefault(u, "")), b);
            } catch (CommandSyntaxException ignored) {
            }
            return b.buildFuture();
        };

        // Bare /entreprise shows the caller's own company, because info is passed a null name.
        d.register(Commands.literal("entreprise").executes(c -> info(c, null))
                .then(Commands.literal("infos").then(Commands.argument("nom", StringArgumentType.greedyString())
                        .suggests(names).executes(c -> info(c, StringArgumentType.getString(c, "nom")))))
                .then(Commands.literal("liste").executes(CompanyService::list))
                .then(Commands.literal("creer").then(Commands.argument("categorie", StringArgumentType.word())
                        .suggests(cats).then(Commands.argument("nom", StringArgumentType.greedyString())
                                .executes(CompanyService::create))))
                .then(Commands.literal("inviter").then(Commands.argument("joueur", EntityArgument.player())
                        .executes(CompanyService::invite)))
                .then(Commands.literal("rejoindre").then(Commands.argument("nom", StringArgumentType.greedyString())
                        .suggests(names).executes(CompanyService::join)))
                .then(Commands.literal("quitter").executes(CompanyService::leave))
                .then(Commands.literal("exclure").then(Commands.argument("joueur", StringArgumentType.word())
                        .suggests(members).executes(c -> role(c, null))))
                .then(Commands.literal("promouvoir").then(Commands.argument("joueur", StringArgumentType.word())
                        .suggests(members).executes(c -> role(c, Companies.Role.CADRE))))
                .then(Commands.literal("retrograder").then(Commands.argument("joueur", StringArgumentType.word())
                        .suggests(members).executes(c -> role(c, Companies.Role.EMPLOYE))))
                .then(Commands.literal("ceder").then(Commands.argument("joueur", StringArgumentType.word())
                        .suggests(members).executes(c -> role(c, Companies.Role.PDG))))
                .then(Commands.literal("salaire").then(Commands.argument("joueur", StringArgumentType.word())
                        .suggests(members).then(Commands.argument("paxParHeure", DoubleArgumentType.doubleArg(0, 100000))
                                .executes(CompanyService::wage))))
                .then(Commands.literal("deposer").then(Commands.argument("montant", IntegerArgumentType.integer(1))
                        .executes(c -> money(c, true))))
                .then(Commands.literal("retirer").then(Commands.argument("montant", IntegerArgumentType.integer(1))
                        .executes(c -> money(c, false))))
                .then(Commands.literal("siege").executes(CompanyService::siege))
                .then(Commands.literal("dissoudre").executes(CompanyService::dissolve))
                .then(Commands.literal("contrat").then(Commands.argument("pays", StringArgumentType.word())
                        .suggests(nations).then(Commands.argument("prix", IntegerArgumentType.integer(0, 100000000))
                                .then(Commands.argument("jours", IntegerArgumentType.integer(1, 60))
                                        .then(Commands.argument("objet", StringArgumentType.greedyString())
                                                .executes(CompanyService::propose))))))
                .then(Commands.literal("contrats").executes(CompanyService::contracts)));

        // Côté nation : contrats proposés par les entreprises
        d.register(Commands.literal("contrats-entreprises").executes(CompanyService::nationContracts)
                .then(Commands.literal("accepter").then(Commands.argument("id", StringArgumentType.word())
                        .executes(c -> nationAnswer(c, 0))))
                .then(Commands.literal("refuser").then(Commands.argument("id", StringArgumentType.word())
                        .executes(c -> nationAnswer(c, 1))))
                .then(Commands.literal("resilier").then(Commands.argument("id", StringArgumentType.word())
                        .executes(c -> nationAnswer(c, 2)))));
    }

    /**
     * The checks run before any money is taken: not already employed, a valid category, a valid
     * name and a free name. The creation cost is debited only after all of them pass.
     */
    static int create(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer sp = c.getSource().getPlayerOrException();
        Companies cs = Companies.get(sp.getServer());
        if (cs.ofPlayer(sp.getUUID()) != null)
            return fail(c, "Vous travaillez déjà pour une entreprise : quittez-la d'abord.");
        Companies.Category cat = Companies.Category.of(StringArgumentType.getString(c, "categorie"));
        if (cat == null) return fail(c, "Catégorie : armement, btp, restaurant ou pmc.");
        String name = StringArgumentType.getString(c, "nom").trim();
        String bad = validName(name);
        if (bad != null) return fail(c, bad);
        if (cs.byName(name) != null) return fail(c, "Une entreprise porte déjà ce nom.");
        NationData d = NationData.get(sp.getServer());
        int cost = Config.get(Config.COMPANY_COST);
        // If the debit fails, nothing is created and the player keeps their money. The cost comes
        // from config at call time.
        if (!Wallet.debit(d, sp.getUUID(), cost))
            return fail(c, Tr.f("Créer une entreprise coûte %s pax (compte personnel).", cost));
        Companies.Company co = new Companies.Company();
        co.id = UUID.randomUUID();
        co.name = name;
        co.category = cat;
        co.created = System.currentTimeMillis();
        // The creator is the only member and holds PDG, with an empty treasury.
        co.members.put(sp.getUUID(), Companies.Role.PDG);
        cs.companies.put(co.id, co);
        cs.setDirty();
        // The creation is announced to all online players, not only the creator.
        sp.getServer().getPlayerList().broadcastSystemMessage(Msg.info(Tr.f(
                "Nouvelle entreprise : %s (%s), dirigée par %s.", name, Tr.f(cat.label),
                name(sp.getServer(), sp.getUUID()))), false);
        return ok(c, Tr.f("%s est créée (%s pax). /entreprise pour la gérer.", name, cost));
    }

    /**
     * With a null name it shows the caller's own company. A console source has no player entity,
     * so it finds nothing and gets the "no company" text. With a name it looks the company up by
     * that name.
     */
    static int info(CommandContext<CommandSourceStack> c, String which) throws CommandSyntaxException {
        MinecraftServer s = c.getSource().getServer();
        Companies cs = Companies.get(s);
        Companies.Company co = which == null ? (c.getSource().getEntity() instanceof ServerPlayer sp
                ? cs.ofPlayer(sp.getUUID()) : null) : cs.byName(which);
        if (co == null) {
            c.getSource().sendSuccess(() -> Msg.info(which == null
                    ? "Vous ne travaillez pour aucune entreprise. /entreprise liste, /entreprise creer "
                    + "<armement|btp|restaurant|pmc> <nom>" : "Entreprise inconnue."), false);
            // Returns 0 so the command counts as unsuccessful, while the message is still sent as
            // plain info.
            return 0;
        }
        // Only members see the treasury and individual wages. Outsiders get the roster without
        // money figures.
        boolean inside = c.getSource().getEntity() instanceof ServerPlayer sp
                && co.members.containsKey(sp.getUUID());
        NationData d = NationData.get(s);
        long now = System.currentTimeMillis();
        c.getSource().sendSuccess(() -> Tr.c("═══ " + co.name + " ═══").withStyle(ChatFormatting.GOLD), false);
        c.getSource().sendSuccess(() -> Msg.info(Tr.f("%s · %s membres · %s",
                Tr.f(co.category.label), co.members.size(), perk(co.category))), false);
        if (inside) c.getSource().sendSuccess(() -> Msg.info(Tr.f("Trésor : %s pax", Math.round(co.treasury))), false);
        for (Map.Entry<UUID, Companies.Role> en : co.members.entrySet()) {
            Nation n = d.ofPlayer(en.getKey());
            double w = co.wages.getOrDefault(en.getKey(), 0.0);
            String line = "  " + name(s, en.getKey()) + " — " + Tr.f(en.getValue().label)
                    + (n == null ? "" : " (" + n.shortName() + ")")
                    + (inside && w > 0 ? " · " + Math.round(w) + " pax/h" : "");
            c.getSource().sendSuccess(() -> Tr.c(line).withStyle(ChatFormatting.GRAY), false);
        }
        // Remaining time is shown in whole hours, rounded down by integer division and clamped at
        // 0. Example: 5,400,000 ms left shows as 1 h.
        for (Companies.Contract k : co.active(now)) {
            Nation n = d.byId(k.nation);
            long left = Math.max(0, (k.end - now) / 3_600_000L);
            c.getSource().sendSuccess(() -> Msg.info(Tr.f("Contrat avec %s : %s (encore %s h)",
                    n == null ? "?" : n.officialName(), k.text, left)), false);
        }
        return 1;
    }

    /**
     * The switch covers the four categories with no default, so adding a category without a case
     * here stops compiling.
     */
    static String perk(Companies.Category cat) {
        return switch (cat) {
            case ARMEMENT -> Tr.f("sous contrat : fabrique ce que la nation cliente a recherché");
            case BTP -> Tr.f("sous contrat : construit sur le territoire de la nation cliente");
            case RESTAURANT -> Tr.f("siège : les plats Kaleidoscope y rassasient mieux");
            case PMC -> Tr.f("sous contrat : alliée de la nation cliente (véhicules, pas de tirs amis)");
        };
    }

    /**
     * Each line shows the company name, category, member count and the name of the member returned
     * by ceo().
     */
    static int list(CommandContext<CommandSourceStack> c) {
        Companies cs = Companies.get(c.getSource().getServer());
        if (cs.all().isEmpty())
            return ok(c, "Aucune entreprise pour l'instant. /entreprise creer <armement|btp|restaurant|pmc> <nom>");
        c.getSource().sendSuccess(() -> Tr.c(Tr.f("Entreprises (%s) :", cs.all().size()))
                .withStyle(ChatFormatting.GOLD), false);
        for (Companies.Company co : cs.all()) {
            String line = "  " + co.name + " — " + Tr.f(co.category.label) + " · " + co.members.size()
                    + " · PDG " + name(c.getSource().getServer(), co.ceo());
            c.getSource().sendSuccess(() -> Tr.c(line).withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Only members who pass the manager check can invite. The target is resolved from an entity
     * selector, so they must be online.
     */
    static int invite(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Companies.Company co = mine(c);
        if (co == null) return 0;
        ServerPlayer sp = c.getSource().getPlayerOrException();
        if (!co.manager(sp.getUUID())) return fail(c, "Seuls le PDG et les cadres invitent.");
        ServerPlayer t = EntityArgument.getPlayer(c, "joueur");
        // Rejects targets who already work for any company. The invite itself is only a UUID added
        // to the company's invites collection.
        if (Companies.get(sp.getServer()).ofPlayer(t.getUUID()) != null)
            return fail(c, "Ce joueur travaille déjà pour une entreprise.");
        co.invites.add(t.getUUID());
        Companies.get(sp.getServer()).setDirty();
        // The invitation carries a button that runs /entreprise rejoindre with this company's
        // name, which is the path join expects.
        t.sendSystemMessage(Msg.info(Tr.f("%s vous propose de rejoindre %s (%s). ",
                name(sp.getServer(), sp.getUUID()), co.name, Tr.f(co.category.label)))
                .copy().append(button("Rejoindre", "/entreprise rejoindre " + co.name, ChatFormatting.GREEN)));
        return ok(c, Tr.f("Invitation envoyée à %s.", name(sp.getServer(), t.getUUID())));
    }

    /**
     * The invite is consumed by remove. A second join without a new invite fails, and so does a
     * join by someone never invited.
     */
    static int join(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer sp = c.getSource().getPlayerOrException();
        Companies cs = Companies.get(sp.getServer());
        if (cs.ofPlayer(sp.getUUID()) != null) return fail(c, "Vous travaillez déjà pour une entreprise.");
        Companies.Company co = cs.byName(StringArgumentType.getString(c, "nom"));
        // The same message is used for an unknown company name and for a missing invite.
        if (co == null || !co.invites.remove(sp.getUUID()))
            return fail(c, "Pas d'invitation de cette entreprise.");
        // New members always start as EMPLOYE with no wage entry, so pay gives them nothing until
        // wage sets one.
        co.members.put(sp.getUUID(), Companies.Role.EMPLOYE);
        cs.setDirty();
        tellCompany(sp.getServer(), co, Msg.info(Tr.f("%s rejoint %s.", name(sp.getServer(), sp.getUUID()), co.name)));
        return 1;
    }

    static int leave(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Companies.Company co = mine(c);
        if (co == null) return 0;
        ServerPlayer sp = c.getSource().getPlayerOrException();
        // Blocks the PDG from leaving. Control must first pass through ceder, or the company must
        // be dissolved.
        if (co.members.get(sp.getUUID()) == Companies.Role.PDG)
            return fail(c, "Le PDG doit céder l'entreprise (/entreprise ceder) ou la dissoudre.");
        co.members.remove(sp.getUUID());
        // Dropping the wage entry along with membership stops pay from considering the player.
        co.wages.remove(sp.getUUID());
        Companies.get(sp.getServer()).setDirty();
        tellCompany(sp.getServer(), co, Msg.info(Tr.f("%s quitte %s.", name(sp.getServer(), sp.getUUID()), co.name)));
        return ok(c, Tr.f("Vous quittez %s.", co.name));
    }

    /**
     * The role argument selects the action: null excludes the member, PDG transfers leadership,
     * and any other role is simply assigned. Only the current PDG may act, and never on themself.
     */
    static int role(CommandContext<CommandSourceStack> c, Companies.Role r) throws CommandSyntaxException {
        Companies.Company co = mine(c);
        if (co == null) return 0;
        ServerPlayer sp = c.getSource().getPlayerOrException();
        if (co.members.get(sp.getUUID()) != Companies.Role.PDG) return fail(c, "Seul le PDG gère les membres.");
        UUID t = member(sp.getServer(), co, StringArgumentType.getString(c, "joueur"));
        // Rejecting the caller's own UUID stops the PDG from demoting or excluding themself, which
        // would leave the company without a PDG.
        if (t == null || t.equals(sp.getUUID())) return fail(c, "Membre introuvable.");
        if (r == null) {
            co.members.remove(t);
            co.wages.remove(t);
        } else if (r == Companies.Role.PDG) {       // cession : le PDG devient cadre
            // The old PDG is set to CADRE before the target becomes PDG, so exactly one member
            // holds PDG after a transfer.
            co.members.put(sp.getUUID(), Companies.Role.CADRE);
            co.members.put(t, Companies.Role.PDG);
        } else {
            co.members.put(t, r);
        }
        Companies.get(sp.getServer()).setDirty();
        String what = r == null ? Tr.f("%s ne fait plus partie de %s.", name(sp.getServer(), t), co.name)
                : Tr.f("%s est maintenant %s de %s.", name(sp.getServer(), t), Tr.f(r.label), co.name);
        // An excluded player was already removed from members, so tellCompany cannot reach them.
        // The next step sends them the notice directly.
        tellCompany(sp.getServer(), co, Msg.info(what));
        ServerPlayer tp = sp.getServer().getPlayerList().getPlayer(t);
        if (r == null && tp != null) tp.sendSystemMessage(Msg.info(what));
        return 1;
    }

    /**
     * Only the PDG sets wages, and may set one for any member found by member(), themself
     * included. The rate is bounded to 0 to 100000 pax per hour by the argument type.
     */
    static int wage(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Companies.Company co = mine(c);
        if (co == null) return 0;
        ServerPlayer sp = c.getSource().getPlayerOrException();
        if (co.members.get(sp.getUUID()) != Companies.Role.PDG) return fail(c, "Seul le PDG fixe les salaires.");
        UUID t = member(sp.getServer(), co, StringArgumentType.getString(c, "joueur"));
        if (t == null) return fail(c, "Membre introuvable.");
        double w = DoubleArgumentType.getDouble(c, "paxParHeure");
        // A wage of 0 replaces any earlier rate and makes pay skip this member.
        co.wages.put(t, w);
        Companies.get(sp.getServer()).setDirty();
        return ok(c, Tr.f("Salaire de %s : %s pax par heure de présence (payé chaque minute sur le trésor).",
                name(sp.getServer(), t), Math.round(w)));
    }

    /**
     * Any member can deposit from their personal wallet. Only the PDG can withdraw, and the
     * withdrawal is credited after going through Wallet.taxIncome, like wages.
     */
    static int money(CommandContext<CommandSourceStack> c, boolean deposit) throws CommandSyntaxException {
        Companies.Company co = mine(c);
        if (co == null) return 0;
        ServerPlayer sp = c.getSource().getPlayerOrException();
        NationData d = NationData.get(sp.getServer());
        int amount = IntegerArgumentType.getInteger(c, "montant");
        if (deposit) {
            // The treasury is increased only after a successful debit from the personal wallet, so
            // a failed debit changes nothing.
            if (!Wallet.debit(d, sp.getUUID(), amount)) return fail(c, "Pas assez d'argent sur votre compte personnel.");
            co.treasury += amount;
        } else {
            if (co.members.get(sp.getUUID()) != Companies.Role.PDG)
                return fail(c, "Seul le PDG retire de l'argent du trésor.");
            // The same 1e-9 margin as in pay, so rounding leftovers in the double treasury do not
            // block a withdrawal the balance covers.
            if (co.treasury + 1e-9 < amount) return fail(c, "Le trésor de l'entreprise n'a pas assez.");
            co.treasury -= amount;
            // The company is debited the full amount, but the player receives only the first
            // element returned by taxIncome.
            double[] net = Wallet.taxIncome(d, sp.getUUID(), amount, System.currentTimeMillis());
            Wallet.credit(d, sp.getUUID(), net[0]);
        }
        Companies.get(sp.getServer()).setDirty();
        return ok(c, Tr.f("Trésor de %s : %s pax.", co.name, Math.round(co.treasury)));
    }

    /**
     * The PDG's current block position becomes the seat, stored together with the dimension's
     * resource-key string so the position is tied to one dimension.
     */
    static int siege(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Companies.Company co = mine(c);
        if (co == null) return 0;
        ServerPlayer sp = c.getSource().getPlayerOrException();
        if (co.members.get(sp.getUUID()) != Companies.Role.PDG) return fail(c, "Seul le PDG fixe le siège.");
        // immutable() stores a fixed copy, so the saved seat cannot change through the player's
        // mutable position object.
        co.siege = sp.blockPosition().immutable();
        co.siegeDim = sp.level().dimension().location().toString();
        Companies.get(sp.getServer()).setDirty();
        return ok(c, Tr.f("Siège de %s fixé ici (%s, %s, %s).", co.name,
                co.siege.getX(), co.siege.getY(), co.siege.getZ()));
    }

    /**
     * Only the PDG can dissolve. A positive treasury is paid out to the PDG through taxIncome,
     * then the company is removed from the map along with its members, wages and contracts.
     */
    static int dissolve(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Companies.Company co = mine(c);
        if (co == null) return 0;
        ServerPlayer sp = c.getSource().getPlayerOrException();
        if (co.members.get(sp.getUUID()) != Companies.Role.PDG) return fail(c, "Seul le PDG dissout l'entreprise.");
        NationData d = NationData.get(sp.getServer());
        if (co.treasury > 0) Wallet.credit(d, sp.getUUID(),
                Wallet.taxIncome(d, sp.getUUID(), co.treasury, System.currentTimeMillis())[0]);
        // The company object keeps its members after removal, so the notice reaches the same
        // online members whether it is sent before or after removal.
        tellCompany(sp.getServer(), co, Msg.info(Tr.f("%s est dissoute.", co.name)));
        Companies.get(sp.getServer()).companies.remove(co.id);
        Companies.get(sp.getServer()).setDirty();
        return 1;
    }

    /**
     * Un contrat proposé à une nation : notifie ses ministres avec des boutons cliquables
     * (Accepter / Refuser). L'acceptation prélève le prix sur le trésor national et le verse
     * au trésor de l'entreprise.
     */
    static int propose(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Companies.Company co = mine(c);
        if (co == null) return 0;
        ServerPlayer sp = c.getSource().getPlayerOrException();
        if (!co.manager(sp.getUUID())) return fail(c, "Seuls le PDG et les cadres proposent des contrats.");
        NationData d = NationData.get(sp.getServer());
        Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
        if (n == null) return fail(c, "Nation inconnue.");
        // Counts this company's unaccepted proposals. A sixth one is refused until a nation
        // accepts or refuses one of them.
        long pending = co.contracts.stream().filter(k -> !k.accepted).count();
        if (pending >= 5) return fail(c, "Déjà 5 propositions en attente : attendez les réponses.");
        Companies.Contract k = new Companies.Contract();
        k.id = UUID.randomUUID();
        k.nation = n.id;
        // The argument types bound the price to 0 to 100000000 and the length to 1 to 60 days.
        k.price = IntegerArgumentType.getInteger(c, "prix");
        k.days = IntegerArgumentType.getInteger(c, "jours");
        String txt = StringArgumentType.getString(c, "objet");
        // Contract text is cut to its first 120 characters.
        k.text = txt.length() > 120 ? txt.substring(0, 120) : txt;
        co.contracts.add(k);
        Companies.get(sp.getServer()).setDirty();
        // The short id is the first 8 characters of the UUID string. The buttons and the contract
        // lists use it, and nationAnswer matches it by prefix.
        String sid = k.id.toString().substring(0, 8);
        // Only online members of the target nation at MINISTRE rank or above see the buttons.
        // Offline ministers can still find the offer later through /contrats-entreprises.
        tellNation(sp.getServer(), n, Msg.info(Tr.f(
                "%s (%s) propose un contrat de %s jours pour %s pax : %s ",
                co.name, Tr.f(co.category.label), k.days, Math.round(k.price), k.text))
                .copy()
                .append(button("Accepter", "/contrats-entreprises accepter " + sid, ChatFormatting.GREEN))
                .append(" ")
                .append(button("Refuser", "/contrats-entreprises refuser " + sid, ChatFormatting.RED)));
        return ok(c, Tr.f("Contrat proposé à %s.", n.officialName()));
    }

    static int contracts(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Companies.Company co = mine(c);
        if (co == null) return 0;
        NationData d = NationData.get(c.getSource().getServer());
        long now = System.currentTimeMillis();
        if (co.contracts.isEmpty()) return ok(c, "Aucun contrat. /entreprise contrat <pays> <prix> <jours> <objet>");
        for (Companies.Contract k : co.contracts) {
            Nation n = d.byId(k.nation);
            // A contract is "proposed" until accepted, then "running" with whole hours left while
            // now is before its end, then "ended". Ended contracts stay in the list.
            String st = !k.accepted ? Tr.f("proposé") : now < k.end
                    ? Tr.f("en cours, encore %s h", (k.end - now) / 3_600_000L) : Tr.f("terminé");
            String line = k.id.toString().substring(0, 8) + " · " + (n == null ? "?" : n.shortName())
                    + " · " + Math.round(k.price) + " pax · " + k.days + " j · " + st + " · " + k.text;
            c.getSource().sendSuccess(() -> Tr.c(line).withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /** Côté nation : les demandes d'entreprises en attente (boutons) ou en cours. */
    static int nationContracts(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer sp = c.getSource().getPlayerOrException();
        NationData d = NationData.get(sp.getServer());
        Nation n = d.ofPlayer(sp.getUUID());
        if (n == null) return fail(c, "Vous n'êtes membre d'aucune nation.");
        long now = System.currentTimeMillis();
        int found = 0;
        for (Companies.Company co : Companies.get(sp.getServer()).all()) {
            for (Companies.Contract k : co.contracts) {
                // Skips contracts for other nations and accepted contracts whose end has passed,
                // so finished ones are not listed.
                if (!k.nation.equals(n.id) || (k.accepted && now >= k.end)) continue;
                found++;
                String sid = k.id.toString().substring(0, 8);
                MutableComponent line = Tr.c(co.name + " (" + Tr.f(co.category.label) + ") · "
                        + Math.round(k.price) + " pax · " + k.days + " j · " + k.text + " ")
                        .withStyle(ChatFormatting.GRAY);
                if (!k.accepted) {
                    line.append(button("Accepter", "/contrats-entreprises accepter " + sid, ChatFormatting.GREEN))
                            .append(" ")
                            .append(button("Refuser", "/contrats-entreprises refuser " + sid, ChatFormatting.RED));
                } else {
                    // Hours left are floored by integer division, so a contract with under an hour
                    // left shows 0 h.
                    line.append(Tr.c(Tr.f("en cours, encore %s h ", (k.end - now) / 3_600_000L)))
                            .append(button("Résilier", "/contrats-entreprises resilier " + sid, ChatFormatting.RED));
                }
                c.getSource().sendSuccess(() -> line, false);
            }
        }
        if (found == 0) return ok(c, "Aucun contrat d'entreprise avec votre nation.");
        // Returns the number of contracts listed as the command result, and returns 1 through ok
        // when none were found.
        return found;
    }

    /** what 0 = accepter, 1 = refuser, 2 = résilier. */
    static int nationAnswer(CommandContext<CommandSourceStack> c, int what) throws CommandSyntaxException {
        ServerPlayer sp = c.getSource().getPlayerOrException();
        NationData d = NationData.get(sp.getServer());
        Nation n = d.ofPlayer(sp.getUUID());
        if (n == null || !n.atLeast(sp.getUUID(), Rank.MINISTRE))
            return fail(c, "Seuls le chef et les ministres gèrent les contrats d'entreprise.");
        // The typed id is lower-cased to match UUID.toString, which prints lower-case hex.
        String sid = StringArgumentType.getString(c, "id").toLowerCase(Locale.ROOT);
        Companies cs = Companies.get(sp.getServer());
        Companies.Contract k = null;
        Companies.Company co = null;
        // The scan covers every company and keeps the last match. If several contracts for this
        // nation share the prefix, the last one found is used.
        for (Companies.Company x : cs.all()) {
            for (Companies.Contract y : x.contracts) {
                if (y.nation.equals(n.id) && y.id.toString().startsWith(sid)) {
                    k = y;
                    co = x;
                }
            }
        }
        if (k == null) return fail(c, "Contrat introuvable.");
        long now = System.currentTimeMillis();
        if (what == 0) {
            if (k.accepted) return fail(c, "Contrat déjà accepté.");
            // Money.settle is called before the treasury is compared with the price, so the check
            // sees the balance as settle leaves it.
            Money.settle(n, now);
            // The same 1e-9 margin as elsewhere, applied to the nation treasury against the
            // contract price.
            if (n.treasury + 1e-9 < k.price)
                return fail(c, Tr.f("Le trésor n'a pas les %s pax du contrat.", Math.round(k.price)));
            n.treasury -= k.price;
            co.treasury += k.price;
            k.accepted = true;
            k.start = now;
            // Length in days becomes an end time. Example: 3 days gives now + 3 × 86,400,000 = now
            // + 259,200,000 ms.
            k.end = now + k.days * DAY;
            // The nation's treasury is held in NationData, so that data is marked dirty here. The
            // company side is marked dirty at the end of the method.
            d.setDirty();
            tellCompany(sp.getServer(), co, Msg.ok(Tr.f("%s accepte le contrat : %s (%s pax versés au trésor).",
                    n.officialName(), k.text, Math.round(k.price))));
        } else if (what == 1) {
            if (k.accepted) return fail(c, "Contrat déjà accepté : résiliez-le.");
            // Refusing deletes the proposal outright, which also frees one of the company's five
            // pending slots.
            co.contracts.remove(k);
            tellCompany(sp.getServer(), co, Msg.info(Tr.f("%s refuse le contrat : %s", n.officialName(), k.text)));
        } else {
            if (!k.accepted) return fail(c, "Ce contrat n'est pas en cours.");
            // Setting the end to now makes the contract count as ended everywhere. If pay runs
            // within the next 60 seconds, its end-of-contract notice fires for it too.
            k.end = now;                                  // résiliation : fin immédiate, sans remboursement
            tellCompany(sp.getServer(), co, Msg.info(Tr.f("%s résilie le contrat : %s", n.officialName(), k.text)));
        }
        // Reached only by the three successful paths, so failed answers leave the company data
        // unmarked.
        cs.setDirty();
        return ok(c, what == 0 ? "Contrat accepté." : what == 1 ? "Contrat refusé." : "Contrat résilié (sans remboursement).");
    }

    /** Entreprise et rôle d'un joueur, ou null s'il n'en a pas. */
    public static String label(MinecraftServer s, UUID u) {
        Companies.Company co = Companies.get(s).ofPlayer(u);
        // co.members.get(u) is the player's role. ofPlayer returned this company for u, and the
        // label is read from that role entry.
        return co == null ? null : co.name + " (" + Tr.f(co.members.get(u).label) + ")";
    }
}
