package fr.beltavan.guerre.war;

import fr.beltavan.guerre.GConfig;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Engagement de mercenaires. Un joueur sans nation (ou dont la nation n'est
 * pas en guerre) peut s'engager auprès d'une nation en guerre, pour un solde
 * par jour payé sur le trésor de l'employeur.
 *
 * Le contrat dure un nombre de jours déterminé à l'offre. Il prend fin au
 * terme, quand la guerre de l'employeur est finie, quand le trésor ne peut plus
 * payer le solde, quand la nation du joueur entre en guerre ou se lie à
 * l'ennemi, ou quand le mercenaire ou l'employeur le rompt.
 *
 * Volontaire = contrat à solde nulle : le joueur combat gratuitement, sans
 * contrepartie du trésor.
 *
 * Garde-fous : la nation d'origine du mercenaire ne doit être ni alliée à un
 * ennemi de l'employeur, ni du même bloc qu'un ennemi, ni en trêve avec un
 * ennemi. Le cap par nation est GConfig.MERCENAIRES_MAX.
 */
public final class Mercenaires {

    /**
     * Milliseconds in one day, the unit for contract length, the pay interval and offer validity.
     */
    static final long JOUR = 86_400_000L;
    /** Validité d'une offre avant expiration implicite. */
    static final long OFFRE_MS = JOUR;

    private Mercenaires() {}

    /** Contrat actif (accepté) du joueur, ou null. */
    public static GuerreData.Contrat contrat(UUID joueur) {
        // Before the server is set, and for a null player, nobody counts as under contract.
        if (GuerreService.server == null || joueur == null) return null;
        GuerreData.Contrat c = GuerreService.data().contrats.get(joueur);
        // A pending offer yields null, so a player never switches sides before accepting.
        return c != null && c.accepte ? c : null;
    }

    /** Nation sous les couleurs de qui ce joueur combat : celle qui l'emploie,
     *  sinon la sienne. */
    public static Nation combattant(NationData d, UUID joueur) {
        GuerreData.Contrat c = contrat(joueur);
        if (c != null) {
            // If the employer has disappeared, the player fights for their own nation again.
            Nation e = d.byId(c.employeur);
            if (e != null) return e;
        }
        return d.ofPlayer(joueur);
    }

    /** Nombre de mercenaires (contrats acceptés) engagés par une nation. */
    static int actifs(GuerreData g, UUID employeur) {
        int n = 0;
        // Only accepted contracts count, so pending offers never use up a slot. The cap is checked
        // again at acceptance.
        for (GuerreData.Contrat c : g.contrats.values())
            if (c.accepte && c.employeur.equals(employeur)) n++;
        return n;
    }

    /** Propose un contrat à un joueur (par le chef/ministre). Le durcissement
     *  (lien d'origine, bloc, trêve) s'applique ici et à l'acceptation. */
    public static String offrir(ServerPlayer sp, Nation moi, ServerPlayer cible,
                                double parJour, int jours) {
        NationData d = GuerreService.nations();
        GuerreData g = GuerreService.data();
        int max = GConfig.get(GConfig.MERCENAIRES_MAX);
        if (max <= 0) return "Pas de mercenaires sur ce serveur.";
        if (!moi.atLeast(sp.getUUID(), fr.beltavan.territoires.nation.Rank.MINISTRE))
            return "Seuls le chef et les ministres engagent des mercenaires.";
        if (d.diplomacy().enemies(moi.id).isEmpty())
            return "Votre nation n'est pas en guerre.";
        // Rejects offers to oneself or to a member, before the finer checks in refus.
        if (cible.getUUID().equals(sp.getUUID()) || moi.isMember(cible.getUUID()))
            return "Ce joueur est déjà de votre nation.";
        // The same refus runs again in accepter, because diplomacy can change while the offer
        // waits.
        String pb = refus(d, cible.getUUID(), moi);
        if (pb != null) return pb;
        if (actifs(g, moi.id) >= max)
            return Tr.f("%s mercenaires ou volontaires au plus par nation.", max);
        int jmax = GConfig.get(GConfig.MERCENAIRE_JOURS_MAX);
        if (jours < 1 || jours > jmax) return Tr.f("Durée du contrat : de 1 à %s jours.", jmax);
        if (parJour < 0 || parJour > 1_000_000) return "Solde journalière invalide.";
        // pas d'offre empilée d'une autre nation pendant 1 jour
        GuerreData.Contrat existant = g.contrats.get(cible.getUUID());
        // An accepted contract blocks any new offer, even from its own employer.
        if (existant != null && existant.accepte)
            return "Ce joueur est déjà sous contrat : attendez la fin de son contrat.";
        // Another nation's offer blocks this one only while it is under a day old. An offer from
        // the same nation, or an older one, is simply overwritten by put.
        if (existant != null && !existant.employeur.equals(moi.id)
            && System.currentTimeMillis() - existant.offre < OFFRE_MS)
            return "Ce joueur a déjà une offre d'une autre nation en attente.";
        // The daily pay is rounded down: 12.7 gives 12, and 0.5 gives 0, which turns the offer
        // into a volunteer contract.
        GuerreData.Contrat c = new GuerreData.Contrat(moi.id, Math.floor(parJour), jours,
            System.currentTimeMillis());
        g.contrats.put(cible.getUUID(), c);
        g.setDirty();
        cible.sendSystemMessage(offreMessage(moi, c));
        return null;
    }

    /** Message d'offre avec boutons cliquables. */
    static net.minecraft.network.chat.Component offreMessage(Nation moi, GuerreData.Contrat c) {
        // The cast to long shows the pay without decimals; it is already whole after the floor.
        net.minecraft.network.chat.MutableComponent m = fr.beltavan.territoires.util.Msg.info(
            c.parJour > 0
                ? Tr.f("⚔ %s vous propose un contrat de mercenaire : %s pax par jour pendant %s jours, "
                + "payés chaque jour par son trésor. Vous combattrez pour elle sans que votre nation entre en guerre.",
                moi.officialName(), (long) c.parJour, c.jours)
                : Tr.f("⚔ %s vous propose de combattre pour elle comme volontaire (sans solde) "
                + "pendant %s jours, sans que votre nation entre en guerre.",
                moi.officialName(), c.jours))
            .copy();
        m.append(net.minecraft.network.chat.Component.literal(" "));
        m.append(net.minecraft.network.chat.Component.literal("[")
            .append(Tr.c(Tr.f("Accepter"))).append("]").withStyle(s -> s
                .withColor(net.minecraft.ChatFormatting.GREEN)
                .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                    net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                    "/guerre contrat accepter"))));
        m.append(net.minecraft.network.chat.Component.literal(" "));
        m.append(net.minecraft.network.chat.Component.literal("[")
            .append(Tr.c(Tr.f("Refuser"))).append("]").withStyle(s -> s
                .withColor(net.minecraft.ChatFormatting.RED)
                .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                    net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                    "/guerre contrat refuser"))));
        return m;
    }

    /** Pourquoi ce joueur ne peut PAS s'engager pour {@code employeur} (ou null) :
     *  même nation, nation d'origine en guerre, autre contrat en cours, ou lien
     *  de sa nation avec un ennemi de l'employeur (alliance, bloc, trêve). */
    static String refus(NationData d, UUID joueur, Nation employeur) {
        Nation sienne = d.ofPlayer(joueur);
        if (sienne != null && sienne.id.equals(employeur.id))
            return "Ce joueur est déjà de votre nation.";
        // sa nation est elle-même en guerre : il combat pour elle
        if (sienne != null && !d.diplomacy().enemies(sienne.id).isEmpty())
            return "Sa nation est elle-même en guerre : il combat pour elle.";
        // déjà mercenaire d'une autre nation
        GuerreData.Contrat autre = contrat(joueur);
        // A contract with this same employer is not a refusal.
        if (autre != null && !autre.employeur.equals(employeur.id))
            return "Ce joueur est déjà sous contrat avec une autre nation.";
        if (sienne != null) {
            String lien = lien(d, sienne, employeur);
            if (lien != null) return lien;
        }
        return null;
    }

    /** Lien nation d'origine ↔ employeur interdisant l'engagement (ou null). */
    static String lien(NationData d, Nation sienne, Nation employeur) {
        // The origin bloc is computed once. The truce check then compares every member of that
        // bloc with every member of each enemy's bloc.
        List<UUID> blocS = d.diplomacy().vassals().bloc(sienne.id);
        for (UUID x : d.diplomacy().enemies(employeur.id)) {
            // la nation d'origine amie d'un ennemi de l'employeur
            if (d.diplomacy().relation(sienne.id, x)
                == fr.beltavan.territoires.nation.Diplomacy.Relation.ALLIANCE)
                return "Sa nation est alliée à un ennemi de la vôtre.";
            List<UUID> blocX = d.diplomacy().vassals().bloc(x);
            for (UUID a : blocS) {
                if (blocX.contains(a))
                    return "Sa nation est du même bloc qu'un ennemi de la vôtre.";
                // ou est en trêve avec un ennemi de l'employeur
                for (UUID b : blocX) if (Regles.finTreve(a, b) > System.currentTimeMillis())
                    return "Sa nation est en trêve avec un ennemi de la vôtre.";
            }
        }
        return null;
    }

    /** Le joueur accepte l'offre en attente. */
    public static String accepter(ServerPlayer sp) {
        NationData d = GuerreService.nations();
        GuerreData g = GuerreService.data();
        GuerreData.Contrat c = g.contrats.get(sp.getUUID());
        if (c == null || c.accepte) return "Aucune offre de contrat en attente.";
        Nation e = d.byId(c.employeur);
        // The pending offer is dropped if the employer is gone or at peace. Offers are not
        // cancelled for that in suivre.
        if (e == null || d.diplomacy().enemies(e.id).isEmpty()) {
            g.contrats.remove(sp.getUUID()); g.setDirty();
            return "Cette nation n'est plus en guerre : offre annulée.";
        }
        String pb = refus(d, sp.getUUID(), e);
        // A refusal here leaves the offer pending, so it can be accepted once the obstacle is
        // gone.
        if (pb != null) return pb;
        if (actifs(g, e.id) >= GConfig.get(GConfig.MERCENAIRES_MAX))
            return "Cette nation a déjà tous les mercenaires qu'elle peut engager.";
        long now = System.currentTimeMillis();
        // The first day is paid at acceptance. Volunteers skip payment entirely.
        if (c.parJour > 0 && !payer(d, e, sp.getUUID(), c.parJour, now)) {
            g.contrats.remove(sp.getUUID()); g.setDirty();
            return "Le trésor de cette nation ne peut pas payer le premier jour : offre annulée.";
        }
        c.accepte = true;
        c.debut = now;
        // Because payment is stamped now, the next daily pay falls due exactly one day after
        // acceptance.
        c.dernierPaiement = now;
        g.setDirty();
        String nom = sp.getGameProfile().getName();
        sp.sendSystemMessage(fr.beltavan.territoires.util.Msg.ok(Tr.f(
            "⚔ Vous combattez pour %s pendant %s jours. Ses ennemis sont les vôtres ; "
            + "/guerre contrat quitter pour rompre.", e.officialName(), c.jours)));
        // Only online members of the employer are told.
        for (ServerPlayer p : GuerreService.server.getPlayerList().getPlayers())
            if (e.isMember(p.getUUID()))
                p.sendSystemMessage(fr.beltavan.territoires.util.Msg.ok(Tr.f(
                    "⚔ %s rejoint vos rangs comme %s pour %s jours.", nom,
                    c.parJour > 0 ? Tr.f("mercenaire") : Tr.f("volontaire"), c.jours)));
        return null;
    }

    /** Le joueur refuse l'offre en attente. */
    public static String refuser(ServerPlayer sp) {
        GuerreData g = GuerreService.data();
        GuerreData.Contrat c = g.contrats.get(sp.getUUID());
        if (c == null || c.accepte) return "Aucune offre de contrat en attente.";
        g.contrats.remove(sp.getUUID());
        g.setDirty();
        return null;
    }

    /** Le mercenaire rompt son contrat. */
    public static String quitter(ServerPlayer sp) {
        GuerreData.Contrat c = contrat(sp.getUUID());
        if (c == null) return "Vous n'êtes sous contrat avec aucune nation.";
        finir(GuerreService.nations(), GuerreService.data(), sp.getUUID(), c,
            Tr.f("contrat rompu par le mercenaire"));
        return null;
    }

    /** L'employeur renvoie un de ses mercenaires actifs. */
    public static String renvoyer(ServerPlayer sp, Nation moi, UUID joueur) {
        GuerreData.Contrat c = contrat(joueur);
        // Being a current employee is checked before rank, so a non-member never learns who the
        // nation employs.
        if (c == null || !c.employeur.equals(moi.id))
            return "Ce joueur n'est pas sous contrat avec votre nation.";
        if (!moi.atLeast(sp.getUUID(), fr.beltavan.territoires.nation.Rank.MINISTRE))
            return "Seuls le chef et les ministres engagent des mercenaires.";
        finir(GuerreService.nations(), GuerreService.data(), joueur, c,
            Tr.f("renvoyé par la nation"));
        return null;
    }

    // ────────────────────────────────── solde quotidienne ──────────────────────────────────

    /** Débite un jour de solde du trésor de l'employeur vers le wallet du
     *  mercenaire. Vrai si payé. Le trésor est réglé d'abord (le solde ne le
     *  surdécouvre pas). */
    static boolean payer(NationData d, Nation e, UUID joueur, double somme, long now) {
        fr.beltavan.territoires.commerce.Money.settle(e, now);
        // The treasury is settled first, so the balance is current. A NaN treasury never pays.
        if (Double.isNaN(e.treasury) || e.treasury < somme) return false;
        e.treasury -= somme;
        fr.beltavan.territoires.commerce.Wallet.credit(d, joueur, somme);
        d.setDirty();
        return true;
    }

    /** Met fin à un contrat et notifie les deux côtés. */
    static void finir(NationData d, GuerreData g, UUID joueur, GuerreData.Contrat c, String raison) {
        g.contrats.remove(joueur);
        g.setDirty();
        Nation e = d.byId(c.employeur);
        String nom = d.playerNames.getOrDefault(joueur, "?");
        // Offline players get no notice; the contract is still removed.
        ServerPlayer p = GuerreService.server.getPlayerList().getPlayer(joueur);
        if (p != null) p.sendSystemMessage(fr.beltavan.territoires.util.Msg.info(
            Tr.f("Fin de votre contrat avec %s (%s).", e == null ? "?" : e.officialName(), raison)));
        if (e != null)
            for (ServerPlayer m : GuerreService.server.getPlayerList().getPlayers())
                if (e.isMember(m.getUUID()))
                    m.sendSystemMessage(fr.beltavan.territoires.util.Msg.info(
                        Tr.f("Fin du contrat de %s (%s).", nom, raison)));
    }

    /**
     * Tick périodique : expire les offres, termine les contrats au terme ou à la
     * fin de la guerre, débite la solde quotidienne. Vrai si l'état a changé.
     * Les fins sont collectées pendant le parcours puis traitées après, pour
     * éviter la comodification.
     */
    static boolean suivre(NationData d, GuerreData g, long now) {
        boolean change = false;
        java.util.Iterator<Map.Entry<UUID, GuerreData.Contrat>> it = g.contrats.entrySet().iterator();
        List<Object[]> fins = new java.util.ArrayList<>(); // {uuid, contrat, raison}
        while (it.hasNext()) {
            Map.Entry<UUID, GuerreData.Contrat> en = it.next();
            GuerreData.Contrat c = en.getValue();
            Nation e = d.byId(c.employeur);
            if (!c.accepte) {
                // offre non acceptée : expire au bout d'un jour ou si l'employeur
                // a disparu. N'annule PAS contre la guerre.
                if (e == null || now - c.offre > OFFRE_MS) { it.remove(); change = true; }
                continue;
            }
            Nation sienne = d.ofPlayer(en.getKey());
            String raison = null;
            // The first matching reason wins. The end of the war is reported before the term, and
            // no pay is taken once any end reason applies.
            if (e == null || d.diplomacy().enemies(e.id).isEmpty())
                raison = Tr.f("la guerre est finie");
            else if (now >= c.fin())
                raison = Tr.f("durée écoulée");
            else if (sienne != null
                && (sienne.id.equals(e.id) || !d.diplomacy().enemies(sienne.id).isEmpty()))
                raison = Tr.f("sa nation est entrée en guerre");
            else if (sienne != null && lien(d, sienne, e) != null)
                raison = Tr.f("sa nation est liée à l'ennemi");
            else if (c.parJour > 0 && now - c.dernierPaiement >= JOUR) {
                if (payer(d, e, en.getKey(), c.parJour, now)) {
                    // Example: last paid at T, tick at T+2.5 days. This tick pays and sets T+1
                    // day. The next tick is still a day or more behind, so it pays again. Missed
                    // days are made up one per tick.
                    c.dernierPaiement += JOUR; // un jour à la fois, sans dérive
                    change = true;
                } else raison = Tr.f("trésor vide : solde impayée");
            }
            // Ends are queued rather than removed here, because finir removes from g.contrats
            // itself. Doing that during this iteration would break the iterator.
            if (raison != null) fins.add(new Object[] { en.getKey(), c, raison });
        }
        for (Object[] f : fins) {
            finir(d, g, (UUID) f[0], (GuerreData.Contrat) f[1], (String) f[2]);
            change = true;
        }
        return change;
    }

    /** Mercenaires actifs d'une nation : {joueur, solde/jour, jours restants}. */
    static List<Object[]> de(NationData d, GuerreData g, UUID employeur, long now) {
        List<Object[]> out = new java.util.ArrayList<>();
        for (Map.Entry<UUID, GuerreData.Contrat> en : g.contrats.entrySet()) {
            GuerreData.Contrat c = en.getValue();
            if (!c.accepte || !c.employeur.equals(employeur)) continue;
            out.add(new Object[] {
                d.playerNames.getOrDefault(en.getKey(), "?"),
                (long) c.parJour,
                Math.max(0, (c.fin() - now + JOUR - 1) / JOUR) });
        }
        return out;
    }
}
