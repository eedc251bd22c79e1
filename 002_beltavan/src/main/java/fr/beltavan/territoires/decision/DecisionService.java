package fr.beltavan.territoires.decision;

import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.focus.FocusDef;
import fr.beltavan.territoires.focus.FocusEffect;
import fr.beltavan.territoires.focus.FocusRegistry;
import fr.beltavan.territoires.focus.FocusService;
import fr.beltavan.territoires.focus.FocusTree;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Logique des décisions : disponibilité (focus, régime, territoire contrôlé,
 * prise de contrôle d'un autre pays) et prise (coût en PP + effets via le
 * {@link FocusService}).
 */
public final class DecisionService {
    private DecisionService() {}

    public enum State { AVAILABLE, LOCKED, DONE, FORMED_OTHER }

    /** Décisions applicables à une nation (pays ciblé ou déjà pris). */
    public static List<DecisionDef> forNation(Nation n) {
        List<DecisionDef> out = new ArrayList<>();
        for (DecisionDef d : DecisionRegistry.all()) {
            // Decisions already taken stay listed even when the country filter no longer matches
            // the nation.
            if (d.countries().isEmpty() || d.countries().contains(n.countryId) || n.decisionsDone.contains(d.id()))
                out.add(d);
        }
        return out;
    }

    /** [contrôlés, total] d'un pays du point de vue du joueur (secondaire = ses États d'origine). */
    public static int[] share(Nation n, String country) {
        // Until the states are loaded, every country reads as [0, 0].
        if (!Etats.estCharge()) return new int[]{0, 0};
        CountryDef c = CountryRegistry.get(country);
        // A secondary country is measured against the player's home states rather than the
        // country's own states.
        List<Etat> list = (c != null && c.secondary())
                ? NationData.homeEtats(c)
                : Etats.get().etatsDuPays(country);
        int owned = 0;
        for (Etat e : list) if (n.states.contains(e.id())) owned++;
        return new int[]{owned, list.size()};
    }

    /**
     * Rounds up with a floor of one. For example, 7 states at 50% need ceil(3.5) = 4, and 7 states
     * at 0% still need 1. A country with no states needs 0.
     */
    public static int needed(int total, int percent) {
        return total == 0 ? 0 : Math.max(1, (int) Math.ceil(total * percent / 100.0));
    }

    public static boolean met(Nation n, DecisionDef.Requirement r) {
        // Requirements always fail while the states are not loaded, even those that need 0%.
        if (!Etats.estCharge()) return false;
        int[] s = share(n, r.country());
        // A country with no states counts as met only if it is registered.
        return s[1] == 0 ? countryKnown(r.country())
                : s[0] >= needed(s[1], r.percent());
    }

    private static boolean countryKnown(String c) {
        // Un pays sans État compte comme rempli s'il est déclaré dans le registre.
        return CountryRegistry.get(c) != null;
    }

    // ---- Unions / organisations ----

    /** {@code true} si la nation remplit les conditions d'adhésion (membres + régimes). */
    public static boolean eligible(Nation n, DecisionDef d) {
        return (d.members().isEmpty() || d.members().contains(n.countryId))
                && (d.memberRegimes().isEmpty() || d.memberRegimes().contains(n.regime));
    }

    /**
     * Membres d'une union (joueur inclus). Unions classiques : joueur et nations éligibles en alliance
     * avec lui ; organisations ouvertes (kind="organisation") : le joueur seul.
     */
    public static List<Nation> unionMembers(NationData data, Nation n, DecisionDef d) {
        List<Nation> out = new ArrayList<>();
        // An ineligible initiator yields an empty list, and is never counted alone.
        if (!eligible(n, d)) return out;
        out.add(n);
        // Without data, as with state(n, d) or reason(n, d), only the player counts, so membersMin
        // above 1 stays locked.
        if (data == null || d.open()) return out;
        for (Nation o : data.all()) {
            // Nations that already carry the decision are not counted again.
            if (o == n || !eligible(o, d) || o.decisionsDone.contains(d.id())) continue;
            if (data.diplomacy().relation(n.id, o.id) == Diplomacy.Relation.ALLIANCE) out.add(o);
        }
        return out;
    }

    /** {@code true} si l'union a déjà été fondée (au moins un membre la porte). */
    public static boolean founded(NationData data, DecisionDef d) {
        if (data == null) return false;
        for (Nation o : data.all()) if (o.decisionsDone.contains(d.id())) return true;
        return false;
    }

    /** Nations ayant déjà pris la décision. */
    public static List<Nation> currentMembers(NationData data, DecisionDef d) {
        List<Nation> out = new ArrayList<>();
        if (data == null) return out;
        for (Nation o : data.all()) if (o.decisionsDone.contains(d.id())) out.add(o);
        return out;
    }

    /** {@code true} si la nation a déjà pris une autre décision formable qui ne mène pas vers {@code d}. */
    private static boolean formedOther(Nation n, DecisionDef d) {
        if (!d.formable()) return false;
        for (String id : n.decisionsDone) {
            DecisionDef o = DecisionRegistry.get(id);
            if (o == null || !o.formable()) continue;
            // An earlier formable decision whose focus leads toward d does not block it, so
            // formation chains stay possible.
            if (stepToward(n, o, d)) continue;
            return true;
        }
        return false;
    }

    /** {@code true} si un focus requis par {@code mine} est un ancêtre d'un focus requis par {@code target}. */
    public static boolean stepToward(Nation n, DecisionDef mine, DecisionDef target) {
        // Only strict ancestors are collected: if both decisions require the same focus and
        // neither is an ancestor of the other, this returns false.
        if (mine.requiresFocus().isEmpty() || target.requiresFocus().isEmpty()) return false;
        FocusTree tree = FocusRegistry.treeFor(n.countryId);
        if (tree == null) return false;
        for (String f : target.requiresFocus()) {
            Set<String> anc = new HashSet<>();
            ArrayDeque<String> q = new ArrayDeque<>();
            q.add(f);
            while (!q.isEmpty()) {
                FocusDef def = tree.get(q.poll());
                if (def == null) continue;
                // Both requires and requiresAny edges count. The anc set stops revisits, so shared
                // or cyclic prerequisites do not loop.
                for (String r : def.requires()) if (anc.add(r)) q.add(r);
                for (String r : def.requiresAny()) if (anc.add(r)) q.add(r);
            }
            for (String g : mine.requiresFocus()) if (anc.contains(g)) return true;
        }
        return false;
    }

    public static State state(Nation n, DecisionDef d) { return state(null, n, d); }

    public static State state(NationData data, Nation n, DecisionDef d) {
        // DONE wins over FORMED_OTHER, which wins over the availability checks.
        if (n.decisionsDone.contains(d.id())) return State.DONE;
        if (formedOther(n, d)) return State.FORMED_OTHER;
        return reason(data, n, d) == null ? State.AVAILABLE : State.LOCKED;
    }

    /** Raison de blocage, ou {@code null} si la décision est disponible. */
    public static String reason(Nation n, DecisionDef d) { return reason(null, n, d); }

    public static String reason(NationData data, Nation n, DecisionDef d) {
        if (!d.countries().isEmpty() && !d.countries().contains(n.countryId)) return "Réservée à un autre pays.";
        if (!d.requiresFocus().isEmpty()
                && d.requiresFocus().stream().noneMatch(n.completedFocus::contains))
            return "Focus requis non terminé.";
        if (!d.regimes().isEmpty() && !d.regimes().contains(n.regime)) {
            List<String> labels = new ArrayList<>();
            for (RegimeType r : d.regimes()) labels.add(r.label.toLowerCase(Locale.ROOT));
            return Tr.f("Il faut être en %s (vous êtes en %s).",
                    String.join(" ou ", labels), n.regime.label.toLowerCase(Locale.ROOT));
        }
        // Rival decisions are only checked when data is given. The null-data overloads ignore
        // excludes.
        if (data != null) {
            for (String x : d.excludes()) {
                DecisionDef xd = DecisionRegistry.get(x);
                for (Nation o : data.all()) {
                    if (o.decisionsDone.contains(x)) {
                        return Tr.f("Impossible : %s a déjà pris la décision rivale « %s ».",
                                o.officialName(), xd == null ? x : xd.name());
                    }
                }
            }
        }
        for (DecisionDef.Requirement r : d.requirements())
            if (!met(n, r)) return "Territoire insuffisant.";
        // Prise de contrôle : le joueur doit posséder des États hors de son pays d'origine.
        if (d.minForeignStates() > 0 && NationData.foreignStates(n) < d.minForeignStates())
            return Tr.f("Il faut %s États hors de votre pays (vous en avez %s).",
                    d.minForeignStates(), NationData.foreignStates(n));
        // Eligibility is checked before the member count, so an ineligible player gets the
        // eligibility message.
        if (d.union()) {
            if (!eligible(n, d))
                return d.open()
                        ? "Votre nation ne peut pas rejoindre cette organisation."
                        : "Votre régime ne peut pas rejoindre cette union.";
            if (unionMembers(data, n, d).size() < d.membersMin())
                return "Pas assez de membres alliés : signez des alliances (onglet Diplomatie).";
        }
        return null;
    }

    /** Prend la décision. @return erreur ou {@code null} si réussi. */
    public static String take(NationData data, Nation n, DecisionDef d, long now) {
        return take(data, n, d, now, new ArrayList<>());
    }

    /** Variante recevant la liste des membres rejoints (joueur inclus), pour notifier les membres. */
    public static String take(NationData data, Nation n, DecisionDef d, long now, List<Nation> joined) {
        // Every check runs again here before any PP is spent, so a stale UI state cannot take a
        // blocked decision.
        State s = state(data, n, d);
        if (s == State.DONE) return "Décision déjà prise.";
        if (s == State.FORMED_OTHER) return "Votre nation a déjà proclamé une autre nation.";
        String why = reason(data, n, d);
        if (why != null) return why;
        if (!n.spendPp(d.cost(), now))
            return Tr.f("Puissance politique insuffisante (%s nécessaires).", d.cost());
        List<Nation> members = d.union() ? unionMembers(data, n, d) : List.of(n);
        // The loop below runs over joined, so any nations the caller already put in the list are
        // also marked and given the effects. Pass an empty list.
        joined.addAll(members);
        for (Nation m : joined) {
            // Marking each member makes founded() and currentMembers() see the union, and excludes
            // the member from later unionMembers() counts.
            m.decisionsDone.add(d.id());
            for (FocusEffect e : d.effects()) FocusService.apply(data, m, e, now);
        }
        // data must not be null on this path.
        data.setDirty();
        return null;
    }
}
