/*
 * Builds the nation screen that is sent to a player and carries out the actions that screen sends
 * back. onAction hands actions with certain prefixes (calculators, ATMs, market, garage, freight
 * and others) to their own services and returns. Every other action goes through handle, which
 * yields a Result, and then send rebuilds the whole screen through build, carrying that Result's
 * message and error flag. build reads NationData: a player with no nation gets the list of
 * countries to found and their pending invite; a member gets members, ideas, focus tree,
 * diplomacy, research, commerce, parliament, decisions and economy. Several of these builders also
 * advance game state (focus completion, research tick, commerce tick, treasury settlement, Bourse
 * purge), so opening or refreshing the screen updates the nation.
 */
package fr.beltavan.territoires.network;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.command.NationCommands;
import fr.beltavan.territoires.commerce.Bourse;
import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.commerce.Contract;
import fr.beltavan.territoires.commerce.MarketService;
import fr.beltavan.territoires.commerce.MerchantFleet;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.commerce.Offer;
import fr.beltavan.territoires.commerce.Resource;
import fr.beltavan.territoires.commerce.Shipment;
import fr.beltavan.territoires.commerce.TradePp;
import fr.beltavan.territoires.commerce.Wallet;
import fr.beltavan.territoires.concession.ConcessionService;
import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.decision.DecisionDef;
import fr.beltavan.territoires.decision.DecisionRegistry;
import fr.beltavan.territoires.decision.DecisionService;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.event.NationTicker;
import fr.beltavan.territoires.focus.FocusDef;
import fr.beltavan.territoires.focus.FocusEffect;
import fr.beltavan.territoires.focus.FocusRegistry;
import fr.beltavan.territoires.focus.FocusService;
import fr.beltavan.territoires.focus.FocusTree;
import fr.beltavan.territoires.fret.FreightOrder;
import fr.beltavan.territoires.fret.FreightRun;
import fr.beltavan.territoires.fret.FreightView;
import fr.beltavan.territoires.fret.HandDelivery;
import fr.beltavan.territoires.garage.GarageService;
import fr.beltavan.territoires.machine.AtmService;
import fr.beltavan.territoires.machine.MachineService;
import fr.beltavan.territoires.nation.Cessions;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.FoundingService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Mods;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Parliament;
import fr.beltavan.territoires.nation.ParliamentService;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.nation.StateClaims;
import fr.beltavan.territoires.region.MiningBonus;
import fr.beltavan.territoires.region.RegionDef;
import fr.beltavan.territoires.registry.FlagBlockEntity;
import fr.beltavan.territoires.registry.TraiteItem;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.research.ResearchService;
import fr.beltavan.territoires.research.ResearchTree;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Msg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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

/** Construction du paquet d'écran de nation et traitement des actions envoyées
 *  par le client. Le résultat d'une action (succès ou erreur) est transmis
 *  dans le payload. */
public final class NationViewService {

    /**
     * Only static members; the class is never instantiated.
     */
    private NationViewService() {
    }

    /**
     * Outcome of one handled action: the text shown in the screen and whether to present it as an
     * error. Passive requests (view, refresh) use an empty success message.
     */
    private record Result(String message, boolean error) {

        static Result ok(String m) {
            return new Result(m, false);
        }

        static Result err(String m) {
            return new Result(m, true);
        }
    }

    /**
     * True as soon as one freight order tied to contract c, sent by the given nation, is still in
     * status ATTENTE; an empty order list gives false. Feeds the pending flag of each contract row
     * built in commerce.
     */
    private static boolean pendingFor(NationData d, Contract c, UUID nation) {
        for (FreightOrder o : d.orders())
            if (c.id.equals(o.contract) && o.from.equals(nation)
                && o.status == FreightOrder.Status.ATTENTE)
                return true;
        return false;
    }

    /**
     * Network entry point for every screen action. The prefix checks run in order and the first
     * match wins; these delegated actions return before send, so they never trigger a rebuild of
     * the nation screen here.
     */
    public static void onAction(NationActionPayload p, IPayloadContext ctx) {
        // The context player may not be a ServerPlayer; such packets are dropped without a reply.
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // Both the calc_ and grav_ prefixes go to the same machine handler, with the full action
        // name so it can tell them apart.
        if (p.action().startsWith("calc_") || p.action().startsWith("grav_")) {
            MachineService.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("atm_")) {
            AtmService.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("market_")) {
            MarketService.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("deliv_")) {
            HandDelivery.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("garage_")) {
            GarageService.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("car_")) {
            ConcessionService.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("flag_")) {
            FlagBlockEntity.handle(sp, p.action(), p.arg());
            return;
        }
        if (p.action().startsWith("fret_")) {
            FreightView.handle(sp, p.action(), p.arg());
            return;
        }
        // view and refresh change nothing, so handle is skipped and an empty success message is
        // used.
        boolean passive = p.action().equals("view") || p.action().equals("refresh");
        // After any other action the screen is rebuilt and sent even when the action failed, so
        // the client shows the error next to up-to-date data. Only view passes open as true;
        // refresh and real actions update the screen without asking to open it.
        Result r = passive ? Result.ok("") : handle(sp, p.action(), p.arg());
        send(sp, p.tab(), p.action().equals("view"), r.message(), r.error());
    }

    /** Envoie l'écran de nation au joueur, si son client dispose du canal ;
     *  sinon, le prévient dans le chat. */
    public static void send(ServerPlayer sp, int tab, boolean open,
                            String message, boolean error) {
        // A client that has not registered the payload type cannot receive the screen, so the
        // player gets a chat error instead and build does not run; the state updates done inside
        // build then happen only for clients that can show the screen.
        if (!sp.connection.hasChannel(NationViewPayload.TYPE)) {
            sp.sendSystemMessage(Msg.error(
                    "Les écrans de nation nécessitent le mod Pax Imperia Territoires côté client."));
            return;
        }
        PacketDistributor.sendToPlayer(sp,
                build(sp, tab, open, message, error));
    }

    /**
     * Gathers everything the screen shows into one payload. It has two shapes: a founding screen
     * when the player belongs to no nation, and the full nation screen otherwise. Several helpers
     * it calls change saved state before reading it.
     */
    static NationViewPayload build(ServerPlayer sp, int tab, boolean open,
                                   String message, boolean error) {
        MinecraftServer server = sp.getServer();
        NationData d = NationData.get(server);
        // One timestamp shared by the builders below, so every countdown in the payload is
        // measured from the same instant; the diplomacy war countdown and cessionRows read the
        // clock again on their own.
        long now = System.currentTimeMillis();
        Nation n = d.ofPlayer(sp.getUUID());

        List<NationViewPayload.CountryChoice> choices = new ArrayList<>();
        List<NationViewPayload.InviteEntry> invites = new ArrayList<>();
        // No nation: list every registered country as a founding choice, together with the state
        // of any nation that already holds it.
        if (n == null) {
            for (CountryDef c : CountryRegistry.all()) {
                List<String> names = new ArrayList<>();
                List<Integer> colors = new ArrayList<>();
                // names and colors are filled in RegimeType order and get one entry per regime, so
                // a client can index both by regime ordinal. A regime the country cannot found
                // still adds its colour but an empty name.
                for (RegimeType r : RegimeType.values()) {
                    names.add(c.canFound(r) ? c.regime(r).officialName() : "");
                    colors.add(c.regime(r).color());
                }
                // ex is the nation already founded on this country, if any; the taken flag and the
                // member, leader, regime, name, flag and colour fields come from it, with 0 or ""
                // when the country is free.
                Nation ex = d.byCountry(c.id());
                // The flag key joins the country id and the default regime id with an underscore,
                // e.g. country "x" with regime id "y" gives "x_y"; the default regime ordinal
                // tells the client which regime to preselect.
                choices.add(new NationViewPayload.CountryChoice(c.id(), c.name(),
                        c.regime(c.defaultRegime()).color(),
                        c.id() + "_" + c.defaultRegime().id,
                        ex != null,
                        c.capital().defined() ? c.capital().name() : "",
                        names, colors, c.defaultRegime().ordinal(),
                        ex == null ? 0 : ex.members.size(),
                        ex == null ? "" : ex.leaderName(),
                        ex == null ? "" : ex.regime.label,
                        ex == null ? "" : ex.officialName(),
                        ex == null ? "" : ex.flagKey(),
                        ex == null ? 0 : ex.color()));
            }
            // The player's single pending invite, if any, is turned into at most one invite entry.
            Nation inv = d.byId(NationCommands.inviteFor(sp.getUUID()));
            if (inv != null)
                invites.add(new NationViewPayload.InviteEntry(inv.countryId,
                        inv.officialName(), inv.color(), inv.flagKey()));
            // Nation-less payload: every nation field is empty or zero, the PP cap still comes
            // from the config, and the sub-views are their EMPTY forms. The economy view still
            // carries the player's own wallet balance.
            return new NationViewPayload(tab, open, false, choices, invites,
                    "", "", "", 0, "", 0, "", "", 0, 0, 0, 0, Config.get(Config.PP_MAX),
                    List.of(), List.of(), "", 0, 0, now, List.of(), List.of(),
                    0, 0, NationViewPayload.ResearchView.EMPTY,
                    NationViewPayload.CommerceView.EMPTY, 0,
                    NationViewPayload.ParliamentView.EMPTY, List.of(), "",
                    0, 0, "", false,
                    new NationViewPayload.EconomyView(Wallet.balance(d, sp.getUUID()),
                            0, 0L, 0, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0L, 0L, false, 0, 0, 0),
                    message, error);
        }

        // The running focus is checked against the clock first, so a focus whose end has passed
        // completes when the screen is built; when a focus is returned it is announced to the
        // server.
        FocusTree tree = FocusRegistry.treeFor(n.countryId);
        FocusDef done = FocusService.checkCompletion(d, n, tree, now);
        if (done != null) NationTicker.announceFocus(server, n, done);

        // PP accrued up to now is added before n.pp and the rate are read into the payload.
        n.updatePp(now);
        List<NationViewPayload.MemberEntry> members = new ArrayList<>();
        // One entry per member: UUID text, stored name, rank ordinal and whether the player is
        // online right now, found through the server player list.
        n.members.forEach((uuid, name) -> members.add(new NationViewPayload.MemberEntry(
                uuid.toString(), name, n.rankOf(uuid).ordinal(),
                server.getPlayerList().getPlayer(uuid) != null)));
        // Higher rank ordinal first; members of equal rank are sorted by name, ignoring case. With
        // ranks 2, 0, 2 both rank-2 members come first, in alphabetical order.
        members.sort((a, b) -> b.rank() != a.rank() ? b.rank() - a.rank()
                : a.name().compareToIgnoreCase(b.name()));

        /* Idées : les effets « mod » des focus sont regroupés sous l'idée
         * qu'ils donnent ; chaque effet n'est montré qu'une fois, le reste
         * apparaît sous « Effet ». */
        List<NationViewPayload.IdeaEntry> ideas = new ArrayList<>();
        // ideaMods maps an idea name to the mod keys its focus grants; shownMods collects the mod
        // keys already attached to an idea line, so that the loop over n.mods can skip them.
        Map<String, List<String>> ideaMods = new HashMap<>();
        Set<String> shownMods = new HashSet<>();
        // Only focuses carrying an idea effect count; if one focus has several idea effects, the
        // last one found names the idea.
        for (FocusDef f : tree.nodes) {
            String idea = null;
            for (FocusEffect e : f.effects()) if (e.type().equals("idea")) idea = e.name();
            if (idea == null) continue;
            // For mod effects e.value() is the mod key; the key is filed under the idea given by
            // the same focus.
            for (FocusEffect e : f.effects()) if (e.type().equals("mod"))
                ideaMods.computeIfAbsent(idea, k -> new ArrayList<>()).add(e.value());
        }
        // A guard idea is renamed after the regime when the nation's garde mod is positive; any
        // other idea keeps its key as its name.
        n.ideas.forEach((k, v) -> {
            String name = n.mod("garde") > 0 && Mods.isGuardIdea(k)
                    ? Mods.guardName(n.regime) : k;
            List<String> parts = new ArrayList<>();
            // Only mods whose current value is nonzero are described, and shownMods.add returns
            // false for a key already shown, so a mod shared by two ideas appears only under the
            // first idea that reaches it.
            for (String key : ideaMods.getOrDefault(k, List.of()))
                if (n.mod(key) != 0 && shownMods.add(key))
                    parts.add(Mods.describe(key, n.mod(key)));
            // With no live mods the idea keeps its stored text; otherwise its described mods are
            // joined with " · ".
            ideas.add(new NationViewPayload.IdeaEntry(name,
                    parts.isEmpty() ? v : String.join(" · ", parts)));
        });
        // Any nonzero mod that no idea line described is listed on its own line under the name
        // "Effet".
        n.mods.forEach((k, v) -> {
            if (v != 0 && !shownMods.contains(k))
                ideas.add(new NationViewPayload.IdeaEntry("Effet", Mods.describe(k, v)));
        });

        ResearchTree rtree = ResearchRegistry.treeFor(n.countryId);
        // The parliament's vote count per focus and the player's own vote, "" when they have not
        // voted, drive the vote number and the own-vote mark on each focus node.
        ParliamentService.Tally ftally = ParliamentService.focusTally(n, tree);
        String myFocusVote = n.parliament.focusVotes.getOrDefault(sp.getUUID(), "");
        List<NationViewPayload.FocusNode> nodes = new ArrayList<>();
        // One node per focus in tree order, with layout position, cost, duration text, state
        // ordinal, described effects, prerequisites, exclusions, detail text and vote data.
        for (FocusDef f : tree.nodes) {
            List<String> effects = new ArrayList<>();
            f.effects().forEach(e -> effects.add(e.describe()));
            nodes.add(new NationViewPayload.FocusNode(f.id(), f.name(), f.description(),
                    f.branch(), f.x(), f.y(),
                    f.cost(), f.durationText(),
                    FocusService.state(n, tree, f).ordinal(), effects,
                    f.requires(), f.requiresAny(), f.exclusive(),
                    FocusService.detail(n, f, rtree),
                    ftally.counts().getOrDefault(f.id(), 0), f.id().equals(myFocusVote)));
        }

        Diplomacy dip = d.diplomacy();
        List<NationViewPayload.DiploEntry> diplo = new ArrayList<>();
        // One row per other nation; the player's own nation is skipped.
        for (Nation o : d.all()) {
            if (o.id.equals(n.id)) continue;
            // in is the proposal from o to n and out the one from n to o; proposalCode turns each
            // into 0 for none, 1 alliance, 3 peace and 2 otherwise.
            Diplomacy.Proposal in = dip.proposal(o.id, n.id);
            Diplomacy.Proposal out = dip.proposal(n.id, o.id);
            // The war field is -1 without a war, otherwise the time left before fighting starts,
            // clamped to 0 once it has begun. The war cost is -1 when war is disabled in the
            // config, so the client can hide that option.
            diplo.add(new NationViewPayload.DiploEntry(o.id.toString(),
                o.officialName(), o.color(),
                o.flagKey(),
                o.regime.label,
                o.leaderName(),
                o.members.size(), o.states.size(), dip.relation(n.id, o.id).ordinal(),
                proposalCode(in), proposalCode(out),
                d.embargo(n.id, o.id), d.embargo(o.id, n.id),
                dip.war(n.id, o.id) == null ? -1
                        : Math.max(0, dip.war(n.id, o.id).startsAt() - System.currentTimeMillis()),
                Config.get(Config.WAR_ENABLED) ? Config.get(Config.WAR_COST) : -1,
                cessionRows(d, n, o)));
        }
        /* Propositions reçues en tête, puis alphabétique. */
        diplo.sort((a, b) -> Integer.compare(b.incoming(), a.incoming()) != 0
                ? Integer.compare(b.incoming(), a.incoming())
                : a.name().compareTo(b.name()));

        // With a capital the text reads state name, then X and Z of the capital block; without one
        // it reads "Aucune".
        BlockPos cpos = n.hasCapital ? FoundingService.capitalPos(n) : null;
        String capital = cpos == null ? "Aucune"
                : StateClaims.stateName(n.capitalState)
                + " · X " + cpos.getX() + " · Z " + cpos.getZ();
        // Java evaluates these arguments from left to right, so the research tick runs before the
        // commerce tick, and money() recomputes and settles the treasury after n.pp is read but
        // before n.moneyRate and moneyDetail are read, which therefore show the recomputed
        // figures.
        return new NationViewPayload(tab, open, true, choices, invites,
                n.officialName(), n.shortName(), n.regime.label, n.color(),
                n.flagKey(), n.rankOf(sp.getUUID()).ordinal(), n.leaderName(),
                capital, n.states.size(), d.maxStates(n), n.pp, n.ppRate(),
                Config.get(Config.PP_MAX),
                members, ideas, n.currentFocus, n.focusStart, n.focusEnd, now,
                nodes, diplo, Config.get(Config.ALLIANCE_COST),
                Config.get(Config.PACT_COST),
                research(server, d, n, now, sp.getUUID()),
                commerce(sp, d, n, now),
                NationData.foreignStates(n),
                parliament(sp, d, n, tree, rtree, now),
                decisions(d, n, tree),
                ppDetail(n, now), money(n, now)[0], n.moneyRate,
                moneyDetail(n), !Money.banks(n).isEmpty(),
                economy(d, n, sp.getUUID(), now), message, error);
    }

    /** Lignes « code|état|nom|prix » des cessions avec la nation o : 2 pour une
     *  offre de o sur un État de n, 1 pour une offre de n sur un État de o,
     *  0 pour un État de o que n peut demander (12 au plus, du plus proche de
     *  la capitale). */
    static List<String> cessionRows(NationData d, Nation n, Nation o) {
        // Rows are plain strings split by "|" on the client. With the state data not loaded the
        // list is returned empty, even for existing offers.
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        Etats g = Etats.estCharge() ? Etats.get() : null;
        if (g == null) return out;
        // Existing offers between the two nations, in either direction; an offer whose state id is
        // unknown to the state data is left out.
        for (Cessions.Offer off : d.cessions().all(now)) {
            Etat e = g.parId(off.state());
            if (e == null) continue;
            if (off.buyer().equals(o.id) && off.seller().equals(n.id)) {
                out.add("2|" + off.state() + "|" + e.nom() + "|" + off.price());
            }
            if (off.buyer().equals(n.id) && off.seller().equals(o.id)) {
                out.add("1|" + off.state() + "|" + e.nom() + "|" + off.price());
            }
        }
        // Without the cession_etats unlock only existing offers are returned and no states are
        // suggested.
        if (!n.unlocks.contains("cession_etats")) return out;
        BlockPos cap = FoundingService.capitalPos(n);
        List<Etat> cands = new ArrayList<>();
        // A candidate is a state of o other than o's capital state, that n has no offer on yet,
        // and that is either of n's origin or covered by a claim right of n.
        for (int id : o.states) {
            Etat e = g.parId(id);
            if (e == null || id == o.capitalState) continue;
            if (d.cessions().find(n.id, id) != null) continue;
            if (NationData.isOrigin(n, e)
                    || n.hasClaimRight(e.paysMod(), e.nom())) cands.add(e);
        }
        if (cap != null) {
            // Sorted by squared horizontal distance from the state's capital to n's capital;
            // skipping the square root keeps the order. E.g. dx 3 and dz 4 give 25, which ranks
            // before dx 6, dz 0 at 36. Without a capital the candidates keep the order of
            // o.states.
            cands.sort(Comparator.comparingDouble(e -> {
                double dx = e.capitaleX() - cap.getX();
                double dz = e.capitaleZ() - cap.getZ();
                return dx * dx + dz * dz;
            }));
        }
        // At most 12 suggestions are sent, each with a price of 0 since no offer exists for it
        // yet.
        for (int i = 0; i < Math.min(12, cands.size()); i++) {
            out.add("0|" + cands.get(i).id() + "|" + cands.get(i).nom() + "|0");
        }
        return out;
    }

    /** Vue économie : portefeuille du joueur, salaires, décret et flotte
     *  marchande. */
    private static NationViewPayload.EconomyView economy(NationData d, Nation n, UUID me, long now) {
        // Time until the next payday: 0 when the nation has never been paid, otherwise lastPayday
        // plus the pay period minus now, never below 0. E.g. lastPayday 1 000, period 3 600 000,
        // now 3 601 500 gives max(0, -500) = 0.
        long next = n.lastPayday == 0 ? 0L
                : Math.max(0L, n.lastPayday + Wallet.period() - now);
        // Besides the player's wallet and salary, the view carries the decree cooldown (clamped at
        // 0), the payroll, the salary and tax limits from the config, and the merchant fleet
        // timers, flag and costs.
        return new NationViewPayload.EconomyView(Wallet.balance(d, me),
                Wallet.salaryOf(n, me), next, Wallet.citizenWage(n), n.incomeTax,
                Math.max(0L, Wallet.decreeReadyAt(n) - now), Wallet.payroll(n),
                Config.get(Config.SALARY_CHIEF), Config.get(Config.SALARY_MINISTER),
                Config.get(Config.SALARY_DEPUTY), Config.get(Config.MIN_WAGE_MAX),
                Config.get(Config.INCOME_TAX_MAX), Config.get(Config.ECONOMY_DECREE_COST),
                Config.get(Config.CITIZEN_AID), n.fiscalLevel,
                MerchantFleet.readyIn(n, now),
                MerchantFleet.activeFor(n, now),
                n.fleetCargoGiven, Config.get(Config.FLEET_COST_PP),
                Config.get(Config.FLEET_COST_PAX), Config.get(Config.FLEET_BONUS_PCT));
    }

    /** [trésorerie] après recalcul et règlement. */
    private static double[] money(Nation n, long now) {
        // Recompute runs before settle, and both change the nation's treasury; the result is read
        // only after both. The one-element array is read at index 0 by build.
        Money.recompute(n);
        Money.settle(n, now);
        return new double[]{n.treasury};
    }

    /** Détail des revenus et des charges du trésor. */
    private static String moneyDetail(Nation n) {
        // The indices of b are listed in the comment below. The fiscal level is clamped to 0..3
        // before indexing the label table, e.g. 7 becomes 3 and -1 becomes 0.
        double[] b = Money.breakdown(n);
        int fl = Math.max(0, Math.min(3, n.fiscalLevel));
        StringBuilder sb = new StringBuilder();
        /* 0 impôts, 1 États étrangers, 2 coût des armes, 3 nb d'armes,
         * 4 citoyens actifs, 5 intérêts de la dette, 6 coût des calculateurs,
         * 7 nb de calculateurs, 8 coût des véhicules sortis, 9 nb de véhicules
         * sortis, 10 coût du garage, 11 nb au garage. */
        sb.append("Impôts +").append(fmt0(b[0])).append("/h (États et ")
          .append((int) b[4]).append(" citoyens actifs, fiscalité ")
          .append(Money.FISCAL_LABEL[fl].toLowerCase()).append(")");
        // Counts in b are stored as doubles and cast to int for display; money amounts go through
        // fmt0.
        sb.append(" · États étrangers −").append(fmt0(b[1]))
          .append("/h · armes stockées (").append((int) b[3])
          .append(") −").append(fmt0(b[2])).append("/h");
        sb.append(" · véhicules sortis (").append((int) b[9])
          .append(") −").append(fmt0(b[8])).append("/h")
          .append(" · au garage (").append((int) b[11])
          .append(") −").append(fmt0(b[10])).append("/h")
          .append(" · Calculateurs (").append((int) b[7])
          .append(") −").append(fmt0(b[6])).append("/h");
        // The debt interest part is added only when it is positive.
        if (b[5] > 0) sb.append(" · intérêts de la dette −")
          .append(fmt0(b[5])).append("/h");
        sb.append(" · douane : chaque livraison rapporte");
        // In debt a second line explains the penalties and the ways out.
        if (n.inDebt())
            sb.append("\nEn dette : intérêts chaque heure et PP divisée par deux. ")
              .append("Vendez, réduisez l'armée, rendez des États étrangers ou montez les impôts.");
        return sb.toString();
    }

    /** Détail du gain de puissance politique. */
    private static String ppDetail(Nation n, long now) {
        // Lists the parts of the PP rate (the config base, the bonus from ideas and focus, and the
        // parliament bonus when a parliament is active) without adding them up; the last two parts
        // are shown only when positive.
        double base = Config.get(Config.PP_PER_HOUR);
        double parl = n.parliamentActive() ? Config.get(Config.PARLIAMENT_PP) : 0;
        StringBuilder sb = new StringBuilder();
        sb.append("Gain : base +").append(fmt(base)).append("/h");
        if (n.ppRateBonus > 0) sb.append(" · idées et focus +").append(fmt(n.ppRateBonus)).append("/h");
        if (parl > 0) sb.append(" · Parlement +").append(fmt(parl)).append("/h");
        // Trade PP earned over 24 hours against the daily cap from the config, then a fixed line
        // of cost ranges.
        sb.append("\nCommerce (24 h) : +").append(fmt(TradePp.earned(n, null, now)))
          .append(" / ").append(fmt(Config.get(Config.TRADE_PP_DAY))).append(" PP. Chaque livraison arrivée rapporte aux deux nations.");
        sb.append("\nCoûts : focus 30 à 120 · État de votre pays 10 à 30 · État étranger ×2 · proclamation 80 à 120.");
        return sb.toString();
    }

    /**
     * Rounds to the nearest whole number and groups thousands the French way, then turns the
     * narrow and the regular no-break space, either of which the French locale may use as
     * separator, into a plain space. E.g. 12345.6 gives "12 346".
     */
    private static String fmt0(double v) {
        return String.format(Locale.FRANCE, "%,d", Math.round(v))
            .replace('\u202F', ' ').replace('\u00A0', ' ');
    }

    /**
     * Whole values print with no decimals, others with one decimal and a dot. E.g. 2.0 gives "2",
     * 2.25 gives "2.3".
     */
    private static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * One entry per decision that DecisionService offers this nation, with its requirement lines,
     * effects, flag, colour, needed focus, state and blocking reason.
     */
    private static List<NationViewPayload.DecisionEntry> decisions(NationData data, Nation n, FocusTree tree) {
        List<NationViewPayload.DecisionEntry> out = new ArrayList<>();
        for (DecisionDef def : DecisionService.forNation(n)) {
            List<NationViewPayload.ReqLine> req = new ArrayList<>();
            for (DecisionDef.Requirement r : def.requirements()) {
                // share returns the nation's current count in s[0] and the total in s[1]; needed
                // turns the total and the required percent into a target. An unknown country id is
                // shown as the raw id with no flag and a fixed fallback colour.
                int[] s = DecisionService.share(n, r.country());
                CountryDef c = CountryRegistry.get(r.country());
                req.add(new NationViewPayload.ReqLine(c == null ? r.country() : c.name(),
                    c == null ? "" : c.id() + "_" + c.defaultRegime().id,
                    c == null ? 0x808080 : c.regime(c.defaultRegime()).color(),
                    s[0], DecisionService.needed(s[1], r.percent()), s[1], r.percent()));
            }
            // The conquered-states line goes first and carries -2 in place of a percent; union
            // lines carry -1. These negative values set them apart from percentage requirements.
            if (def.minForeignStates() > 0)
                req.add(0, new NationViewPayload.ReqLine("États conquis", def.flag(), def.color(),
                        NationData.foreignStates(n), def.minForeignStates(),
                        def.minForeignStates(), -2));
            // Union decisions add a total line (members found against the minimum), then one line
            // per allied member, each counted as 1 of 1.
            if (def.union()) {
                List<Nation> mem = DecisionService.unionMembers(data, n, def);
                req.add(new NationViewPayload.ReqLine("Membres alliés", def.flag(), def.color(),
                        mem.size(), def.membersMin(), def.membersMin(), -1));
                for (Nation m : mem)
                    req.add(new NationViewPayload.ReqLine(m.officialName(), m.flagKey(), m.color(), 1, 1, 1, -1));
            }
            List<String> effects = new ArrayList<>();
            // Idea effects are not listed among the effects.
            def.effects().forEach(e -> {
                if (!e.type().equals("idea")) effects.add(e.describe());
            });
            String flag = def.flag();
            String focus = "";
            // The colour is the nation's own when the decision has no flag, the decision's colour
            // otherwise. A formable effect then replaces the flag with "formable_" plus its value
            // and the colour with its amount; with several, the last one wins.
            int color = def.flag().isEmpty() ? n.color() : def.color();
            for (FocusEffect e : def.effects())
                if (e.type().equals("formable")) {
                    flag = "formable_" + e.value();
                    color = (int) e.amount();
                }
            // Names of the focuses the decision needs, joined with " ou "; with none required the
            // text is empty.
            List<String> names = new ArrayList<>();
            for (String f : def.requiresFocus()) names.add(tree.nameOf(f));
            focus = String.join(" ou ", names);
            // reason is null when nothing blocks the decision; it is sent as "".
            DecisionService.State st = DecisionService.state(data, n, def);
            String reason = DecisionService.reason(data, n, def);
            /* Si l'arbre a un focus « restauration », l'indiquer comme chemin
             * vers la monarchie. */
            if (reason != null && reason.startsWith("Il faut être en monarchie")
                    && tree.get("restauration") != null) {
                // When the decision needs a monarchy and this tree has a restauration focus, the
                // reason points the player to it.
                reason += " Focus : « " + tree.nameOf("restauration") + " » (branche Politique).";
            }
            out.add(new NationViewPayload.DecisionEntry(def.id(), def.name(),
                    def.description(), def.cost(), st.ordinal(),
                    reason == null ? "" : reason, focus, req, effects, flag, color));
        }
        return out;
    }

    /**
     * Returns the EMPTY view unless the nation's parlement mod is positive.
     */
    private static NationViewPayload.ParliamentView parliament(ServerPlayer sp, NationData d,
                                                               Nation n, FocusTree ft, ResearchTree rt, long now) {
        if (n.mod("parlement") <= 0)
            return NationViewPayload.ParliamentView.EMPTY;
        Parliament p = n.parliament;
        MinecraftServer server = sp.getServer();
        List<NationViewPayload.Seat> seats = new ArrayList<>();
        // Seats are shown only while the parliament is active and not dissolved. The automatic
        // seats come first, with role 0 for the leader and 1 for the others; each deputy still in
        // the nation and not already seated automatically gets role 2, so nobody appears twice.
        if (n.parliamentActive() && !p.dissolved) {
            for (UUID u : ParliamentService.automatic(n))
                seats.add(new NationViewPayload.Seat(n.members.getOrDefault(u, "?"),
                        u.equals(n.leader) ? 0 : 1, server.getPlayerList().getPlayer(u) != null));
            for (UUID u : p.deputies)
                if (n.isMember(u) && !ParliamentService.automatic(n).contains(u))
                    seats.add(new NationViewPayload.Seat(n.members.get(u), 2,
                            server.getPlayerList().getPlayer(u) != null));
        }
        List<NationViewPayload.Candidate> cands = new ArrayList<>();
        // During an election every member without an automatic seat is a candidate, with their
        // vote count and whether the player's ballot names them. Sorted by votes, highest first,
        // then by name ignoring case.
        if (p.electionRunning()) {
            Map<UUID, Integer> counts = ParliamentService.electionCounts(n);
            UUID mine = p.ballots.get(sp.getUUID());
            for (UUID u : n.members.keySet()) {
                if (ParliamentService.automatic(n).contains(u)) continue;
                cands.add(new NationViewPayload.Candidate(u.toString(), n.members.get(u),
                        counts.getOrDefault(u, 0), u.equals(mine)));
            }
            cands.sort((a, b) -> b.votes() != a.votes() ? b.votes() - a.votes()
                    : a.name().compareToIgnoreCase(b.name()));
        }
        List<NationViewPayload.VoteLine> fv = new ArrayList<>();
        List<NationViewPayload.VoteLine> rv = new ArrayList<>();
        // Vote lines for focus and research, one per voted item, flagging the items in the leading
        // group (which can hold several on a tie) and the player's own vote.
        ParliamentService.Tally ftally = ParliamentService.focusTally(n, ft);
        String myF = p.focusVotes.getOrDefault(sp.getUUID(), "");
        ftally.counts().forEach((id, c) -> fv.add(new NationViewPayload.VoteLine(id,
                ft.nameOf(id), c, ftally.leaders().contains(id), id.equals(myF))));
        ParliamentService.Tally rtally = ParliamentService.researchTally(n, rt);
        String myR = p.researchVotes.getOrDefault(sp.getUUID(), "");
        rtally.counts().forEach((id, c) -> rv.add(new NationViewPayload.VoteLine(id,
                rt.nameOf(id), c, rtally.leaders().contains(id), id.equals(myR))));
        // Cooldowns left in milliseconds, 0 when the event never happened and never below 0. E.g.
        // a 24 h election cooldown with the last election ended 10 h ago leaves 14 h, 50 400 000
        // ms.
        long hour = 3600_000L;
        long ew = p.lastElectionEnd == 0 ? 0 : Math.max(0,
                p.lastElectionEnd + (long) (Config.get(Config.ELECTION_COOLDOWN_HOURS) * hour) - now);
        long dw = p.lastDissolution == 0 ? 0 : Math.max(0,
                p.lastDissolution + (long) (Config.get(Config.DISSOLUTION_COOLDOWN_HOURS) * hour) - now);
        // The last argument repeats the PP bonus of an active parliament, 0 when it is inactive.
        return new NationViewPayload.ParliamentView(true, n.parliamentActive(),
                ParliamentService.governs(n), p.dissolved, ParliamentService.seats(n),
                ParliamentService.electedSeats(n), seats, p.electionStart, p.electionEnd,
                cands, ParliamentService.sits(n, sp.getUUID()), fv, rv, ew, dw,
                Config.get(Config.DISSOLUTION_PP),
                n.parliamentActive() ? Config.get(Config.PARLIAMENT_PP) : 0);
    }

    private static NationViewPayload.ResearchView research(MinecraftServer server, NationData d,
                                                           Nation n, long now, UUID me) {
        // The research tick runs before anything is read, so progress and states include the time
        // up to now; each tech it returns is announced to the server.
        ResearchTree tree = ResearchRegistry.treeFor(n.countryId);
        ParliamentService.Tally rtally = ParliamentService.researchTally(n, tree);
        String myVote = n.parliament.researchVotes.getOrDefault(me, "");
        for (ResearchDef t : ResearchService.tick(d, n, tree, now))
            NationTicker.announceResearch(server, n, t);
        List<NationViewPayload.Line> lines = new ArrayList<>();
        for (ResearchTree.Line l : tree.lines) {
            StringBuilder bst = new StringBuilder();
            // Each boost is stored as "line|percent|factor"; the boosts of this line are written
            // as "+percent%×factor" separated by spaces on a second line under the line's name.
            // E.g. "x|10|2" gives "+10%×2".
            for (String b : n.researchBoosts) {
                String[] p = b.split("\\|");
                if (p[0].equals(l.id()))
                    bst.append(bst.length() == 0 ? "" : " ").append("+").append(p[1])
                            .append("%×").append(p[2]);
            }
            lines.add(new NationViewPayload.Line(l.id(),
                    l.name() + (bst.length() == 0 ? "" : "\n" + bst)));
        }
        List<NationViewPayload.TechNode> techs = new ArrayList<>();
        for (ResearchDef t : tree.techs) {
            // Progress is a truncated percentage of the total cost, capped at 100. E.g. 45 points
            // on a total of 120 give 37.5, sent as 37.
            ResearchService.Cost c = ResearchService.cost(d, n, t, now);
            ResearchService.State st = ResearchService.state(n, t);
            double prog = n.researchProgress.getOrDefault(t.id(), 0.0);
            List<String> effects = new ArrayList<>();
            t.effects().forEach(e -> effects.add(e.describe()));
            List<String> req = new ArrayList<>();
            t.requires().forEach(r -> req.add(tree.nameOf(r)));
            // The node carries the adjusted total rounded to an int and the base cost, plus the
            // bonus from ResearchService added to the tech's own boost from techBoost.
            techs.add(new NationViewPayload.TechNode(t.id(), t.name(), t.description(),
                    t.line(), t.gen(), (int) Math.round(c.total()), t.cost(), st.ordinal(),
                    (int) Math.min(100, 100 * prog / c.total()), c.early(),
                    c.knownElsewhere(), c.allyHas(),
                    ResearchService.bonus(n, t.id()) + n.techBoost.getOrDefault(t.id(), 0),
                    st == ResearchService.State.ACTIVE
                            ? Fmt.duration(ResearchService.remaining(d, n, t, now)) : "",
                    effects, req, rtally.counts().getOrDefault(t.id(), 0), t.id().equals(myVote)));
        }
        // Counts the nation's calculator machines for the research header.
        int calcs = 0;
        for (Machine m : n.machines.values())
            if (m.type == Machine.Type.CALCULATEUR) calcs++;
        // The view also carries the research slot count, the season day, the points setting and
        // the days on which generations 2, 3 and 4 open.
        return new NationViewPayload.ResearchView(ResearchService.slotCount(n),
                ResearchService.seasonDays(d, now), Config.get(Config.RESEARCH_POINTS),
                calcs, ResearchService.genDay(2), ResearchService.genDay(3),
                ResearchService.genDay(4), lines, techs);
    }

    private static NationViewPayload.CommerceView commerce(ServerPlayer sp,
                                                           NationData d, Nation n, long now) {
        // The commerce tick runs first so contracts and shipments are current when listed.
        CommerceService.tick(d, now);
        List<NationViewPayload.WarehouseRow> wh = new ArrayList<>();
        // Warehouse rows: kind 1 for a port, 0 otherwise, position decoded from the packed long,
        // and used inventory slots.
        for (Machine m : CommerceService.warehouses(n)) {
            BlockPos p = BlockPos.of(m.pos);
            wh.add(new NationViewPayload.WarehouseRow(
                    m.type == Machine.Type.PORT ? 1 : 0, p.getX(), p.getY(), p.getZ(),
                    m.inventory.usedSlots()));
        }
        List<NationViewPayload.StockRow> stock = new ArrayList<>();
        // stock maps an item id to three ints: two counts and an arms flag at index 2 (1 for
        // arms). The arms allowance is looked up only for arms. Rows are sorted by the first
        // count, highest first.
        CommerceService.stock(n).forEach((item, v) -> stock.add(new NationViewPayload.StockRow(
                item, v[0], v[1], v[2] == 1,
                v[2] == 1 ? CommerceService.armsAllowance(n, item, now) : 0)));
        stock.sort((a, b) -> Integer.compare(b.count(), a.count()));
        List<NationViewPayload.ContractRow> rows = new ArrayList<>();
        // Delivery period from hours to milliseconds, e.g. 12 h gives 43 200 000.
        long period = (long) (Config.get(Config.DELIVERY_PERIOD_HOURS) * 3_600_000L);
        for (Contract c : d.contracts()) {
            // Only contracts involving this nation whose partner nation still exists are listed.
            if (!c.involves(n.id)) continue;
            Nation o = d.byId(c.partnerOf(n.id));
            if (o == null) continue;
            boolean mineFrom = c.from.equals(n.id);
            // Status 0 is an active contract, 2 a proposal sent by this nation, 1 a proposal from
            // the partner that waits for this nation's answer.
            int status = c.active ? 0 : (mineFrom ? 2 : 1);
            // Next delivery due at start plus deliveries times period, shown as the time left from
            // now. E.g. 2 deliveries with a 12 h period fall due 24 h after the start.
            String next = c.active
                    ? Fmt.duration(c.start + c.deliveries * period - now) : "";
            // A licence names a tech from the licensor's tree (the nation in c.from); other kinds
            // use this nation's own tree.
            String techName = c.tech.isEmpty() ? ""
                    : ResearchRegistry
                            .treeFor(c.kind == Contract.Kind.LICENCE ? d.byId(c.from).countryId
                                    : n.countryId).nameOf(c.tech);
            /* Colonnes du point de vue de la nation : ce qu'elle envoie, puis
             * ce qu'elle reçoit. */
            String send = mineFrom ? (c.kind == Contract.Kind.LICENCE
                    ? "paxterritoires:plans" : c.giveItem) : c.getItem;
            // For a licence the licensor's side is a single plans item instead of giveItem and
            // giveQty; the columns swap depending on which side this nation is on.
            int sendQty = mineFrom ? (c.kind == Contract.Kind.LICENCE ? 1 : c.giveQty) : c.getQty;
            String recv = mineFrom ? c.getItem : (c.kind == Contract.Kind.LICENCE
                    ? "paxterritoires:plans" : c.giveItem);
            int recvQty = mineFrom ? c.getQty : (c.kind == Contract.Kind.LICENCE ? 1 : c.giveQty);
            rows.add(new NationViewPayload.ContractRow(c.id.toString(), o.id.toString(),
                    o.officialName(), o.color(), o.flagKey(),
                    c.kind.ordinal(), send, sendQty, recv, recvQty, c.days, c.deliveries,
                    status, next, pendingFor(d, c, n.id), techName));
        }
        // Rows waiting for this nation's answer come first; rows of the same status are ordered by
        // partner name.
        rows.sort((a, b) -> a.status() != b.status()
                ? Integer.compare(b.status() == 1 ? 1 : 0, a.status() == 1 ? 1 : 0)
                : a.partnerName().compareTo(b.partnerName()));
        List<NationViewPayload.ShipmentRow> ships = new ArrayList<>();
        // Shipments to or from this nation. An empty cargo shows air as its main item; kinds
        // counts distinct item ids; a waiting shipment reads "à quai" instead of a countdown.
        for (Shipment sh : d.shipments()) {
            boolean in = sh.to.equals(n.id);
            if (!in && !sh.from.equals(n.id)) continue;
            Nation o = d.byId(in ? sh.from : sh.to);
            String main = sh.items.isEmpty() ? "minecraft:air"
                    : CommerceService.itemId(sh.items.get(0));
            long kinds = sh.items.stream().map(CommerceService::itemId).distinct().count();
            ships.add(new NationViewPayload.ShipmentRow(in, o == null ? "?" : o.officialName(),
                    o == null ? "" : o.flagKey(),
                    o == null ? 0x808080 : o.color(), sh.label, main, sh.count(), (int) kinds,
                    sh.mode.label, sh.waiting ? "à quai"
                    : Fmt.duration(sh.arrive - now), sh.waiting));
        }
        // Freight orders still waiting are listed as "Commande" rows; an outgoing order is
        // flagged, since it still has to be loaded at the quay.
        for (FreightOrder o : d.orders()) {
            boolean in = o.to.equals(n.id);
            if (!in && !o.from.equals(n.id)) continue;
            if (o.status != FreightOrder.Status.ATTENTE) continue;
            Nation p = d.byId(in ? o.from : o.to);
            ships.add(new NationViewPayload.ShipmentRow(in, p == null ? "?" : p.officialName(),
                    p == null ? "" : p.flagKey(),
                    p == null ? 0x808080 : p.color(), o.label, o.item, o.total(), 1, "Commande",
                    in ? "en préparation" : "à charger au quai", !in));
        }
        // Each wagon or hold with cargo in a run that belongs to this nation or is bound for it
        // becomes a row, labelled with its 1-based index and described by the run's status text.
        for (FreightRun r : d.runs()) {
            for (FreightRun.Wagon w : r.wagons) {
                boolean mine = r.nation.equals(n.id);
                boolean in = w.dest.equals(n.id);
                if (!mine && !in) continue;
                if (w.cargo.isEmpty()) continue;
                Nation p = d.byId(in ? r.nation : w.dest);
                String main = CommerceService.itemId(w.cargo.get(0).stack);
                String row = FreightView.rowFor(d, r, now);
                ships.add(new NationViewPayload.ShipmentRow(in, p == null ? "?" : p.officialName(),
                        p == null ? "" : p.flagKey(),
                        p == null ? 0x808080 : p.color(),
                        (r.ship ? "Cale " : "Wagon ") + (w.index + 1), main, w.count(),
                        (int) w.cargo.stream().map(s -> CommerceService.itemId(s.stack)).distinct().count(),
                        r.ship ? "Cargo" : "Train", row, false));
            }
        }
        // Incoming rows first; List.sort is stable, so each group keeps the order built above.
        ships.sort((a, b) -> Boolean.compare(b.incoming(), a.incoming()));
        List<NationViewPayload.PartnerStock> partners = new ArrayList<>();
        // For each other nation, up to 40 items whose second count is positive, largest first, for
        // the client's item choices.
        for (Nation o : d.all()) {
            if (o.id.equals(n.id)) continue;
            List<String> items = new ArrayList<>();
            CommerceService.stock(o).entrySet().stream()
                    .filter(e -> e.getValue()[1] > 0)
                    .sorted((a, b) -> Integer.compare(b.getValue()[1], a.getValue()[1]))
                    .limit(40).forEach(e -> items.add(e.getKey()));
            partners.add(new NationViewPayload.PartnerStock(o.id.toString(), items));
        }
        List<NationViewPayload.TechOption> licences = new ArrayList<>();
        ResearchTree tree = ResearchRegistry.treeFor(n.countryId);
        // Techs this nation has researched, found in its tree and not already licensed; generation
        // 4 and above can be selected only with the licences_gen4 unlock.
        for (String id : n.researchDone) {
            ResearchDef t = tree.get(id);
            if (t == null || n.licensedTechs.contains(id)) continue;
            licences.add(new NationViewPayload.TechOption(id, t.name(), t.gen(),
                    t.gen() < 4 || n.unlocks.contains("licences_gen4")));
        }
        List<String> regions = new ArrayList<>();
        FocusTree ftree = FocusRegistry.treeFor(n.countryId);
        // One line per region: bonuses per resource, then either active or the focus that
        // activates it; with several matching focuses the last one in tree order is named.
        for (RegionDef r : MiningBonus.regionsOf(n)) {
            StringBuilder sb = new StringBuilder(r.name()).append(" :");
            r.bonus().forEach((k, v) -> sb.append(" ").append(resourceLabel(k)).append(" +").append(v).append(" %"));
            if (n.activeRegions.contains(r.id())) sb.append(" — actif");
            else {
                String focus = null;
                for (FocusDef f : ftree.nodes)
                    for (FocusEffect e : f.effects())
                        if ("region".equals(e.type()) && r.id().equals(e.value())) focus = f.name();
                sb.append(focus == null ? " — non disponible pour votre pays"
                        : " — à activer par le focus « " + focus + " »");
            }
            regions.add(sb.toString());
        }
        // The trade PP summary and the production bonus travel as extra lines of the same regions
        // list.
        regions.add("PP du commerce sur 24 h : "
                + Fmt.num(TradePp.earned(n, null, now))
                + " / " + Fmt.num(Config.get(Config.TRADE_PP_DAY))
                + " (" + Fmt.num(Config.get(Config.TRADE_PP_PAIR_DAY)) + " max par partenaire)");
        if (n.productionBonus > 0)
            regions.add("Rendement national : +" + Fmt.num(n.productionBonus) + " % sur votre territoire");
        // Offers are purged against now before being listed.
        Bourse.purge(d, now);
        List<NationViewPayload.OfferRow> offers = new ArrayList<>();
        for (Offer o : d.offers) {
            Nation on = d.byId(o.nation);
            if (on == null) continue;
            boolean mine = on.id.equals(n.id);
            // The embargo flag is set only on other nations' offers, when an embargo exists
            // between the two nations in either direction.
            offers.add(new NationViewPayload.OfferRow(o.id.toString(), mine, o.buy,
                    on.officialName(), on.flagKey(), on.color(),
                    o.item, o.qty, o.price, o.deliveries,
                    Fmt.duration(o.expires - now),
                    !mine && d.anyEmbargo(n.id, on.id)));
        }
        // The player's own offers first, then by item id.
        offers.sort((a, b) -> a.mine() != b.mine() ? (a.mine() ? -1 : 1) : a.item().compareTo(b.item()));
        // The remaining view fields are limits and counters: contracts, quota, warehouses, offers,
        // and whether the player holds at least the minister rank.
        return new NationViewPayload.CommerceView(wh, stock, rows, ships, partners, licences, regions,
                CommerceService.maxContracts(n), CommerceService.contractCount(d, n),
                Config.get(Config.CONTRACT_MAX_QTY), CommerceService.quotaPct(n),
                n.atLeast(sp.getUUID(), Rank.MINISTRE), Config.get(Config.DELIVERY_PERIOD_HOURS),
                MachineService.warehouses(n),
                MachineService.maxWarehouses(n),
                offers, Config.get(Config.OFFERS_MAX), Config.get(Config.OFFER_DAYS));
    }

    /**
     * A resource key with no matching Resource is shown as the raw key.
     */
    private static String resourceLabel(String key) {
        Resource r = Resource.byId(key);
        return r == null ? key : r.label;
    }

    /**
     * Maps a proposal to the client's code: 0 none, 1 alliance, 3 peace, 2 any other type.
     */
    private static int proposalCode(Diplomacy.Proposal p) {
        if (p == null) return 0;
        return p.type() == Diplomacy.Relation.ALLIANCE ? 1
                : (p.type() == Diplomacy.Relation.PAIX ? 3 : 2);
    }

    /**
     * Runs one action and returns its Result. create and join are checked first because they are
     * the only actions open to a player with no nation; every later action needs membership. A
     * diplo_ action missing from the inner switch, or any unlisted name, ends at "Action
     * inconnue".
     */
    private static Result handle(ServerPlayer sp, String action, String arg) {
        MinecraftServer server = sp.getServer();
        NationData d = NationData.get(server);
        long now = System.currentTimeMillis();
        UUID me = sp.getUUID();
        String myName = sp.getGameProfile().getName();
        Nation n = d.ofPlayer(me);
        switch (action) {
            case "create" -> {
                // arg is "country|regime"; the regime part is optional and a missing one reaches
                // FoundingService as null.
                String[] a = arg.split("\\|");
                RegimeType regime = a.length > 1 ? RegimeType.byId(a[1]) : null;
                FoundingService.Result r = FoundingService.found(sp, a[0], regime, now);
                if (r.error() != null) return Result.err(r.error());
                Nation created = r.nation();
                // A successful founding is announced to every player, with the official name in
                // the nation's colour.
                server.getPlayerList().broadcastSystemMessage(Msg.info("Une nouvelle nation est née : ")
                        .copy().append(Msg.colored(created.officialName(), created.color())), false);
                return Result.ok("Vous dirigez " + created.officialName()
                        + " depuis sa capitale. Votre État-capitale vous appartient : étendez-vous depuis l'onglet Carte.");
            }
            case "join" -> {
                if (n != null) return Result.err("Vous êtes déjà dans une nation.");
                Nation target = d.byCountry(arg);
                // Joining needs the nation's id to match the player's stored invite; the invite is
                // cleared before the player is added, so it can be used only once.
                if (target == null || !target.id.equals(NationCommands.inviteFor(me)))
                    return Result.err("Pas d'invitation de cette nation.");
                NationCommands.clearInvite(me);
                d.addMember(target, me, myName);
                // The new member is moved to the nation's capital.
                FoundingService.goToCapital(sp, target);
                notify(server, target, Msg.ok(myName + " a rejoint " + target.officialName() + "."));
                return Result.ok("Bienvenue dans " + target.officialName() + " !");
            }
        }
        if (n == null) return Result.err("Vous n'appartenez à aucune nation.");
        FocusTree tree = FocusRegistry.treeFor(n.countryId);
        Rank rank = n.rankOf(me);
        switch (action) {
            case "leave" -> {
                String name = n.officialName();
                // removeMember reports whether the nation was dissolved; the name is read
                // beforehand, and the remaining members are notified only when the nation still
                // exists.
                boolean dissolved = d.removeMember(n, me);
                if (!dissolved) notify(server, n, Msg.info(myName + " a quitté la nation."));
                return Result.ok(dissolved ? name + " est dissoute." : "Vous avez quitté " + name + ".");
            }
            case "promote", "demote", "kick", "leader" -> {
                // Only the leader can promote, demote, kick or hand over leadership.
                if (rank != Rank.CHEF)
                    return Result.err("Seul le chef peut gérer les membres.");
                UUID target;
                try {
                    // A malformed UUID becomes an error instead of an exception.
                    target = UUID.fromString(arg);
                } catch (IllegalArgumentException e) {
                    return Result.err("Membre invalide.");
                }
                // The target must be a member other than the leader acting.
                if (!n.isMember(target) || target.equals(me))
                    return Result.err("Choisissez un autre membre.");
                // The name is read before the switch, since a kick removes the member.
                String tName = n.members.get(target);
                switch (action) {
                    case "promote" -> d.setMinister(n, target, true);
                    case "demote" -> d.setMinister(n, target, false);
                    case "leader" -> d.setLeader(n, target);
                    // The default branch is the kick: the member is removed and, if online, told
                    // directly.
                    default -> {
                        d.removeMember(n, target);
                        ServerPlayer tp = server.getPlayerList().getPlayer(target);
                        if (tp != null) tp.sendSystemMessage(Msg.error(
                                "Vous avez été exclu de " + n.officialName() + "."));
                    }
                }
                String text = switch (action) {
                    case "promote" -> tName + " est nommé ministre.";
                    case "demote" -> tName + " redevient citoyen.";
                    case "leader" -> tName + " dirige désormais la nation.";
                    default -> tName + " a été exclu.";
                };
                notify(server, n, Msg.ok(text));
                return Result.ok(text);
            }
            case "focus_start" -> {
                // Leader or minister only; rank.equals and != are the same test for enum
                // constants.
                if (!rank.equals(Rank.CHEF) && rank != Rank.MINISTRE)
                    return Result.err("Seuls le chef et les ministres choisissent les focus.");
                // A governing parliament can block picking a focus directly; its message is
                // returned as the error.
                String block = ParliamentService.directFocus(n, tree, me, arg);
                if (block != null) return Result.err(block);
                String err = FocusService.start(d, n, tree, arg, now);
                if (err != null) return Result.err(err);
                notify(server, n, Msg.info(myName + " lance le focus « " + tree.nameOf(arg) + " »."));
                return Result.ok("Focus lancé : " + tree.nameOf(arg));
            }
            case "focus_vote" -> {
                String err = ParliamentService.voteFocus(d, n, tree, me, arg, now);
                if (err != null) return Result.err(err);
                // The stored vote is read after voteFocus: a vote equal to arg was recorded,
                // anything else means the vote was withdrawn.
                boolean voted = arg.equals(n.parliament.focusVotes.get(me));
                return Result.ok(voted ? "Vote enregistré pour « " + tree.nameOf(arg) + " »."
                        : "Vote retiré.");
            }
            case "research_vote" -> {
                ResearchTree rt = ResearchRegistry.treeFor(n.countryId);
                String err = ParliamentService.voteResearch(d, n, rt, me, arg, now);
                if (err != null) return Result.err(err);
                // Same check for research votes, on the research tree's names.
                boolean voted = arg.equals(n.parliament.researchVotes.get(me));
                return Result.ok(voted ? "Vote enregistré pour « " + rt.nameOf(arg) + " »."
                        : "Vote retiré.");
            }
            case "parl_election" -> {
                // The election end is read after callElection has set it, for the countdown in the
                // notice.
                String err = ParliamentService.callElection(d, n, me, now);
                if (err != null) return Result.err(err);
                notify(server, n, Msg.info(myName + " convoque des élections parlementaires : "
                        + "votez dans l'onglet Parlement (fin dans "
                        + Fmt.duration(n.parliament.electionEnd - now) + ")."));
                return Result.ok("Élections convoquées.");
            }
            case "parl_dissolve" -> {
                // Dissolution also calls elections; the notice gives their end time, read after
                // the call.
                String err = ParliamentService.dissolve(d, n, me, now);
                if (err != null) return Result.err(err);
                notify(server, n, Msg.error(myName + " dissout le Parlement ! "
                        + "Le président gouverne par décret jusqu'aux élections (fin dans "
                        + Fmt.duration(n.parliament.electionEnd - now) + ")."));
                return Result.ok("Parlement dissous : nouvelles élections convoquées.");
            }
            case "parl_ballot" -> {
                UUID cand;
                try {
                    // The ballot names a candidate by UUID; malformed text is rejected before
                    // voting.
                    cand = UUID.fromString(arg);
                } catch (IllegalArgumentException e) {
                    return Result.err("Candidat invalide.");
                }
                String err = ParliamentService.voteElection(d, n, me, cand);
                if (err != null) return Result.err(err);
                return Result.ok("Bulletin déposé pour " + n.members.get(cand)
                        + " (vous pouvez changer d'avis jusqu'à la fin).");
            }
            case "bank_withdraw" -> {
                if (rank != Rank.CHEF && rank != Rank.MINISTRE)
                    return Result.err("Seuls le chef et les ministres retirent de l'argent.");
                int amount;
                try {
                    // The amount must parse as an int; range checks are left to Money.withdraw.
                    amount = Integer.parseInt(arg);
                } catch (NumberFormatException e) {
                    return Result.err("Montant invalide.");
                }
                boolean near = false;
                for (Machine bank : Money.banks(n))
                    if (sp.blockPosition().distSqr(BlockPos.of(bank.pos)) <= 64) near = true;
                if (!near)
                    return Result.err("Rendez-vous à une Banque nationale de votre nation "
                            + "(8 blocs au plus) pour retirer des billets.");
                // A null result is reported as a treasury too small for the amount. Notes that do
                // not fit in the inventory are dropped at the player's feet.
                List<ItemStack> notes = Money.withdraw(n, amount, now);
                if (notes == null)
                    return Result.err("Le trésor ne contient que " + Money.fmt(n.treasury) + ".");
                for (ItemStack st : notes)
                    if (!sp.getInventory().add(st)) sp.drop(st, false);
                // The data is marked dirty so the withdrawal is saved.
                d.setDirty();
                notify(server, n, Msg.info(myName + " a retiré "
                        + Money.fmt(amount) + " du trésor."));
                return Result.ok(Money.fmt(amount) + " en billets dans votre inventaire.");
            }
            case "fleet_activate" -> {
                if (rank != Rank.CHEF && rank != Rank.MINISTRE)
                    return Result.err("Seuls le chef et les ministres engagent la flotte marchande.");
                // Read before activate, so the reply can tell whether the one-time cargo gift
                // applied to this activation.
                boolean first = !n.fleetCargoGiven;
                String err = MerchantFleet.activate(d, n, now);
                if (err != null) return Result.err(err);
                return Result.ok("Flotte marchande : douane maritime +"
                        + Config.get(Config.FLEET_BONUS_PCT) + " % pendant "
                        + Config.get(Config.FLEET_DURATION_H) + " h"
                        + (first ? ". Un cargo Pax Naval est offert (Entrepôt le plus proche de la "
                            + "capitale) et le fret par bateau est débloqué." : "."));
            }
            case "economy_decree" -> {
                if (rank != Rank.CHEF && rank != Rank.MINISTRE)
                    return Result.err("Seuls le chef et les ministres décrètent les salaires et les impôts.");
                // arg is "wage:tax" with an optional ":fiscal"; a missing part or bad number
                // throws and is caught below, and without a third part the current fiscal level is
                // kept.
                String[] parts = arg.split(":");
                int wage;
                int tax;
                int fiscal;
                try {
                    wage = Integer.parseInt(parts[0]);
                    tax = Integer.parseInt(parts[1]);
                    fiscal = parts.length > 2 ? Integer.parseInt(parts[2]) : n.fiscalLevel;
                } catch (RuntimeException e) {
                    return Result.err("Valeurs invalides.");
                }
                // Wallet.decree checks the values; the notice and its fiscal label are built only
                // after it accepts them.
                String err = Wallet.decree(d, n, wage, tax, fiscal, now);
                if (err != null) return Result.err(err);
                notify(server, n, Msg.info(myName + " décrète : salaire des citoyens "
                        + wage + " pax par heure, impôt sur le revenu " + tax + " %, fiscalité "
                        + Money.FISCAL_LABEL[fiscal].toLowerCase() + "."));
                return Result.ok("Décret appliqué.");
            }
            case "decision_take" -> {
                if (rank != Rank.CHEF)
                    return Result.err("Seul le chef prend les décisions.");
                // Leader only; an unknown decision id is rejected before anything changes.
                DecisionDef def = DecisionRegistry.get(arg);
                if (def == null) return Result.err("Décision inconnue.");
                // The official name is kept to detect a proclamation: a change of name after take
                // is announced to the whole server.
                String before = n.officialName();
                List<Nation> joined = new ArrayList<>();
                // For a union, take fills joined with the member nations, whose names go into the
                // server-wide announcement.
                String err = DecisionService.take(d, n, def, now, joined);
                if (err != null) return Result.err(err);
                if (def.union()) {
                    List<String> names = new ArrayList<>();
                    for (Nation m : joined) names.add(m.officialName());
                    server.getPlayerList().broadcastSystemMessage(Msg.info(
                            def.name().replace("Fonder : ", "") + " est fondée : "
                                    + String.join(", ", names) + " !"), false);
                    return Result.ok("Union fondée.");
                }
                if (!before.equals(n.officialName()))
                    server.getPlayerList().broadcastSystemMessage(
                            Msg.info(before + " proclame ").copy().append(
                                    Msg.colored(n.officialName(), n.color())).append(Component.literal(" !")), false);
                else notify(server, n, Msg.ok("Décision prise : " + def.name()));
                return Result.ok("Décision prise : " + def.name() + ".");
            }
            case "focus_cancel" -> {
                if (!rank.equals(Rank.CHEF) && rank != Rank.MINISTRE)
                    return Result.err("Seuls le chef et les ministres choisissent les focus.");
                // With a governing parliament only the leader can cancel a running focus.
                if (ParliamentService.governs(n) && rank != Rank.CHEF)
                    return Result.err("Avec le Parlement, seul le chef peut annuler un focus.");
                // The focus name is read before cancel runs, for the reply.
                String name = tree.nameOf(n.currentFocus);
                String err = FocusService.cancel(d, n, tree, now);
                return err != null ? Result.err(err)
                        : Result.ok("Focus annulé : " + name + " (la moitié de la puissance politique est rendue).");
            }
            case "research_start", "research_stop" -> {
                // Any rank above member can run research; starting can also be blocked by a
                // governing parliament, stopping cannot.
                if (rank == Rank.MEMBRE)
                    return Result.err("Seuls le chef et les ministres dirigent la recherche.");
                ResearchTree rt = ResearchRegistry.treeFor(n.countryId);
                if (action.equals("research_start")) {
                    String block = ParliamentService.directResearch(n, rt, me, arg);
                    if (block != null) return Result.err(block);
                }
                String err = action.equals("research_start")
                        ? ResearchService.start(d, n, rt, arg, now) : ResearchService.stop(d, n, rt, arg, now);
                if (err != null) return Result.err(err);
                if (action.equals("research_start"))
                    notify(server, n, Msg.info(myName + " lance la recherche « " + rt.nameOf(arg) + " »."));
                return Result.ok(action.equals("research_start")
                        ? "Recherche lancée : " + rt.nameOf(arg)
                        : "Recherche mise en pause (la progression est conservée).");
            }
            case "contract_propose" -> {
                if (rank == Rank.MEMBRE)
                    return Result.err("Seuls le chef et les ministres signent des contrats.");
                // The -1 limit keeps trailing empty fields, so the count of 8 also counts empty
                // ones; e.g. "a|b||" splits into 4 fields rather than 2. Fields: target, kind
                // ordinal, given item, given qty, received item, received qty, days or deliveries,
                // and a last field passed on to propose.
                String[] a = arg.split("\\|", -1);
                if (a.length != 8) return Result.err("Proposition invalide.");
                // A "*" target turns the proposal into a public Bourse offer instead of a contract
                // with one nation.
                if (a[0].equals("*")) {
                    /* Offre publique à la Bourse. */
                    int k;
                    int q1;
                    int q2;
                    int nd;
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
                    // Exactly one side must be currency. When the given side is currency the offer
                    // buys the received item, the received quantity is the amount and the given
                    // quantity the price; otherwise the roles swap. E.g. 500 in currency given for
                    // 64 of an item gives a buy offer of 64 for 500.
                    boolean buy = Money.isEcus(a[2]);
                    if (buy == Money.isEcus(a[4]))
                        return Result.err("Une offre publique échange une ressource contre des pax : "
                                + "mettez « pax » d'un côté.");
                    String item = buy ? a[4] : a[2];
                    int qty = buy ? q2 : q1;
                    int price = buy ? q1 : q2;
                    // Only regular contracts use the delivery count; other kinds deliver once.
                    int deliveries = k == Contract.Kind.REGULIER.ordinal() ? nd : 1;
                    String err = Bourse
                            .publish(d, n, buy, item, qty, price, deliveries, now);
                    if (err != null) return Result.err(err);
                    return Result.ok("Offre publiée à la Bourse pour "
                            + Config.get(Config.OFFER_DAYS) + " jours.");
                }
                Nation other;
                Contract.Kind kind;
                int gq;
                int rq;
                int days;
                try {
                    // A bad UUID, a bad number or a kind index out of range throws and is caught
                    // as an invalid proposal.
                    other = d.byId(UUID.fromString(a[0]));
                    kind = Contract.Kind.values()[Integer.parseInt(a[1])];
                    gq = Integer.parseInt(a[3]);
                    rq = Integer.parseInt(a[5]);
                    days = Integer.parseInt(a[6]);
                } catch (RuntimeException e) {
                    return Result.err("Proposition invalide.");
                }
                if (other == null) return Result.err("Nation inconnue.");
                // The commerce tick runs before the new contract is checked against existing ones.
                CommerceService.tick(d, now);
                String err = CommerceService.propose(
                        d, n, other, kind, a[2], gq, a[4], rq, days, a[7], now);
                if (err != null) return Result.err(err);
                String what = kind == Contract.Kind.LICENCE ? "une licence"
                        : (kind == Contract.Kind.VENTE ? "une vente" : "un contrat de livraisons");
                notify(server, other, Msg.info(n.officialName() + " vous propose " + what
                        + ". Réponse dans l'onglet Commerce (touche N)."));
                return Result.ok("Proposition envoyée à " + other.officialName() + ".");
            }
            case "offer_take", "offer_cancel" -> {
                if (rank == Rank.MEMBRE)
                    return Result.err("Seuls le chef et les ministres signent des contrats.");
                // The offer is looked up before the tick; withdraw and take receive the result as
                // found.
                Offer o = Bourse.find(d, arg);
                CommerceService.tick(d, now);
                if (action.equals("offer_cancel")) {
                    String err = Bourse.withdraw(d, n, o);
                    return err != null ? Result.err(err) : Result.ok("Offre retirée de la Bourse.");
                }
                // The owner is read before take, for the notice sent to them.
                Nation owner = o == null ? null : d.byId(o.nation);
                String err = Bourse.take(d, n, o, now);
                if (err != null) return Result.err(err);
                // The item name falls back to the raw id when no item matches.
                Item it = CommerceService.item(o.item);
                String what = o.qty + " × " + (it == null ? o.item : it.getDescription().getString());
                if (owner != null)
                    notify(server, owner, Msg.info(n.officialName() + " a pris votre offre de la Bourse ("
                            + what + ") : le contrat est signé, voir l'onglet Commerce."));
                return Result.ok("Contrat signé avec " + (owner == null ? "?" : owner.officialName())
                        + (o.buy ? " : chargez la livraison au quai de fret."
                        : " : la livraison arrive par convoi."));
            }
            case "contract_accept", "contract_cancel" -> {
                if (rank == Rank.MEMBRE)
                    return Result.err("Seuls le chef et les ministres gèrent les contrats.");
                Contract c = CommerceService.find(d, arg);
                CommerceService.tick(d, now);
                String err = action.equals("contract_accept")
                        ? CommerceService.accept(d, n, c, now)
                        : CommerceService.cancel(d, n, c);
                if (err != null) return Result.err(err);
                // After the service returns without error, a missing contract is still reported as
                // not found.
                if (c == null) return Result.err("Contrat introuvable.");
                // The partner nation, if it still exists, is told of the acceptance or
                // cancellation.
                Nation other = d.byId(c.partnerOf(n.id));
                if (other != null)
                    notify(server, other, Msg.info(n.officialName()
                            + (action.equals("contract_accept") ? " a accepté votre contrat."
                            : " a mis fin à un contrat avec vous.")));
                return Result.ok(action.equals("contract_accept")
                        ? "Accord signé : le premier convoi est parti." : "Contrat annulé.");
            }
            case "embargo" -> {
                if (rank != Rank.CHEF)
                    return Result.err("Seul le chef décrète un embargo.");
                Nation other = null;
                try {
                    other = d.byId(UUID.fromString(arg));
                } catch (IllegalArgumentException ignored) {
                }
                if (other == null || other.id.equals(n.id))
                    return Result.err("Nation invalide.");
                CommerceService.tick(d, now);
                // The embargo toggles: set when none exists from this nation to the other, lifted
                // otherwise; either change is broadcast to the server.
                boolean on = !d.embargo(n.id, other.id);
                d.setEmbargo(n.id, other.id, on);
                server.getPlayerList().broadcastSystemMessage(on
                        ? Msg.error(n.officialName() + " décrète un embargo contre " + other.officialName() + " !")
                        : Msg.info(n.officialName() + " lève son embargo contre " + other.officialName() + "."), false);
                return Result.ok(on
                        ? "Embargo décrété : les contrats avec cette nation sont rompus." : "Embargo levé.");
            }
        }
        if (action.startsWith("diplo_")) {
            // Every diplo_ action is reserved for the leader.
            if (rank != Rank.CHEF) return Result.err("Seul le chef mène la diplomatie.");
            /* « nation|paramètres » */
            int bar = arg.indexOf('|');
            // arg is "nation" or "nation|parameters"; e.g. "id|12:500" gives the nation id and
            // extra "12:500".
            String extra = bar < 0 ? "" : arg.substring(bar + 1);
            Nation other = null;
            try {
                other = d.byId(UUID.fromString(bar < 0 ? arg : arg.substring(0, bar)));
            } catch (IllegalArgumentException ignored) {
            }
            // The target must be an existing nation other than the player's own.
            if (other == null || other.id.equals(n.id)) return Result.err("Nation invalide.");
            Diplomacy dip = d.diplomacy();
            switch (action) {
                case "diplo_alliance", "diplo_pact" -> {
                    Diplomacy.Relation type = action.equals("diplo_alliance")
                            ? Diplomacy.Relation.ALLIANCE : Diplomacy.Relation.PACTE;
                    // canPropose vets the proposal first; the PP cost is then spent, and the
                    // proposal is recorded only when spending succeeds.
                    String err = dip.canPropose(n.id, other.id, type);
                    if (err != null) return Result.err(err);
                    int cost = type == Diplomacy.Relation.ALLIANCE
                            ? Config.get(Config.ALLIANCE_COST) : Config.get(Config.PACT_COST);
                    if (!n.spendPp(cost, now))
                        return Result.err("Puissance politique insuffisante ("
                                + cost + " nécessaires).");
                    dip.propose(n.id, other.id, type, now);
                    /* Une alliance se scelle en jeu : le proposant reçoit
                     * l'exemplaire du traité à faire signer. */
                    if (type == Diplomacy.Relation.ALLIANCE) {
                        // An alliance also puts a treaty copy in the proposer's inventory; it must
                        // be signed in game before the alliance holds.
                        giveTreaty(sp, n, other);
                        notify(server, other, Msg.info(n.officialName()
                                + " vous propose une alliance : le traité doit être signé en jeu par le chef ou un ministre de chaque pays."));
                        return Result.ok("Traité d'alliance dans votre inventaire : signez-le (clic droit), puis remettez-le à " + other.officialName() + ".");
                    }
                    notify(server, other, Msg.info(n.officialName() + " vous propose : "
                            + type.label + ". Réponse dans l'onglet Diplomatie (touche N)."));
                    return Result.ok("Proposition envoyée à " + other.officialName() + ".");
                }
                case "diplo_treaty" -> {
                    /* Redonne un exemplaire du traité d'alliance en cours, qu'il
                     * ait été proposé par l'une ou l'autre nation. */
                    Diplomacy.Proposal ours = dip.proposal(n.id, other.id);
                    Diplomacy.Proposal theirs = dip.proposal(other.id, n.id);
                    // Our own alliance proposal is used first; otherwise the other nation's. The
                    // copy lists its proposer as from.
                    if (ours != null && ours.type() == Diplomacy.Relation.ALLIANCE) {
                        giveTreaty(sp, n, other);
                    } else if (theirs != null && theirs.type() == Diplomacy.Relation.ALLIANCE) {
                        giveTreaty(sp, other, n);
                    } else {
                        return Result.err("Aucune proposition d'alliance en cours avec cette nation.");
                    }
                    return Result.ok("Exemplaire du traité dans votre inventaire.");
                }
                case "diplo_accept" -> {
                    /* Une alliance ne se signe qu'en jeu, par le traité : cette
                     * voie ne la scelle jamais. */
                    Diplomacy.Proposal pa = dip.proposal(other.id, n.id);
                    // An alliance proposal cannot be accepted from the screen; only the signed
                    // treaty concludes it.
                    if (pa != null && pa.type() == Diplomacy.Relation.ALLIANCE)
                        return Result.err("Une alliance se signe en jeu : le traité doit être signé par le chef ou un ministre de chaque nation.");
                    // accept returns the agreed relation, or null when this nation had no proposal
                    // to accept.
                    Diplomacy.Relation r = dip.accept(n.id, other.id);
                    if (r == null) return Result.err("Aucune proposition de cette nation.");
                    if (r == Diplomacy.Relation.PAIX) {
                        server.getPlayerList().broadcastSystemMessage(
                                Msg.ok("Paix signée entre " + n.officialName()
                                        + " et " + other.officialName() + " : la guerre est terminée."), false);
                        return Result.ok("Paix signée avec " + other.officialName() + ".");
                    }
                    Component msg = Msg.ok(n.officialName() + " et " + other.officialName()
                            + " signent : " + r.label + ".");
                    server.getPlayerList().broadcastSystemMessage(msg, false);
                    return Result.ok(r.label + " conclue avec " + other.officialName() + ".");
                }
                case "diplo_decline" -> {
                    if (!dip.decline(n.id, other.id))
                        return Result.err("Aucune proposition de cette nation.");
                    notify(server, other, Msg.info(n.officialName() + " a refusé votre proposition."));
                    return Result.ok("Proposition refusée.");
                }
                case "diplo_break" -> {
                    // The relation is read before it is broken, for the announcement.
                    Diplomacy.Relation before = dip.relation(n.id, other.id);
                    if (!dip.breakRelation(n.id, other.id))
                        return Result.err("Aucun accord à rompre.");
                    server.getPlayerList().broadcastSystemMessage(Msg.info(n.officialName()
                            + " rompt : " + before.label + " avec " + other.officialName() + "."), false);
                    return Result.ok("Accord rompu.");
                }
                case "diplo_rival" -> {
                    // Declaring a rival is refused while the two nations are at war.
                    if (dip.war(n.id, other.id) != null)
                        return Result.err("Vous êtes déjà en guerre avec cette nation.");
                    dip.declareRival(n.id, other.id);
                    server.getPlayerList().broadcastSystemMessage(Msg.error(n.officialName()
                            + " déclare " + other.officialName() + " nation rivale !"), false);
                    return Result.ok(other.officialName() + " est désormais votre rivale.");
                }
                case "diplo_cession_offer", "diplo_cession_cancel",
                        "diplo_cession_accept", "diplo_cession_refuse" -> {
                    /* Paramètres « état:prix », le prix étant facultatif. */
                    String[] parts = extra.split(":");
                    int state;
                    long price = 0;
                    try {
                        // extra is "state:price" with an optional price parsed as a long after
                        // trimming; e.g. "42:1500" gives state 42 and price 1500, "42" gives price
                        // 0.
                        state = Integer.parseInt(parts[0]);
                        if (parts.length > 1) price = Long.parseLong(parts[1].trim());
                    } catch (RuntimeException ex) {
                        return Result.err("Valeurs invalides.");
                    }
                    Cessions ces = d.cessions();
                    // The state name falls back to a generic word when the state data is not
                    // loaded or the id is unknown.
                    String eName = Etats.estCharge()
                            && Etats.get().parId(state) != null
                            ? Etats.get().parId(state).nom() : "l'État";
                    switch (action) {
                        case "diplo_cession_offer" -> {
                            // The state's owner must be the very Nation object picked as the other
                            // side.
                            if (d.ownerOfState(state) != other)
                                return Result.err(eName + " n'appartient pas à " + other.officialName() + ".");
                            String err = ces.propose(d, n, state, price, now);
                            if (err != null) return Result.err(err);
                            notify(server, other, Msg.info(n.officialName() + " propose de racheter "
                                    + eName + " pour " + Money.fmt(price)
                                    + ". Réponse dans l'onglet Diplomatie (touche N)."));
                            return Result.ok("Offre envoyée à " + other.officialName() + " pour " + eName + ".");
                        }
                        case "diplo_cession_cancel" -> {
                            // Cancel removes this nation's own offer on the state; refuse removes
                            // the other nation's offer and tells them; the default branch accepts
                            // it.
                            ces.remove(n.id, state);
                            return Result.ok("Offre retirée.");
                        }
                        case "diplo_cession_refuse" -> {
                            ces.remove(other.id, state);
                            notify(server, other, Msg.info(n.officialName() + " refuse de céder " + eName + "."));
                            return Result.ok("Offre refusée.");
                        }
                        default -> {
                            String err = ces.accept(d, n, other.id, state, now);
                            if (err != null) return Result.err(err);
                            server.getPlayerList().broadcastSystemMessage(Msg.ok(
                                    n.officialName() + " cède " + eName + " à "
                                            + other.officialName() + "."), false);
                            return Result.ok(eName + " est cédé à " + other.officialName() + ".");
                        }
                    }
                }
                case "diplo_war" -> {
                    // With war disabled in the config the action stops here, before any PP is
                    // spent.
                    if (!Config.get(Config.WAR_ENABLED))
                        return Result.err("La guerre arrive bientôt sur Pax Imperia.");
                    String err = dip.canDeclareWar(n.id, other.id);
                    if (err != null) return Result.err(err);
                    int cost = Config.get(Config.WAR_COST);
                    if (!n.spendPp(cost, now))
                        return Result.err("Puissance politique insuffisante (" + cost + " nécessaires).");
                    int h = Config.get(Config.WAR_NOTICE_H);
                    // The notice delay goes from hours to milliseconds, e.g. 24 gives 86 400 000;
                    // the announcement differs when the delay is 0.
                    dip.declareWar(n.id, other.id, now, h * 3_600_000L);
                    server.getPlayerList().broadcastSystemMessage(Msg.error("⚔ "
                            + n.officialName() + " déclare la guerre à " + other.officialName()
                            + (h > 0 ? " ! Les combats sur les territoires commencent dans "
                                    + h + " h." : " ! Les combats commencent.")), false);
                    return Result.ok("Guerre déclarée à " + other.officialName() + ".");
                }
                case "diplo_peace" -> {
                    String err = dip.canPropose(n.id, other.id, Diplomacy.Relation.PAIX);
                    if (err != null) return Result.err(err);
                    // When the other nation already proposed peace, proposing it in return accepts
                    // theirs at once instead of adding a new proposal.
                    if (dip.proposal(other.id, n.id) != null
                            && dip.proposal(other.id, n.id).type() == Diplomacy.Relation.PAIX) {
                        dip.accept(n.id, other.id);
                        server.getPlayerList().broadcastSystemMessage(Msg.ok("Paix signée entre "
                                + n.officialName() + " et " + other.officialName()
                                + " : la guerre est terminée."), false);
                        return Result.ok("Paix signée avec " + other.officialName() + ".");
                    }
                    dip.propose(n.id, other.id, Diplomacy.Relation.PAIX, now);
                    notify(server, other, Msg.info(n.officialName()
                            + " vous propose la paix. Réponse dans l'onglet Diplomatie (touche N)."));
                    return Result.ok("Proposition de paix envoyée à " + other.officialName() + ".");
                }
                case "diplo_neutral" -> {
                    if (dip.war(n.id, other.id) != null)
                        return Result.err("Vous êtes en guerre : il faut signer la paix.");
                    // Fails when the other nation is not this nation's rival; war has to end by
                    // peace first.
                    if (!dip.neutral(n.id, other.id))
                        return Result.err("Cette nation n'est pas votre rivale.");
                    notify(server, other, Msg.info(n.officialName()
                            + " revient à la neutralité envers vous."));
                    return Result.ok("Retour à la neutralité.");
                }
            }
        }
        // Reached for unknown names, including a diplo_ action that no inner case handled.
        return Result.err("Action inconnue.");
    }

    /** Remet au joueur un exemplaire du traité d'alliance, posé au sol si son
     *  inventaire est plein. */
    private static void giveTreaty(ServerPlayer sp, Nation from, Nation to) {
        // The from/to order follows the proposer, so both sides get a matching treaty copy.
        ItemStack st = TraiteItem.create(from, to);
        if (!sp.getInventory().add(st)) sp.drop(st, false);
    }

    /**
     * Sends to the members online right now; offline members get nothing and the message is not
     * stored.
     */
    private static void notify(MinecraftServer server, Nation n, Component msg) {
        for (UUID id : n.members.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) p.sendSystemMessage(msg);
        }
    }
}
