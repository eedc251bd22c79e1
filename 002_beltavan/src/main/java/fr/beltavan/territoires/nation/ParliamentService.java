/*
 * Rules for a nation's parliament: who sits, how focus and research votes are counted, which
 * leader actions are blocked, and how elections run. Every method is static and works on the
 * Nation and its Parliament passed in, calling setDirty on NationData after each change. The lock
 * and vote methods return a French error text, or null when the action is allowed or done. tick is
 * the periodic driver: it founds the parliament with a first election, closes an election once its
 * end time is reached, and then launches a winning focus and winning research when a majority or
 * the quiet delay allows.
 */
package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.focus.FocusDef;
import fr.beltavan.territoires.focus.FocusService;
import fr.beltavan.territoires.focus.FocusTree;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchService;
import fr.beltavan.territoires.research.ResearchTree;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Logique pure du Parlement. Sans Parlement actif, le chef garde son pouvoir
 * absolu.
 */
public final class ParliamentService {
    private ParliamentService() {}

    /**
     * One hour in milliseconds. Config hours are multiplied as doubles first, so fractional hours
     * work.
     */
    private static final long HOUR = 3_600_000L;

    /** Nombre total de sièges. */
    public static int seats(Nation n) { return Math.max(3, (n.members.size() + 1) / 2); }

    /** Siègent d'office : le chef et les ministres — tant qu'ils sont membres. */
    public static Set<UUID> automatic(Nation n) {
        // The leader is always first. Ministers count only while they are members, and the set
        // drops duplicates, so a leader also listed as a minister counts once.
        Set<UUID> s = new LinkedHashSet<>();
        s.add(n.leader);
        for (UUID m : n.ministers) if (n.isMember(m)) s.add(m);
        return s;
    }

    public static int electedSeats(Nation n) {
        // Clamped to zero when automatic seats fill the chamber. For example, 9 members give
        // max(3, 10/2) = 5 seats, and with a leader and 2 ministers that leaves 2 elected seats.
        return Math.max(0, seats(n) - automatic(n).size());
    }

    /** L'ensemble qui siège réellement : d'office + élus. Vide sans Parlement actif ou s'il est dissous. */
    public static Set<UUID> sitting(Nation n) {
        Set<UUID> s = new LinkedHashSet<>();
        // An empty set here makes sits() false for everyone and empties every tally.
        if (!n.parliamentActive() || n.parliament.dissolved) return s;
        s.addAll(automatic(n));
        // Deputies who left the nation stay in the stored list but are filtered out here.
        for (UUID u : n.parliament.deputies) if (n.isMember(u)) s.add(u);
        return s;
    }

    public static boolean sits(Nation n, UUID player) {
        return sitting(n).contains(player);
    }

    /** Le Parlement dirige la nation (existe et n'est pas dissous). */
    public static boolean governs(Nation n) {
        return n.parliamentActive() && !n.parliament.dissolved;
    }

    /** Tirage d'un vote : comptes par cible valide, ordre décroissant. */
    public record Tally(Map<String, Integer> counts, List<String> leaders, int top) {
        public boolean empty() { return counts.isEmpty(); }
        /** Gagnant net, ou null en cas d'égalité (le départage relève du chef). */
        public String winner() { return leaders.size() == 1 ? leaders.get(0) : null; }
    }

    /**
     * Counts only ballots from sitting players for targets that pass valid. A stable descending
     * sort orders the counts, and leaders are all the targets tied at the top count. Votes A, A,
     * B, B, C give {A:2, B:2, C:1}, leaders [A, B], top 2, and winner null. With no counted
     * ballot, top is 0 and leaders is empty.
     */
    public static Tally tally(Nation n, Map<UUID, String> votes, java.util.function.Predicate<String> valid) {
        Set<UUID> sit = sitting(n);
        Map<String, Integer> c = new LinkedHashMap<>();
        votes.forEach((u, id) -> {
            if (sit.contains(u) && valid.test(id)) c.merge(id, 1, Integer::sum);
        });
        Map<String, Integer> sorted = new LinkedHashMap<>();
        c.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                .forEach(e -> sorted.put(e.getKey(), e.getValue()));
        int top = sorted.isEmpty() ? 0 : sorted.values().iterator().next();
        List<String> leaders = new ArrayList<>();
        sorted.forEach((k, v) -> { if (v == top) leaders.add(k); });
        return new Tally(sorted, leaders, top);
    }

    public static Tally focusTally(Nation n, FocusTree tree) {
        // A focus counts only if it is known, is not the one already running, and is currently
        // available.
        return tally(n, n.parliament.focusVotes, id -> {
            FocusDef f = tree.get(id);
            return f != null && !id.equals(n.currentFocus)
                    && FocusService.state(n, tree, f) == FocusService.State.AVAILABLE;
        });
    }

    public static Tally researchTally(Nation n, ResearchTree tree) {
        return tally(n, n.parliament.researchVotes, id -> {
            // A technology counts only if it is known and currently available.
            ResearchDef t = tree.get(id);
            return t != null && ResearchService.state(n, t) == ResearchService.State.AVAILABLE;
        });
    }

    // --------------------------------------------------------------- verrous
    // null = autorisé. La voix du chef tranche une égalité ou décide seule
    // en l'absence de vote.

    public static String directFocus(Nation n, FocusTree tree, UUID player, String focusId) {
        // Without a governing parliament the leader is unrestricted, while other players are
        // always refused. The leader may act when no valid vote exists, or may pick one of the
        // tied leaders. A single winner blocks any choice, because tick launches it.
        if (!governs(n)) return null;
        if (!player.equals(n.leader))
            return "Le Parlement vote les focus : seul le chef tranche en cas d'égalité ou sans vote.";
        Tally t = focusTally(n, tree);
        if (t.empty()) return null;
        if (t.leaders().size() > 1 && t.leaders().contains(focusId)) return null;
        return t.leaders().size() > 1
                ? "Égalité au Parlement : choisissez l'un des focus arrivés en tête."
                : Tr.f("Le Parlement a voté pour « %s » : il sera lancé automatiquement.",
                tree.nameOf(t.winner()));
    }

    /**
     * Same rule as directFocus, applied to research votes.
     */
    public static String directResearch(Nation n, ResearchTree tree, UUID player, String techId) {
        if (!governs(n)) return null;
        if (!player.equals(n.leader))
            return "Le Parlement vote les recherches : seul le chef tranche en cas d'égalité ou sans vote.";
        Tally t = researchTally(n, tree);
        if (t.empty()) return null;
        if (t.leaders().size() > 1 && t.leaders().contains(techId)) return null;
        return t.leaders().size() > 1
                ? "Égalité au Parlement : choisissez l'une des recherches arrivées en tête."
                : Tr.f("Le Parlement a voté pour « %s » : elle sera lancée automatiquement.",
                tree.nameOf(t.winner()));
    }

    // --------------------------------------------------------------- votes

    /** Bascule l'intention de vote focus (même focus = retrait). */
    public static String voteFocus(NationData d, Nation n, FocusTree tree, UUID player, String focusId, long now) {
        // Voting again for the same focus withdraws the vote, and that is allowed even if the
        // focus is no longer available, since availability is checked only when casting. Both a
        // withdrawal and a new vote reset focusVoteChanged, which restarts the delay that tick
        // waits for.
        if (!governs(n)) return n.parliamentActive()
                ? "Le Parlement est dissous : le chef gouverne par décret." : "Votre nation n'a pas de Parlement.";
        if (!sits(n, player)) return "Seuls les députés votent.";
        FocusDef f = tree.get(focusId);
        if (f == null) return "Focus inconnu.";
        if (focusId.equals(n.parliament.focusVotes.get(player))) {
            n.parliament.focusVotes.remove(player);
        } else {
            if (FocusService.state(n, tree, f) != FocusService.State.AVAILABLE)
                return "Ce focus n'est pas disponible.";
            n.parliament.focusVotes.put(player, focusId);
        }
        n.parliament.focusVoteChanged = now; // tout changement remet la fenêtre à zéro
        d.setDirty();
        return null;
    }

    public static String voteResearch(NationData d, Nation n, ResearchTree tree, UUID player, String techId, long now) {
        // Same toggle rules as voteFocus, using the research votes and researchVoteChanged.
        if (!governs(n)) return n.parliamentActive()
                ? "Le Parlement est dissous : le chef gouverne par décret." : "Votre nation n'a pas de Parlement.";
        if (!sits(n, player)) return "Seuls les députés votent.";
        ResearchDef t = tree.get(techId);
        if (t == null) return "Technologie inconnue.";
        if (techId.equals(n.parliament.researchVotes.get(player))) {
            n.parliament.researchVotes.remove(player);
        } else {
            if (ResearchService.state(n, t) != ResearchService.State.AVAILABLE)
                return "Cette recherche n'est pas disponible.";
            n.parliament.researchVotes.put(player, techId);
        }
        n.parliament.researchVoteChanged = now;
        d.setDirty();
        return null;
    }

    // --------------------------------------------------------------- élections

    /** Convoquer des élections (chef seul) : borné par le cooldown. */
    public static String callElection(NationData d, Nation n, UUID player, long now) {
        // A lastElectionEnd of 0 means no election has ended yet, so the first call skips the
        // cooldown. With a 24-hour cooldown and an election that ended 10 hours ago, wait is 14
        // hours and is shown to the player.
        if (!n.parliamentActive()) return "Votre nation n'a pas de Parlement.";
        if (!player.equals(n.leader)) return "Seul le président convoque les élections.";
        Parliament p = n.parliament;
        if (p.electionRunning()) return "Une élection est déjà en cours.";
        long wait = p.lastElectionEnd + (long) (Config.get(Config.ELECTION_COOLDOWN_HOURS) * HOUR) - now;
        if (p.lastElectionEnd > 0 && wait > 0)
            return Tr.f("Prochaine élection possible dans %s.", Fmt.duration(wait));
        startElection(d, n, now);
        return null;
    }

    /** Dissolution : chef + cooldown + puissance politique. Sièges vidés. */
    public static String dissolve(NationData d, Nation n, UUID player, long now) {
        // Checks run in order: parliament, leader, not already dissolved, cooldown, then political
        // power. PP is spent only once every earlier check has passed. Clearing deputies and votes
        // and setting dissolved empties sitting(), so the leader rules until the new election
        // closes and clears dissolved.
        if (!n.parliamentActive()) return "Votre nation n'a pas de Parlement.";
        if (!player.equals(n.leader)) return "Seul le président peut dissoudre le Parlement.";
        Parliament p = n.parliament;
        if (p.dissolved) return "Le Parlement est déjà dissous.";
        long wait = p.lastDissolution + (long) (Config.get(Config.DISSOLUTION_COOLDOWN_HOURS) * HOUR) - now;
        if (p.lastDissolution > 0 && wait > 0)
            return Tr.f("Nouvelle dissolution possible dans %s.", Fmt.duration(wait));
        int cost = Config.get(Config.DISSOLUTION_PP);
        if (!n.spendPp(cost, now)) return Tr.f("Puissance politique insuffisante (%s nécessaires).", cost);
        p.deputies.clear();
        p.focusVotes.clear();
        p.researchVotes.clear();
        p.dissolved = true;
        p.lastDissolution = now;
        startElection(d, n, now);
        return null;
    }

    static void startElection(NationData d, Nation n, long now) {
        // Setting founded keeps tick from starting another founding election. Old ballots are
        // cleared, and the end time comes from the configured hours.
        Parliament p = n.parliament;
        p.founded = true;
        p.ballots.clear();
        p.electionStart = now;
        p.electionEnd = now + (long) (Config.get(Config.ELECTION_HOURS) * HOUR);
        d.setDirty();
    }

    /** Bulletin : le dernier vote d'un électeur remplace le précédent. */
    public static String voteElection(NationData d, Nation n, UUID voter, UUID candidate) {
        // Ballots are keyed by voter, so a new ballot replaces the old one. Both voter and
        // candidate must be members, and holders of automatic seats cannot be candidates.
        Parliament p = n.parliament;
        if (!p.electionRunning()) return "Aucune élection en cours.";
        if (!n.isMember(voter) || !n.isMember(candidate)) return "Membre invalide.";
        if (automatic(n).contains(candidate))
            return "Le chef et les ministres siègent d'office : votez pour un autre membre.";
        p.ballots.put(voter, candidate);
        d.setDirty();
        return null;
    }

    /** Dépouillement : les N meilleurs (hors d'office) sont élus. */
    public static List<UUID> closeElection(NationData d, Nation n, long now) {
        Parliament p = n.parliament;
        // Recounts ballots from current members for candidates without an automatic seat. It ranks
        // them by votes, descending, then by member name ignoring case, and keeps the first
        // electedSeats. With 2 seats and X:3, Y:2 ("alice"), Z:2 ("Bob"), X and Y are elected.
        // Candidates with no votes are never elected.
        Set<UUID> auto = automatic(n);
        Map<UUID, Integer> votes = new LinkedHashMap<>();
        p.ballots.forEach((voter, cand) -> {
            if (n.isMember(voter) && n.isMember(cand) && !auto.contains(cand)) votes.merge(cand, 1, Integer::sum);
        });
        List<UUID> ranked = new ArrayList<>(votes.keySet());
        ranked.sort((a, b) -> votes.get(b) - votes.get(a) != 0 ? votes.get(b) - votes.get(a)
                : n.members.getOrDefault(a, "").compareToIgnoreCase(n.members.getOrDefault(b, "")));
        List<UUID> elected = ranked.subList(0, Math.min(electedSeats(n), ranked.size()));
        p.deputies.clear();
        p.deputies.addAll(elected);
        p.dissolved = false;
        p.electionEnd = 0;
        // Recorded as the starting point for the callElection cooldown.
        p.lastElectionEnd = now;
        p.ballots.clear();
        // Focus and research votes from players who no longer sit under the new composition are
        // dropped.
        Set<UUID> sit = sitting(n);
        p.focusVotes.keySet().removeIf(u -> !sit.contains(u));
        p.researchVotes.keySet().removeIf(u -> !sit.contains(u));
        d.setDirty();
        return new ArrayList<>(elected);
    }

    /** Comptes de voix d'une élection en cours (aperçu en direct). */
    public static Map<UUID, Integer> electionCounts(Nation n) {
        // Unlike closeElection, this live count does not exclude candidates who hold automatic
        // seats, for example one made minister after being voted for.
        Map<UUID, Integer> c = new LinkedHashMap<>();
        n.parliament.ballots.forEach((v, cand) -> {
            if (n.isMember(v) && n.isMember(cand)) c.merge(cand, 1, Integer::sum);
        });
        return c;
    }

    // --------------------------------------------------------------- tick

    /**
     * Fondation, clôture d'élection, puis lancement auto des votes gagnants
     * (focus et slots de recherche) une fois la fenêtre écoulée ou la majorité
     * atteinte.
     */
    public static List<String> tick(NationData d, Nation n, FocusTree ftree, ResearchTree rtree, long now) {
        List<String> out = new ArrayList<>();
        // Returns messages for the caller to broadcast. The list is empty when there is no
        // parliament.
        if (!n.parliamentActive()) return out;
        Parliament p = n.parliament;

        // Runs only once. After founded is set, later elections come from callElection or
        // dissolve.
        if (!p.founded && !p.electionRunning()) {
            startElection(d, n, now);
            out.add(Tr.f("Le Parlement est institué : votez pour vos députés dans l'onglet Parlement (fin dans %s).",
                    Fmt.duration(p.electionEnd - now)));
        }
        if (p.electionRunning() && now >= p.electionEnd) {
            List<UUID> el = closeElection(d, n, now);
            List<String> names = new ArrayList<>();
            for (UUID u : el) names.add(n.members.getOrDefault(u, "?"));
            out.add(Tr.f("Résultat des élections : %s.", names.isEmpty()
                    ? "aucun député élu (seuls le chef et les ministres siègent)"
                    : Tr.f("%s élu(s)", String.join(", ", names))));
        }

        // Launches happen only while the parliament governs. An election closed just above clears
        // dissolution, so launches can follow in the same tick.
        if (!governs(n)) return out;
        long delay = (long) (Config.get(Config.VOTE_DELAY_MINUTES) * 60_000.0);
        // Strict majority of those sitting: 5 sitting need 3, and 4 sitting also need 3.
        int majority = sitting(n).size() / 2 + 1;

        // Only when no focus is running. Ties wait for the leader. A unique winner launches at
        // majority, or once no vote has changed for the delay. If the start fails, the votes are
        // kept and tried again on the next tick.
        if (n.currentFocus.isEmpty()) {
            Tally t = focusTally(n, ftree);
            String w = t.winner();
            if (w != null && (t.top() >= majority || now - p.focusVoteChanged >= delay)) {
                String err = FocusService.start(d, n, ftree, w, now);
                if (err == null) {
                    p.focusVotes.clear();
                    p.focusVoteChanged = now;
                    out.add(Tr.f("Le Parlement a voté : focus « %s » lancé (%s voix).", ftree.nameOf(w), t.top()));
                }
            }
        }

        // Fills free research slots one at a time, with at most 8 attempts per tick. Each launch
        // removes only the ballots for that technology and resets the timer, so further launches
        // in the same tick need a majority unless the delay is zero.
        for (int guard = 0; guard < 8 && n.researchSlots.size() < ResearchService.slotCount(n); guard++) {
            Tally t = researchTally(n, rtree);
            String w = t.winner();
            if (w == null || !(t.top() >= majority || now - p.researchVoteChanged >= delay)) break;
            if (ResearchService.start(d, n, rtree, w, now) != null) break;
            p.researchVotes.values().removeIf(w::equals);
            p.researchVoteChanged = now;
            out.add(Tr.f("Le Parlement a voté : recherche « %s » lancée (%s voix).", rtree.nameOf(w), t.top()));
        }
        return out;
    }
}
