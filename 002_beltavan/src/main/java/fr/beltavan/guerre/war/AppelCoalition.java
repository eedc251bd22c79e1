/*
 * Lets a nation that declared a war call the other members of its coalition into that war, then
 * handles each member's answer. appeler checks rank and possible, then stores one timestamp per
 * member and enemy in the shared GuerreData.appels map. It also sends ministers a chat message
 * whose buttons run the join or ignore commands. repondre consumes that entry after rechecking the
 * war, the caller and refus, and only then declares war. rappeler resends pending calls to a
 * minister, appelables counts the members still callable, and suivre drops entries older than
 * VALIDITE_MS.
 */
package fr.beltavan.guerre.war;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.diplo.CoalitionService;
import fr.beltavan.territoires.nation.Coalitions;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;

/**
 * Appel aux armes d'une coalition : l'attaquant appelle les autres membres,
 * qui ont 48 h pour rejoindre la guerre ou ignorer l'appel. Chaque réponse
 * vérifie encore les conditions, qui peuvent changer entre-temps.
 */
public final class AppelCoalition {
    /**
     * 48 hours in milliseconds: 48 × 3,600,000 = 172,800,000 ms. A call older than this is refused
     * by repondre, skipped by rappeler and removed by suivre.
     */
    static final long VALIDITE_MS = 48L * 3600_000L;

    private AppelCoalition() {}

    /**
     * Key of the appels map: member UUID, then ">", then target UUID. rappeler relies on this
     * layout, matching the prefix "member>" and parsing the remainder back into the enemy UUID.
     */
    static String cle(UUID membre, UUID cible) {
        return membre + ">" + cible;
    }

    /**
     * Returns a message explaining why moi cannot call, or null if it can. moi must be in a
     * coalition, at war with ennemi, and be that war's declarer rather than the defender.
     */
    static String possible(NationData d, Nation moi, Nation ennemi) {
        Diplomacy dip = d.diplomacy();
        Coalitions.Coalition c = dip.coalitions().of(moi.id);
        if (c == null) return "Votre nation n'est dans aucune coalition.";
        Diplomacy.War w = dip.war(moi.id, ennemi.id);
        if (w == null) return "Vous n'êtes pas en guerre avec cette nation.";
        if (!moi.id.equals(w.declarer()))
            return "Seul l'attaquant appelle sa coalition (en défense, Territoires l'appelle déjà).";
        return null;
    }

    /** Envoie les appels (message + boutons dans le chat des ministres). */
    public static String appeler(ServerPlayer sp, Nation moi, Nation ennemi) {
        NationData d = GuerreService.nations();
        // A null sp skips the rank check, so a call made without a player is not limited by rank.
        if (sp != null && !moi.atLeast(sp.getUUID(), Rank.MINISTRE))
            return "Seuls le chef et les ministres appellent la coalition.";
        String pb = possible(d, moi, ennemi);
        if (pb != null) return pb;
        GuerreData g = GuerreService.data();
        // c cannot be null here, because possible returned null only after finding a coalition.
        Coalitions.Coalition c = d.diplomacy().coalitions().of(moi.id);
        long now = System.currentTimeMillis();
        List<String> appeles = new ArrayList<>();
        // Members who are unknown, the caller itself, already at war with ennemi, or rejected by
        // refus get nothing. Each remaining member gets a fresh timestamp, which overwrites any
        // older pending call and restarts its 48 h window.
        for (UUID m : c.members) {
            Nation mn = d.byId(m);
            if (mn == null || m.equals(moi.id)) continue;
            if (d.diplomacy().war(m, ennemi.id) != null) continue; // déjà en guerre
            if (refus(d, mn, ennemi) != null) continue; // fantoche/pacte/alliance/trêve
            g.appels.put(cle(m, ennemi.id), now);
            appeles.add(mn.officialName());
            // Only online players of at least minister rank in that member nation receive the
            // message with buttons.
            for (ServerPlayer p : GuerreService.server.getPlayerList().getPlayers())
                if (mn.atLeast(p.getUUID(), Rank.MINISTRE)) p.sendSystemMessage(message(c, moi, ennemi));
        }
        // When no member qualifies, the map was not touched, so there is no save and no broadcast.
        if (appeles.isEmpty())
            return "Aucun membre de la coalition ne peut rejoindre cette guerre (déjà en guerre, trêve, pacte ou alliance avec l'ennemi).";
        g.setDirty();
        GuerreService.server.getPlayerList().broadcastSystemMessage(Msg.error(Tr.f(
                "📯 %s appelle la coalition « %s » aux armes contre %s.", moi.officialName(), c.name, ennemi.officialName())), false);
        if (sp != null) sp.sendSystemMessage(Msg.ok(Tr.f("Appel envoyé à : %s (48 h pour répondre).", String.join(", ", appeles))));
        return null;
    }

    /**
     * Builds the error-styled announcement followed by two clickable bracketed labels. One runs
     * "/guerre appel rejoindre" and the other "/guerre appel ignorer", each followed by the
     * enemy's UUID, so the answer names the call it targets.
     */
    static Component message(Coalitions.Coalition c, Nation appelant, Nation ennemi) {
        MutableComponent m = Msg.error(Tr.f("📯 Appel aux armes de la coalition « %s » : %s attaque %s et vous demande de la rejoindre.",
                c.name, appelant.officialName(), ennemi.officialName())).copy();
        m.append(Component.literal(" "));
        m.append(Component.literal("[").append(Tr.c(Tr.f("Rejoindre la guerre"))).append("]")
                .withStyle((UnaryOperator<Style>) s -> s.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/guerre appel rejoindre " + ennemi.id))));
        m.append(Component.literal(" "));
        m.append(Component.literal("[").append(Tr.c(Tr.f("Ignorer"))).append("]")
                .withStyle((UnaryOperator<Style>) s -> s.withColor(ChatFormatting.GRAY)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/guerre appel ignorer " + ennemi.id))));
        return m;
    }

    /** Pourquoi un membre ne peut PAS rejoindre (null = peut rejoindre). */
    static String refus(NationData d, Nation membre, Nation ennemi) {
        Diplomacy dip = d.diplomacy();
        // Conditions are checked in this order: having an overlord, a non-aggression pact, an
        // alliance, then a truce whose end is still in the future. The first one that matches
        // supplies the returned message.
        if (dip.vassals().overlord(membre.id) != null)
            return "Un fantoche suit son suzerain : il ne répond pas aux appels.";
        Diplomacy.Relation r = dip.relation(membre.id, ennemi.id);
        if (r == Diplomacy.Relation.PACTE)
            return "Vous avez un pacte de non-agression avec cette nation : rompez-le d'abord (annoncé à tout le serveur).";
        if (r == Diplomacy.Relation.ALLIANCE)
            return "Vous êtes alliés : rompez d'abord l'alliance.";
        if (Regles.finTreve(membre.id, ennemi.id) > System.currentTimeMillis())
            return "Vous êtes en trêve avec cette nation.";
        return null;
    }

    /** Réponse d'un membre : rejoindre déclare la guerre à l'ennemi, ignorer retire l'appel. */
    public static String repondre(ServerPlayer sp, Nation membre, Nation ennemi, boolean rejoindre) {
        NationData d = GuerreService.nations();
        GuerreData g = GuerreService.data();
        if (sp != null && !membre.atLeast(sp.getUUID(), Rank.MINISTRE))
            return "Seuls le chef et les ministres répondent à un appel aux armes.";
        Long quand = g.appels.get(cle(membre.id, ennemi.id));
        // A missing entry and an expired one are treated alike. remove cleans up the expired entry
        // and does nothing when the entry is absent.
        if (quand == null || System.currentTimeMillis() - quand > VALIDITE_MS) {
            g.appels.remove(cle(membre.id, ennemi.id));
            return "Cet appel aux armes n'est plus valable.";
        }
        // Ignoring only removes the call. Because this runs before the WAR_ENABLED check, ignoring
        // works even while war is disabled.
        if (!rejoindre) {
            g.appels.remove(cle(membre.id, ennemi.id));
            g.setDirty();
            return null;
        }
        if (!Config.get(Config.WAR_ENABLED)) return "La guerre arrive bientôt sur Pax Imperia.";
        if (d.diplomacy().war(membre.id, ennemi.id) != null) {
            g.appels.remove(cle(membre.id, ennemi.id));
            return "Vous êtes déjà en guerre avec cette nation.";
        }
        Coalitions.Coalition c = d.diplomacy().coalitions().of(membre.id);
        // The call stays valid only if the member's current coalition still contains another
        // member that declared war on ennemi, as found by appelant.
        boolean encore = c != null && appelant(d, c, membre, ennemi) != null;
        if (!encore) {
            g.appels.remove(cle(membre.id, ennemi.id));
            g.setDirty();
            return "Cet appel aux armes n'est plus valable : la guerre est finie ou vous avez quitté la coalition.";
        }
        String pb = refus(d, membre, ennemi);
        // A refusal here keeps the entry. The member can answer again within the 48 h window, for
        // example after breaking a pact.
        if (pb != null) return pb;
        long now = System.currentTimeMillis();
        g.appels.remove(cle(membre.id, ennemi.id));
        g.setDirty();
        // The notice period converts hours to milliseconds. For example, a WAR_NOTICE_H of 24
        // gives 86,400,000 ms.
        d.diplomacy().declareWar(membre.id, ennemi.id, now, Config.get(Config.WAR_NOTICE_H) * 3600_000L);
        d.setDirty();
        CoalitionService.onWarDeclared(GuerreService.server, d, membre, ennemi, now);
        GuerreService.server.getPlayerList().broadcastSystemMessage(Msg.error(Tr.f(
                "⚔ %s répond à l'appel de la coalition « %s » et entre en guerre contre %s.",
                membre.officialName(), c.name, ennemi.officialName())), false);
        return null;
    }

    /** Rappel : renvoie à un ministre les appels en attente de sa nation. */
    static void rappeler(ServerPlayer sp) {
        GuerreData g = GuerreService.data();
        // Exits early when no call is pending anywhere, so the nation lookups are skipped.
        if (g.appels.isEmpty()) return;
        NationData d = GuerreService.nations();
        Nation moi = d.ofPlayer(sp.getUUID());
        if (moi == null || !moi.atLeast(sp.getUUID(), Rank.MINISTRE)) return;
        Coalitions.Coalition c = d.diplomacy().coalitions().of(moi.id);
        long now = System.currentTimeMillis();
        var it = g.appels.entrySet().iterator();
        String pre = moi.id + ">";
        while (it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            // Entries belonging to other nations, expired entries, and every entry when moi has no
            // coalition are skipped. They are not removed here; expired ones are left for suivre.
            if (c == null || !e.getKey().startsWith(pre) || now - e.getValue() > VALIDITE_MS) continue;
            UUID cible = UUID.fromString(e.getKey().substring(pre.length()));
            Nation ennemi = d.byId(cible);
            // The call is resent only while another coalition member is still the declarer of a
            // war on that enemy. That member is named as the caller, so it may differ from the
            // original one.
            Nation appelant = ennemi == null ? null : appelant(d, c, moi, ennemi);
            if (appelant != null) sp.sendSystemMessage(message(c, appelant, ennemi));
        }
    }

    /** Le membre (autre que {@code moi}) qui a déclaré la guerre à l'ennemi : c'est lui l'appelant. */
    static Nation appelant(NationData d, Coalitions.Coalition c, Nation moi, Nation ennemi) {
        // Walks the members in coalition order, skipping moi. It returns the first member at war
        // with ennemi that is also that war's declarer, or null if there is none.
        for (UUID m : c.members) {
            Diplomacy.War w = m.equals(moi.id) ? null : d.diplomacy().war(m, ennemi.id);
            if (w != null && m.equals(w.declarer())) return d.byId(m);
        }
        return null;
    }

    /** Combien de membres PEUVENT encore être appelés (-1 si l'appel n'est pas possible). */
    static int appelables(NationData d, GuerreData g, Nation moi, Nation ennemi) {
        // -1 means calling is impossible, which keeps it distinct from 0, meaning nobody is left
        // to call.
        if (possible(d, moi, ennemi) != null) return -1; // pas de coalition, pas de guerre ou pas l'attaquant
        int n = 0;
        for (UUID m : d.diplomacy().coalitions().of(moi.id).members) {
            Nation mn = d.byId(m);
            if (mn == null || m.equals(moi.id)) continue;
            if (d.diplomacy().war(m, ennemi.id) != null) continue;
            // Unlike appeler, this skips members that already have an entry. That includes expired
            // entries that suivre has not removed yet.
            if (g.appels.containsKey(cle(m, ennemi.id))) continue;
            if (refus(d, mn, ennemi) == null) n++;
        }
        return n;
    }

    /** Expire les appels de plus de 48 h ; true si une entrée a été retirée. */
    static boolean suivre(GuerreData g, long now) {
        // Example: an entry stamped 49 h before now is 176,400,000 ms old, which exceeds
        // 172,800,000, so it is removed. The result reports whether anything was removed.
        return g.appels.entrySet().removeIf(e -> now - e.getValue() > VALIDITE_MS);
    }
}
