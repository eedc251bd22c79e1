/*
 * Runs the guarantee-of-independence and personal-union diplomacy, all stored in the Guarantees
 * object of the NationData diplomacy. handle checks the player's rank, the vassal status and the
 * relation, then changes guarantees, calls to arms, proposals or unions. onWarDeclared lifts the
 * aggressor's guarantee and any union with its victim, then notifies the victim's guarantors. tick
 * runs every 200 server ticks and ends hostile unions and guarantees and expires old proposals.
 * Every union break goes through breakUnion, which undoes the bonus granted at acceptance, so each
 * +1 applied by unionBonus is later matched by one −1.
 */
package fr.beltavan.territoires.diplo;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.commerce.Contract;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Diplomacy.Relation;
import fr.beltavan.territoires.nation.Guarantees;
import fr.beltavan.territoires.nation.Guarantees.Guarantee;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Moteur des appels aux armes (garanties d'indépendance + unions personnelles).
 *
 * GARANTIE : acte du chef ou d'un ministre, payée en PP → « protégé de A ».
 *   protégé attaqué par B → A reçoit un appel aux armes (pas de déclaration auto) avec
 *   2 issues : entrer dans la guerre contre B OU ignorer (annoncé à tout le serveur ;
 *   pour une union, la garantie et l'union sont rompues).
 * UNION PERSONNELLE : acte du chef, proposée puis acceptée ; l'acceptant garantit le
 *   proposeur. Rompue par la guerre, la rivalité, le retrait de la garantie ou le choix
 *   du chef. Bonus : +1 contrat et +0,5 PP/h chacun.
 */
public final class GuaranteeService {

    private GuaranteeService() {}

    /**
     * Per-union bonuses, scaled by the sign given to unionBonus: +1 on acceptance, −1 when the
     * union breaks.
     */
    public static final int UNION_CONTRACTS = 1;
    public static final double UNION_PP_RATE = 0.5;

    public static void register(IEventBus bus) {
        // Counts ServerTickEvent.Post events and runs a sweep on every 200th one, passing
        // wall-clock milliseconds rather than ticks.
        bus.addListener((ServerTickEvent.Post e) -> {
            ticks++;
            if (ticks % 200 != 0) return; // ~10 s
            tick(e.getServer(), System.currentTimeMillis());
        });
    }

    /**
     * Tick counter shared by every call of the registered listener; only its remainder modulo 200
     * is used.
     */
    private static int ticks;

    // -------------------------------------------------- bonus d'union

    public static void unionBonus(Nation n, int sign, long now) {
        // A nation that no longer exists is skipped, so breakUnion can pass a null from byId
        // without guarding.
        if (n == null) return;
        // The PP balance is brought up to now before the rate changes, so the update at now still
        // uses the old bonus.
        n.updatePp(now);
        // With sign −1 this exactly reverses a previous +1: a nation at rate bonus 0 goes to 0.5
        // on acceptance and back to 0 on break; contract slots go from 0 to 1 to 0.
        n.ppRateBonus += sign * UNION_PP_RATE;
        n.contractSlotBonus += sign * UNION_CONTRACTS;
    }

    public static boolean canProposeUnion(Nation from, Nation to) {
        // The proposer must hold an unlock naming the target's countryId, e.g. "union:" followed
        // by that id; the reverse direction does not count.
        return from != null && to != null && from.unlocks.contains("union:" + to.countryId);
    }

    // =============================== ACTIONS ===============================

    public static Outcome handle(ServerPlayer sp, String action, String arg) {
        MinecraftServer server = sp.getServer();
        NationData d = NationData.get(server);
        Nation n = d.ofPlayer(sp.getUUID());
        if (n == null) return Outcome.err("Rejoignez d'abord une nation.");
        // garanties : chef OU ministre ; les unions et appels aux armes : chef seul
        boolean chefOnly = !(action.equals("guar_give") || action.equals("guar_revoke"));
        // Checked before the chef-only rule, so a rank below MINISTRE gets this message first.
        // Every action other than guar_give and guar_revoke needs CHEF, including unknown ones, so
        // a minister sending an unknown action gets the chef error, not "Action inconnue".
        if (!n.atLeast(sp.getUUID(), Rank.MINISTRE)) return Outcome.err("Seuls le chef et les ministres mènent la diplomatie.");
        if (chefOnly && n.rankOf(sp.getUUID()) != Rank.CHEF)
            return Outcome.err("Unions et appels aux armes : seul le chef décide.");
        long now = System.currentTimeMillis();
        Diplomacy dip = d.diplomacy();
        Guarantees gs = dip.guarantees();

        // arg : toujours l'id du pays concerné + parfois un 2e (victime du call)
        String[] parts = arg.split("\\|", -1);
        Nation other = null;
        // arg is split on "|" with limit −1, so parts[0] always exists. An empty or malformed id
        // makes UUID.fromString throw, which leaves other null and gives "Nation invalide."
        try { other = d.byId(UUID.fromString(parts[0])); } catch (IllegalArgumentException ignored) {}
        if (other == null || other.id.equals(n.id)) return Outcome.err("Nation invalide.");

        // un fantoche ne s'engage pas diplomatiquement SEUL : c'est son suzerain qui décide
        if (dip.vassals().overlord(n.id) != null
                && (action.equals("guar_give") || action.equals("guar_war")
                    || action.equals("union_propose") || action.equals("union_accept")))
            return Outcome.err("Un fantoche ne s'engage pas seul : c'est son suzerain qui mène sa diplomatie.");

        // Before this point a vassal has already been refused guar_give, guar_war, union_propose
        // and union_accept. It can still revoke, ignore a call, cancel, refuse or break.
        switch (action) {
            case "guar_give" -> {
                // Any existing guarantee in this direction blocks a new one, including the
                // guarantee created by a union.
                if (gs.find(n.id, other.id) != null) return Outcome.err("Vous garantissez déjà cette nation.");
                Relation r = dip.relation(n.id, other.id);
                if (r == Relation.GUERRE || r == Relation.RIVAL || r == Relation.HOSTILE)
                    return Outcome.err("On ne garantit pas une nation rivale ou en guerre contre soi.");
                int cost = Config.get(Config.GUARANTEE_COST);
                // PP is spent only if the balance allows; on failure nothing is recorded.
                if (!n.spendPp(cost, now)) return Outcome.err(Tr.f("Puissance politique insuffisante (%s nécessaires).", cost));
                // false marks a plain paid guarantee, as opposed to the union guarantee added in
                // union_accept.
                gs.add(n.id, other.id, now, false);
                server.getPlayerList().broadcastSystemMessage(Msg.info(
                        Tr.f("🛡 %s garantit l'indépendance de %s.", n.officialName(), other.officialName())), false);
                return Outcome.ok(Tr.f("Vous garantissez l'indépendance de %s : si elle est attaquée, vous recevrez un appel aux armes.", other.officialName()));
            }
            case "guar_revoke" -> {
                Guarantee g = gs.find(n.id, other.id);
                if (g == null) return Outcome.err("Vous ne garantissez pas cette nation.");
                // For a union guarantee, the union is broken first. breakUnion may restore a paid
                // unilateral guarantee, and the remove below then deletes that one too, so
                // revoking ends both.
                if (g.union()) {
                    Guarantees.Union u = gs.unionOf(n.id);
                    if (u != null && u.involves(other.id))
                        breakUnion(server, d, u, Tr.f("%s retire sa garantie : l'union personnelle avec %s est rompue.", n.officialName(), other.officialName()));
                }
                gs.remove(n.id, other.id);
                server.getPlayerList().broadcastSystemMessage(Msg.info(
                        Tr.f("%s ne garantit plus l'indépendance de %s.", n.officialName(), other.officialName())), false);
                return Outcome.ok("Garantie retirée.");
            }
            case "guar_war", "guar_ignore" -> {
                Nation victim;
                // The second id names the victim of the call. A missing or malformed id is treated
                // like an expired call.
                try { victim = parts.length > 1 ? d.byId(UUID.fromString(parts[1])) : null; } catch (IllegalArgumentException e) { victim = null; }
                if (victim == null) return Outcome.err("Cet appel aux armes n'est plus valable.");
                Guarantees.Call call = null;
                // The open calls addressed to this nation are scanned for the exact aggressor and
                // victim pair; if several match, the last one is kept.
                for (Guarantees.Call c : gs.openCalls(n.id, dip))
                    if (c.aggressor().equals(other.id) && c.victim().equals(victim.id)) call = c;
                if (call == null) return Outcome.err("Cet appel aux armes n'est plus valable.");
                // Looked up before any removal, so the union flag is still visible when deciding
                // how ignoring is punished.
                Guarantee g = gs.find(n.id, victim.id);
                if (action.equals("guar_ignore")) {
                    gs.removeCall(call);
                    // Ignoring a union guarantee breaks the union and drops the guarantee,
                    // including any restored paid one. Ignoring a plain guarantee only broadcasts
                    // the failure and keeps the guarantee.
                    if (g != null && g.union()) {
                        Guarantees.Union u = gs.unionOf(n.id);
                        if (u != null && u.involves(victim.id))
                            breakUnion(server, d, u, Tr.f("%s n'a pas défendu %s : l'union personnelle est rompue.", n.officialName(), victim.officialName()));
                        gs.remove(n.id, victim.id);
                    } else {
                        server.getPlayerList().broadcastSystemMessage(Msg.info(
                                Tr.f("%s n'honore pas sa garantie envers %s.", n.officialName(), victim.officialName())), false);
                    }
                    return Outcome.ok("Appel aux armes ignoré.");
                }
                // entrer en guerre
                if (!Config.get(Config.WAR_ENABLED))
                    return Outcome.err("La guerre arrive bientôt sur Pax Imperia.");
                // The relation checked is with the aggressor, not with the victim.
                Relation r = dip.relation(n.id, other.id);
                if (r == Relation.PACTE) return Outcome.err("Vous avez un pacte de non-agression avec cette nation : rompez-le d'abord (annoncé à tout le serveur).");
                if (r == Relation.ALLIANCE) return Outcome.err("Vous êtes alliés : rompez d'abord l'alliance.");
                // The notice is given in hours and converted to milliseconds, e.g. 24 h ×
                // 3,600,000 = 86,400,000 ms.
                int h = Config.get(Config.WAR_NOTICE_H);
                dip.declareWar(n.id, other.id, now, h * 3_600_000L);
                // The call is removed only after the declaration, so every refusal above leaves it
                // open to answer later.
                gs.removeCall(call);
                CoalitionService.onWarDeclared(server, d, n, other, now);
                server.getPlayerList().broadcastSystemMessage(Msg.error(
                        Tr.f("⚔ %s honore sa garantie et entre en guerre contre %s pour défendre %s.", n.officialName(), other.officialName(), victim.officialName())), false);
                return Outcome.ok(Tr.f("Guerre déclarée à %s.", other.officialName()));
            }
            case "union_propose" -> {
                if (!canProposeUnion(n, other)) return Outcome.err("Il faut le focus d'union personnelle avec cette nation.");
                // A nation can be in at most one union, and gs.unionOf looks up that single union.
                if (gs.unionOf(n.id) != null) return Outcome.err("Votre nation est déjà en union personnelle.");
                if (gs.unionOf(other.id) != null) return Outcome.err("Cette nation est déjà en union personnelle.");
                Relation r = dip.relation(n.id, other.id);
                if (r == Relation.GUERRE || r == Relation.RIVAL || r == Relation.HOSTILE)
                    return Outcome.err("Pas d'union entre nations rivales ou en guerre.");
                // Only a duplicate in the same direction is refused; a proposal the other way
                // round is not checked here.
                if (gs.proposal(n.id, other.id) != null) return Outcome.err("Proposition déjà envoyée.");
                gs.propose(n.id, other.id, now);
                CoalitionService.notifyLeaders(server, other, Msg.info(
                        Tr.f("👑 %s propose une union personnelle : un même souverain, +1 contrat et +0,5 PP/h pour chacun, et vous garantissez son indépendance. Réponse dans Diplomatie.", n.officialName())));
                return Outcome.ok(Tr.f("Union personnelle proposée à %s.", other.officialName()));
            }
            case "union_cancel" -> {
                // cancel looks up our own outgoing proposal (n → other), while refuse and accept
                // look up the incoming one (other → n).
                Guarantees.Proposal p = gs.proposal(n.id, other.id);
                if (p == null) return Outcome.err("Aucune proposition en cours.");
                gs.removeProposal(p);
                return Outcome.ok("Proposition retirée.");
            }
            case "union_refuse" -> {
                Guarantees.Proposal p = gs.proposal(other.id, n.id);
                if (p == null) return Outcome.err("Aucune proposition à refuser.");
                gs.removeProposal(p);
                CoalitionService.notifyLeaders(server, other, Msg.info(Tr.f("%s refuse l'union personnelle.", n.officialName())));
                return Outcome.ok("Proposition refusée.");
            }
            case "union_accept" -> {
                Guarantees.Proposal p = gs.proposal(other.id, n.id);
                if (p == null) return Outcome.err("Aucune proposition à accepter.");
                // A proposal that became impossible is discarded rather than left pending.
                if (gs.unionOf(n.id) != null || gs.unionOf(other.id) != null) {
                    gs.removeProposal(p);
                    return Outcome.err("L'une des deux nations est déjà en union personnelle.");
                }
                Relation r = dip.relation(n.id, other.id);
                if (r == Relation.GUERRE || r == Relation.RIVAL || r == Relation.HOSTILE)
                    return Outcome.err("Pas d'union entre nations rivales ou en guerre.");
                // If the acceptant already paid for a unilateral guarantee of the proposer, the
                // union records it as paidGuarantee; e.g. before = plain guarantee gives true, no
                // guarantee gives false. breakUnion uses this flag to restore the guarantee
                // without charging PP again.
                Guarantee before = gs.find(n.id, other.id);
                gs.addUnion(new Guarantees.Union(other.id, n.id, now, before != null && !before.union()));
                // The union guarantee always points from the acceptant (n) to the proposer
                // (other); breakUnion searches in that direction.
                gs.add(n.id, other.id, now, true); // l'acceptant garantit le proposeur
                // Both sides get the bonus; breakUnion later removes it from both.
                unionBonus(n, +1, now); unionBonus(other, +1, now);
                // Marks the saved data as changed after the union, guarantee and bonus updates.
                d.setDirty();
                server.getPlayerList().broadcastSystemMessage(Msg.ok(
                        Tr.f("👑 Union personnelle entre %s et %s : un même souverain, et %s garantit l'indépendance de %s.", other.officialName(), n.officialName(), n.officialName(), other.officialName())), false);
                return Outcome.ok("Union personnelle conclue : +1 contrat et +0,5 PP/h.");
            }
            case "union_break" -> {
                Guarantees.Union u = gs.unionOf(n.id);
                if (u == null || !u.involves(other.id)) return Outcome.err("Pas d'union personnelle avec cette nation.");
                breakUnion(server, d, u, Tr.f("%s rompt l'union personnelle avec %s.", n.officialName(), other.officialName()));
                return Outcome.ok("Union rompue.");
            }
            default -> { return Outcome.err("Action inconnue."); }
        }
    }

    /** Rompt une union : retire l'union, repasse la garantie unilatérale si
     *  elle existait avant l'union, retire les 2 bonus + trim les contrats en excès. */
    public static void breakUnion(MinecraftServer server, NationData d, Guarantees.Union u, String message) {
        Guarantees gs = d.diplomacy().guarantees();
        // The same union can be reached several times in one pass, e.g. twice from onWarDeclared.
        // Without this check the bonuses would be subtracted twice.
        if (!gs.unions().contains(u)) return; // déjà traitée (cascade guerre)
        long now = System.currentTimeMillis();
        // Removed before the loop below, so a union is never processed twice even if a trim
        // triggers another break.
        gs.removeUnion(u);
        // The union guarantee is found acceptant → proposer, the direction in which union_accept
        // created it.
        Guarantee g = gs.find(u.acceptor(), u.proposer());
        if (g != null && g.union()) {
            // on retire la garantie d'union ; si la garantie unilatérale existait
            // avant l'union (acceptant = garant), elle est rétablie
            gs.remove(u.acceptor(), u.proposer());
            // The restored plain guarantee keeps the timestamp of the removed one, and no PP is
            // spent.
            if (u.paidGuarantee()) gs.add(u.acceptor(), u.proposer(), g.since(), false); // on restaure sans re-payer
        }
        // Both members lose the bonus whatever the cause of the break; byId may return null, which
        // both helpers ignore.
        for (UUID id : new UUID[]{u.proposer(), u.acceptor()}) {
            Nation n = d.byId(id);
            // The bonus goes first so that maxContracts already reflects the lowered cap when
            // contracts are trimmed.
            unionBonus(n, -1, now);
            trimContracts(server, d, n);
        }
        d.setDirty();
        if (server != null) server.getPlayerList().broadcastSystemMessage(Msg.info(message), false);
    }

    /** Retire les contrats réguliers les plus récents de la nation tant qu'elle dépasse son plafond. */
    private static void trimContracts(MinecraftServer server, NationData d, Nation n) {
        if (n == null) return;
        List<Contract> cs = d.contracts();
        // Walks the shared contract list from the end and re-checks count against cap on every
        // step, stopping as soon as the nation fits. Example: cap 4 → 3 with 4 regular contracts
        // removes only the last one involving it. Removing index i leaves indices below i
        // unchanged.
        for (int i = cs.size() - 1; i >= 0 && CommerceService.contractCount(d, n) > CommerceService.maxContracts(n); i--) {
            Contract c = cs.get(i);
            // Only regular contracts involving this nation are candidates; other kinds are never
            // removed here.
            if (!c.involves(n.id) || c.kind != Contract.Kind.REGULIER) continue;
            cs.remove(i);
            // Whichever side is not n is the counterpart; it may no longer exist, hence "?" in the
            // message.
            Nation o1 = d.byId(n.id.equals(c.from) ? c.to : c.from);
            Component msg = Msg.info(Tr.f("Fin de l'union personnelle : un contrat régulier en trop entre %s et %s prend fin.", n.officialName(), o1 == null ? "?" : o1.officialName()));
            if (server != null) {
                CoalitionService.notifyLeaders(server, n, msg);
                if (o1 != null) CoalitionService.notifyLeaders(server, o1, msg);
            }
        }
    }

    // =============================== HOOKS ===============================

    /**
     * Hook guerre : lève la garantie de l'agresseur envers sa victime, rompt toute union
     * entre les deux, puis envoie un appel aux armes aux garants de la victime.
     */
    public static void onWarDeclared(MinecraftServer server, NationData d, Nation aggressor, Nation victim, long now) {
        Guarantees gs = d.diplomacy().guarantees();
        // la garantie de l'agresseur envers sa victime : levée (sans punition)
        Guarantee own = gs.find(aggressor.id, victim.id);
        // The aggressor's own guarantee of its victim is lifted without a broadcast or a PP
        // charge. A union is broken first, so a restored paid guarantee is also removed.
        if (own != null) {
            if (own.union()) {
                Guarantees.Union u = gs.unionOf(aggressor.id);
                if (u != null && u.involves(victim.id))
                    breakUnion(server, d, u, Tr.f("L'union personnelle entre %s et %s est rompue par la guerre.", aggressor.officialName(), victim.officialName()));
            }
            gs.remove(aggressor.id, victim.id);
        }
        // union de la victime avec l'agresseur : rompue
        Guarantees.Union vu = gs.unionOf(victim.id);
        if (vu != null && vu.involves(aggressor.id))
            breakUnion(server, d, vu, Tr.f("L'union personnelle entre %s et %s est rompue par la guerre.", aggressor.officialName(), victim.officialName()));
        // appels aux armes des garants de la victime
        for (Guarantee g : gs.call(aggressor.id, victim.id, now)) {
            // The leaders of each guarantor returned by gs.call for this pair are notified; a
            // guarantor that no longer exists is skipped.
            Nation gn = d.byId(g.guarantor());
            if (gn == null) continue;
            CoalitionService.notifyLeaders(server, gn, Msg.error(
                    Tr.f("🛡 Garantie d'indépendance : %s subit une attaque de %s. Répondez dans Diplomatie › Coalitions (rejoindre la guerre ou ignorer)%s.",
                            victim.officialName(), aggressor.officialName(),
                            g.union() ? Tr.f(" ; ignorer rompt l'union personnelle") : "")));
        }
    }

    /** Balayage 10 s : ruptures par rivalité/guerre, expiration des propositions. */
    public static void tick(MinecraftServer server, long now) {
        NationData d = NationData.get(server);
        Diplomacy dip = d.diplomacy();
        Guarantees gs = dip.guarantees();
        // unions dont une nation a disparu ou rompues par rivalité/guerre entre les deux
        for (Guarantees.Union u : new ArrayList<>(gs.unions())) {
            // Iterates over a copy because breakUnion removes from the live union list.
            Nation a = d.byId(u.proposer()), b = d.byId(u.acceptor());
            // A vanished member ends the union; the remaining side still loses its bonus, and its
            // contracts are trimmed.
            if (a == null || b == null) { breakUnion(server, d, u, Tr.f("Une union personnelle prend fin.")); continue; }
            Relation r = dip.relation(a.id, b.id);
            if (r == Relation.GUERRE || r == Relation.RIVAL || r == Relation.HOSTILE)
                breakUnion(server, d, u, Tr.f("L'union personnelle entre %s et %s est rompue (rivalité ou guerre).", a.officialName(), b.officialName()));
        }
        // garanties vers un ennemi/rival déclaré : levées (déclaration publique)
        for (Guarantee g : new ArrayList<>(gs.all())) {
            // Runs after the union sweep, so union guarantees between hostile nations are normally
            // already gone. Guarantees with a vanished side are dropped silently, unlike the
            // broadcast for hostile ones.
            Nation a = d.byId(g.guarantor()), b = d.byId(g.protege());
            if (a == null || b == null) { gs.remove(g.guarantor(), g.protege()); continue; }
            Relation r = dip.relation(a.id, b.id);
            if (r == Relation.GUERRE || r == Relation.RIVAL || r == Relation.HOSTILE) {
                gs.remove(g.guarantor(), g.protege());
                server.getPlayerList().broadcastSystemMessage(Msg.info(
                        Tr.f("La garantie de %s envers %s prend fin (rivalité ou guerre).", a.officialName(), b.officialName())), false);
            }
        }
        // propositions de plus d'une semaine : expirent
        for (Guarantees.Proposal p : new ArrayList<>(gs.proposals()))
            if (now - p.at() > 604_800_000L) gs.removeProposal(p);
    }
}
