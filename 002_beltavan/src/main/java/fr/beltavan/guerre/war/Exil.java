/*
 * Runs governments in exile: a host nation invites an eligible nation, the exile's chief accepts
 * or refuses, the host's chief grants or withdraws regions, and the arrangement ends on request or
 * automatically. All state lives in GuerreService.data(). invitationsExil maps an exile id to its
 * host id, invitationsExilQuand holds when that invitation was sent, and exils maps an exile id to
 * its Exil record with host and granted regions; each change calls setDirty. The autorise hook
 * lets members of an exiled nation build in its granted regions on host land. suivre, called with
 * the current time, drops expired or orphaned invitations and closes exiles whose conditions have
 * broken.
 */
package fr.beltavan.guerre.war;

import fr.beltavan.guerre.GConfig;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Parcels;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** Le gouvernement en exil : une nation fantoche, sans territoire ou privée de sa capitale peut
 *  s'installer en exil chez une autre nation, dans les régions que celle-ci lui accorde, pour y
 *  construire et tout y ouvrir. */
public final class Exil {
    /** Une invitation s'éteint au bout de 3 jours. */
    static final long INVITATION_MS = 3 * 24 * 3_600_000L;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Exil() {}

    /** Éligibilité d'une nation : fantoche, sans territoire ou privée de sa capitale. Toujours éligible
     *  si l'interrupteur exilLibre est actif ou pour une nation de TEST. Renvoie l'erreur ou null. */
    static String eligible(NationData d, Nation n) {
        // A TEST nation, or the exilLibre switch, skips every check below, so such a nation is
        // always eligible.
        if (!GuerreService.estTest(n) && !GuerreService.data().exilLibre) {
            boolean fantoche = d.diplomacy().vassals().overlord(n.id) != null;
            boolean sansTerre = n.states.isEmpty();
            // A capitalState of 0 means no capital state is recorded, which leaves cap null and
            // counts as losing the capital.
            Nation cap = n.capitalState == 0 ? null : d.ownerOfState(n.capitalState);
            // Losing the capital covers three cases: hasCapital is false, the capital state has no
            // owner, or another nation owns it; for example, capital state 12 owned by nation B
            // other than n gives true.
            boolean sansCapitale = !n.hasCapital || cap == null || !cap.id.equals(n.id);
            return (fantoche || sansTerre || sansCapitale)
                    ? null
                    : Tr.f("%s n'est ni fantoche ni privée de sa capitale : pas de gouvernement en exil.",
                            n.officialName());
        }
        return null;
    }

    // --- Invitation / réponse ---

    /** L'hôte invite l'exilé. Renvoie l'erreur ou null si l'invitation est partie. */
    public static String inviter(ServerPlayer sp, Nation hote, Nation exile) {
        NationData d = GuerreService.nations();
        GuerreData g = GuerreService.data();
        // The region cap also acts as the feature switch: a value of zero or less turns exile off
        // entirely.
        int max = GConfig.get(GConfig.EXIL_REGIONS_MAX);
        if (max <= 0) return "Pas de gouvernement en exil sur ce serveur.";
        // A null sp marks an internal call and skips the rank check.
        if (sp != null && !hote.atLeast(sp.getUUID(), Rank.CHEF)) return "Seul le chef accueille un gouvernement en exil.";
        if (hote.id.equals(exile.id)) return "Impossible avec votre propre nation.";
        if (d.diplomacy().vassals().overlord(hote.id) != null) return "Un fantoche ne peut pas accueillir de gouvernement en exil.";
        // This rejects the exile when it is recorded as its own overlord, or when the host is the
        // exile's overlord.
        if (exile.id.equals(d.diplomacy().vassals().overlord(exile.id)) || hote.id.equals(d.diplomacy().vassals().overlord(exile.id)))
            return "C'est votre fantoche : il ne s'exile pas chez vous.";
        if (d.diplomacy().war(hote.id, exile.id) != null) return "Vous êtes en guerre avec cette nation.";
        String pb = eligible(d, exile);
        if (pb != null) return pb;
        Diplomacy.Relation r = d.diplomacy().relation(hote.id, exile.id);
        if (r == Diplomacy.Relation.RIVAL || r == Diplomacy.Relation.HOSTILE)
            return "Vous êtes rivaux : impossible d'accueillir son gouvernement.";
        // Because exils is keyed by exile id, a nation can hold only one exile record at a time.
        GuerreData.Exil deja = g.exils.get(exile.id);
        if (deja != null) return deja.hote.equals(hote.id)
                ? "Vous accueillez déjà ce gouvernement en exil." : "Cette nation est déjà en exil ailleurs.";
        // Keyed by exile id, a new invitation replaces any pending one from another host; the
        // timestamp restarts the three-day expiry that suivre checks.
        g.invitationsExil.put(exile.id, hote.id);
        g.invitationsExilQuand.put(exile.id, System.currentTimeMillis());
        g.setDirty();
        // Chiefs of the exile nation get the clickable invitation, while other online members only
        // get a plain notice.
        for (ServerPlayer p : GuerreService.server.getPlayerList().getPlayers()) {
            if (exile.atLeast(p.getUUID(), Rank.CHEF)) p.sendSystemMessage(invitation(hote));
            else if (exile.isMember(p.getUUID()))
                p.sendSystemMessage(Msg.info(Tr.f("🏛 %s offre l'asile à votre gouvernement : votre chef peut "
                        + "accepter (/exil accepter).", hote.officialName())));
        }
        // L'accord se signe seul pour une nation de TEST.
        return GuerreService.estTest(exile) ? accepter(null, exile) : null;
    }

    /** Chat cliquable chez l'exilé : Accepter / Refuser. */
    static Component invitation(Nation hote) {
        // copy() turns the info message into a MutableComponent so the two buttons can be
        // appended.
        MutableComponent m = Msg.info(Tr.f("🏛 %s offre l'asile à votre gouvernement : il pourra s'installer "
                + "dans des régions qu'elle vous accordera, construire et tout y ouvrir.",
                hote.officialName())).copy();
        m.append(Component.literal(" "));
        // Clicking makes the player run /exil accepter; the refuse button below runs /exil refuser
        // the same way.
        m.append(Component.literal("[").append(Tr.c(Tr.f("Accepter"))).append("]")
                .withStyle(s -> s.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/exil accepter"))));
        m.append(Component.literal(" "));
        m.append(Component.literal("[").append(Tr.c(Tr.f("Refuser"))).append("]")
                .withStyle(s -> s.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/exil refuser"))));
        return m;
    }

    /** L'exilé accepte : le gouvernement s'installe chez l'hôte (sans régions au départ, sauf hôte de TEST). */
    public static String accepter(ServerPlayer sp, Nation exile) {
        NationData d = GuerreService.nations();
        GuerreData g = GuerreService.data();
        // sp is null when inviter accepts automatically for a TEST exile, so no rank is checked
        // then.
        if (sp != null && !exile.atLeast(sp.getUUID(), Rank.CHEF)) return "Seul le chef décide de l'exil du gouvernement.";
        // The host comes only from the pending invitation; if that host nation no longer exists,
        // the offer counts as absent.
        UUID h = g.invitationsExil.get(exile.id);
        Nation hote = h == null ? null : d.byId(h);
        if (hote == null) return "Aucune offre d'asile en attente.";
        // Eligibility is checked again because the exile may have regained its capital or freedom
        // since the invitation.
        String pb = eligible(d, exile);
        if (pb != null) return pb;
        Diplomacy.Relation rel = d.diplomacy().relation(hote.id, exile.id);
        if (d.diplomacy().war(hote.id, exile.id) != null || rel == Diplomacy.Relation.RIVAL
                || rel == Diplomacy.Relation.HOSTILE) {
            // The offer is dropped, but its timestamp stays; the retainAll in suivre clears it
            // later.
            g.invitationsExil.remove(exile.id);
            g.setDirty();
            return "Vous êtes désormais rivaux ou en guerre avec cette nation : offre annulée.";
        }
        g.invitationsExil.remove(exile.id);
        g.invitationsExilQuand.remove(exile.id);
        // The record starts with no regions and stores the acceptance time.
        GuerreData.Exil e = new GuerreData.Exil(hote.id, System.currentTimeMillis());
        g.exils.put(exile.id, e);
        // A TEST host grants the first state it iterates that is not its capital, or its capital
        // when that is its only state; with states {5 (capital), 9} it grants 9, and with {5}
        // alone it grants 5.
        if (GuerreService.estTest(hote)) for (int st : hote.states) if (st != hote.capitalState || hote.states.size() == 1)
            { e.regions.add(st); break; } // hôte de TEST : une région est accordée d'office
        g.setDirty();
        GuerreService.server.getPlayerList().broadcastSystemMessage(
                Msg.ok(Tr.f("🏛 Le gouvernement de %s s'installe en exil chez %s.",
                        exile.officialName(), hote.officialName())), false);
        // Only the host's chiefs are told how to grant regions and what the current cap is.
        for (ServerPlayer p : GuerreService.server.getPlayerList().getPlayers())
            if (hote.atLeast(p.getUUID(), Rank.CHEF))
                p.sendSystemMessage(Msg.info(Tr.f("Accordez-lui des régions : tenez-vous dans une de vos régions "
                        + "et tapez /exil region ajouter (%s au plus).", GConfig.get(GConfig.EXIL_REGIONS_MAX))));
        return null;
    }

    /** L'exilé refuse l'invitation. */
    public static String refuser(ServerPlayer sp, Nation exile) {
        GuerreData g = GuerreService.data();
        // sp must be non-null here, unlike accepter.
        if (!exile.atLeast(sp.getUUID(), Rank.CHEF)) return "Seul le chef décide de l'exil du gouvernement.";
        // remove returns null when no invitation was pending, which also means there is no
        // timestamp to clear.
        if (g.invitationsExil.remove(exile.id) == null) return "Aucune offre d'asile en attente.";
        g.invitationsExilQuand.remove(exile.id);
        g.setDirty();
        return null;
    }

    // --- Régions accordées (sur le territoire de l'hôte). ---

    /** Les exilés accueillis par une nation. */
    static List<UUID> accueillis(GuerreData g, UUID hote) {
        // Scans every exile record, since exils is keyed by exile and not by host.
        List<UUID> out = new ArrayList<>();
        g.exils.forEach((k, v) -> { if (v.hote.equals(hote)) out.add(k); });
        return out;
    }

    /** La région sous les pieds du chef hôte. */
    public static String region(ServerPlayer sp, Nation hote, Nation exile, boolean ajouter) {
        NationData d = GuerreService.nations();
        GuerreData g = GuerreService.data();
        if (!hote.atLeast(sp.getUUID(), Rank.CHEF)) return "Seul le chef accorde des régions à un gouvernement en exil.";
        // State ids are only looked up in the overworld, and only once the state map is loaded.
        if (!Etats.estCharge() || sp.level() != GuerreService.server.overworld())
            return "Seulement dans le monde principal.";
        // Shifting block coordinates right by 4 gives chunk coordinates, for example x=37 gives 2
        // and x=-1 gives -1, because the shift rounds toward negative infinity.
        int st = Etats.get().idTerre(sp.getBlockX() >> 4, sp.getBlockZ() >> 4);
        return region(d, g, hote, exile, st, ajouter);
    }

    /**
     * Takes the state id directly, so it works without a player; an id of 0 means no state at that
     * spot.
     */
    static String region(NationData d, GuerreData g, Nation hote, Nation exile, int st, boolean ajouter) {
        GuerreData.Exil e = exile == null ? null : g.exils.get(exile.id);
        // This also rejects a null exile and an exile hosted by another nation.
        if (e == null || !e.hote.equals(hote.id)) return "Vous n'accueillez pas ce gouvernement en exil.";
        Nation o = st == 0 ? null : d.ownerOfState(st);
        // Both adding and removing require the state to be owned by the host.
        if (o == null || !o.id.equals(hote.id)) return "Tenez-vous dans une de vos régions.";
        String nom = Regles.nom(st);
        if (!ajouter) {
            // remove reports whether the state was granted; withdrawing needs neither the cap
            // check nor the capital check.
            if (!e.regions.remove(st)) return Tr.f("%s n'est pas accordée à %s.", nom, exile.officialName());
            g.setDirty();
            prevenir(exile, hote, Tr.f("🏛 %s retire %s à votre gouvernement en exil.",
                    hote.officialName(), nom));
            return null;
        }
        // The host's capital can never be granted.
        if (st == hote.capitalState) return "Pas votre capitale.";
        if (e.regions.contains(st)) return Tr.f("%s est déjà accordée à %s.", nom, exile.officialName());
        int max = GConfig.get(GConfig.EXIL_REGIONS_MAX);
        // With a cap of 3 and 3 regions already granted, any further grant is refused.
        if (e.regions.size() >= max) return Tr.f("%s régions au plus par gouvernement en exil.", max);
        // A state may belong to at most one exile government across all hosts.
        for (GuerreData.Exil autre : g.exils.values())
            if (autre != e && autre.regions.contains(st))
                return Tr.f("%s est déjà accordée à un autre gouvernement en exil.", nom);
        e.regions.add(st);
        g.setDirty();
        prevenir(exile, hote, Tr.f("🏛 %s accorde %s à votre gouvernement en exil : vous pouvez y construire et tout ouvrir.",
                hote.officialName(), nom));
        return null;
    }

    /**
     * Sends the message to every online member of either nation.
     */
    static void prevenir(Nation exile, Nation hote, String msg) {
        for (ServerPlayer p : GuerreService.server.getPlayerList().getPlayers())
            if (exile.isMember(p.getUUID()) || hote.isMember(p.getUUID()))
                p.sendSystemMessage(Msg.info(msg));
    }

    // --- Fin. ---

    /** Le chef met fin : son exil, ou l'exil qu'il accueille ({@code autre}). */
    public static String finir(ServerPlayer sp, Nation moi, Nation autre) {
        GuerreData g = GuerreService.data();
        // sp must be non-null here.
        if (!moi.atLeast(sp.getUUID(), Rank.CHEF)) return "Seul le chef met fin à un gouvernement en exil.";
        GuerreData.Exil e = g.exils.get(moi.id);
        // The chief's own exile comes first: it ends when autre is null or is the current host.
        if (e != null && (autre == null || e.hote.equals(autre.id))) {
            Nation hote = GuerreService.nations().byId(e.hote);
            terminer(g, moi, hote, Tr.f("le gouvernement quitte l'exil"));
            return null;
        }
        // Otherwise the chief ends autre's exile, but only if moi is the nation hosting it.
        if (autre != null) {
            GuerreData.Exil e2 = g.exils.get(autre.id);
            if (e2 != null && e2.hote.equals(moi.id)) {
                terminer(g, autre, moi, Tr.f("l'hôte retire son asile"));
                return null;
            }
        }
        return "Aucun gouvernement en exil à terminer.";
    }

    /** Clôture un exil et l'annonce à tout le serveur. */
    static void terminer(GuerreData g, Nation exile, Nation hote, String raison) {
        // A null exile removes nothing, but the end is still announced, with "?" in place of the
        // name.
        if (exile != null) g.exils.remove(exile.id);
        g.setDirty();
        GuerreService.server.getPlayerList().broadcastSystemMessage(
                Msg.info(Tr.f("🏛 Fin du gouvernement en exil de %s chez %s (%s).",
                        exile == null ? "?" : exile.officialName(),
                        hote == null ? "?" : hote.officialName(), raison)), false);
    }

    // --- Hook : autorisation de construire chez l'hôte. ---

    /** {@code owner} est l'hôte, {@code sp} construit/agit en un lieu hôte : autorisé s'il tombe sur
     *  une région accordée au gouvernement en exil du constructeur, et que la parcelle est libre ou
     *  tenue par un membre de sa nation. */
    static boolean autorise(NationData d, ServerPlayer sp, BlockPos pos, Nation owner) {
        GuerreData g = GuerreService.data();
        // When no exile exists, the code returns before any lookup.
        if (g.exils.isEmpty()) return false;
        Nation sienne = d.ofPlayer(sp.getUUID());
        if (sienne == null) return false;
        GuerreData.Exil e = g.exils.get(sienne.id);
        // Only land of the builder's own host counts, and only while the state map is loaded.
        if (e == null || !e.hote.equals(owner.id) || !Etats.estCharge()) return false;
        // Uses the same chunk shift as region to find the state of the target position.
        int st = Etats.get().idTerre(pos.getX() >> 4, pos.getZ() >> 4);
        if (!e.regions.contains(st)) return false;
        Parcels.Parcel p = d.parcels().at(pos.getX(), pos.getZ());
        // A parcel with no owner is open to any member of the exiled nation; an owned parcel is
        // open only if its owner belongs to that nation.
        return p == null || p.owner == null || sienne.isMember(p.owner);
    }

    // --- Suivi : invitations périmées, invariants, conditions qui cassent l'accueil. ---

    static boolean suivre(NationData d, GuerreData g, long now) {
        // An invitation is dropped when either nation is gone or when it is older than
        // INVITATION_MS; a missing timestamp defaults to 0, so that invitation always expires.
        boolean change = g.invitationsExil.entrySet().removeIf(en ->
                d.byId(en.getKey()) == null || d.byId(en.getValue()) == null
                        || now - g.invitationsExilQuand.getOrDefault(en.getKey(), 0L) > INVITATION_MS);
        // Keeps only the timestamps whose invitation still exists, including ones left behind by
        // accepter.
        g.invitationsExilQuand.keySet().retainAll(g.invitationsExil.keySet());
        Iterator<Map.Entry<UUID, GuerreData.Exil>> it = g.exils.entrySet().iterator();
        // Exiles to end are collected first, because terminer removes entries from exils and would
        // change the map during this iteration.
        List<Object[]> fins = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<UUID, GuerreData.Exil> en = it.next();
            Nation exile = d.byId(en.getKey()), hote = d.byId(en.getValue().hote);
            // A vanished nation is recorded with no further checks, since the diplomacy lookups
            // below need both nations.
            if (exile == null || hote == null) { fins.add(new Object[]{exile, hote, Tr.f("nation disparue")}); continue; }
            // Only one reason is kept per exile, checked in this order: war, rivalry, host no
            // longer free; pruning regions happens only if none of these apply.
            if (d.diplomacy().war(exile.id, hote.id) != null)
                fins.add(new Object[]{exile, hote, Tr.f("guerre entre les deux nations")});
            else if (d.diplomacy().relation(exile.id, hote.id) == Diplomacy.Relation.RIVAL
                    || d.diplomacy().relation(exile.id, hote.id) == Diplomacy.Relation.HOSTILE)
                fins.add(new Object[]{exile, hote, Tr.f("les deux nations sont devenues rivales")});
            else if (hote.id.equals(d.diplomacy().vassals().overlord(exile.id))
                    || d.diplomacy().vassals().overlord(hote.id) != null)
                fins.add(new Object[]{exile, hote, Tr.f("l'hôte n'est plus libre")});
            else if (en.getValue().regions.removeIf(st -> {
                // A granted state the host no longer owns is removed without any announcement.
                Nation o = d.ownerOfState(st);
                return o == null || !o.id.equals(hote.id);
            })) change = true; // une région perdue/rendue : on la retire discrètement
        }
        for (Object[] f : fins) {
            Nation ex = (Nation) f[0];
            // Entries with a vanished nation are swept from the map directly, with no
            // announcement, so terminer is not given a nation it cannot name.
            if (ex == null) { g.exils.entrySet().removeIf(en -> d.byId(en.getKey()) == null
                    || d.byId(en.getValue().hote) == null); g.setDirty(); }
            else terminer(g, ex, (Nation) f[1], (String) f[2]);
            change = true;
        }
        // The result is true when anything changed, including expired invitations and pruned
        // regions, which did not call setDirty here.
        return change;
    }

    // --- Vues. ---

    static String resume(NationData d, GuerreData g, Nation moi) {
        // Returns null when there is no nation or nothing to report.
        if (moi == null) return null;
        GuerreData.Exil e = g.exils.get(moi.id);
        // The exile view is returned alone, so the hosting lines below are not shown in that case.
        if (e != null) { // je suis EN exil
            Nation h = d.byId(e.hote);
            return e.regions.isEmpty()
                    ? Tr.f("🏛 Gouvernement en exil chez %s : aucune région accordée pour l'instant.",
                            h == null ? "?" : h.officialName())
                    : Tr.f("🏛 Gouvernement en exil chez %s : vous pouvez construire et tout ouvrir à %s.",
                            h == null ? "?" : h.officialName(),
                            Regles.nomsEtats(e.regions.stream().mapToInt(Integer::intValue).toArray()));
        }
        // One line per hosted exile, listing its granted regions or a hint on how to add one.
        List<String> lignes = new ArrayList<>();
        for (UUID x : accueillis(g, moi.id)) { // j'accueille
            Nation n = d.byId(x);
            GuerreData.Exil ex = g.exils.get(x);
            lignes.add(Tr.f("🏛 Vous accueillez le gouvernement en exil de %s (%s).",
                    n == null ? "?" : n.officialName(),
                    ex.regions.isEmpty() ? Tr.f("aucune région : /exil region ajouter")
                            : Regles.nomsEtats(ex.regions.stream().mapToInt(Integer::intValue).toArray())));
        }
        // Returns null when the nation neither is in exile nor hosts one.
        return lignes.isEmpty() ? null : String.join("\n", lignes);
    }

    /**
     * Exact, case-insensitive matches on official name, short name or countryId come first; only
     * then are names searched for the text as a substring. The first nation in d.all() order wins,
     * so "nord" matches "Union du Nord" only when no nation's name or countryId equals "nord".
     */
    static Nation parNom(NationData d, String nom) {
        String n = nom.trim().toLowerCase(java.util.Locale.ROOT);
        for (Nation x : d.all()) if (x.officialName().toLowerCase(java.util.Locale.ROOT).equals(n)
                || x.shortName().toLowerCase(java.util.Locale.ROOT).equals(n) || x.countryId.equalsIgnoreCase(n)) return x;
        for (Nation x : d.all()) if (x.officialName().toLowerCase(java.util.Locale.ROOT).contains(n)
                || x.shortName().toLowerCase(java.util.Locale.ROOT).contains(n)) return x;
        return null;
    }
}
