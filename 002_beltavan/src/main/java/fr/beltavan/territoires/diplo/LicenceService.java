/*
 * Manages technology licences, where a nation that has completed a technology lets another nation
 * use it for a price charged every cycle. handle lets chiefs and ministers propose a Lease
 * (inactive), accept it (first cycle paid, then active), refuse it or cancel it. Shared checks
 * live in blocked (relations, embargo, an ally at war), guards (holding time, cap on licences
 * granted, delay between acquisitions) and leasable. Every 200 server ticks, tick first runs a
 * one-time conversion of old Commerce licence contracts. It then drops proposals older than seven
 * days, ends licences that became invalid and collects due payments through pay.
 */
package fr.beltavan.territoires.diplo;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.commerce.Contract;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Leases;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Licences technologiques : une nation ayant maîtrisé une
 * technologie peut en accorder une licence à une autre, contre un prix payé
 * à chaque cycle. Seul le Chef ou un ministre propose et gère les licences.
 */
public final class LicenceService {

    private LicenceService() {}

    /**
     * Counts post-tick events. tick runs each time the count reaches a multiple of 200.
     */
    private static int ticks;
    public static void register(IEventBus bus) {
        bus.addListener((ServerTickEvent.Post e) -> {
            if (++ticks % 200 == 0) tick(e.getServer(), System.currentTimeMillis());
        });
    }

    /** Durée d'un cycle de paiement : configurable, en heures. */
    public static long cycleMs() {
        // Converts hours to milliseconds and rounds, with a floor of one second. For example, 1.5
        // h gives 5 400 000 ms, and 0 or a negative value gives 1 000 ms.
        return Math.max(1_000L, Math.round(Config.get(Config.LICENCE_CYCLE_H) * 3_600_000.0));
    }

    /** La nation utilise-t-elle la technologie grâce à une licence active ? */
    public static boolean leased(NationData d, Nation n, String tech) {
        // A null nation is never considered leased.
        return n != null && d.leases().active(n.id, tech) != null;
    }

    /** Nom d'une technologie pour l'affichage. */
    public static String techName(Nation from, String tech) {
        // Falls back to the raw tech id when the licensor is null or its country's tree lacks the
        // entry.
        ResearchDef t = from == null ? null
                : ResearchRegistry.treeFor(from.countryId).get(tech);
        return t == null ? tech : t.name();
    }

    /** Une technologie maîtrisée peut-elle (encore) être concédée ? Les licences
     *  de génération IV demandent le focus « Accords de licence ». */
    public static boolean leasable(Nation from, String tech) {
        // The tech is checked in the licensor's own country tree. A tech the licensor itself got
        // by licence cannot be leased again. Generation 4 and above also need the licences_gen4
        // unlock.
        ResearchDef t = ResearchRegistry.treeFor(from.countryId).get(tech);
        return t != null && from.researchDone.contains(tech)
                && !from.licensedTechs.contains(tech)
                && (t.gen() < 4 || from.unlocks.contains("licences_gen4"));
    }

    public static Outcome handle(ServerPlayer sp, String action, String arg) {
        MinecraftServer server = sp.getServer();
        NationData d = NationData.get(server);
        Nation n = d.ofPlayer(sp.getUUID());
        if (n == null) return Outcome.err("Rejoignez d'abord une nation.");
        if (!n.atLeast(sp.getUUID(), Rank.MINISTRE))
            return Outcome.err("Seuls le chef et les ministres gèrent les licences.");
        long now = System.currentTimeMillis();
        Leases ls = d.leases();
        // Arguments are pipe-separated, and -1 keeps empty trailing fields.
        String[] parts = arg.split("\\|", -1);

        if (action.equals("lic_propose")) {
            final UUID toId;
            final String tech;
            final long price;
            // A missing price field throws ArrayIndexOutOfBoundsException, and a bad UUID or
            // number throws IllegalArgumentException. Catching RuntimeException turns both into
            // one error message.
            try {
                toId = UUID.fromString(parts[0]);
                tech = parts.length > 1 ? parts[1] : "";
                price = Long.parseLong(parts[2].trim());
            } catch (RuntimeException e) { return Outcome.err("Valeurs invalides."); }
            Nation to = d.byId(toId);
            if (to == null || to.id.equals(n.id)) return Outcome.err("Nation invalide.");
            ResearchDef t = ResearchRegistry.treeFor(n.countryId).get(tech);
            if (t == null || !n.researchDone.contains(tech))
                return Outcome.err("Vous ne maîtrisez pas cette technologie.");
            if (n.licensedTechs.contains(tech))
                return Outcome.err("Une technologie obtenue par licence ne se revend pas.");
            if (t.gen() >= 4 && !n.unlocks.contains("licences_gen4"))
                return Outcome.err("Les licences de génération IV demandent le focus"
                        + " « Accords de licence ».");
            // A price of zero is accepted, and pay then moves no money.
            if (price < 0 || price > Config.get(Config.MONEY_MAX_PRICE))
                return Outcome.err(Tr.f("Prix entre 0 et %s pax.", Config.get(Config.MONEY_MAX_PRICE)));
            String block = blocked(d, n, to);
            if (block != null) return Outcome.err(block);
            if (to.researchDone.contains(tech))
                return Outcome.err("Cette nation maîtrise déjà cette technologie.");
            if (ls.any(to.id, tech) != null)
                return Outcome.err("Une licence de cette technologie est déjà proposée"
                        + " ou en cours pour cette nation.");
            // accepting is false here, so guards counts the licensor's pending proposals as well
            // as its active leases.
            String g = guards(d, n, to, tech, now, false);
            if (g != null) return Outcome.err(g);
            int max = Config.get(Config.LICENCE_MAX_SAME);
            // A cap of 0 or less disables this limit. Pending leases count here too. For example,
            // with max 2 and one active plus one pending lease to the same nation, a third
            // proposal is refused.
            if (max > 0 && count(ls, n.id, to.id, false) >= max)
                return Outcome.err(Tr.f("Déjà %s licences en cours ou proposées pour %s :"
                        + " %s au plus en même temps pour une même nation.",
                        count(ls, n.id, to.id, false), to.officialName(), max));
            Leases.Lease l = new Leases.Lease(UUID.randomUUID(), n.id, to.id, tech, price);
            // The seven-day expiry in tick is measured from proposedAt.
            l.proposedAt = now;
            ls.add(l);
            CoalitionService.notifyLeaders(server, to, Msg.info(Tr.f(
                    "%s vous propose une licence « %s » pour %s par cycle de %s h."
                            + " Réponse dans Diplomatie › Licences.",
                    n.officialName(), t.name(), Money.fmt(price), cycleText())));
            return Outcome.ok(Tr.f("Licence « %s » proposée à %s.", t.name(), to.officialName()));
        }

        Leases.Lease l;
        // The other actions take a lease id in the first field. A malformed id becomes null and is
        // reported as no longer existing.
        try { l = ls.byId(UUID.fromString(parts[0])); }
        catch (IllegalArgumentException e) { l = null; }
        // A lease not involving the caller's nation gets the same 'no longer exists' answer as a
        // missing one.
        if (l == null || !l.involves(n.id)) return Outcome.err("Cette licence n'existe plus.");
        Nation from = d.byId(l.from);
        Nation to = d.byId(l.to);
        // If either nation is gone, the lease is removed right away.
        if (from == null || to == null) {
            ls.remove(l);
            return Outcome.err("Cette licence n'existe plus.");
        }
        String name = techName(from, l.tech);
        switch (action) {
            case "lic_accept" -> {
                // Only the target nation can accept, and only while the lease is still a proposal.
                if (l.active || !l.to.equals(n.id))
                    return Outcome.err("Aucune proposition à accepter.");
                // Everything is checked again at acceptance, since relations, research and counts
                // may have changed since the proposal.
                String block = blocked(d, from, to);
                if (block != null) return Outcome.err(block);
                if (!leasable(from, l.tech))
                    return Outcome.err("Cette licence n'est plus valable.");
                int max = Config.get(Config.LICENCE_MAX_SAME);
                // Here activeOnly is true, so pending proposals between the same pair do not block
                // acceptance.
                if (max > 0 && count(ls, from.id, to.id, true) >= max)
                    return Outcome.err(Tr.f("Déjà %s licences en cours avec %s :"
                            + " %s au plus en même temps. Résiliez-en une d'abord.",
                            count(ls, from.id, to.id, true), from.officialName(), max));
                String g = guards(d, from, to, l.tech, now, true);
                if (g != null) return Outcome.err(g);
                // The first cycle is paid before any state changes. If the payment fails, the
                // lease stays a pending proposal.
                if (!pay(from, to, l.price, now))
                    return Outcome.err(Tr.f("Trésor insuffisant : le premier cycle coûte %s.",
                            Money.fmt(l.price)));
                l.active = true;
                l.start = now;
                // This timestamp starts the LICENCE_RECEIVE_DAYS wait that guards enforces on the
                // receiver.
                to.lastLicenceIn = now;
                // The first cycle was paid just now, so the next charge is due one cycle later.
                l.nextPay = now + cycleMs();
                ls.changed();
                d.setDirty();
                server.getPlayerList().broadcastSystemMessage(
                        Msg.ok(Tr.f("%s accorde à %s une licence « %s ».",
                                from.officialName(), to.officialName(), name)), false);
                return Outcome.ok(Tr.f("Licence « %s » en vigueur : votre nation"
                        + " l'utilise dès maintenant.", name));
            }
            case "lic_refuse" -> {
                if (l.active || !l.to.equals(n.id))
                    return Outcome.err("Aucune proposition à refuser.");
                ls.remove(l);
                CoalitionService.notifyLeaders(server, from, Msg.info(
                        Tr.f("%s refuse la licence « %s ».", to.officialName(), name)));
                return Outcome.ok("Proposition refusée.");
            }
            case "lic_cancel" -> {
                // Either party can cancel, whether the lease is pending or active. There is no
                // final payment and no refund.
                ls.remove(l);
                Nation other = n.id.equals(from.id) ? to : from;
                CoalitionService.notifyLeaders(server, other, Msg.info(l.active
                        ? Tr.f("%s met fin à la licence « %s ».", n.officialName(), name)
                        : Tr.f("%s retire sa proposition de licence « %s ».", n.officialName(), name)));
                return Outcome.ok(l.active ? Tr.f("Licence « %s » terminée.", name)
                        : "Proposition retirée.");
            }
            default -> { return Outcome.err("Action inconnue."); }
        }
    }

    /** Garde-fous communs proposition/acceptation (relations, embargos, alliés en guerre). */
    static String blocked(NationData d, Nation from, Nation to) {
        // The relation is read only as from towards to.
        Diplomacy.Relation r = d.diplomacy().relation(from.id, to.id);
        if (r == Diplomacy.Relation.GUERRE || r == Diplomacy.Relation.RIVAL
                || r == Diplomacy.Relation.HOSTILE)
            return "Pas de licence entre nations rivales ou en guerre.";
        if (d.anyEmbargo(from.id, to.id))
            return "Un embargo bloque tout commerce avec cette nation.";
        // Blocks a licence when the licensor is allied with a third nation that the licensee is at
        // war with. The reverse case is not checked.
        for (Nation o : d.all()) {
            if (o.id.equals(from.id) || o.id.equals(to.id)) continue;
            if (d.diplomacy().relation(from.id, o.id) == Diplomacy.Relation.ALLIANCE
                    && d.diplomacy().relation(to.id, o.id) == Diplomacy.Relation.GUERRE)
                return Tr.f("Pas de licence avec une nation en guerre contre un allié (%s).",
                        o.officialName());
        }
        return null;
    }

    /** Anti-monopole : durée de maîtrise minimale, nombre de licences accordées
     *  limité par nation, et délai entre deux acquisitions (valeurs configurables). */
    public static String guards(NationData d, Nation from, Nation to, String tech,
                                long now, boolean accepting) {
        // When no completion time is recorded, the holding-time check is skipped.
        Long at = from.researchDoneAt.get(tech);
        // Converts days to milliseconds. For example, 2 days is 172 800 000 ms, so a tech done at
        // T is refused until T + 172 800 000, and the remaining time is shown.
        double hold = Config.get(Config.LICENCE_HOLD_DAYS) * 86_400_000.0;
        if (at != null && now - at < hold)
            return Tr.f("%s maîtrise « %s » depuis trop peu de temps : licence possible dans %s.",
                    from.officialName(), techName(from, tech), Fmt.duration((long) (at + hold - now)));
        int max = Config.get(Config.LICENCE_MAX_GIVEN);
        if (max > 0) {
            int c = 0;
            for (Leases.Lease l : d.leases().all())
                if (l.from.equals(from.id) && (l.active || !accepting)) c++;
            if (c >= max)
                return Tr.f("%s accorde déjà %s licences (%s au plus, toutes nations"
                        + " confondues). Résiliez-en une d'abord.", from.officialName(), c, max);
        }
        double wait = Config.get(Config.LICENCE_RECEIVE_DAYS) * 86_400_000.0;
        // A wait of 0 disables this check, and lastLicenceIn = 0 means the nation has never
        // received a licence.
        if (wait > 0 && to.lastLicenceIn > 0 && now - to.lastLicenceIn < wait)
            return Tr.f("%s a déjà accepté une licence cette semaine :"
                    + " prochaine possible dans %s.",
                    to.officialName(), Fmt.duration((long) (to.lastLicenceIn + wait - now)));
        return null;
    }

    /** Paie un cycle : débit sur le preneur, encaissement pour le donneur. */
    private static boolean pay(Nation from, Nation to, long price, long now) {
        // Free licences always succeed, without settling either treasury.
        if (price <= 0) return true;
        // Both treasuries are settled to now before the balance is compared.
        Money.settle(to, now);
        Money.settle(from, now);
        // The 1e-9 margin absorbs floating-point error. For example, a treasury of 99.5 against a
        // price of 100 is refused.
        if (to.treasury + 1e-9 < price) return false;
        to.treasury -= price;
        from.treasury += price;
        return true;
    }

    /** Convertit une fois les anciennes licences-contrat du Commerce :
     *  les contrats inactifs sont retirés, et la technologie d'un contrat actif
     *  est acquise par l'acheteur dès maintenant. */
    static void migrateCommerceLicences(MinecraftServer server, NationData d, long now) {
        // An explicit iterator allows removal during the loop.
        Iterator<Contract> it = d.contracts().iterator();
        boolean changed = false;
        while (it.hasNext()) {
            Contract c = it.next();
            if (c.kind != Contract.Kind.LICENCE) continue;
            // Inactive licence contracts are simply deleted.
            if (!c.active) { it.remove(); changed = true; continue; }
            Nation buyer = d.byId(c.to);
            // A contract whose buyer is gone, whose tech is empty or whose tech the buyer already
            // knows is skipped and stays in the list.
            if (buyer == null || c.tech.isEmpty() || buyer.researchDone.contains(c.tech)) continue;
            // A null result counts as success and triggers the notice. Otherwise the error is
            // ignored.
            String err = CommerceService.applyLicence(d, buyer, c.tech, now);
            if (err == null) {
                changed = true;
                Nation seller = d.byId(c.from);
                CoalitionService.notifyLeaders(server, buyer, Msg.ok(Tr.f(
                        "Licence « %s » achetée par le Commerce : la technologie est"
                        + " acquise dès maintenant (plus besoin des plans).",
                        techName(seller != null ? seller : buyer, c.tech))));
            }
        }
        // Data is marked dirty only if a contract was removed or applied.
        if (changed) d.setDirty();
    }

    /** Durée du cycle en heures au format affiché (« 1 », « 1.5 »). */
    public static String cycleText() {
        double h = Config.get(Config.LICENCE_CYCLE_H);
        // Whole values print without decimals (2.0 gives '2'). Others print with one decimal and a
        // dot in any locale (1.5 gives '1.5').
        return h == Math.rint(h) ? String.valueOf((long) h) : String.format(Locale.ROOT, "%.1f", h);
    }

    /**
     * Being static, this flag lets the migration run once per server process, on the first tick.
     */
    private static boolean legacyDone = false;

    /** Cycle (appelé périodiquement par le tick serveur) : paiements dus, licences
     *  annulées si le preneur maîtrise la technologie, si la relation ou un embargo
     *  l'interdit, si elle n'est plus concessible, ou si le preneur ne peut plus payer. */
    public static void tick(MinecraftServer server, long now) {
        NationData d = NationData.get(server);
        if (!legacyDone) {
            legacyDone = true;
            migrateCommerceLicences(server, d, now);
        }
        // Iterates over a copy, because leases are removed inside the loop.
        for (Leases.Lease l : new ArrayList<>(d.leases().all())) {
            Nation from = d.byId(l.from);
            Nation to = d.byId(l.to);
            if (from == null || to == null) { d.leases().remove(l); continue; }
            String name = techName(from, l.tech);
            if (!l.active) {
                // Proposition ignorée depuis 7 jours : elle s'éteint seule.
                if (now - l.proposedAt > 604_800_000L) d.leases().remove(l);
                continue;
            }
            String end = null;
            // The end conditions are tried in this order, and only the first matching message is
            // used.
            if (to.researchDone.contains(l.tech))
                end = Tr.f("%s maîtrise désormais « %s » : la licence de %s prend fin.",
                        to.officialName(), name, from.officialName());
            else if (blocked(d, from, to) != null)
                end = Tr.f("Licence « %s » entre %s et %s annulée (rivalité, guerre ou embargo).",
                        name, from.officialName(), to.officialName());
            else if (!leasable(from, l.tech))
                end = Tr.f("Licence « %s » de %s annulée.", name, from.officialName());
            int guard = 0;
            // Catches up on missed cycles, with at most 50 payments per tick. For example, three
            // overdue cycles are paid in one tick, and any beyond 50 are left for later ticks.
            while (end == null && now >= l.nextPay && guard++ < 50) {
                if (!pay(from, to, l.price, now)) {
                    end = Tr.f("%s ne paie plus la licence « %s » de %s : elle prend fin.",
                            to.officialName(), name, from.officialName());
                    break;
                }
                // nextPay advances from its own previous value, not from now, so the payment
                // schedule does not drift.
                l.nextPay += cycleMs();
                d.setDirty();
            }
            if (end != null) {
                // The lease is removed, and then the leaders of both nations receive the same
                // message.
                d.leases().remove(l);
                CoalitionService.notifyLeaders(server, from, Msg.info(end));
                CoalitionService.notifyLeaders(server, to, Msg.info(end));
            }
        }
    }

    /**
     * Counts leases from one nation to another. When activeOnly is true, pending proposals are
     * skipped.
     */
    static int count(Leases ls, UUID from, UUID to, boolean activeOnly) {
        int c = 0;
        for (Leases.Lease l : ls.all())
            if (l.from.equals(from) && l.to.equals(to) && (l.active || !activeOnly)) c++;
        return c;
    }
}
