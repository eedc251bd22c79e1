/*
 * Serves the nation screen on the server: it turns client action packets into game changes and
 * sends back a full snapshot of the player's nation. onAction first hands most prefixed actions to
 * other services, which answer on their own. Every other action runs through handle, which checks
 * rank and calls the services; its message and error flag then travel into send, which returns a
 * fresh payload from build. build reads NationData and, for players with a nation, moves focus,
 * PP, research, commerce and treasury state forward before it copies them, so opening or
 * refreshing the screen changes saved state. notify reaches only members who are online.
 */
package fr.beltavan.territoires.network;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.command.NationCommands;
import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.commerce.Contract;
import fr.beltavan.territoires.commerce.Offer;
import fr.beltavan.territoires.commerce.Shipment;
import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.decision.DecisionDef;
import fr.beltavan.territoires.decision.DecisionRegistry;
import fr.beltavan.territoires.decision.DecisionService;
import fr.beltavan.territoires.diplo.CoalitionService;
import fr.beltavan.territoires.diplo.GuaranteeService;
import fr.beltavan.territoires.diplo.LetterService;
import fr.beltavan.territoires.diplo.LicenceService;
import fr.beltavan.territoires.diplo.Outcome;
import fr.beltavan.territoires.diplo.VassalService;
import fr.beltavan.territoires.focus.FocusDef;
import fr.beltavan.territoires.focus.FocusEffect;
import fr.beltavan.territoires.focus.FocusRegistry;
import fr.beltavan.territoires.focus.FocusService;
import fr.beltavan.territoires.focus.FocusTree;
import fr.beltavan.territoires.fret.FreightOrder;
import fr.beltavan.territoires.fret.FreightRun;
import fr.beltavan.territoires.nation.Coalitions;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.FoundingService;
import fr.beltavan.territoires.nation.Guarantees;
import fr.beltavan.territoires.nation.Mods;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.ParliamentService;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.nation.StateClaims;
import fr.beltavan.territoires.nation.Vassals;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.research.ResearchService;
import fr.beltavan.territoires.research.ResearchTree;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Pont serveur de l'écran de nation : lit l'état réel et exécute les
 * actions du joueur. La création et l'adhésion sont les seules actions
 * accessibles sans nation. */
public final class NationViewService {
    /**
     * The class holds only static methods, so it has no instances.
     */
    private NationViewService() {}

    /** Une commande de fret de ce contrat attend-elle le chargement côté nation ? */
    private static boolean pendingFor(NationData d, Contract c, UUID nation) {
        // Scans every freight order in turn and returns true at the first one that belongs to this
        // contract, ships from the given nation and is still in ATTENTE status. Orders for the
        // same contract that ship the other way, or that have left ATTENTE, do not count. The
        // commerce tab uses this to mark contract rows whose outgoing load still waits at the
        // dock.
        for (FreightOrder o : d.orders())
            if (c.id.equals(o.contract) && o.from.equals(nation)
                    && o.status == FreightOrder.Status.ATTENTE) return true;
        return false;
    }

    /**
     * Entry point for every NationActionPayload. Each prefixed branch below returns at once, so
     * the service it calls must answer the player itself; only actions that reach the end lead to
     * a rebuilt nation screen.
     */
    public static void onAction(NationActionPayload p, IPayloadContext ctx) {
        // Silently ignores a context whose player is not a ServerPlayer, because every later step
        // needs the server-side player.
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (p.action().equals("meteo")) {
            fr.beltavan.territoires.meteo.MeteoService.sendReport(sp);
            return;
        }
        // Routing looks only at the action prefix and does not check nation membership here; each
        // delegated service applies its own rules. The prefixes do not overlap, so the order of
        // these tests does not change which service runs.
        if (p.action().startsWith("calc_") || p.action().startsWith("grav_")) {
            fr.beltavan.territoires.machine.MachineService.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("event_")) {
            fr.beltavan.territoires.evenement.Evenements.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("atm_")) {
            fr.beltavan.territoires.machine.AtmService.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("market_")) {
            fr.beltavan.territoires.commerce.MarketService.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("deliv_")) {
            fr.beltavan.territoires.fret.HandDelivery.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("parcel_")) {
            fr.beltavan.territoires.parcel.ParcelService.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("garage_")) {
            fr.beltavan.territoires.garage.GarageService.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("car_")) {
            fr.beltavan.territoires.concession.ConcessionService.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("flag_")) {
            fr.beltavan.territoires.registry.FlagBlockEntity.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("fret_")) {
            fr.beltavan.territoires.fret.FreightView.handle(sp, p.action(), p.arg());
            return;
        }
        // "view" and "refresh" change nothing and carry an empty success message. Only "view" sets
        // the open flag, so a refresh updates a screen that is already open. Every other action
        // goes through handle, and its result is sent back on the same tab whether it failed or
        // not, so the screen always shows the state after the attempt.
        boolean passive = p.action().equals("view") || p.action().equals("refresh");
        Result r = passive ? Result.ok("") : handle(sp, p.action(), p.arg());
        send(sp, p.tab(), p.action().equals("view"), r.message(), r.error());
    }

    /** Envoie l'écran de nation au joueur. */
    public static void send(ServerPlayer sp, int tab, boolean open,
                            String message, boolean error) {
        // A client without the payload channel gets a chat error instead of a packet it could not
        // decode.
        if (!sp.connection.hasChannel(NationViewPayload.TYPE)) {
            sp.sendSystemMessage(fr.beltavan.territoires.util.Msg.error(
                    "Les écrans de nation nécessitent le mod Pax Imperia Territoires côté client."));
            return;
        }
        // Builds a full payload each time, with no diff against earlier views.
        PacketDistributor.sendToPlayer(sp, build(sp, tab, open, message, error));
    }

    static NationViewPayload build(ServerPlayer sp, int tab, boolean open,
                                   String message, boolean error) {
        // build produces one of two shapes: players without a nation get the founding choices,
        // their invite, their wallet and the world map, and members get the full nation screen.
        // The single timestamp read below goes to most helpers so their countdowns agree.
        MinecraftServer server = sp.getServer();
        NationData d = NationData.get(server);
        long now = System.currentTimeMillis();
        Nation n = d.ofPlayer(sp.getUUID());

        List<NationViewPayload.CountryChoice> choices = new ArrayList<>();
        List<NationViewPayload.InviteEntry> invites = new ArrayList<>();
        // Without a nation, the player sees one CountryChoice per registered country that passes
        // the filter below.
        if (n == null) {
            for (CountryDef c : CountryRegistry.all()) {
                // When state data is loaded, a main country with no states is skipped; secondary
                // countries are always listed. When state data is not loaded, every country is
                // listed.
                if (fr.beltavan.territoires.etats.Etats.estCharge()
                        && !c.secondary()
                        && fr.beltavan.territoires.etats.Etats.get().etatsDuPays(c.id()).isEmpty()) continue;
                List<String> names = new ArrayList<>();
                List<Integer> colors = new ArrayList<>();
                // Builds two parallel lists with one entry per RegimeType in enum order. A regime
                // the country cannot found gets an empty name but still a color, so the client can
                // read both lists by regime ordinal.
                for (RegimeType r : RegimeType.values()) {
                    names.add(c.canFound(r) ? c.regime(r).officialName() : "");
                    colors.add(c.regime(r).color());
                }
                // ex is the nation already holding this country. When it exists, the choice is
                // marked taken and shows that nation's members, leader, regime, name, flag and
                // color. Otherwise those fields are zero or empty.
                Nation ex = d.byCountry(c.id());
                String note = "", start = "";
                // Only secondary countries get this note. The doubled %% becomes a literal percent
                // sign after formatting, and the parent's raw id stands in for its name when the
                // parent is not registered.
                if (c.secondary()) {
                    fr.beltavan.territoires.country.CountryDef parent =
                            fr.beltavan.territoires.country.CountryRegistry.get(c.parent());
                    note = fr.beltavan.territoires.util.Tr.f(
                            "Pays secondaire : ses %s États sont aussi ceux de %s, qui les garde. "
                                    + "Vous ne prenez que des États libres, revendications +25 %%.",
                            c.homeStates().size(), parent == null ? c.parent() : parent.name());
                }
                // The start state is worked out only for untaken countries while state data is
                // loaded. A negative result shows "-". Zero, or the country's capital state,
                // leaves the text empty. Any other id shows that state's name: for example,
                // startState 12 with capital 7 shows state 12's name.
                if (ex == null && fr.beltavan.territoires.etats.Etats.estCharge()) {
                    int st = fr.beltavan.territoires.nation.FoundingService.startState(d, c);
                    int cap = fr.beltavan.territoires.nation.NationData.countryCapitalState(c);
                    if (st < 0) start = "-";
                    else if (st > 0 && st != cap)
                        start = fr.beltavan.territoires.etats.Etats.get().parId(st).nom();
                }
                // The flag key is the country id, an underscore and the default regime's id. The
                // default regime's ordinal tells the client which entry of the parallel lists to
                // preselect.
                choices.add(new NationViewPayload.CountryChoice(
                        c.id(), c.name(), c.regime(c.defaultRegime()).color(),
                        c.id() + "_" + c.defaultRegime().id, ex != null,
                        c.capital().defined() ? c.capital().name() : "",
                        names, colors, c.defaultRegime().ordinal(),
                        ex == null ? 0 : ex.members.size(),
                        ex == null ? "" : ex.leaderName(),
                        ex == null ? "" : ex.regime.label,
                        ex == null ? "" : ex.officialName(),
                        ex == null ? "" : ex.flagKey(),
                        ex == null ? 0 : ex.color(), note, start));
            }
            // At most one invite is shown: the nation whose id NationCommands holds for this
            // player. No entry is added when byId finds no nation.
            Nation inv = d.byId(NationCommands.inviteFor(sp.getUUID()));
            if (inv != null) {
                invites.add(new NationViewPayload.InviteEntry(inv.countryId, inv.officialName(),
                        inv.color(), inv.flagKey()));
            }
            // The no-nation payload fills nation fields with zeros, empty strings and EMPTY views,
            // but still carries the real wallet balance, the PP ceiling from Config and the full
            // world relation list.
            return new NationViewPayload(tab, open, false, choices, invites,
                    "", "", "", 0, "", 0, "", "", 0, 0, 0, 0, Config.get(Config.PP_MAX),
                    List.of(), List.of(), "", 0L, 0L, now, List.of(), List.of(), 0, 0,
                    NationViewPayload.ResearchView.EMPTY, NationViewPayload.CommerceView.EMPTY,
                    0, NationViewPayload.ParliamentView.EMPTY, List.of(), "", 0, 0, "", false,
                    new NationViewPayload.EconomyView(fr.beltavan.territoires.commerce.Wallet.balance(d, sp.getUUID()),
                            0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 1, 0, 0, false,
                            0, 0, 0),
                    world(d), NationViewPayload.DiploExtra.EMPTY, false,
                    message, error);
        }

        // Checking focus completion on every build means that opening the screen can finish a
        // focus and announce it to the server. It runs before updatePp and before the focus nodes
        // are built, so both already reflect the finished focus.
        FocusTree tree = FocusRegistry.treeFor(n.countryId);
        FocusDef done = FocusService.checkCompletion(d, n, tree, now);
        if (done != null) fr.beltavan.territoires.event.NationTicker.announceFocus(server, n, done);
        // Brings stored PP up to now before the value is copied into the payload.
        n.updatePp(now);

        // One entry per member, with the rank ordinal and whether the player is online at this
        // moment.
        List<NationViewPayload.MemberEntry> members = new ArrayList<>();
        n.members.forEach((uuid, name) -> members.add(new NationViewPayload.MemberEntry(
                uuid.toString(), name, n.rankOf(uuid).ordinal(),
                server.getPlayerList().getPlayer(uuid) != null)));
        // Higher rank ordinals come first, then names in case-insensitive order. For example,
        // ranks 2, 0 and 0 named "zed", "bob" and "Alice" sort as zed, Alice, bob.
        members.sort((a, b) -> b.rank() != a.rank()
                ? b.rank() - a.rank() : a.name().compareToIgnoreCase(b.name()));

        // Ideas and modifiers are merged into one list. A modifier that a focus linked to an idea
        // appears on that idea's line; every other non-zero modifier gets its own "Effet" line.
        List<NationViewPayload.IdeaEntry> ideas = new ArrayList<>();
        // Focus qui ont fait une idée : leurs modificateurs s'affichent avec elle
        Map<String, List<String>> ideaMods = new HashMap<>();
        // shownMods makes sure each modifier key is described once, even when several ideas list
        // it.
        Set<String> shownMods = new HashSet<>();
        // For each focus in the tree, the name of its idea effect (the last one if there are
        // several) becomes a key that collects the keys of all of that focus's "mod" effects.
        // Focuses without an idea effect add nothing.
        for (FocusDef f : tree.nodes) {
            String idea = null;
            for (FocusEffect e : f.effects())
                if (e.type().equals("idea")) idea = e.name();
            if (idea == null) continue;
            for (FocusEffect e : f.effects())
                if (e.type().equals("mod"))
                    ideaMods.computeIfAbsent(idea, k -> new ArrayList<>()).add(e.value());
        }
        // Each held idea shows the guard name for the regime instead of its key when the "garde"
        // modifier is positive and Mods says the key is a guard idea. Its text lists the nation's
        // current totals for its linked modifiers, skipping zero ones and ones already shown. When
        // none remain, the idea's stored text v is used.
        n.ideas.forEach((k, v) -> {
            String name = n.mod("garde") > 0 && Mods.isGuardIdea(k) ? Mods.guardName(n.regime) : k;
            List<String> parts = new ArrayList<>();
            for (String key : ideaMods.getOrDefault(k, List.of()))
                if (n.mod(key) != 0 && shownMods.add(key)) parts.add(Mods.describe(key, n.mod(key)));
            ideas.add(new NationViewPayload.IdeaEntry(name,
                    parts.isEmpty() ? v : String.join(" · ", parts)));
        });
        // Modificateurs sans idée derrière
        n.mods.forEach((k, v) -> {
            if (v != 0 && !shownMods.contains(k))
                ideas.add(new NationViewPayload.IdeaEntry("Effet", Mods.describe(k, v)));
        });

        // The research tree is loaded here only so that FocusService.detail can describe focus
        // requirements that involve technologies.
        ResearchTree rtree = ResearchRegistry.treeFor(n.countryId);
        // The parliament tally gives a vote count per focus, and myFocusVote, empty when the
        // player has not voted, lets the node for this player's vote be marked.
        ParliamentService.Tally ftally = ParliamentService.focusTally(n, tree);
        String myFocusVote = n.parliament.focusVotes.getOrDefault(sp.getUUID(), "");
        List<NationViewPayload.FocusNode> nodes = new ArrayList<>();
        // Hidden focuses are left out completely, so the client never learns about them. Each node
        // carries its state ordinal, its effect descriptions, its prerequisites and exclusions,
        // and its vote count.
        for (FocusDef f : tree.nodes) {
            if (FocusService.hidden(n, f)) continue;
            List<String> fx = new ArrayList<>();
            f.effects().forEach(e -> fx.add(e.describe()));
            nodes.add(new NationViewPayload.FocusNode(f.id(), f.name(), f.description(),
                    f.branch(), f.x(), f.y(), f.cost(), f.durationText(),
                    FocusService.state(n, tree, f).ordinal(), fx, f.requires(),
                    f.requiresAny(), f.exclusive(),
                    FocusService.detail(n, f, rtree), ftally.counts().getOrDefault(f.id(), 0),
                    f.id().equals(myFocusVote)));
        }

        // Each other nation gets one DiploEntry seen from this nation's side; the nation itself is
        // skipped.
        Diplomacy dip = d.diplomacy();
        List<NationViewPayload.DiploEntry> diplo = new ArrayList<>();
        for (Nation o : d.all()) {
            if (o.id.equals(n.id)) continue;
            Diplomacy.Proposal in = dip.proposal(o.id, n.id);
            Diplomacy.Proposal out = dip.proposal(n.id, o.id);
            // Proposals in each direction pass through proposalCode. Embargoes are sent in both
            // directions. The war field is -1 without a war, otherwise the milliseconds until the
            // war's start clamped at 0. The war cost is -1 when war is disabled in Config. Cession
            // rows include the cedable states only when the viewer is the chief.
            diplo.add(new NationViewPayload.DiploEntry(
                    o.id.toString(), o.officialName(), o.color(), o.flagKey(),
                    o.regime.label, o.leaderName(), o.members.size(), o.states.size(),
                    dip.relation(n.id, o.id).ordinal(), proposalCode(in),
                    proposalCode(out), d.embargo(n.id, o.id), d.embargo(o.id, n.id),
                    dip.war(n.id, o.id) == null ? -1
                            : Math.max(0, dip.war(n.id, o.id).startsAt() - System.currentTimeMillis()),
                    Config.get(Config.WAR_ENABLED) ? Config.get(Config.WAR_COST) : -1,
                    cessionRows(d, n, o, n.rankOf(sp.getUUID()) == fr.beltavan.territoires.nation.Rank.CHEF)));
        }
        // Propositions reçues d'abord : elles attendent une réponse
        diplo.sort((a, b) -> Integer.compare(b.incoming(), a.incoming()) != 0
                ? Integer.compare(b.incoming(), a.incoming())
                : a.name().compareTo(b.name()));

        // The capital line reads "Aucune" when the nation has no capital or its position cannot be
        // found; otherwise it gives the state name and the X and Z of the capital.
        BlockPos cpos = n.hasCapital ? FoundingService.capitalPos(n) : null;
        String capital = cpos == null ? "Aucune"
                : StateClaims.stateName(n.capitalState)
                        + " · X " + cpos.getX() + " · Z " + cpos.getZ();
        // Java evaluates these arguments left to right. research ticks research and announces
        // completions, commerce ticks contracts and purges the Bourse, and money recomputes and
        // settles the treasury before moneyDetail reads its breakdown and before economy is built.
        return new NationViewPayload(tab, open, true, choices, invites,
                n.officialName(), n.shortName(), n.regime.label, n.color(), n.flagKey(),
                n.rankOf(sp.getUUID()).ordinal(), n.leaderName(), capital,
                n.states.size(), d.maxStates(n), n.pp, n.ppRate(),
                Config.get(Config.PP_MAX), members, ideas, n.currentFocus, n.focusStart,
                n.focusEnd, now, nodes, diplo, Config.get(Config.ALLIANCE_COST),
                Config.get(Config.PACT_COST), research(server, d, n, now, sp.getUUID()),
                commerce(sp, d, n, now), NationData.capStates(n),
                parliament(sp, d, n, tree, rtree, now), decisions(d, n, tree),
                ppDetail(n, now), money(n, now)[0], n.moneyRate, moneyDetail(n),
                !fr.beltavan.territoires.commerce.Money.banks(n).isEmpty(),
                economy(d, n, sp.getUUID(), now), world(d), extra(d, n, sp.getUUID()), n.allowTnt, message, error);
    }

    /**
     * Builds the extra diplomacy data: coalitions, calls to honor, guarantees, union and vassal
     * links packed into strings, letters, leases and technologies that can be leased.
     */
    static NationViewPayload.DiploExtra extra(NationData d, Nation n, UUID me) {
        Coalitions co = d.diplomacy().coalitions();
        List<NationViewPayload.CoalitionView> list = new ArrayList<>();
        // Every coalition in the world is listed. Members whose nation no longer resolves are
        // dropped, and pending invites are shown only to nations that belong to that coalition.
        for (Coalitions.Coalition c : co.all()) {
            List<NationViewPayload.CoalMember> mem = new ArrayList<>();
            List<NationViewPayload.CoalMember> inv = new ArrayList<>();
            for (UUID u : c.members) {
                Nation m = d.byId(u);
                if (m != null) mem.add(new NationViewPayload.CoalMember(
                        m.id.toString(), m.officialName(), m.flagKey(), m.color()));
            }
            if (c.members.contains(n.id)) {
                for (UUID u : c.invites.keySet()) {
                    Nation m = d.byId(u);
                    if (m != null) inv.add(new NationViewPayload.CoalMember(
                            m.id.toString(), m.officialName(), m.flagKey(), m.color()));
                }
            }
            list.add(new NationViewPayload.CoalitionView(c.id.toString(), c.name, c.color,
                    c.founder.toString(), mem, inv));
        }
        // mine is null when the nation is in no coalition. Invites name the founder's nation, or
        // "?" when the founder no longer exists.
        Coalitions.Coalition mine = co.of(n.id);
        List<NationViewPayload.CoalInvite> invites = new ArrayList<>();
        for (Coalitions.Coalition c : co.invitedTo(n.id)) {
            Nation f = d.byId(c.founder);
            invites.add(new NationViewPayload.CoalInvite(c.id.toString(), c.name,
                    c.founder.toString(), f == null ? "?" : f.officialName()));
        }
        List<NationViewPayload.CoalCall> calls = new ArrayList<>();
        // Coalition calls are gathered only for a coalition member and carry kind 0. Guarantee
        // calls added below go into the same list with kind 1, or 2 when the guarantee is part of
        // a union, so the client tells them apart by that last number.
        if (mine != null) {
            for (Coalitions.Call k : co.openCalls(mine, n.id, d.diplomacy())) {
                Nation a = d.byId(k.aggressor()), v = d.byId(k.victim());
                if (a != null && v != null) calls.add(new NationViewPayload.CoalCall(
                        a.id.toString(), a.officialName(), v.officialName(),
                        v.id.toString(), 0));
            }
        }
        // Garanties : appels à honorer et propositions
        Guarantees gs = d.diplomacy().guarantees();
        // A guarantee call is skipped when its aggressor or victim no longer resolves. g may be
        // null, in which case the call gets kind 1.
        for (Guarantees.Call k : gs.openCalls(n.id, d.diplomacy())) {
            Nation a = d.byId(k.aggressor()), v = d.byId(k.victim());
            Guarantees.Guarantee g = gs.find(n.id, k.victim());
            if (a != null && v != null) calls.add(new NationViewPayload.CoalCall(
                    a.id.toString(), a.officialName(), v.officialName(), v.id.toString(),
                    g != null && g.union() ? 2 : 1));
        }
        // Lists every guarantee in the world, not only this nation's, so the client can show the
        // whole network.
        List<NationViewPayload.GuarView> guars = new ArrayList<>();
        for (Guarantees.Guarantee g : gs.all()) {
            Nation a = d.byId(g.guarantor()), b = d.byId(g.protege());
            if (a != null && b != null) guars.add(new NationViewPayload.GuarView(
                    a.id.toString(), a.officialName(), b.id.toString(), b.officialName(), g.union()));
        }
        // unionProps packs several kinds of text into one list. "from|to" marks guarantee
        // proposals involving this nation, "union|otherId" marks its union, and "vas:" entries
        // carry vassal offers, its overlord, its puppets and the tribute percentage. Any change to
        // these formats must be matched where the client splits them.
        List<String> unionProps = new ArrayList<>();
        for (Guarantees.Proposal p : gs.proposals())
            if (p.from().equals(n.id) || p.to().equals(n.id))
                unionProps.add(p.from() + "|" + p.to());
        // Lists the id of every nation that GuaranteeService.canProposeUnion accepts for this
        // nation.
        List<String> unionTargets = new ArrayList<>();
        for (Nation o : d.all())
            if (GuaranteeService.canProposeUnion(n, o)) unionTargets.add(o.id.toString());
        Guarantees.Union myUnion = gs.unionOf(n.id);
        if (myUnion != null) unionProps.add("union|" + myUnion.other(n.id));
        // Suzerain et fantoches : ajoutés à unionProps avec le préfixe « vas: »
        Vassals vs = d.diplomacy().vassals();
        for (Vassals.Offer o : vs.offers())
            if (o.involves(n.id))
                unionProps.add("vas:offer:" + o.from() + ":" + o.to() + ":" + o.kind() + ":" + o.big());
        UUID ov = vs.overlord(n.id);
        if (ov != null) unionProps.add("vas:overlord:" + ov);
        for (UUID p : vs.puppetsOf(n.id)) unionProps.add("vas:puppet:" + p);
        // The tribute entry is added every time, even when the nation has no vassal link, so the
        // client always receives the percentage.
        unionProps.add("vas:tribute:" + Config.get(Config.PUPPET_TRIBUTE_PCT));
        List<NationViewPayload.LetterView> letters = new ArrayList<>();
        // Only ministers and higher ranks see letters; for others the list stays empty and the
        // unread count sent below is 0.
        boolean reader = n.atLeast(me, fr.beltavan.territoires.nation.Rank.MINISTRE);
        if (reader) {
            for (fr.beltavan.territoires.nation.Letters.Letter l : d.letters().of(n.id)) {
                // A letter is flagged unread only when it came from another nation and is not
                // marked read for this one. The following flag marks letters this nation sent.
                letters.add(new NationViewPayload.LetterView(l.id().toString(),
                        l.from().toString(), l.fromName(),
                        l.to() == null ? "" : l.to().toString(), l.toName(), l.signer(),
                        l.subject(), l.body(), l.at(), !l.from().equals(n.id)
                        && !d.letters().isRead(n.id, l.id()), l.from().equals(n.id),
                        l.replyTo() == null ? "" : l.replyTo().toString()));
            }
        }
        // A lease shows when it involves this nation. out means this nation is the lender, and the
        // counterpart's id is taken from the other end. The time until the next payment is sent
        // only for active leases and is 0 otherwise.
        List<NationViewPayload.LeaseView> leases = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (fr.beltavan.territoires.nation.Leases.Lease l : d.leases().all()) {
            if (!l.involves(n.id)) continue;
            boolean out = l.from.equals(n.id);
            leases.add(new NationViewPayload.LeaseView(l.id.toString(),
                    (out ? l.to : l.from).toString(), l.tech,
                    fr.beltavan.territoires.diplo.LicenceService.techName(d.byId(l.from), l.tech),
                    l.price, l.active, out, l.active ? l.nextPay - now : 0));
        }
        // Technologies à prêter : recherchées par la nation, pas obtenues sous licence
        List<NationViewPayload.TechOption> leasable = new ArrayList<>();
        // Technologies researched by the nation itself are offered for lease; ones held under
        // licence are left out. LicenceService.leasable decides whether each can be leased now.
        // The list is sorted by generation, then by name.
        ResearchTree tree = fr.beltavan.territoires.research.ResearchRegistry.treeFor(n.countryId);
        for (String id : n.researchDone) {
            fr.beltavan.territoires.research.ResearchDef t = tree.get(id);
            if (t != null && !n.licensedTechs.contains(id))
                leasable.add(new NationViewPayload.TechOption(id, t.name(), t.gen(),
                        fr.beltavan.territoires.diplo.LicenceService.leasable(n, id)));
        }
        leasable.sort(java.util.Comparator.comparingInt(NationViewPayload.TechOption::gen)
                .thenComparing(NationViewPayload.TechOption::name));
        // The lease cycle length is sent as display text with " h" appended.
        String cycle = fr.beltavan.territoires.diplo.LicenceService.cycleText() + " h";
        return new NationViewPayload.DiploExtra(list, mine == null ? "" : mine.id.toString(),
                mine != null && mine.founder.equals(n.id), invites, calls,
                letters, reader ? d.letters().unread(n.id) : 0,
                Config.get(Config.COALITION_COST), Config.get(Config.COALITION_MAX), leases,
                leasable, cycle,
                guars, unionProps, unionTargets, Config.get(Config.GUARANTEE_COST),
                n.id.toString());
    }

    /**
     * Builds the world map's relation lines between every pair of nations, sorted by official name
     * so the output order stays the same between calls.
     */
    static List<NationViewPayload.WorldRelation> world(NationData d) {
        List<Nation> all = new ArrayList<>(d.all());
        all.sort(java.util.Comparator.comparing(Nation::officialName));
        List<NationViewPayload.WorldRelation> out = new ArrayList<>();
        Diplomacy dip = d.diplomacy();
        // Walks all ordered pairs, which is quadratic in the number of nations. Alliances, pacts
        // and wars are emitted once per pair, only when i < j. RIVAL is emitted for each ordered
        // pair where relation returns it, so it can appear in both directions. Relations of other
        // kinds draw nothing here.
        for (int i = 0; i < all.size(); i++) for (int j = 0; j < all.size(); j++) {
            if (i == j) continue;
            Nation a = all.get(i), b = all.get(j);
            Diplomacy.Relation r = dip.relation(a.id, b.id);
            boolean pairType = r == Diplomacy.Relation.ALLIANCE || r == Diplomacy.Relation.PACTE
                    || r == Diplomacy.Relation.GUERRE;
            // Les alliances dans une coalition ou entre suzerain et fantoche ne sont pas dessinées
            if (r == Diplomacy.Relation.ALLIANCE && dip.coalitions().together(a.id, b.id)) continue;
            if (r == Diplomacy.Relation.ALLIANCE && dip.vassals().linked(a.id, b.id)) continue;
            if (pairType ? i < j : r == Diplomacy.Relation.RIVAL)
                out.add(new NationViewPayload.WorldRelation(r.ordinal(),
                        a.shortName(), a.flagKey(), a.color(),
                        b.shortName(), b.flagKey(), b.color()));
        }
        // Unions (code 100)
        Guarantees gs = dip.guarantees();
        // Each union is drawn once with code 100, from the proposer to the acceptor; unions whose
        // nations no longer resolve are skipped.
        for (Guarantees.Union u : gs.unions()) {
            Nation a = d.byId(u.proposer()), b = d.byId(u.acceptor());
            if (a != null && b != null) out.add(new NationViewPayload.WorldRelation(
                    100, a.shortName(), a.flagKey(), a.color(),
                    b.shortName(), b.flagKey(), b.color()));
        }
        // Suzerain → fantoche (code 102), quelle que soit leur relation
        for (Map.Entry<UUID, Vassals.Puppet> en : dip.vassals().all().entrySet()) {
            // The vassal map is keyed by puppet id, so each puppet is drawn once with code 102
            // from its overlord.
            Nation a = d.byId(en.getValue().overlord()), b = d.byId(en.getKey());
            if (a != null && b != null) out.add(new NationViewPayload.WorldRelation(
                    102, a.shortName(), a.flagKey(), a.color(),
                    b.shortName(), b.flagKey(), b.color()));
        }
        // Plain guarantees get code 101 from guarantor to protégé. Guarantees that belong to a
        // union are skipped because the union line with code 100 already covers them.
        for (Guarantees.Guarantee g : gs.all()) {
            if (g.union()) continue;
            Nation a = d.byId(g.guarantor()), b = d.byId(g.protege());
            if (a != null && b != null) out.add(new NationViewPayload.WorldRelation(
                    101, a.shortName(), a.flagKey(), a.color(),
                    b.shortName(), b.flagKey(), b.color()));
        }
        return out;
    }

    /** Lignes « code|état|nom|prix » des cessions entre n et o : offres en
     *  cours (1, 2, 4, 5), États que le chef peut céder (3) et États
     *  revendicables chez o (0). Jamais la capitale. */
    static List<String> cessionRows(NationData d, Nation n, Nation o) {
        // Passes chief as false, so this overload never lists code 3 rows.
        return cessionRows(d, n, o, false);
    }

    /**
     * Each row reads "code|stateId|name|price". The list stays empty when state data is not
     * loaded, since the state names come from it.
     */
    static List<String> cessionRows(NationData d, Nation n, Nation o, boolean chief) {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        fr.beltavan.territoires.etats.Etats g = fr.beltavan.territoires.etats.Etats
                .estCharge() ? fr.beltavan.territoires.etats.Etats.get() : null;
        if (g == null) return out;
        // Codes are seen from n's side. Offers made by the seller give 4 when n sells to o and 5
        // when o sells to n. Offers made by the buyer give 2 when o wants to buy from n and 1 when
        // n wants to buy from o. Offers whose state is unknown are skipped.
        for (fr.beltavan.territoires.nation.Cessions.Offer off : d.cessions().all(now)) {
            fr.beltavan.territoires.etats.Etat e = g.parId(off.state());
            if (e == null) continue;
            if (off.fromSeller()) {
                if (off.seller().equals(n.id) && off.buyer().equals(o.id))
                    out.add("4|" + off.state() + "|" + e.nom() + "|" + off.price());
                if (off.seller().equals(o.id) && off.buyer().equals(n.id))
                    out.add("5|" + off.state() + "|" + e.nom() + "|" + off.price());
            } else {
                if (off.buyer().equals(o.id) && off.seller().equals(n.id))
                    out.add("2|" + off.state() + "|" + e.nom() + "|" + off.price());
                if (off.buyer().equals(n.id) && off.seller().equals(o.id))
                    out.add("1|" + off.state() + "|" + e.nom() + "|" + off.price());
            }
        }
        // États que le chef peut céder hors guerre, rivalité et hostilité :
        // les plus proches de la capitale de l'autre d'abord, jamais la capitale, 20 au plus
        Diplomacy.Relation rel =
                d.diplomacy().relation(n.id, o.id);
        // States are offered for cession only to the chief, only when the nation owns more than
        // one state (the capital is never listed, so one state leaves nothing), and only when the
        // relation with o is not war, rivalry or hostility.
        if (chief && n.states.size() > 1
                && rel != Diplomacy.Relation.GUERRE
                && rel != Diplomacy.Relation.RIVAL
                && rel != Diplomacy.Relation.HOSTILE) {
            // When o has no capital position, the list keeps the order in which n.states is
            // iterated.
            BlockPos oc = FoundingService.capitalPos(o);
            List<fr.beltavan.territoires.etats.Etat> mine = new ArrayList<>();
            for (int sid : n.states) {
                fr.beltavan.territoires.etats.Etat e = g.parId(sid);
                if (e == null || sid == n.capitalState) continue;
                // States that already have a cession entry for o are left out, so the same state
                // is not offered twice.
                if (d.cessions().find(o.id, sid) != null) continue;
                mine.add(e);
            }
            // Sorts by squared distance from each state's capital to o's capital; skipping the
            // square root keeps the same order. For example, a state at (100, 0) against a capital
            // at (40, 80) gives 60² + 80² = 10000.
            if (oc != null) mine.sort(java.util.Comparator.comparingDouble(e -> {
                double dx = e.capitaleX() - oc.getX(), dz = e.capitaleZ() - oc.getZ();
                return dx * dx + dz * dz;
            }));
            // Emits at most the 20 closest states, with price 0.
            for (int i = 0; i < Math.min(20, mine.size()); i++) {
                out.add("3|" + mine.get(i).id() + "|" + mine.get(i).nom() + "|0");
            }
        }
        // États revendicables chez l'autre : seulement avec « cession_etats »
        if (!n.unlocks.contains("cession_etats")) return out;
        // Candidates are o's states, except its capital, that n has origin in or a claim right to,
        // leaving out states that already have a cession entry for n. They are sorted by squared
        // distance to n's capital when n has one, and at most 12 are emitted as code 0.
        BlockPos cap = FoundingService.capitalPos(n);
        List<fr.beltavan.territoires.etats.Etat> cands = new ArrayList<>();
        for (int sid : o.states) {
            fr.beltavan.territoires.etats.Etat e = g.parId(sid);
            if (e == null) continue;
            if (sid == o.capitalState) continue; // sa capitale ne se cède pas
            if (d.cessions().find(n.id, sid) != null) continue;
            if (NationData.isOrigin(n, e) || n.hasClaimRight(e.paysMod(), e.nom()))
                cands.add(e);
        }
        if (cap != null) cands.sort(java.util.Comparator.comparingDouble(e -> {
            double dx = e.capitaleX() - cap.getX(), dz = e.capitaleZ() - cap.getZ();
            return dx * dx + dz * dz;
        }));
        for (int i = 0; i < Math.min(12, cands.size()); i++) {
            out.add("0|" + cands.get(i).id() + "|" + cands.get(i).nom() + "|0");
        }
        return out;
    }

    /**
     * next is the time until the next payday: 0 before the first payday, otherwise clamped at 0.
     * For example, lastPayday 1,000,000, period 3,600,000 and now 4,000,000 give 600,000 ms. The
     * other fields are Wallet values, Config ceilings and merchant fleet timers.
     */
    private static NationViewPayload.EconomyView economy(NationData d, Nation n, UUID me, long now) {
        long next = n.lastPayday == 0 ? 0
                : Math.max(0, n.lastPayday + fr.beltavan.territoires.commerce.Wallet.period() - now);
        return new NationViewPayload.EconomyView(
                fr.beltavan.territoires.commerce.Wallet.balance(d, me),
                fr.beltavan.territoires.commerce.Wallet.salaryOf(n, me), next,
                fr.beltavan.territoires.commerce.Wallet.citizenWage(n), n.incomeTax,
                Math.max(0, fr.beltavan.territoires.commerce.Wallet.decreeReadyAt(n) - now),
                fr.beltavan.territoires.commerce.Wallet.payroll(n),
                Config.get(Config.SALARY_CHIEF), Config.get(Config.SALARY_MINISTER),
                Config.get(Config.SALARY_DEPUTY), Config.get(Config.MIN_WAGE_MAX),
                Config.get(Config.INCOME_TAX_MAX), Config.get(Config.ECONOMY_DECREE_COST),
                Config.get(Config.CITIZEN_AID), n.fiscalLevel,
                fr.beltavan.territoires.commerce.MerchantFleet.readyIn(n, now),
                fr.beltavan.territoires.commerce.MerchantFleet.activeFor(n, now),
                n.fleetCargoGiven,
                Config.get(Config.FLEET_COST_PP), Config.get(Config.FLEET_COST_PAX),
                Config.get(Config.FLEET_BONUS_PCT));
    }

    /**
     * Recompute and settle change the nation's treasury, so this must run before anything reads
     * it. The single value comes back wrapped in an array.
     */
    private static double[] money(Nation n, long now) {
        fr.beltavan.territoires.commerce.Money.recompute(n);
        fr.beltavan.territoires.commerce.Money.settle(n, now);
        return new double[] { n.treasury };
    }

    /**
     * Builds the treasury tooltip from Money.breakdown. The indices used map to the labels in the
     * format strings: 0 taxes, 4 active citizens, 1 foreign states, 3 and 2 stored weapons, 9 and
     * 8 vehicles out, 11 and 10 garaged vehicles, 7 and 6 calculators, 5 debt interest.
     */
    private static String moneyDetail(Nation n) {
        double[] b = fr.beltavan.territoires.commerce.Money.breakdown(n);
        // Clamps the fiscal level to 0..3 before indexing FISCAL_LABEL: 5 becomes 3 and -1 becomes
        // 0.
        int fl = Math.max(0, Math.min(3, n.fiscalLevel));
        StringBuilder sb = new StringBuilder();
        sb.append(fr.beltavan.territoires.util.Tr.f(
                "Impôts +%s/h (États et %s citoyens actifs, fiscalité %s)", fmt0(b[0]), (int) b[4],
                fr.beltavan.territoires.commerce.Money.FISCAL_LABEL[fl].toLowerCase()));
        sb.append(fr.beltavan.territoires.util.Tr.f(
                " · États étrangers −%s/h · armes stockées (%s) −%s/h",
                fmt0(b[1]), (int) b[3], fmt0(b[2])));
        sb.append(fr.beltavan.territoires.util.Tr.f(
                " · véhicules sortis (%s) −%s/h · au garage (%s) −%s/h · Calculateurs (%s) −%s/h",
                (int) b[9], fmt0(b[8]), (int) b[11], fmt0(b[10]), (int) b[7], fmt0(b[6])));
        // Debt interest appears only when it is above zero, and the debt advice goes on its own
        // line only while the nation is in debt.
        if (b[5] > 0) sb.append(fr.beltavan.territoires.util.Tr.f(
                " · intérêts de la dette −%s/h", fmt0(b[5])));
        sb.append(fr.beltavan.territoires.util.Tr.f(
                " · douane : chaque livraison rapporte"));
        if (n.inDebt()) sb.append("\n").append(fr.beltavan.territoires.util.Tr.f(
                "En dette : intérêts chaque heure et PP divisée par deux. Vendez, réduisez "
                        + "l'armée, rendez des États étrangers ou montez les impôts."));
        return sb.toString();
    }

    /**
     * Rebuilds the PP rate tooltip from its parts: the Config base, bonuses from ideas and
     * focuses, the parliament bonus while it is active, and a world event bonus while it lasts.
     * Parts that are zero are left out.
     */
    private static String ppDetail(Nation n, long now) {
        double base = Config.get(Config.PP_PER_HOUR);
        double parl = n.parliamentActive() ? Config.get(Config.PARLIAMENT_PP) : 0;
        StringBuilder sb = new StringBuilder();
        sb.append(fr.beltavan.territoires.util.Tr.f("Gain : base +%s/h", fmt(base)));
        if (n.ppRateBonus > 0)
            sb.append(fr.beltavan.territoires.util.Tr.f(" · idées et focus +%s/h", fmt(n.ppRateBonus)));
        if (parl > 0)
            sb.append(fr.beltavan.territoires.util.Tr.f(" · Parlement +%s/h", fmt(parl)));
        // Remaining event days round up and are at least 1. For example, 129,600,000 ms left (1.5
        // days) gives (129,600,000 + 86,399,999) / 86,400,000 = 2 after integer division.
        if (now < n.eventPpUntil && n.eventPpBonus > 0)
            sb.append(fr.beltavan.territoires.util.Tr.f(" · événement mondial +%s/h (encore %s j)",
                    fmt(n.eventPpBonus), Math.max(1, (n.eventPpUntil - now + 86_399_999L) / 86_400_000L)));
        // Shows PP earned from trade over the last 24 hours next to the daily cap from Config.
        sb.append("\n").append(fr.beltavan.territoires.util.Tr.f(
                "Commerce (24 h) : +%s / %s PP. Chaque livraison arrivée rapporte aux deux nations.",
                fmt(fr.beltavan.territoires.commerce.TradePp.earned(n, null, now)),
                fmt(Config.get(Config.TRADE_PP_DAY))));
        sb.append("\n").append(fr.beltavan.territoires.util.Tr.f(
                "Coûts : focus 30 à 120 · État de votre pays 10 à 30 · État étranger ×2 · proclamation 80 à 120."));
        return sb.toString();
    }

    /** Milliers groupés par des espaces simples : "47 820". */
    private static String fmt0(double v) {
        // Rounds to a whole number, groups thousands with the French locale, then turns its narrow
        // and regular no-break spaces into plain spaces. For example, 47819.6 becomes "47 820".
        return String.format(java.util.Locale.FRANCE, "%,d", Math.round(v))
                .replace('\u202F', ' ').replace('\u00A0', ' ');
    }

    private static String fmt(double v) {
        // Whole values print with no decimals and others with one decimal in the ROOT locale. For
        // example, 4.0 gives "4" and 1.5 gives "1.5".
        return v == Math.rint(v) ? String.valueOf((long) v)
                : String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    /** Décisions de la nation, avec l'avancement de chaque condition. */
    private static List<NationViewPayload.DecisionEntry> decisions(
            NationData data, Nation n, FocusTree tree) {
        // One entry per decision available to the nation, each with requirement lines, effect
        // texts, a flag and a color for display.
        List<NationViewPayload.DecisionEntry> out = new ArrayList<>();
        for (DecisionDef def : DecisionService.forNation(n)) {
            List<NationViewPayload.ReqLine> req = new ArrayList<>();
            // share gives the count held and the total for a country; a country with a total of 0
            // gets no line. A country missing from the registry shows its raw id, no flag and grey
            // 0x808080. needed turns the total and percentage into a target count.
            for (DecisionDef.Requirement r : def.requirements()) {
                int[] s = DecisionService.share(n, r.country());
                if (s[1] == 0) continue;
                CountryDef c = CountryRegistry.get(r.country());
                req.add(new NationViewPayload.ReqLine(
                        c == null ? r.country() : c.name(),
                        c == null ? "" : c.id() + "_" + c.defaultRegime().id,
                        c == null ? 0x808080 : c.regime(c.defaultRegime()).color(),
                        s[0], DecisionService.needed(s[1], r.percent()), s[1], r.percent()));
            }
            if (def.minForeignStates() > 0) {
                // −2 : ligne des États conquis, placée en tête
                req.add(0, new NationViewPayload.ReqLine("États conquis", def.flag(),
                        def.color(), NationData.foreignStates(n), def.minForeignStates(),
                        def.minForeignStates(), -2));
            }
            // For an open organization, the member line uses max(1, size) as target and total, so
            // an empty organization shows 0/1 instead of 0/0. Each current member then gets a
            // complete 1/1 line; -1 marks these lines as not based on a percentage.
            if (def.open()) {
                // Organisation ouverte : ses pays membres actuels
                List<Nation> mem = DecisionService.currentMembers(data, def);
                req.add(new NationViewPayload.ReqLine("Pays membres", def.flag(),
                        def.color(), mem.size(), Math.max(1, mem.size()),
                        Math.max(1, mem.size()), -1));
                for (Nation m : mem) {
                    req.add(new NationViewPayload.ReqLine(m.officialName(), m.flagKey(),
                            m.color(), 1, 1, 1, -1));
                }
            } else if (def.union()) {
                // Union : les membres alliés
                List<Nation> mem = DecisionService.unionMembers(data, n, def);
                // For a union, the target is the minimum member count of the decision, followed by
                // one complete line per allied member.
                req.add(new NationViewPayload.ReqLine("Membres alliés", def.flag(),
                        def.color(), mem.size(), def.membersMin(), def.membersMin(), -1));
                for (Nation m : mem) {
                    req.add(new NationViewPayload.ReqLine(m.officialName(), m.flagKey(),
                            m.color(), 1, 1, 1, -1));
                }
            }
            // Idea effects are left out of the effect list.
            List<String> effects = new ArrayList<>();
            def.effects().forEach(e -> { if (!e.type().equals("idea")) effects.add(e.describe()); });
            // Pays formable : drapeau et couleur fixés par l'effet
            String flag = def.flag(); String focus = "";
            // The color is the nation's own when the decision has no flag. A "formable" effect
            // replaces the flag with "formable_" plus its value and the color with its amount;
            // when there are several, the last one wins.
            int color = def.flag().isEmpty() ? n.color() : def.color();
            for (FocusEffect e : def.effects())
                if (e.type().equals("formable")) { flag = "formable_" + e.value(); color = (int) e.amount(); }
            // Required focuses are shown by name and joined with " ou ", since any one of them is
            // enough.
            List<String> names = new ArrayList<>();
            for (String f : def.requiresFocus()) names.add(tree.nameOf(f));
            focus = String.join(" ou ", names);
            // state and reason come from DecisionService; a null reason is sent as an empty
            // string.
            DecisionService.State st = DecisionService.state(data, n, def);
            String reason = DecisionService.reason(data, n, def);
            // Monarchie requise : indiquer le focus de restauration s'il existe
            if (reason != null
                    && Tr.plain(reason).startsWith("Il faut être en monarchie")
                    && tree.get("restauration") != null) {
                // The hint is added only when the plain text of the reason starts with the
                // monarchy sentence and the nation's tree has a "restauration" focus.
                reason = reason + Tr.f(" Focus : « %s » (branche Politique).",
                        tree.nameOf("restauration"));
            }
            // Organisation déjà fondée : on propose de la rejoindre
            String dname = def.name();
            // An open organization that someone has already founded and this nation has not
            // finished is shown as "Rejoindre : " instead of "Fonder : ".
            if (def.open() && st != DecisionService.State.DONE
                    && DecisionService.founded(data, def))
                dname = dname.replace("Fonder : ", "Rejoindre : ");
            out.add(new NationViewPayload.DecisionEntry(def.id(), dname,
                    def.description(), def.cost(), st.ordinal(),
                    reason == null ? "" : reason, focus, req, effects, flag, color));
        }
        return out;
    }

    private static NationViewPayload.ParliamentView parliament(
            ServerPlayer sp, NationData d, Nation n, FocusTree ft, ResearchTree rt, long now) {
        // Nations whose "parlement" modifier is not positive get the EMPTY view and none of the
        // parliament data.
        if (n.mod("parlement") <= 0) return NationViewPayload.ParliamentView.EMPTY;
        fr.beltavan.territoires.nation.Parliament p = n.parliament;
        MinecraftServer server = sp.getServer();
        List<NationViewPayload.Seat> seats = new ArrayList<>();
        // Seats are listed only while parliament is active and not dissolved. Automatic members
        // come first, with type 0 for the leader and 1 for the others. Elected deputies follow
        // with type 2, skipping anyone no longer a member and anyone already seated automatically,
        // so no one is counted twice.
        if (n.parliamentActive() && !p.dissolved) {
            for (UUID u : ParliamentService.automatic(n))
                seats.add(new NationViewPayload.Seat(n.members.getOrDefault(u, "?"), u.equals(n.leader) ? 0 : 1,
                        server.getPlayerList().getPlayer(u) != null));
            for (UUID u : p.deputies) {
                if (!n.isMember(u) || ParliamentService.automatic(n).contains(u)) continue;
                seats.add(new NationViewPayload.Seat(n.members.get(u), 2,
                        server.getPlayerList().getPlayer(u) != null));
            }
        }
        List<NationViewPayload.Candidate> cands = new ArrayList<>();
        // During an election every member without an automatic seat is a candidate, with their
        // ballot count and a mark on this player's choice. Candidates are sorted by votes, then by
        // name.
        if (p.electionRunning()) {
            Map<UUID, Integer> counts = ParliamentService.electionCounts(n);
            UUID mine = p.ballots.get(sp.getUUID());
            for (UUID u : n.members.keySet()) {
                if (ParliamentService.automatic(n).contains(u)) continue;
                cands.add(new NationViewPayload.Candidate(u.toString(), n.members.get(u),
                        counts.getOrDefault(u, 0), u.equals(mine)));
            }
            cands.sort((a, b) -> b.votes() != a.votes() ? b.votes() - a.votes() : a.name().compareToIgnoreCase(b.name()));
        }
        // Vote lines come from the focus and research tallies in the order of their maps. Each
        // marks whether the entry leads and whether it is this player's vote.
        List<NationViewPayload.VoteLine> fv = new ArrayList<>(), rv = new ArrayList<>();
        ParliamentService.Tally ftally = ParliamentService.focusTally(n, ft);
        String myF = p.focusVotes.getOrDefault(sp.getUUID(), "");
        ftally.counts().forEach((id, c) ->
                fv.add(new NationViewPayload.VoteLine(id, ft.nameOf(id), c,
                        ftally.leaders().contains(id), id.equals(myF))));
        ParliamentService.Tally rtally = ParliamentService.researchTally(n, rt);
        String myR = p.researchVotes.getOrDefault(sp.getUUID(), "");
        rtally.counts().forEach((id, c) ->
                rv.add(new NationViewPayload.VoteLine(id, rt.nameOf(id), c,
                        rtally.leaders().contains(id), id.equals(myR))));
        // Cooldowns are 0 when the event never happened, otherwise time left clamped at 0. For
        // example, a 24 h election cooldown with the last election ending 20 h ago leaves
        // 14,400,000 ms.
        long hour = 3_600_000L;
        long ew = p.lastElectionEnd == 0 ? 0
                : Math.max(0, p.lastElectionEnd + (long) (Config.get(Config.ELECTION_COOLDOWN_HOURS) * hour) - now);
        long dw = p.lastDissolution == 0 ? 0
                : Math.max(0, p.lastDissolution + (long) (Config.get(Config.DISSOLUTION_COOLDOWN_HOURS) * hour) - now);
        // The parliament PP bonus is sent only while parliament is active, the same rule ppDetail
        // applies.
        return new NationViewPayload.ParliamentView(true, n.parliamentActive(),
                ParliamentService.governs(n), p.dissolved, ParliamentService.seats(n),
                ParliamentService.electedSeats(n), seats, p.electionStart, p.electionEnd,
                cands, ParliamentService.sits(n, sp.getUUID()),
                fv, rv, ew, dw, Config.get(Config.DISSOLUTION_PP),
                n.parliamentActive() ? Config.get(Config.PARLIAMENT_PP) : 0);
    }

    private static NationViewPayload.ResearchView research(
            MinecraftServer server, NationData d, Nation n, long now, UUID me) {
        // Research is ticked and completions announced before any node is built, so technologies
        // that finish now already show as DONE.
        ResearchTree tree = ResearchRegistry.treeFor(n.countryId);
        ParliamentService.Tally rtally = ParliamentService.researchTally(n, tree);
        String myVote = n.parliament.researchVotes.getOrDefault(me, "");
        for (ResearchDef t : ResearchService.tick(d, n, tree, now)) {
            fr.beltavan.territoires.event.NationTicker.announceResearch(server, n, t);
        }
        List<NationViewPayload.Line> lines = new ArrayList<>();
        // Each boost entry is read as "line|percent|factor", so it needs three parts. Matching
        // boosts go on a second line of the line label, separated by spaces. For example,
        // "aero|10|2" on a line named Aviation gives "Aviation\n+10%×2".
        for (ResearchTree.Line l : tree.lines) {
            StringBuilder bst = new StringBuilder();
            for (String b : n.researchBoosts) {
                String[] p = b.split("\\|");
                if (p[0].equals(l.id())) bst.append(bst.length() == 0 ? "" : " ").append("+").append(p[1]).append("%×").append(p[2]);
            }
            lines.add(new NationViewPayload.Line(l.id(),
                    l.name() + (bst.length() == 0 ? "" : "\n" + bst)));
        }
        List<NationViewPayload.TechNode> techs = new ArrayList<>();
        for (ResearchDef t : tree.techs) {
            // The cost includes all modifiers. Progress percent is min(100, 100 × progress /
            // total): progress 45 on a total of 150 shows 30.
            ResearchService.Cost c = ResearchService.cost(d, n, t, now);
            ResearchService.State st = ResearchService.state(n, t);
            double prog = n.researchProgress.getOrDefault(t.id(), 0.0);
            List<String> effects = new ArrayList<>();
            // Licence active : indiquée en tête des effets
            fr.beltavan.territoires.nation.Leases.Lease lease =
                    st == ResearchService.State.DONE ? null
                            : d.leases().active(n.id, t.id());
            if (lease != null) {
                Nation lf = d.byId(lease.from);
                effects.add(fr.beltavan.territoires.util.Tr.f(
                        "Utilisable sous licence de %s (la rechercher met fin à la licence)",
                        lf == null ? "?" : lf.officialName()));
            }
            // Discount notes appear only for unfinished technologies. Diffusion shows round(100 ×
            // (1 − diffusion)): 0.8 shows 20 %. The pioneer bonus appears only when no pioneer is
            // recorded and no other nation knows the technology, scaled by generation.
            if (st != ResearchService.State.DONE) {
                List<String> mods = new ArrayList<>();
                if (c.knownElsewhere())
                    mods.add(fr.beltavan.territoires.util.Tr.f(
                            "Diffusion −%s %% (connue de %s nation(s) active(s) sur %s)",
                            Math.round(100 * (1 - c.diffusion())), c.knownBy(), c.active()));
                if (c.allyHas())
                    mods.add(fr.beltavan.territoires.util.Tr.f("Un allié la connaît −%s %%", 15));
                if (c.licence())
                    mods.add(fr.beltavan.territoires.util.Tr.f("Transfert de technologie (licence) −%s %%",
                            Config.get(Config.LICENCE_RESEARCH_DISCOUNT)));
                if (!mods.isEmpty()) effects.add(String.join(" · ", mods));
                if (!d.pioneers.containsKey(t.id()) && !c.knownElsewhere())
                    effects.add(fr.beltavan.territoires.util.Tr.f(
                            "Prime du pionnier : %s et %s PP pour la première nation qui la termine",
                            fr.beltavan.territoires.commerce.Money.fmt(
                                    fr.beltavan.territoires.research.ResearchService.pioneerPax(t.gen())),
                            Config.get(Config.PIONEER_PP) * t.gen()));
            }
            // The technology's own effects come after the notes, and prerequisites are shown by
            // name from the tree.
            t.effects().forEach(e -> effects.add(e.describe()));
            List<String> req = new ArrayList<>(); t.requires().forEach(r -> req.add(tree.nameOf(r)));
            // The bonus sent adds ResearchService.bonus to any per-technology boost of the nation.
            // The remaining time is empty for finished technologies.
            techs.add(new NationViewPayload.TechNode(t.id(), t.name(), t.description(), t.line(),
                    t.gen(), (int) Math.round(c.total()), t.cost(), st.ordinal(), (int) Math.min(100, 100 * prog / c.total()),
                    c.early(), false, false,
                    ResearchService.bonus(n, t.id()) + n.techBoost.getOrDefault(t.id(), 0),
                    st == ResearchService.State.DONE ? "" : Fmt.duration(ResearchService.remaining(d, n, t, now)),
                    effects, req, rtally.counts().getOrDefault(t.id(), 0), t.id().equals(myVote)));
        }
        // Counts the nation's calculator machines for the research header.
        int calcs = 0;
        for (fr.beltavan.territoires.nation.Machine m : n.machines.values())
            if (m.type == fr.beltavan.territoires.nation.Machine.Type.CALCULATEUR) calcs++;
        return new NationViewPayload.ResearchView(ResearchService.slotCount(n), ResearchService.seasonDays(d, now),
                Config.get(Config.RESEARCH_POINTS), calcs, ResearchService.genDay(2),
                ResearchService.genDay(3), ResearchService.genDay(4), lines, techs);
    }

    private static NationViewPayload.CommerceView commerce(
            ServerPlayer sp, NationData d, Nation n, long now) {
        // Ticks commerce first so contracts, shipments and stock are current before they are read.
        CommerceService.tick(d, now);
        List<NationViewPayload.WarehouseRow> wh = new ArrayList<>();
        // Warehouse rows use type 1 for a port and 0 otherwise, decode the packed position with
        // BlockPos.of, and carry the number of used slots.
        for (fr.beltavan.territoires.nation.Machine m : CommerceService.warehouses(n)) {
            BlockPos p = BlockPos.of(m.pos);
            wh.add(new NationViewPayload.WarehouseRow(
                    m.type == fr.beltavan.territoires.nation.Machine.Type.PORT ? 1 : 0,
                    p.getX(), p.getY(), p.getZ(), m.inventory.usedSlots()));
        }
        List<NationViewPayload.StockRow> stock = new ArrayList<>();
        // Stock values come as an int triple; a third value of 1 marks arms, and only those get an
        // arms allowance. Rows are sorted by count, highest first.
        CommerceService.stock(n).forEach((item, v) -> stock.add(new NationViewPayload.StockRow(item,
                v[0], v[1], v[2] == 1,
                v[2] == 1 ? CommerceService.armsAllowance(n, item, now) : 0)));
        stock.sort((a, b) -> Integer.compare(b.count(), a.count()));
        List<NationViewPayload.ContractRow> rows = new ArrayList<>();
        // Converts the delivery period from hours to milliseconds: 12 h gives 43,200,000.
        long period = (long) (Config.get(Config.DELIVERY_PERIOD_HOURS) * 3_600_000D);
        for (Contract c : d.contracts()) {
            if (!c.involves(n.id)) continue;
            Nation o = d.byId(c.partnerOf(n.id));
            if (o == null) continue;
            boolean mineFrom = c.from.equals(n.id);
            // Status 0 is active, 2 is an inactive contract this nation proposed, and 1 is an
            // inactive one it received. The next delivery is start + deliveries × period − now,
            // for active contracts only. For example, start 0, 3 deliveries, a 43.2M period and
            // now at 100M give 29.6M ms.
            int status = c.active ? 0 : (mineFrom ? 2 : 1);
            String next = c.active ? Fmt.duration(c.start + c.deliveries * period - now) : "";
            // A licence's technology name comes from the licensor's tree, since the technology is
            // theirs; other contracts use this nation's tree.
            String techName = c.tech.isEmpty() ? ""
                    : ResearchRegistry.treeFor(c.kind == Contract.Kind.LICENCE
                            ? d.byId(c.from).countryId : n.countryId).nameOf(c.tech);
            // Point de vue du joueur : ce qu'il envoie, puis ce qu'il reçoit.
            // Une licence envoie les plans du côté de celui qui la propose.
            String send = mineFrom ? (c.kind == Contract.Kind.LICENCE ? "paxterritoires:plans" : c.giveItem)
                    : c.getItem;
            // Quantities follow the same swap as the items; the plans side of a licence always
            // counts 1.
            int sendQty = mineFrom ? (c.kind == Contract.Kind.LICENCE ? 1 : c.giveQty) : c.getQty;
            String recv = mineFrom ? c.getItem
                    : (c.kind == Contract.Kind.LICENCE ? "paxterritoires:plans" : c.giveItem);
            int recvQty = mineFrom ? c.getQty : (c.kind == Contract.Kind.LICENCE ? 1 : c.giveQty);
            rows.add(new NationViewPayload.ContractRow(c.id.toString(),
                    o.id.toString(), o.officialName(), o.color(), o.flagKey(),
                    c.kind.ordinal(), send, sendQty, recv, recvQty, c.days, c.deliveries,
                    status, next, pendingFor(d, c, n.id), techName));
        }
        // Propositions reçues (statut 1) d'abord, puis par partenaire.
        rows.sort((a, b) -> a.status() != b.status()
                ? Integer.compare(b.status() == 1 ? 1 : 0, a.status() == 1 ? 1 : 0)
                : a.partnerName().compareTo(b.partnerName()));
        List<NationViewPayload.ShipmentRow> ships = new ArrayList<>();
        // Shows only shipments this nation sends or receives. kinds counts distinct item ids in
        // the manifest. A waiting shipment reads "à quai" instead of a countdown.
        for (Shipment sh : d.shipments()) {
            boolean in = sh.to.equals(n.id);
            if (!in && !sh.from.equals(n.id)) continue;
            Nation o = d.byId(in ? sh.from : sh.to);
            // Image du convoi : le premier stack de son manifeste.
            String main = sh.items.isEmpty() ? "minecraft:air" : CommerceService.itemId(sh.items.get(0));
            long kinds = sh.items.stream().map(CommerceService::itemId).distinct().count();
            ships.add(new NationViewPayload.ShipmentRow(in,
                    o == null ? "?" : o.officialName(), o == null ? "" : o.flagKey(),
                    o == null ? 0x808080 : o.color(), sh.label, main, sh.count(), (int) kinds,
                    sh.mode.label,
                    sh.waiting ? "à quai" : Fmt.duration(sh.arrive - now), sh.waiting));
        }
        // Commandes de fret en attente : une ligne chacune.
        for (FreightOrder o : d.orders()) {
            // Only orders still in ATTENTE appear, with one item kind. The last flag is set for
            // outgoing orders, which wait for loading at the dock.
            boolean in = o.to.equals(n.id);
            if (!in && !o.from.equals(n.id)) continue;
            if (o.status != FreightOrder.Status.ATTENTE) continue;
            Nation p = d.byId(in ? o.from : o.to);
            ships.add(new NationViewPayload.ShipmentRow(in,
                    p == null ? "?" : p.officialName(), p == null ? "" : p.flagKey(),
                    p == null ? 0x808080 : p.color(), o.label, o.item, o.total(), 1,
                    "Commande", in ? "en préparation" : "à charger au quai", !in));
        }
        // Fret en transit par rail et par mer : une ligne par wagon ou cale chargé.
        for (FreightRun r : d.runs()) {
            // A wagon shows when the run belongs to this nation or the wagon goes to it; empty
            // wagons are skipped. Wagon numbers are shown starting from 1.
            for (FreightRun.Wagon w : r.wagons) {
                boolean mine = r.nation.equals(n.id);
                boolean in = w.dest.equals(n.id);
                if (!mine && !in) continue;
                if (w.cargo.isEmpty()) continue;
                Nation p = d.byId(in ? r.nation : w.dest);
                String main = CommerceService.itemId(w.cargo.get(0).stack);
                String row = fr.beltavan.territoires.fret.FreightView.rowFor(d, r, now);
                ships.add(new NationViewPayload.ShipmentRow(in,
                        p == null ? "?" : p.officialName(), p == null ? "" : p.flagKey(),
                        p == null ? 0x808080 : p.color(),
                        (r.ship ? "Cale " : "Wagon ") + (w.index + 1), main, w.count(),
                        (int) w.cargo.stream().map(c -> CommerceService.itemId(c.stack)).distinct().count(),
                        r.ship ? "Cargo" : "Train", row, false));
            }
        }
        // List.sort is stable, so incoming rows move first while each group keeps the order
        // shipments, orders, wagons.
        ships.sort((a, b) -> Boolean.compare(b.incoming(), a.incoming()));
        List<NationViewPayload.PartnerStock> partners = new ArrayList<>();
        // For each other nation, sends up to 40 item ids whose second stock value is positive,
        // largest first.
        for (Nation o : d.all()) {
            if (o.id.equals(n.id)) continue;
            List<String> items = new ArrayList<>();
            CommerceService.stock(o).entrySet().stream()
                    .filter(e -> e.getValue()[1] > 0)
                    .sorted((a, b) -> Integer.compare(b.getValue()[1], a.getValue()[1]))
                    .limit(40).forEach(e -> items.add(e.getKey()));
            partners.add(new NationViewPayload.PartnerStock(o.id.toString(), items));
        }
        // Technologies à licencier : la gén. 4 seulement avec « licences_gen4 ».
        List<NationViewPayload.TechOption> licences = new ArrayList<>();
        // A nation may offer licences on its own completed technologies but not on licensed ones;
        // generation 4 needs the "licences_gen4" unlock.
        ResearchTree tree = ResearchRegistry.treeFor(n.countryId);
        for (String id : n.researchDone) {
            fr.beltavan.territoires.research.ResearchDef t = tree.get(id);
            if (t != null && !n.licensedTechs.contains(id))
                licences.add(new NationViewPayload.TechOption(id, t.name(), t.gen(),
                        t.gen() < 4 || n.unlocks.contains("licences_gen4")));
        }
        List<String> regions = new ArrayList<>();
        // One text line per mining region of the nation, with its resource bonuses. An inactive
        // region names the focus that activates it, or says it is unavailable.
        FocusTree ftree = FocusRegistry.treeFor(n.countryId);
        for (fr.beltavan.territoires.region.RegionDef r
                : fr.beltavan.territoires.region.MiningBonus.regionsOf(n)) {
            StringBuilder sb = new StringBuilder(r.name()).append(" :");
            r.bonus().forEach((k, v) -> sb.append(" ").append(
                    fr.beltavan.territoires.util.Tr.f("%s +%s %%", resourceLabel(k), v)));
            if (n.activeRegions.contains(r.id())) {
                sb.append(fr.beltavan.territoires.util.Tr.f(" — actif"));
            } else {
                // Nommer le focus qui active la région, s'il existe
                String focus = null;
                // When several focuses activate the same region, the last one in the tree is
                // named.
                for (FocusDef f : ftree.nodes)
                    for (FocusEffect e : f.effects())
                        if ("region".equals(e.type()) && r.id().equals(e.value()))
                            focus = f.name();
                sb.append(focus == null ? " — non disponible pour votre pays"
                        : fr.beltavan.territoires.util.Tr.f(
                        " — à activer par le focus « %s »", focus));
            }
            regions.add(sb.toString());
        }
        // PP gagnés par le commerce sur 24 h.
        regions.add(fr.beltavan.territoires.util.Tr.f(
                "PP du commerce sur 24 h : %s / %s (%s max par partenaire)",
                fr.beltavan.territoires.util.Fmt.num(
                        fr.beltavan.territoires.commerce.TradePp.earned(n, null, now)),
                fr.beltavan.territoires.util.Fmt.num(Config.get(Config.TRADE_PP_DAY)),
                fr.beltavan.territoires.util.Fmt.num(Config.get(Config.TRADE_PP_PAIR_DAY))));
        // Bonus de rendement national.
        if (n.productionBonus > 0)
            regions.add(fr.beltavan.territoires.util.Tr.f(
                    "Rendement national : +%s %% sur votre territoire",
                    fr.beltavan.territoires.util.Fmt.num(n.productionBonus)));
        // Bourse : purge avant d'afficher.
        fr.beltavan.territoires.commerce.Bourse.purge(d, now);
        // Offers are read after the purge, so expired ones never show. Offers from nations that no
        // longer exist are skipped. The embargo flag is set only on other nations' offers, when an
        // embargo runs either way.
        List<NationViewPayload.OfferRow> offers = new ArrayList<>();
        for (fr.beltavan.territoires.commerce.Offer o : d.offers) {
            Nation on = d.byId(o.nation);
            if (on == null) continue;
            boolean mine = on.id.equals(n.id);
            offers.add(new NationViewPayload.OfferRow(o.id.toString(), mine, o.buy,
                    on.officialName(), on.flagKey(), on.color(),
                    o.item, o.qty, o.price, o.deliveries,
                    Fmt.duration(o.expires - now), !mine && d.anyEmbargo(n.id, on.id)));
        }
        // The nation's own offers come first, then offers sorted by item id.
        offers.sort((a, b) -> a.mine() != b.mine() ? (a.mine() ? -1 : 1) : a.item().compareTo(b.item()));
        // The minister flag lets the client show contract controls only to ministers and higher
        // ranks.
        return new NationViewPayload.CommerceView(wh, stock, rows, ships, partners,
                licences, regions,
                CommerceService.maxContracts(n), CommerceService.contractCount(d, n),
                Config.get(Config.CONTRACT_MAX_QTY), CommerceService.quotaPct(n),
                n.atLeast(sp.getUUID(), fr.beltavan.territoires.nation.Rank.MINISTRE),
                Config.get(Config.DELIVERY_PERIOD_HOURS),
                fr.beltavan.territoires.machine.MachineService.warehouses(n),
                fr.beltavan.territoires.machine.MachineService.maxWarehouses(n),
                offers, Config.get(Config.OFFERS_MAX), Config.get(Config.OFFER_DAYS));
    }

    /** Nom d'affichage d'une ressource à partir de son identifiant. */
    private static String resourceLabel(String key) {
        // Falls back to the raw key when no Resource matches it.
        fr.beltavan.territoires.commerce.Resource r =
                fr.beltavan.territoires.commerce.Resource.byId(key);
        return r == null ? key : r.label;
    }

    /**
     * Maps a proposal to a client code: 0 none, 1 alliance, 3 peace, 2 any other type.
     */
    private static int proposalCode(Diplomacy.Proposal p) {
        if (p == null) return 0;
        return p.type() == Diplomacy.Relation.ALLIANCE ? 1
                : p.type() == Diplomacy.Relation.PAIX ? 3 : 2;
    }

    private static Result handle(ServerPlayer sp, String action, String arg) {
        // Runs one player action and returns a Result whose message and error flag go back to the
        // screen. "create" and "join" work without a nation; every other action needs membership
        // and then checks the player's rank before calling the service.
        MinecraftServer server = sp.getServer();
        NationData d = NationData.get(server);
        long now = System.currentTimeMillis();
        UUID me = sp.getUUID();
        String myName = sp.getGameProfile().getName();
        Nation n = d.ofPlayer(me);

        switch (action) {
            case "create" -> {
                // arg is "countryId" or "countryId|regimeId"; without a regime part, found
                // receives null.
                String[] a = arg.split("\\|");
                RegimeType regime = a.length > 1 ? RegimeType.byId(a[1]) : null;
                FoundingService.Result r = FoundingService.found(sp, a[0], regime, now);
                if (r.error() != null) return Result.err(r.error());
                Nation created = r.nation();
                // A successful founding is announced to every player on the server.
                server.getPlayerList().broadcastSystemMessage(Msg.info(
                        "Une nouvelle nation est née : ").copy()
                        .append(Msg.colored(created.officialName(), created.color())), false);
                return Result.ok(fr.beltavan.territoires.util.Tr.f(
                        "Vous dirigez %s depuis sa capitale. Votre État-capitale vous appartient : "
                                + "étendez-vous depuis l'onglet Carte.", created.officialName()));
            }
            case "join" -> {
                // Joining needs a pending invite from exactly this nation. The invite is cleared
                // before the member is added, so it cannot be used twice.
                if (n != null) return Result.err("Vous êtes déjà dans une nation.");
                Nation target = d.byCountry(arg);
                if (target == null || !target.id.equals(NationCommands.inviteFor(me)))
                    return Result.err("Pas d'invitation de cette nation.");
                NationCommands.clearInvite(me);
                d.addMember(target, me, myName);
                FoundingService.goToCapital(sp, target);
                notify(server, target, Msg.ok(fr.beltavan.territoires.util.Tr.f(
                        "%s a rejoint %s.", myName, target.officialName())));
                return Result.ok(fr.beltavan.territoires.util.Tr.f(
                        "Bienvenue dans %s !", target.officialName()));
            }
            default -> {
                // Every action below needs a nation. tree and rank are resolved once for all of
                // them.
                if (n == null) return Result.err("Vous n'appartenez à aucune nation.");
                FocusTree tree = FocusRegistry.treeFor(n.countryId);
                Rank rank = n.rankOf(me);
                switch (action) {
                    case "leave" -> {
                        // The name is read before removal because the nation may be dissolved.
                        // Members are told only when it survives.
                        String name = n.officialName();
                        boolean dissolved = d.removeMember(n, me);
                        if (!dissolved) notify(server, n, Msg.info(
                                fr.beltavan.territoires.util.Tr.f("%s a quitté la nation.", myName)));
                        return Result.ok(dissolved
                                ? fr.beltavan.territoires.util.Tr.f("%s est dissoute.", name)
                                : fr.beltavan.territoires.util.Tr.f("Vous avez quitté %s.", name));
                    }
                    case "promote", "demote", "kick", "leader" -> {
                        // Chief only. arg must be a UUID of another member; the chief cannot
                        // target themselves.
                        if (rank != Rank.CHEF)
                            return Result.err("Seul le chef peut gérer les membres.");
                        UUID target;
                        try {
                            target = UUID.fromString(arg);
                        } catch (IllegalArgumentException e) {
                            return Result.err("Membre invalide.");
                        }
                        if (!n.isMember(target) || target.equals(me))
                            return Result.err("Choisissez un autre membre.");
                        // The name is read before the change so that the kick message can still
                        // name the removed player.
                        String tName = n.members.get(target);
                        switch (action) {
                            case "promote" -> d.setMinister(n, target, true);
                            case "demote" -> d.setMinister(n, target, false);
                            case "leader" -> d.setLeader(n, target);
                            // A kicked player is told directly, because after removal notify below
                            // no longer reaches them.
                            default -> {
                                d.removeMember(n, target);
                                ServerPlayer tp = server.getPlayerList().getPlayer(target);
                                if (tp != null) tp.sendSystemMessage(Msg.error(
                                        fr.beltavan.territoires.util.Tr.f(
                                                "Vous avez été exclu de %s.", n.officialName())));
                            }
                        }
                        String text = switch (action) {
                            case "promote" -> fr.beltavan.territoires.util.Tr.f(
                                    "%s est nommé ministre.", tName);
                            case "demote" -> fr.beltavan.territoires.util.Tr.f(
                                    "%s redevient citoyen.", tName);
                            case "leader" -> fr.beltavan.territoires.util.Tr.f(
                                    "%s dirige désormais la nation.", tName);
                            default -> fr.beltavan.territoires.util.Tr.f("%s a été exclu.", tName);
                        };
                        notify(server, n, Msg.ok(text));
                        return Result.ok(text);
                    }
                    case "focus_start" -> {
                        // Chief or minister only. ParliamentService.directFocus may block direct
                        // choice when parliament governs, before FocusService.start is tried.
                        if (!rank.equals(Rank.CHEF) && rank != Rank.MINISTRE)
                            return Result.err("Seuls le chef et les ministres choisissent les focus.");
                        String block = ParliamentService.directFocus(n, tree, me, arg);
                        if (block != null) return Result.err(block);
                        String err = FocusService.start(d, n, tree, arg, now);
                        if (err != null) return Result.err(err);
                        notify(server, n, Msg.info(fr.beltavan.territoires.util.Tr.f(
                                "%s lance le focus « %s ».", myName, tree.nameOf(arg))));
                        return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                "Focus lancé : %s", tree.nameOf(arg)));
                    }
                    case "focus_vote" -> {
                        // The same call can record or withdraw a vote. Comparing the stored vote
                        // with arg afterwards tells which message to return.
                        String err = ParliamentService.voteFocus(d, n, tree, me, arg, now);
                        if (err != null) return Result.err(err);
                        boolean voted = arg.equals(n.parliament.focusVotes.get(me));
                        return Result.ok(voted ? fr.beltavan.territoires.util.Tr.f(
                                "Vote enregistré pour « %s ».", tree.nameOf(arg)) : "Vote retiré.");
                    }
                    case "research_vote" -> {
                        ResearchTree rt = ResearchRegistry.treeFor(n.countryId);
                        String err = ParliamentService.voteResearch(d, n, rt, me, arg, now);
                        if (err != null) return Result.err(err);
                        boolean voted = arg.equals(n.parliament.researchVotes.get(me));
                        return Result.ok(voted ? fr.beltavan.territoires.util.Tr.f(
                                "Vote enregistré pour « %s ».", rt.nameOf(arg)) : "Vote retiré.");
                    }
                    case "parl_election" -> {
                        // Any error from ParliamentService stops the action; on success the end
                        // time it set is used for the countdown in the notice.
                        String err = ParliamentService.callElection(d, n, me, now);
                        if (err != null) return Result.err(err);
                        notify(server, n, Msg.info(fr.beltavan.territoires.util.Tr.f(
                                "%s convoque des élections parlementaires : votez dans l'onglet "
                                        + "Parlement (fin dans %s).",
                                myName, Fmt.duration(n.parliament.electionEnd - now))));
                        return Result.ok("Élections convoquées.");
                    }
                    case "parl_dissolve" -> {
                        String err = ParliamentService.dissolve(d, n, me, now);
                        if (err != null) return Result.err(err);
                        notify(server, n, Msg.error(fr.beltavan.territoires.util.Tr.f(
                                "%s dissout le Parlement ! Le président gouverne par décret "
                                        + "jusqu'aux élections (fin dans %s).",
                                myName, Fmt.duration(n.parliament.electionEnd - now))));
                        return Result.ok("Parlement dissous : nouvelles élections convoquées.");
                    }
                    case "parl_ballot" -> {
                        // arg must parse as the candidate's UUID; the service checks whether that
                        // candidate is allowed.
                        UUID cand;
                        try {
                            cand = UUID.fromString(arg);
                        } catch (IllegalArgumentException e) {
                            return Result.err("Candidat invalide.");
                        }
                        String err = ParliamentService.voteElection(d, n, me, cand);
                        if (err != null) return Result.err(err);
                        return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                "Bulletin déposé pour %s (vous pouvez changer d'avis jusqu'à la fin).",
                                n.members.get(cand)));
                    }
                    case "bank_withdraw" -> {
                        // Chief or minister only, and arg must be a whole number.
                        if (rank != Rank.CHEF && rank != Rank.MINISTRE)
                            return Result.err("Seuls le chef et les ministres retirent de l'argent.");
                        int amount;
                        try { amount = Integer.parseInt(arg); }
                        catch (NumberFormatException e) { return Result.err("Montant invalide."); }
                        // Retrait seulement à 8 blocs au plus d'une Banque nationale
                        boolean near = false;
                        // distSqr ≤ 64 means within 8 blocks. Offsets (5, 5, 3) give 59 and pass;
                        // (6, 6, 0) give 72 and fail.
                        for (fr.beltavan.territoires.nation.Machine bank
                                : fr.beltavan.territoires.commerce.Money.banks(n))
                            if (sp.blockPosition().distSqr(net.minecraft.core.BlockPos.of(bank.pos)) <= 64)
                                near = true;
                        if (!near) return Result.err(
                                "Rendez-vous à une Banque nationale de votre nation "
                                        + "(8 blocs au plus) pour retirer des billets.");
                        // withdraw returns null when the treasury cannot cover the amount. Notes
                        // that do not fit in the inventory drop at the player's feet. setDirty
                        // marks the change for saving.
                        java.util.List<ItemStack> notes =
                                fr.beltavan.territoires.commerce.Money.withdraw(n, amount, now);
                        if (notes == null) return Result.err(fr.beltavan.territoires.util.Tr.f(
                                "Le trésor ne contient que %s.",
                                fr.beltavan.territoires.commerce.Money.fmt(n.treasury)));
                        for (ItemStack st : notes)
                            if (!sp.getInventory().add(st)) sp.drop(st, false);
                        d.setDirty();
                        notify(server, n, Msg.info(fr.beltavan.territoires.util.Tr.f(
                                "%s a retiré %s du trésor.", myName,
                                fr.beltavan.territoires.commerce.Money.fmt(amount))));
                        return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                "%s en billets dans votre inventaire.",
                                fr.beltavan.territoires.commerce.Money.fmt(amount)));
                    }
                    case "fleet_activate" -> {
                        if (rank != Rank.CHEF && rank != Rank.MINISTRE)
                            return Result.err("Seuls le chef et les ministres engagent la flotte marchande.");
                        // first is read before activate, because the message about the free cargo
                        // depends on the state before activation.
                        boolean first = !n.fleetCargoGiven;
                        String err = fr.beltavan.territoires.commerce.MerchantFleet.activate(d, n, now);
                        if (err != null) return Result.err(err);
                        return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                "Flotte marchande : douane maritime +%s %% pendant %s h%s",
                                Config.get(Config.FLEET_BONUS_PCT), Config.get(Config.FLEET_DURATION_H),
                                first ? ". Un cargo Pax Naval est offert (Entrepôt le plus proche "
                                        + "de la capitale) et le fret par bateau est débloqué." : "."));
                    }
                    case "economy_decree" -> {
                        if (rank != Rank.CHEF && rank != Rank.MINISTRE)
                            return Result.err("Seuls le chef et les ministres décrètent les salaires et les impôts.");
                        // arg is "wage:tax" or "wage:tax:fiscal". For example, "50:10" keeps the
                        // current fiscal level. A missing part or a non-number becomes "Valeurs
                        // invalides" through the RuntimeException catch.
                        String[] parts = arg.split(":");
                        int wage, tax, fiscal;
                        try {
                            wage = Integer.parseInt(parts[0]);
                            tax = Integer.parseInt(parts[1]);
                            fiscal = parts.length > 2 ? Integer.parseInt(parts[2]) : n.fiscalLevel;
                        } catch (RuntimeException e) { return Result.err("Valeurs invalides."); }
                        String err = fr.beltavan.territoires.commerce.Wallet.decree(
                                d, n, wage, tax, fiscal, now);
                        if (err != null) return Result.err(err);
                        notify(server, n, Msg.info(fr.beltavan.territoires.util.Tr.f(
                                "%s décrète : salaire des citoyens %s pax par heure, impôt sur le revenu "
                                        + "%s %%, fiscalité %s.",
                                myName, wage, tax,
                                fr.beltavan.territoires.commerce.Money.FISCAL_LABEL[fiscal].toLowerCase())));
                        return Result.ok("Décret appliqué.");
                    }
                    case "decision_take" -> {
                        // Unknown ids fail first. Only the chief may act, except that ministers
                        // may take decisions whose flag is "equipement".
                        DecisionDef def = DecisionRegistry.get(arg);
                        if (def == null) return Result.err("Décision inconnue.");
                        // Le chef seul, sauf les décisions « equipement » ouvertes aux ministres
                        if (rank != Rank.CHEF && !(rank == Rank.MINISTRE
                                && "equipement".equals(def.flag())))
                            return Result.err(rank == Rank.MINISTRE
                                    ? "Seul le chef proclame une nation ou fonde une union."
                                    : "Seul le chef prend les décisions.");
                        // The name is recorded first so that a change of name after take can be
                        // announced as a proclamation.
                        String before = n.officialName();
                        // Founded status is read before take, since take may found the
                        // organization; it decides between "join" and "found" messages.
                        boolean wasFounded = def.open() && DecisionService.founded(d, def);
                        // take fills this list with the nations joining a union, and the
                        // announcement below names them.
                        java.util.List<Nation> joined = new java.util.ArrayList<>();
                        String err = DecisionService.take(d, n, def, now, joined);
                        if (err != null) return Result.err(err);
                        if (def.open()) {
                            String org = def.name().replace("Fonder : ", "");
                            server.getPlayerList().broadcastSystemMessage(Msg.info(
                                    wasFounded
                                            ? fr.beltavan.territoires.util.Tr.f(
                                                    "%s rejoint %s.",
                                                    n.officialName(), org)
                                            : fr.beltavan.territoires.util.Tr.f(
                                                    "%s fonde %s : toutes les nations peuvent la rejoindre (onglet Décisions).",
                                                    n.officialName(), org)), false);
                            return Result.ok(wasFounded
                                    ? fr.beltavan.territoires.util.Tr.f("Vous avez rejoint %s.", org)
                                    : fr.beltavan.territoires.util.Tr.f("%s est fondée.", org));
                        }
                        if (def.union()) {
                            java.util.List<String> names = new java.util.ArrayList<>();
                            for (Nation m : joined) names.add(m.officialName());
                            server.getPlayerList().broadcastSystemMessage(Msg.info(
                                    fr.beltavan.territoires.util.Tr.f(
                                            "%s est fondée : %s !",
                                            def.name().replace("Fonder : ", ""),
                                            String.join(", ", names))), false);
                            return Result.ok("Union fondée.");
                        }
                        // A changed name is broadcast to the server; any other decision is told
                        // only to the nation's members.
                        if (!before.equals(n.officialName()))
                            server.getPlayerList().broadcastSystemMessage(
                                    Msg.info(fr.beltavan.territoires.util.Tr.f("%s proclame ", before))
                                            .copy().append(Msg.colored(
                                                    n.officialName(), n.color()))
                                            .append(fr.beltavan.territoires.util.Tr.c(" !")), false);
                        else
                            notify(server, n, Msg.ok(fr.beltavan.territoires.util.Tr.f(
                                    "Décision prise : %s", def.name())));
                        return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                "Décision prise : %s.", def.name()));
                    }
                    case "focus_cancel" -> {
                        // Chief or minister, but only the chief while parliament governs. The
                        // focus name is read before cancel clears the current focus.
                        if (!rank.equals(Rank.CHEF) && rank != Rank.MINISTRE)
                            return Result.err("Seuls le chef et les ministres choisissent les focus.");
                        // Avec le Parlement, seul le chef annule un focus
                        if (ParliamentService.governs(n) && rank != Rank.CHEF)
                            return Result.err("Avec le Parlement, seul le chef peut annuler un focus.");
                        String name = tree.nameOf(n.currentFocus);
                        String err = FocusService.cancel(d, n, tree, now);
                        return err != null ? Result.err(err)
                                : Result.ok(fr.beltavan.territoires.util.Tr.f(
                                "Focus annulé : %s (la moitié de la puissance politique est rendue).", name));
                    }
                    case "research_start", "research_stop" -> {
                        // Any rank other than MEMBRE may run research. The parliament check
                        // applies only to starting, so pausing is never blocked by votes.
                        if (rank == Rank.MEMBRE)
                            return Result.err("Seuls le chef et les ministres dirigent la recherche.");
                        ResearchTree rt = ResearchRegistry.treeFor(n.countryId);
                        if (action.equals("research_start")) {
                            String block = ParliamentService.directResearch(n, rt, me, arg);
                            if (block != null) return Result.err(block);
                        }
                        String err = action.equals("research_start")
                                ? ResearchService.start(d, n, rt, arg, now)
                                : ResearchService.stop(d, n, rt, arg, now);
                        if (err != null) return Result.err(err);
                        if (action.equals("research_start"))
                            notify(server, n, Msg.info(fr.beltavan.territoires.util.Tr.f(
                                    "%s lance la recherche « %s » (fin dans %s).", myName,
                                    rt.nameOf(arg),
                                    rt.get(arg) == null ? "?" : Fmt.duration(ResearchService.remaining(d, n, rt.get(arg), now)))));
                        ResearchDef started = rt.get(arg);
                        String dur = started == null ? "?"
                                : Fmt.duration(ResearchService.remaining(d, n, started, now));
                        return Result.ok(action.equals("research_start")
                                ? fr.beltavan.territoires.util.Tr.f("Recherche lancée : %s (fin dans %s)", rt.nameOf(arg), dur)
                                : "Recherche mise en pause (la progression est conservée).");
                    }
                    case "contract_propose" -> {
                        // args : cible|type|objet donné|qté|objet reçu|qté|jours|complément
                        if (rank == Rank.MEMBRE)
                            return Result.err("Seuls le chef et les ministres signent des contrats.");
                        // The limit -1 keeps trailing empty fields, so "id|0|a|1|b|2|3|" still
                        // gives the 8 fields the format needs.
                        String[] a = arg.split("\\|", -1);
                        if (a.length != 8) return Result.err("Proposition invalide.");
                        if (a[1].equals(String.valueOf(Contract.Kind.LICENCE.ordinal())))
                            return Result.err("Les licences se proposent d\u00e9sormais dans "
                                    + "l'onglet Diplomatie (bouton \u00ab Licences\u2026 \u00bb sur la fiche d'une nation).");
                        // Cible « * » : offre publiée à la Bourse. Toute autre
                        // cible : contrat direct avec une nation.
                        if (a[0].equals("*")) {
                            // A Bourse offer needs exactly one pax side. Giving pax means buying.
                            // For example, "*|k|pax|500|iron|64|…" gives buy, item iron, qty 64,
                            // price 500. Only REGULIER offers keep their delivery count; others
                            // get 1.
                            int k, q1, q2, nd;
                            try {
                                k = Integer.parseInt(a[1]);
                                q1 = Integer.parseInt(a[3]);
                                q2 = Integer.parseInt(a[5]);
                                nd = Integer.parseInt(a[6]);
                            } catch (RuntimeException e) {
                                return Result.err("Offre invalide.");
                            }
                            if (k == Contract.Kind.LICENCE.ordinal())
                                return Result.err("Les licences se négocient avec une nation précise.");
                            boolean buy = fr.beltavan.territoires.commerce.Money.isEcus(a[2]);
                            if (buy == fr.beltavan.territoires.commerce.Money.isEcus(a[4]))
                                return Result.err("Une offre publique échange une ressource contre des pax : "
                                        + "mettez « pax » d'un côté.");
                            String item = buy ? a[4] : a[2];
                            int qty = buy ? q2 : q1;
                            int price = buy ? q1 : q2;
                            int deliveries = k == Contract.Kind.REGULIER.ordinal() ? nd : 1;
                            String err = fr.beltavan.territoires.commerce.Bourse.publish(
                                    d, n, buy, item, qty, price, deliveries, now);
                            if (err != null) return Result.err(err);
                            return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                    "Offre publiée à la Bourse pour %s jours.",
                                    Config.get(Config.OFFER_DAYS)));
                        }
                        // Direct contracts parse the target UUID and the kind by ordinal. An
                        // unknown ordinal fails the array index and becomes an invalid proposal.
                        // Commerce is ticked before propose.
                        Nation other;
                        Contract.Kind kind;
                        int gq, rq, days;
                        try {
                            other = d.byId(UUID.fromString(a[0]));
                            kind = Contract.Kind.values()[Integer.parseInt(a[1])];
                            gq = Integer.parseInt(a[3]);
                            rq = Integer.parseInt(a[5]);
                            days = Integer.parseInt(a[6]);
                        } catch (RuntimeException e) {
                            return Result.err("Proposition invalide.");
                        }
                        if (other == null) return Result.err("Nation inconnue.");
                        CommerceService.tick(d, now);
                        String err = CommerceService.propose(d, n, other, kind,
                                a[2], gq, a[4], rq, days, a[7], now);
                        if (err != null) return Result.err(err);
                        String what = kind == Contract.Kind.LICENCE ? "une licence"
                                : kind == Contract.Kind.VENTE ? "une vente"
                                : "un contrat de livraisons";
                        notify(server, other, Msg.info(fr.beltavan.territoires.util.Tr.f(
                                "%s vous propose %s. Réponse dans l'onglet Commerce (touche N).",
                                n.officialName(), what)));
                        return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                "Proposition envoyée à %s.", other.officialName()));
                    }
                    case "offer_take", "offer_cancel" -> {
                        if (rank == Rank.MEMBRE)
                            return Result.err("Seuls le chef et les ministres signent des contrats.");
                        // The offer is looked up before the tick. Its owner is resolved before
                        // take, so the owner can be told even if take removes the offer.
                        Offer o = fr.beltavan.territoires.commerce.Bourse.find(d, arg);
                        CommerceService.tick(d, now);
                        if (action.equals("offer_cancel")) {
                            String err = fr.beltavan.territoires.commerce.Bourse.withdraw(d, n, o);
                            return err != null ? Result.err(err) : Result.ok("Offre retirée de la Bourse.");
                        }
                        Nation owner = o == null ? null : d.byId(o.nation);
                        String err = fr.beltavan.territoires.commerce.Bourse.take(d, n, o, now);
                        if (err != null) return Result.err(err);
                        // The item's display name comes from ItemKeys when the id matches an item,
                        // otherwise the raw id is shown.
                        Item it = fr.beltavan.territoires.commerce.CommerceService.item(o.item);
                        String what = o.qty + " × " + (it == null ? o.item
                                : fr.beltavan.territoires.commerce.ItemKeys.name(o.item));
                        if (owner != null) notify(server, owner, Msg.info(
                                fr.beltavan.territoires.util.Tr.f(
                                        "%s a pris votre offre de la Bourse (%s) : le contrat est signé, voir l'onglet Commerce.",
                                        n.officialName(), what)));
                        return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                "Contrat signé avec %s%s", owner == null ? "?" : owner.officialName(),
                                o.buy ? " : chargez la livraison au quai de fret."
                                        : " : la livraison arrive par convoi."));
                    }
                    case "contract_accept", "contract_cancel" -> {
                        if (rank == Rank.MEMBRE)
                            return Result.err("Seuls le chef et les ministres gèrent les contrats.");
                        // The contract is found by id before the tick and then accepted or
                        // cancelled; any error from the service is returned before the partner is
                        // told.
                        Contract c = CommerceService.find(d, arg);
                        CommerceService.tick(d, now);
                        String err = action.equals("contract_accept")
                                ? CommerceService.accept(d, n, c, now)
                                : CommerceService.cancel(d, n, c);
                        if (err != null) return Result.err(err);
                        if (c == null) return Result.err("Contrat introuvable.");
                        Nation other = d.byId(c.partnerOf(n.id));
                        if (other != null) notify(server, other, Msg.info(
                                fr.beltavan.territoires.util.Tr.f(action.equals("contract_accept")
                                        ? "%s a accepté votre contrat."
                                        : "%s a mis fin à un contrat avec vous.", n.officialName())));
                        return Result.ok(action.equals("contract_accept")
                                ? "Accord signé : le premier convoi est parti."
                                : "Contrat annulé.");
                    }
                    case "tnt" -> {
                        // Ministers or higher switch TNT; the new value is the opposite of the
                        // current one.
                        if (!n.atLeast(me, Rank.MINISTRE))
                            return Result.err("Seuls le chef et les ministres règlent la TNT.");
                        return Result.ok(setTnt(server, n, !n.allowTnt, myName));
                    }
                    case "embargo" -> {
                        // Toggles the embargo after a commerce tick. Self and unknown nations are
                        // rejected, and each change is broadcast to the server.
                        if (rank == Rank.MEMBRE)
                            return Result.err("Seuls le chef et les ministres décrètent un embargo.");
                        Nation other;
                        try { other = d.byId(UUID.fromString(arg)); }
                        catch (IllegalArgumentException e) { other = null; }
                        if (other == null || other.id.equals(n.id))
                            return Result.err("Nation invalide.");
                        CommerceService.tick(d, now);
                        boolean on = !d.embargo(n.id, other.id);
                        d.setEmbargo(n.id, other.id, on);
                        server.getPlayerList().broadcastSystemMessage(on
                                ? Msg.error(fr.beltavan.territoires.util.Tr.f(
                                        "%s décrète un embargo contre %s !",
                                        n.officialName(), other.officialName()))
                                : Msg.info(fr.beltavan.territoires.util.Tr.f(
                                        "%s lève son embargo contre %s.",
                                        n.officialName(), other.officialName())), false);
                        return Result.ok(on
                                ? "Embargo décrété : les contrats avec cette nation sont rompus."
                                : "Embargo levé.");
                    }
                    default -> {
                        // These prefixes go to their diplomacy services, tried in the order
                        // vassal, coalition, guarantee or union, licence, letter; the Outcome
                        // becomes a Result.
                        if (action.startsWith("coal_") || action.startsWith("letter_")
                                || action.startsWith("lic_") || action.startsWith("guar_")
                                || action.startsWith("union_") || action.startsWith("vas_")) {
                            Outcome o;
                            if (action.startsWith("vas_"))
                                o = VassalService.handle(sp, action, arg);
                            else if (action.startsWith("coal_"))
                                o = CoalitionService.handle(sp, action, arg);
                            else if (action.startsWith("guar_") || action.startsWith("union_"))
                                o = GuaranteeService.handle(sp, action, arg);
                            else if (action.startsWith("lic_"))
                                o = LicenceService.handle(sp, action, arg);
                            else o = LetterService.handle(sp, action, arg);
                            return o.error() ? Result.err(o.message()) : Result.ok(o.message());
                        }
                        if (!action.startsWith("diplo_"))
                            return Result.err("Action inconnue.");
                        // Breaking, rivalry, war and both kinds of cession are for the chief only;
                        // the other diplo actions also allow ministers.
                        boolean chefOnly = action.equals("diplo_break")
                                || action.equals("diplo_rival") || action.equals("diplo_war")
                                || action.startsWith("diplo_cede_")
                                || action.startsWith("diplo_cession_");
                        if (rank == Rank.MEMBRE)
                            return Result.err("Seuls le chef et les ministres mènent la diplomatie.");
                        if (chefOnly && rank != Rank.CHEF)
                            return Result.err("Rivalité, guerre, rupture d'un accord et cession"
                                    + " d'États : seul le chef décide.");
                        // Format : idNation|extra (cession : état:prix)
                        int bar = arg.indexOf('|');
                        // arg is "nationId" or "nationId|extra". For example, "uuid|12:500" gives
                        // extra "12:500".
                        String extra = bar < 0 ? "" : arg.substring(bar + 1);
                        Nation other;
                        try { other = d.byId(
                                UUID.fromString(bar < 0 ? arg : arg.substring(0, bar))); }
                        catch (IllegalArgumentException e) { other = null; }
                        if (other == null || other.id.equals(n.id)) return Result.err("Nation invalide.");
                        Diplomacy dip = d.diplomacy();
                        switch (action) {
                            // Checks the proposal, then spends PP, then records it. An alliance
                            // also gives a treaty item, because it is completed by signatures in
                            // game, not from this screen.
                            case "diplo_alliance", "diplo_pact" -> {
                                Diplomacy.Relation type = action.equals("diplo_alliance")
                                        ? Diplomacy.Relation.ALLIANCE : Diplomacy.Relation.PACTE;
                                String err = dip.canPropose(n.id, other.id, type);
                                if (err != null) return Result.err(err);
                                int cost = type == Diplomacy.Relation.ALLIANCE
                                        ? Config.get(Config.ALLIANCE_COST) : Config.get(Config.PACT_COST);
                                if (!n.spendPp(cost, now)) return Result.err(fr.beltavan.territoires.util.Tr.f(
                                        "Puissance politique insuffisante (%s nécessaires).", cost));
                                dip.propose(n.id, other.id, type, now);
                                if (type == Diplomacy.Relation.ALLIANCE) {
                                    // L'alliance se matérialise par un traité à signer en jeu
                                    giveTreaty(sp, n, other);
                                    notify(server, other, Msg.info(
                                            fr.beltavan.territoires.util.Tr.f(
                                                    "%s vous propose une alliance : le traité doit "
                                                            + "être signé en jeu par le chef ou un ministre de chaque pays.",
                                                    n.officialName())));
                                    return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                            "Traité d'alliance dans votre inventaire : signez-le "
                                                    + "(clic droit), puis remettez-le à %s.", other.officialName()));
                                }
                                notify(server, other, Msg.info(
                                        fr.beltavan.territoires.util.Tr.f(
                                                "%s vous propose : %s. Réponse dans l'onglet Diplomatie (touche N).",
                                                n.officialName(), type.label)));
                                return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                        "Proposition envoyée à %s.", other.officialName()));
                            }
                            case "diplo_treaty" -> {
                                // A copy is given for a pending alliance in either direction, with
                                // the proposer always as the first nation.
                                Diplomacy.Proposal p1 = dip.proposal(n.id, other.id);
                                Diplomacy.Proposal p2 = dip.proposal(other.id, n.id);
                                if (p1 != null && p1.type() == Diplomacy.Relation.ALLIANCE)
                                    giveTreaty(sp, n, other);
                                else if (p2 != null && p2.type() == Diplomacy.Relation.ALLIANCE)
                                    giveTreaty(sp, other, n);
                                else return Result.err("Aucune proposition d'alliance en cours avec cette nation.");
                                return Result.ok("Exemplaire du traité dans votre inventaire.");
                            }
                            case "diplo_accept" -> {
                                // Une alliance se signe toujours en jeu : l'accepter ici
                                // permettrait de contourner l'exigence des deux signatures
                                Diplomacy.Proposal pa = dip.proposal(other.id, n.id);
                                if (pa != null && pa.type() == Diplomacy.Relation.ALLIANCE)
                                    return Result.err("Une alliance se signe en jeu : le traité "
                                            + "doit être signé par le chef ou un ministre de chaque nation.");
                                // accept returns the relation it concluded, or null when no
                                // proposal exists; peace gets its own announcement.
                                Diplomacy.Relation r = dip.accept(n.id, other.id);
                                if (r == null) return Result.err("Aucune proposition de cette nation.");
                                if (r == Diplomacy.Relation.PAIX) {
                                    server.getPlayerList().broadcastSystemMessage(
                                            Msg.ok(fr.beltavan.territoires.util.Tr.f(
                                                    "Paix signée entre %s et %s : la guerre est terminée.",
                                                    n.officialName(), other.officialName())), false);
                                    return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                            "Paix signée avec %s.", other.officialName()));
                                }
                                Component msg = Msg.ok(fr.beltavan.territoires.util.Tr.f(
                                        "%s et %s signent : %s.",
                                        n.officialName(), other.officialName(), r.label));
                                server.getPlayerList().broadcastSystemMessage(msg, false);
                                return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                        "%s conclue avec %s.", r.label, other.officialName()));
                            }
                            case "diplo_decline" -> {
                                // decline returns false when this nation has no proposal to
                                // refuse.
                                if (!dip.decline(n.id, other.id))
                                    return Result.err("Aucune proposition de cette nation.");
                                notify(server, other, Msg.info(fr.beltavan.territoires.util.Tr.f(
                                        "%s a refusé votre proposition.", n.officialName())));
                                return Result.ok("Proposition refusée.");
                            }
                            case "diplo_break" -> {
                                // Suzerain et fantoche ne rompent que leur pacte ; entre
                                // membres d'une coalition, l'alliance de bloc ne se rompt pas ici
                                if (dip.vassals().linked(n.id, other.id)
                                        && dip.storedRelation(n.id, other.id)
                                        != Diplomacy.Relation.PACTE)
                                    return Result.err("Suzerain et fantoche restent alliés : "
                                            + "seul le suzerain peut libérer son fantoche.");
                                if (dip.coalitions().together(n.id, other.id)) {
                                    Diplomacy.Relation signed = dip.storedRelation(n.id, other.id);
                                    if (signed != Diplomacy.Relation.ALLIANCE
                                            && signed != Diplomacy.Relation.PACTE)
                                        return Result.err(fr.beltavan.territoires.util.Tr.f(
                                                "Vous êtes membres de la coalition « %s » : "
                                                        + "quittez-la pour ne plus être alliés.",
                                                dip.coalitions().of(n.id).name));
                                    // Accord signé à deux : on peut le rompre, la
                                    // coalition les garde alliés
                                    dip.breakRelation(n.id, other.id);
                                    server.getPlayerList().broadcastSystemMessage(Msg.info(
                                            fr.beltavan.territoires.util.Tr.f(
                                                    "%s rompt : %s avec %s.", n.officialName(),
                                                    signed.label, other.officialName())), false);
                                    return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                            "Accord rompu. Vous restez alliés tant que vous êtes "
                                                    + "tous deux dans « %s ».",
                                            dip.coalitions().of(n.id).name));
                                }
                                // The relation is read before breaking so that the broadcast can
                                // name what was broken.
                                Diplomacy.Relation before = dip.relation(n.id, other.id);
                                if (!dip.breakRelation(n.id, other.id))
                                    return Result.err("Aucun accord à rompre.");
                                server.getPlayerList().broadcastSystemMessage(Msg.info(
                                        fr.beltavan.territoires.util.Tr.f("%s rompt : %s avec %s.",
                                                n.officialName(), before.label, other.officialName())), false);
                                return Result.ok("Accord rompu.");
                            }
                            case "diplo_rival" -> {
                                // Un fantoche ne déclare pas de rival : c'est son suzerain
                                // qui mène sa diplomatie
                                if (dip.vassals().overlord(n.id) != null)
                                    return Result.err("Un fantoche ne déclare pas de rival : "
                                            + "c'est son suzerain qui mène sa diplomatie.");
                                if (dip.vassals().linked(n.id, other.id))
                                    return Result.err("C'est votre fantoche ou votre suzerain.");
                                // Un traité de bloc peut l'interdire
                                String blocErr = dip.blocTreaty(n.id, other.id);
                                if (blocErr != null) return Result.err(blocErr);
                                if (dip.war(n.id, other.id) != null)
                                    return Result.err("Vous êtes déjà en guerre avec cette nation.");
                                Diplomacy.Relation cur = dip.relation(n.id, other.id);
                                if (cur == Diplomacy.Relation.PACTE)
                                    return Result.err("Vous avez un pacte de non-agression avec cette "
                                            + "nation : rompez-le d'abord (annoncé à tout le serveur).");
                                if (dip.coalitions().together(n.id, other.id))
                                    return Result.err(fr.beltavan.territoires.util.Tr.f(
                                            "Vous êtes membres de la coalition « %s » : quittez-la d'abord.",
                                            dip.coalitions().of(n.id).name));
                                if (cur == Diplomacy.Relation.ALLIANCE)
                                    return Result.err("Vous êtes alliés : rompez d'abord l'alliance.");
                                dip.declareRival(n.id, other.id);
                                server.getPlayerList().broadcastSystemMessage(Msg.error(
                                        fr.beltavan.territoires.util.Tr.f(
                                                "%s déclare %s nation rivale !",
                                                n.officialName(), other.officialName())), false);
                                return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                        "%s est désormais votre rivale.", other.officialName()));
                            }
                            case "diplo_cede_offer", "diplo_cede_cancel",
                                 "diplo_cede_accept", "diplo_cede_refuse" -> {
                                // extra is "state" or "state:price"; an empty price after the
                                // colon means free.
                                String[] sp2 = extra.split(":");
                                int state; long price = 0;
                                try {
                                    state = Integer.parseInt(sp2[0]);
                                    if (sp2.length > 1 && !sp2[1].isBlank())
                                        price = Long.parseLong(sp2[1].trim());
                                } catch (RuntimeException ex) {
                                    return Result.err("Valeurs invalides.");
                                }
                                fr.beltavan.territoires.nation.Cessions ces = d.cessions();
                                // The state's name falls back to "l'État" when state data is not
                                // loaded or the id is unknown.
                                String eName = fr.beltavan.territoires.etats.Etats.estCharge()
                                        && fr.beltavan.territoires.etats.Etats.get().parId(state) != null
                                        ? fr.beltavan.territoires.etats.Etats.get().parId(state).nom() : "l'État";
                                String how = price > 0
                                        ? fr.beltavan.territoires.util.Tr.f("contre %s",
                                        fr.beltavan.territoires.commerce.Money.fmt(price))
                                        : fr.beltavan.territoires.util.Tr.f("gratuitement");
                                switch (action) {
                                    case "diplo_cede_offer" -> {
                                        String err = ces.offerCession(d, n, other, state, price, now);
                                        if (err != null) return Result.err(err);
                                        notify(server, other, Msg.info(
                                                fr.beltavan.territoires.util.Tr.f(
                                                        "%s propose de vous céder %s %s. Réponse dans l'onglet Diplomatie (touche N).",
                                                        n.officialName(), eName, how)));
                                        return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                                "Cession de %s proposée à %s (%s).", eName, other.officialName(), how));
                                    }
                                    case "diplo_cede_cancel" -> {
                                        // Withdrawing needs an offer made by the seller, stored
                                        // for the other nation, with this nation as the seller.
                                        fr.beltavan.territoires.nation.Cessions.Offer o = ces.find(other.id, state);
                                        if (o == null || !o.fromSeller() || !o.seller().equals(n.id))
                                            return Result.err("Aucune proposition à retirer.");
                                        ces.remove(other.id, state);
                                        return Result.ok("Proposition retirée.");
                                    }
                                    case "diplo_cede_refuse" -> {
                                        // Refusing needs an offer stored for this nation and made
                                        // by the other nation as seller.
                                        fr.beltavan.territoires.nation.Cessions.Offer o = ces.find(n.id, state);
                                        if (o == null || !o.fromSeller() || !o.seller().equals(other.id))
                                            return Result.err("Cette proposition n'existe plus.");
                                        ces.remove(n.id, state);
                                        notify(server, other, Msg.info(
                                                fr.beltavan.territoires.util.Tr.f(
                                                        "%s refuse la cession de %s.", n.officialName(), eName)));
                                        return Result.ok("Cession refusée.");
                                    }
                                    default -> {
                                        String err = ces.acceptCession(d, n, other.id, state, now);
                                        if (err != null) return Result.err(err);
                                        server.getPlayerList().broadcastSystemMessage(
                                                Msg.ok(fr.beltavan.territoires.util.Tr.f(
                                                        "%s cède %s à %s.", other.officialName(), eName,
                                                        n.officialName())), false);
                                        return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                                "%s fait maintenant partie de votre territoire.", eName));
                                    }
                                }
                            }
                            case "diplo_cession_offer", "diplo_cession_cancel",
                                 "diplo_cession_accept", "diplo_cession_refuse" -> {
                                // In this purchase flow a price after the colon is always parsed,
                                // so a blank price returns "Valeurs invalides".
                                String[] sp2 = extra.split(":");
                                int state; long price = 0;
                                try {
                                    state = Integer.parseInt(sp2[0]);
                                    if (sp2.length > 1) price = Long.parseLong(sp2[1].trim());
                                } catch (RuntimeException ex) { return Result.err("Valeurs invalides."); }
                                fr.beltavan.territoires.nation.Cessions ces = d.cessions();
                                String eName = fr.beltavan.territoires.etats.Etats.estCharge()
                                        && fr.beltavan.territoires.etats.Etats.get().parId(state) != null
                                        ? fr.beltavan.territoires.etats.Etats.get().parId(state).nom() : "l'État";
                                switch (action) {
                                    case "diplo_cession_offer" -> {
                                        // The state must belong to the target nation; this
                                        // compares the owner object with other by identity.
                                        if (d.ownerOfState(state) != other)
                                            return Result.err(fr.beltavan.territoires.util.Tr.f(
                                                    "%s n'appartient pas à %s.", eName, other.officialName()));
                                        String err = ces.propose(d, n, state, price, now);
                                        if (err != null) return Result.err(err);
                                        notify(server, other, Msg.info(
                                                fr.beltavan.territoires.util.Tr.f(
                                                        "%s propose de racheter %s pour %s. Réponse dans l'onglet Diplomatie (touche N).",
                                                        n.officialName(), eName, fr.beltavan.territoires.commerce.Money.fmt(price))));
                                        return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                                "Offre envoyée à %s pour %s.", other.officialName(), eName));
                                    }
                                    case "diplo_cession_cancel" -> {
                                        ces.remove(n.id, state);
                                        return Result.ok("Offre retirée.");
                                    }
                                    case "diplo_cession_refuse" -> {
                                        fr.beltavan.territoires.nation.Cessions.Offer o = ces.find(other.id, state);
                                        if (o == null || o.fromSeller() || !o.seller().equals(n.id))
                                            return Result.err("Cette offre n'existe plus.");
                                        ces.remove(other.id, state);
                                        notify(server, other, Msg.info(
                                                fr.beltavan.territoires.util.Tr.f(
                                                        "%s refuse de céder %s.", n.officialName(), eName)));
                                        return Result.ok("Offre refusée.");
                                    }
                                    default -> {
                                        String err = ces.accept(d, n, other.id, state, now);
                                        if (err != null) return Result.err(err);
                                        server.getPlayerList().broadcastSystemMessage(
                                                Msg.ok(fr.beltavan.territoires.util.Tr.f(
                                                        "%s cède %s à %s.", n.officialName(), eName,
                                                        other.officialName())), false);
                                        return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                                "%s est cédé à %s.", eName, other.officialName()));
                                    }
                                }
                            }
                            case "diplo_war" -> {
                                // Checked in order: war enabled, Diplomacy allows it, PP spent.
                                // The notice period then delays the start of fighting.
                                if (!Config.get(Config.WAR_ENABLED))
                                    return Result.err("La guerre arrive bientôt sur Pax Imperia.");
                                String err = dip.canDeclareWar(n.id, other.id);
                                if (err != null) return Result.err(err);
                                int cost = Config.get(Config.WAR_COST);
                                if (!n.spendPp(cost, now)) return Result.err(fr.beltavan.territoires.util.Tr.f(
                                        "Puissance politique insuffisante (%s nécessaires).", cost));
                                int h = Config.get(Config.WAR_NOTICE_H);
                                // The notice is converted from hours to milliseconds: 24 h gives
                                // 86,400,000.
                                dip.declareWar(n.id, other.id, now, h * 3_600_000L);
                                server.getPlayerList().broadcastSystemMessage(Msg.error(
                                        fr.beltavan.territoires.util.Tr.f(
                                                "⚔ %s déclare la guerre à %s%s", n.officialName(), other.officialName(),
                                                h > 0 ? fr.beltavan.territoires.util.Tr.f(
                                                        " ! Les combats sur les territoires commencent dans %s h.", h)
                                                        : " ! Les combats commencent.")), false);
                                // Coalition reactions run after the declaration is recorded and
                                // announced.
                                fr.beltavan.territoires.diplo.CoalitionService
                                        .onWarDeclared(server, d, n, other, now);
                                return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                        "Guerre déclarée à %s.", other.officialName()));
                            }
                            case "diplo_peace" -> {
                                String err = dip.canPropose(n.id, other.id, Diplomacy.Relation.PAIX);
                                if (err != null) return Result.err(err);
                                // Proposition reçue : on conclut
                                Diplomacy.Proposal in2 = dip.proposal(other.id, n.id);
                                if (in2 != null && in2.type() == Diplomacy.Relation.PAIX) {
                                    dip.accept(n.id, other.id);
                                    server.getPlayerList().broadcastSystemMessage(Msg.ok(
                                            fr.beltavan.territoires.util.Tr.f("Paix signée entre %s et %s : la guerre est terminée.",
                                                    n.officialName(), other.officialName())), false);
                                    return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                            "Paix signée avec %s.", other.officialName()));
                                }
                                dip.propose(n.id, other.id, Diplomacy.Relation.PAIX, now);
                                notify(server, other, Msg.info(fr.beltavan.territoires.util.Tr.f(
                                        "%s vous propose la paix. Réponse dans l'onglet Diplomatie (touche N).",
                                        n.officialName())));
                                return Result.ok(fr.beltavan.territoires.util.Tr.f(
                                        "Proposition de paix envoyée à %s.", other.officialName()));
                            }
                            case "diplo_neutral" -> {
                                // Neutrality cannot end a war; neutral returns false when the
                                // other nation is not a rival.
                                if (dip.war(n.id, other.id) != null)
                                    return Result.err("Vous êtes en guerre : il faut signer la paix.");
                                if (!dip.neutral(n.id, other.id))
                                    return Result.err("Cette nation n'est pas votre rivale.");
                                notify(server, other, Msg.info(fr.beltavan.territoires.util.Tr.f(
                                        "%s revient à la neutralité envers vous.", n.officialName())));
                                return Result.ok("Retour à la neutralité.");
                            }
                            default -> { /* inconnu */ }
                        }
                        return Result.err("Action inconnue.");
                    }
                }
            }
        }
    }

    /**
     * Outcome of handle: the message shown on screen and whether it is an error.
     */
    private record Result(String message, boolean error) {
        static Result ok(String m) { return new Result(m, false); }
        static Result err(String m) { return new Result(m, true); }
    }


    /** Autorise ou interdit la TNT dans le territoire de la nation et
     *  prévient ses membres. */
    public static String setTnt(MinecraftServer server, Nation n, boolean on, String by) {
        // Saves the new TNT setting, tells members, and returns the text for the player who
        // changed it.
        n.allowTnt = on;
        NationData.get(server).setDirty();
        String msg = on
                ? fr.beltavan.territoires.util.Tr.f(
                "%s autorise la TNT dans le territoire (sauf dans les parcelles des citoyens).", by)
                : fr.beltavan.territoires.util.Tr.f("%s interdit la TNT dans le territoire.", by);
        notify(server, n, Msg.info(msg));
        return on ? "TNT autorisée dans votre territoire." : "TNT interdite dans votre territoire.";
    }

    /** Remet un exemplaire du traité d'alliance dans l'inventaire, ou le jette au sol s'il est plein. */
    private static void giveTreaty(ServerPlayer sp, Nation from, Nation to) {
        // A full inventory makes the treaty drop at the player's feet instead of being lost.
        ItemStack st = fr.beltavan.territoires.registry.TraiteItem.create(from, to);
        if (!sp.getInventory().add(st)) sp.drop(st, false);
    }

    private static void notify(MinecraftServer server, Nation n, Component msg) {
        // Only members online now receive the message; offline members never see it.
        for (UUID id : n.members.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) p.sendSystemMessage(msg);
        }
    }
}
