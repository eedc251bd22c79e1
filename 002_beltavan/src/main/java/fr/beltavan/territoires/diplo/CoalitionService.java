/*
 * Carries out the coalition actions a nation's chief requests, such as founding, leaving,
 * inviting, excluding, handing over leadership and answering calls to arms, and turns each one
 * into an Outcome message. handle finds the caller's nation, requires the CHEF rank, then switches
 * on the action string. Actions aimed at another nation first read arg as that nation's UUID.
 * Every action reads and changes the shared Diplomacy and Coalitions state held by NationData, and
 * announces results with server broadcasts or notifyLeaders. onWarDeclared links a war declaration
 * to guarantees and to the victim coalition's call to arms.
 */
package fr.beltavan.territoires.diplo;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Coalitions;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.registry.TraiteItem;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Actions de coalition menées par le chef : fonder, quitter, dissoudre, inviter, exclure, céder la
 * direction et répondre aux appels aux armes. Une invitation n'est acceptée que par un traité
 * signé en jeu ; seule la fondation coûte des PP (Config COALITION_COST).
 */
public final class CoalitionService {

    private CoalitionService() {}

    /**
     * The checks run in a fixed order, nation membership first, then chief rank, then the action's
     * own rules, so each refusal returns before any state changes; an action string that matches
     * no case ends in "Action inconnue.".
     */
    public static Outcome handle(ServerPlayer sp, String action, String arg) {
        MinecraftServer server = sp.getServer();
        NationData d = NationData.get(server);
        Nation n = d.ofPlayer(sp.getUUID());
        if (n == null) return Outcome.err("Rejoignez d'abord une nation.");
        if (n.rankOf(sp.getUUID()) != Rank.CHEF) return Outcome.err("Seul le chef mène la diplomatie.");
        // A single timestamp is taken here and used for PP spending, the founding time and war
        // timing, so all the steps of one action share one instant.
        long now = System.currentTimeMillis();
        Diplomacy dip = d.diplomacy();
        Coalitions co = dip.coalitions();
        // The caller's own coalition, or null when it belongs to none; every branch tests it
        // before using it.
        Coalitions.Coalition mine = co.of(n.id);
        switch (action) {
            case "coal_found" -> {
                if (dip.vassals().overlord(n.id) != null)
                    return Outcome.err("Un fantoche ne fonde pas de coalition : c'est son suzerain qui mène sa diplomatie.");
                if (mine != null) return Outcome.err(Tr.f("Vous êtes déjà membre de « %s » : quittez-la d'abord.", mine.name));
                // Only the lower bound of 3 is checked here; the 32 passed to Outcome.clean
                // matches the upper bound named in the error message.
                String name = Outcome.clean(arg, 32, false);
                if (name.length() < 3) return Outcome.err("Nom de coalition : 3 à 32 caractères.");
                if (co.byName(name) != null) return Outcome.err("Une coalition porte déjà ce nom.");
                int cost = Config.get(Config.COALITION_COST);
                // PP are spent only after the name checks have passed, so a taken or short name
                // costs nothing; when spendPp fails, the branch returns before anything is
                // founded.
                if (!n.spendPp(cost, now)) return Outcome.err(Tr.f("Puissance politique insuffisante (%s nécessaires).", cost));
                Coalitions.Coalition c = co.found(n.id, name, n.color(), now);
                // Once the nation has founded a coalition, its pending invitations to every other
                // coalition are cleared, because canJoin would refuse it from now on.
                for (Coalitions.Coalition o : co.all()) o.invites.remove(n.id);
                server.getPlayerList().broadcastSystemMessage(
                        Msg.info(Tr.f("%s fonde la coalition « %s ».", n.officialName(), c.name)), false);
                return Outcome.ok(Tr.f("Coalition « %s » fondée. Invitez des nations : un traité de coalition se signe en jeu.", c.name));
            }
            case "coal_leave" -> {
                if (mine == null) return Outcome.err("Votre nation n'est dans aucune coalition.");
                // The name is saved before leave, because the coalition may be dissolved by this
                // departure.
                String name = mine.name;
                Coalitions.Coalition c = co.leave(n.id);
                server.getPlayerList().broadcastSystemMessage(
                        Msg.info(c != null && co.byId(c.id) == null
                                ? Tr.f("%s quitte la coalition « %s », qui est dissoute.", n.officialName(), name)
                                : Tr.f("%s quitte la coalition « %s ».", n.officialName(), name)), false);
                return Outcome.ok(Tr.f("Vous avez quitté « %s ».", name));
            }
            case "coal_dissolve" -> {
                if (mine == null || !mine.founder.equals(n.id))
                    return Outcome.err("Seule la nation fondatrice dissout la coalition.");
                // mine still holds the dissolved coalition, so its name can be read for the
                // announcement below.
                co.dissolve(mine);
                server.getPlayerList().broadcastSystemMessage(
                        Msg.info(Tr.f("La coalition « %s » est dissoute.", mine.name)), false);
                return Outcome.ok("Coalition dissoute.");
            }
            default -> {
                Nation other;
                // A malformed UUID string throws IllegalArgumentException, which is treated the
                // same as an unknown nation; a nation that targets itself is refused as well.
                try { other = d.byId(UUID.fromString(arg)); }
                catch (IllegalArgumentException e) { other = null; }
                if (other == null || other.id.equals(n.id)) return Outcome.err("Nation invalide.");
                switch (action) {
                    case "coal_invite" -> {
                        if (mine == null || !mine.founder.equals(n.id))
                            return Outcome.err("Seule la nation fondatrice invite dans la coalition.");
                        // canJoin is checked before recording the invitation, so a refused nation
                        // leaves no pending invite behind.
                        String err = canJoin(d, mine, other);
                        if (err != null) return Outcome.err(err);
                        co.invite(mine, other.id);
                        // Only the invitation is recorded here; the returned message tells the
                        // founder to sign the treaty item and hand it to the invited nation.
                        give(sp, mine, n, other);
                        notifyLeaders(server, other, Msg.info(Tr.f(
                                "%s vous invite dans la coalition « %s » : le traité doit être signé en jeu par le chef ou un ministre de chaque pays.",
                                n.officialName(), mine.name)));
                        return Outcome.ok(Tr.f("Traité de coalition dans votre inventaire : signez-le (clic droit), puis remettez-le à %s.", other.officialName()));
                    }
                    case "coal_treaty" -> {
                        // nouvel exemplaire, côté fondateur qui invite ou côté nation invitée
                        if (mine != null && mine.founder.equals(n.id) && mine.invites.containsKey(other.id)) {
                            give(sp, mine, n, other);
                            return Outcome.ok("Exemplaire du traité dans votre inventaire.");
                        }
                        Coalitions.Coalition c = co.of(other.id);
                        if (c != null && c.founder.equals(other.id) && c.invites.containsKey(n.id)) {
                            give(sp, c, other, n);
                            return Outcome.ok("Exemplaire du traité dans votre inventaire.");
                        }
                        return Outcome.err("Aucune invitation en cours avec cette nation.");
                    }
                    case "coal_uninvite" -> {
                        // Uninviting requires founder status and an invitation still pending for
                        // that nation, otherwise the same error is returned.
                        if (mine == null || !mine.founder.equals(n.id) || !mine.invites.containsKey(other.id))
                            return Outcome.err("Aucune invitation en cours.");
                        co.uninvite(mine, other.id);
                        notifyLeaders(server, other, Msg.info(Tr.f("L'invitation dans « %s » est retirée.", mine.name)));
                        return Outcome.ok("Invitation retirée.");
                    }
                    case "coal_decline" -> {
                        // The invitation is looked up in the coalition of the nation named by arg,
                        // and the refusal is reported to that nation's leaders.
                        Coalitions.Coalition c = co.of(other.id);
                        if (c == null || !c.invites.containsKey(n.id)) return Outcome.err("Aucune invitation de cette nation.");
                        co.uninvite(c, n.id);
                        notifyLeaders(server, other, Msg.info(Tr.f("%s refuse de rejoindre « %s ».", n.officialName(), c.name)));
                        return Outcome.ok("Invitation refusée.");
                    }
                    case "coal_lead" -> {
                        if (mine == null || !mine.founder.equals(n.id))
                            return Outcome.err("Seule la nation qui dirige la coalition en cède la direction.");
                        // Leadership passes only to a current member; after setFounder the caller
                        // fails every founder-only check above.
                        if (!mine.members.contains(other.id)) return Outcome.err("Cette nation n'est pas membre.");
                        co.setFounder(mine, other.id);
                        server.getPlayerList().broadcastSystemMessage(Msg.info(Tr.f(
                                "%s prend la direction de la coalition « %s ».", other.officialName(), mine.name)), false);
                        return Outcome.ok(Tr.f("Direction de « %s » cédée à %s.", mine.name, other.officialName()));
                    }
                    case "coal_kick" -> {
                        if (mine == null || !mine.founder.equals(n.id))
                            return Outcome.err("Seule la nation fondatrice exclut un membre.");
                        if (!mine.members.contains(other.id)) return Outcome.err("Cette nation n'est pas membre.");
                        // Exclusion goes through the same co.leave used for a voluntary departure.
                        co.leave(other.id);
                        server.getPlayerList().broadcastSystemMessage(
                                Msg.info(Tr.f("%s est exclue de la coalition « %s ».", other.officialName(), mine.name)), false);
                        return Outcome.ok("Membre exclu.");
                    }
                    case "coal_war", "coal_ignore" -> {
                        // other = l'AGRESSEUR nommé par l'appel aux armes
                        if (mine == null) return Outcome.err("Votre nation n'est dans aucune coalition.");
                        // other is the aggressor; if several open calls name the same aggressor,
                        // the loop keeps the last match, for example the second of two calls
                        // against one aggressor with different victims.
                        Coalitions.Call call = null;
                        for (Coalitions.Call k : co.openCalls(mine, n.id, dip))
                            if (k.aggressor().equals(other.id)) call = k;
                        if (call == null) return Outcome.err("Cet appel aux armes n'est plus valable.");
                        Nation victim = d.byId(call.victim());
                        String vName = victim == null ? "?" : victim.officialName();
                        // Ignoring skips the war switch and relation checks; both ignoring and
                        // joining the war end in co.answer with the same arguments.
                        if (action.equals("coal_ignore")) {
                            co.answer(mine, other.id, call.victim(), n.id);
                            return Outcome.ok("Appel aux armes ignoré.");
                        }
                        if (!Config.get(Config.WAR_ENABLED)) return Outcome.err("La guerre arrive bientôt sur Pax Imperia.");
                        Diplomacy.Relation r = dip.relation(n.id, other.id);
                        // An existing pact or alliance with the aggressor blocks joining the war
                        // until it is broken.
                        if (r == Diplomacy.Relation.PACTE)
                            return Outcome.err("Vous avez un pacte de non-agression avec cette nation : rompez-le d'abord (annoncé à tout le serveur).");
                        if (r == Diplomacy.Relation.ALLIANCE)
                            return Outcome.err("Vous êtes alliés : rompez d'abord l'alliance.");
                        // The notice in hours is turned into milliseconds as a long: 24 h gives
                        // 86,400,000 ms, while 597 h in int arithmetic (2,149,200,000) would
                        // overflow.
                        int h = Config.get(Config.WAR_NOTICE_H);
                        dip.declareWar(n.id, other.id, now, h * 3_600_000L);
                        co.answer(mine, other.id, call.victim(), n.id);
                        // This nation becomes the aggressor here, so guarantees and any coalition
                        // of other are triggered against it in turn.
                        onWarDeclared(server, d, n, other, now);
                        server.getPlayerList().broadcastSystemMessage(Msg.error(Tr.f(
                                "⚔ %s répond à l'appel de la coalition « %s » et entre en guerre contre %s aux côtés de %s.",
                                n.officialName(), mine.name, other.officialName(), vName)), false);
                        return Outcome.ok(Tr.f("Guerre déclarée à %s.", other.officialName()));
                    }
                    default -> { return Outcome.err("Action inconnue."); }
                }
            }
        }
    }

    /** Admission à une invitation : motif d'échec, ou null. */
    public static String canJoin(NationData d, Coalitions.Coalition c, Nation other) {
        Coalitions co = d.diplomacy().coalitions();
        if (c.members.contains(other.id)) return "Cette nation est déjà membre.";
        if (d.diplomacy().vassals().overlord(other.id) != null)
            return "Un fantoche ne rejoint pas de coalition : c'est son suzerain qui mène sa diplomatie.";
        Coalitions.Coalition his = co.of(other.id);
        if (his != null) return Tr.f("Cette nation est déjà membre de « %s ».", his.name);
        // The size test uses >=, so with a maximum of 5, a coalition that already has 5 members
        // refuses a sixth.
        if (c.members.size() >= Config.get(Config.COALITION_MAX))
            return Tr.f("La coalition est complète (%s nations au plus).", Config.get(Config.COALITION_MAX));
        // Every current member is checked: war, rivalry or hostility with any one of them blocks
        // admission, and a member that cannot be found is named "?".
        for (UUID m : c.members) {
            Diplomacy.Relation r = d.diplomacy().relation(m, other.id);
            Nation mn = d.byId(m);
            String mName = mn == null ? "?" : mn.officialName();
            if (r == Diplomacy.Relation.GUERRE)
                return Tr.f("Cette nation est en guerre avec %s, membre de la coalition.", mName);
            if (r == Diplomacy.Relation.RIVAL || r == Diplomacy.Relation.HOSTILE)
                return Tr.f("Cette nation et %s, membre de la coalition, sont rivales : revenez d'abord à la neutralité.", mName);
        }
        return null;
    }

    /**
     * Hook déclaration de guerre : honore d'abord les garanties, puis lance l'appel aux armes de la
     * coalition concernée auprès de ses autres membres.
     */
    public static void onWarDeclared(MinecraftServer server, NationData d, Nation aggressor, Nation victim, long now) {
        GuaranteeService.onWarDeclared(server, d, aggressor, victim, now);
        Coalitions.Coalition c = d.diplomacy().coalitions().call(aggressor.id, victim.id, now);
        if (c == null) return;
        Component msg = Msg.error(Tr.f(
                "⚔ Appel aux armes de la coalition « %s » : %s est attaqué par %s. Répondez dans Diplomatie › Coalitions (rejoindre la guerre ou ignorer).",
                c.name, victim.officialName(), aggressor.officialName()));
        for (UUID m : c.members) {
            // The victim is skipped because it is already in the war; only the other members'
            // leaders receive the call.
            if (m.equals(victim.id)) continue; // il se bat déjà
            Nation mn = d.byId(m);
            if (mn != null) notifyLeaders(server, mn, msg);
        }
    }

    /** Remet un exemplaire du traité au joueur, ou le jette à ses pieds si l'inventaire est plein. */
    private static void give(ServerPlayer sp, Coalitions.Coalition c, Nation founder, Nation invitee) {
        // When add reports that it could not store the stack, the stack is dropped at the player's
        // position instead.
        ItemStack st = TraiteItem.createCoalition(c, founder, invitee);
        if (!sp.getInventory().add(st)) sp.drop(st, false);
    }

    /**
     * Only members of MINISTRE rank or above are told, and only those online, because getPlayer
     * returns null for offline players; offline leaders do not receive the message.
     */
    public static void notifyLeaders(MinecraftServer server, Nation n, Component msg) {
        for (UUID id : n.members.keySet()) {
            if (!n.atLeast(id, Rank.MINISTRE)) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) p.sendSystemMessage(msg);
        }
    }
}
