/*
 * Decides whether a nation may take a decision and carries it out. state and reason run the checks
 * in a fixed order and report the first blocker. take repeats those checks, charges political
 * power to the initiator alone, then marks the decision done and applies its effects on each
 * joining nation. For unions the joining nations are the initiator plus eligible allies found
 * through NationData; the overloads without NationData see only the initiator.
 */
package fr.beltavan.territoires.decision;

import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.focus.FocusEffect;
import fr.beltavan.territoires.focus.FocusService;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Logique des décisions : état, part de territoire, alliés, prise groupée. */
public final class DecisionService {
    private DecisionService() {}

    public enum State { AVAILABLE, LOCKED, DONE, FORMED_OTHER }

    /** Décisions propres au pays (countries vide = tous) ou déjà prises. */
    public static List<DecisionDef> forNation(Nation n) {
        // A taken decision stays listed even when it is reserved for another country, so a nation
        // that joined through an ally's union still sees it.
        List<DecisionDef> out = new ArrayList<>();
        for (DecisionDef d : DecisionRegistry.all()) {
            if (d.countries().isEmpty() || d.countries().contains(n.countryId) || n.decisionsDone.contains(d.id())) out.add(d);
        }
        return out;
    }

    /** États possédés / total du pays cible. */
    public static int[] share(Nation n, String country) {
        // Before the state map is loaded every share is 0 of 0, which met treats as unmet, just
        // like a target country that has no states.
        if (!Etats.estCharge()) return new int[]{0, 0};
        List<Etat> list = Etats.get().etatsDuPays(country);
        int owned = 0;
        for (Etat e : list) if (n.states.contains(e.id())) owned++;
        return new int[]{owned, list.size()};
    }

    /** Seuil en États entiers, arrondi au supérieur, plancher 1. */
    public static int needed(int total, int percent) {
        // Example: 7 states at 50 % gives ceil(3.5) = 4, and 3 states at 10 % gives 1 through the
        // floor. Even 0 % still needs 1 whenever the country has states.
        return total == 0 ? 0 : Math.max(1, (int) Math.ceil(total * percent / 100.0));
    }

    public static boolean met(Nation n, DecisionDef.Requirement r) {
        int[] s = share(n, r.country());
        return s[1] > 0 && s[0] >= needed(s[1], r.percent());
    }

    /** Membre potentiel d'une union : pays + régime (decisionsDone géré par l'appelant). */
    public static boolean eligible(Nation n, DecisionDef d) {
        return (d.members().isEmpty() || d.members().contains(n.countryId))
                && (d.memberRegimes().isEmpty() || d.memberRegimes().contains(n.regime));
    }

    /** Membres d'une union = l'exécutant + ses alliés éligibles qui n'ont pas encore pris la décision. */
    public static List<Nation> unionMembers(NationData data, Nation n, DecisionDef d) {
        List<Nation> out = new ArrayList<>();
        if (!eligible(n, d)) return out;
        out.add(n);
        // Without NationData no allies can be looked up, so a union counts only the initiator.
        if (data == null) return out;
        for (Nation o : data.all()) {
            // Alliance is checked from the initiator's side. Allies who already took the decision
            // are left out so its effects are not applied to them again.
            if (o != n && eligible(o, d) && !o.decisionsDone.contains(d.id())
                    && data.diplomacy().relation(n.id, o.id) == Diplomacy.Relation.ALLIANCE) out.add(o);
        }
        return out;
    }

    /** La nation a déjà pris une AUTRE décision formable. */
    private static boolean formedOther(Nation n, DecisionDef d) {
        // Only formable decisions are blocked by an earlier formation; any other decision skips
        // this check.
        if (!d.formable()) return false;
        for (String id : n.decisionsDone) {
            DecisionDef o = DecisionRegistry.get(id);
            if (o != null && o.formable()) return true;
        }
        return false;
    }

    public static State state(Nation n, DecisionDef d) { return state(null, n, d); }

    public static State state(NationData data, Nation n, DecisionDef d) {
        // DONE is checked first because formedOther would otherwise find this very decision in
        // decisionsDone and report FORMED_OTHER.
        if (n.decisionsDone.contains(d.id())) return State.DONE;
        if (formedOther(n, d)) return State.FORMED_OTHER;
        return reason(data, n, d) == null ? State.AVAILABLE : State.LOCKED;
    }

    /** Raison du blocage, ou null si la décision est disponible. */
    public static String reason(Nation n, DecisionDef d) { return reason(null, n, d); }

    public static String reason(NationData data, Nation n, DecisionDef d) {
        if (!d.countries().isEmpty() && !d.countries().contains(n.countryId)) return "Réservée à un autre pays.";
        // One completed focus from the list is enough.
        if (!d.requiresFocus().isEmpty() && d.requiresFocus().stream().noneMatch(n.completedFocus::contains))
            return "Focus requis non terminé.";
        if (!d.regimes().isEmpty() && !d.regimes().contains(n.regime)) {
            List<String> labels = new ArrayList<>();
            for (RegimeType r : d.regimes()) labels.add(r.label.toLowerCase(Locale.ROOT));
            // Example: with regimes [MONARCHIE, EMPIRE] and a democratic nation, the message reads
            // "Il faut être en monarchie ou empire (vous êtes en démocratie)."
            return "Il faut être en " + String.join(" ou ", labels) + " (vous êtes en " + n.regime.label.toLowerCase(Locale.ROOT) + ").";
        }
        for (DecisionDef.Requirement r : d.requirements()) if (!met(n, r)) return "Territoire insuffisant.";
        if (d.minForeignStates() > 0 && NationData.foreignStates(n) < d.minForeignStates())
            return "Il faut " + d.minForeignStates() + " États hors de votre pays (vous en avez " + NationData.foreignStates(n) + ").";
        if (d.union()) {
            if (!eligible(n, d)) return "Votre régime ne peut pas rejoindre cette union.";
            // membersMin counts the initiator, so a value of 0 or 1 is always met once the
            // initiator is eligible.
            if (unionMembers(data, n, d).size() < d.membersMin())
                return "Pas assez de membres alliés : signez des alliances (onglet Diplomatie).";
        }
        return null;
    }

    /** Prend la décision ; les effets s'appliquent à l'exécutant ET à chaque allié éligible. Null = OK. */
    public static String take(NationData data, Nation n, DecisionDef d, long now) {
        return take(data, n, d, now, new ArrayList<>());
    }

    /** Variante qui remplit `joined` avec les nations réellement touchées. */
    public static String take(NationData data, Nation n, DecisionDef d, long now, List<Nation> joined) {
        State s = state(data, n, d);
        if (s == State.DONE) return "Décision déjà prise.";
        if (s == State.FORMED_OTHER) return "Votre nation a déjà proclamé une autre nation.";
        String why = reason(data, n, d);
        if (why != null) return why;
        // Power is spent only after every check has passed. If spendPp returns false, the method
        // stops before any nation is marked or changed.
        if (!n.spendPp(d.cost(), now)) return "Puissance politique insuffisante (" + d.cost() + " nécessaires).";
        // The member list is rebuilt here, after payment, and appended to whatever joined already
        // holds; only the initiator pays.
        joined.addAll(d.union() ? unionMembers(data, n, d) : List.of(n));
        for (Nation m : joined) {
            m.decisionsDone.add(d.id());
            for (FocusEffect e : d.effects()) FocusService.apply(data, m, e, now);
        }
        // data must be non-null here because setDirty is called on it, unlike in the check
        // methods.
        data.setDirty();
        return null;
    }
}
