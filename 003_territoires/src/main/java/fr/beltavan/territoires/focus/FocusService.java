/*
 * Holds the rules for a nation's national focus. state classifies a node by checking the nation's
 * completed and current focus, decisions, regime, member count and research. start checks that
 * state, spends political power and sets the timer. checkCompletion, once the timer has passed,
 * clears the current focus, records the node and runs apply on each effect. cancel refunds half
 * the cost. apply is where each effect type's fields become changes to Nation fields, and
 * grantResearch reuses it for research effects. A nation has at most one current focus, with the
 * empty string meaning none. start, cancel and checkCompletion mark NationData dirty after
 * changing it.
 */
package fr.beltavan.territoires.focus;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.Gifts;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.decision.DecisionDef;
import fr.beltavan.territoires.decision.DecisionRegistry;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.research.ResearchTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Logique de focus pure : progression, exclusivité, régimes, effets.
 */
public final class FocusService {

    /**
     * The class has only static members, so it is never instantiated.
     */
    private FocusService() {}

    /**
     * The labels are French and are shown both in the interface and, in lower case, in the error
     * messages from start.
     */
    public enum State {
        DONE("Terminé"),
        CURRENT("En cours"),
        AVAILABLE("Disponible"),
        LOCKED("Prérequis manquants"),
        EXCLUSIVE("Bloqué par un choix exclusif"),
        REGIME("Pas disponible avec ce régime"),
        MEMBERS("Pas assez de joueurs dans la nation"),
        RESEARCH("Recherche requise manquante");

        public final String label;

        State(String label) { this.label = label; }
    }

    /** État d'un focus pour une nation donnée. */
    public static State state(Nation n, FocusTree tree, FocusDef f) {
        // The checks run in a fixed order and the first one that fails decides the state. A node
        // already taken is therefore never shown as excluded, and a node that is both exclusive
        // and missing a prerequisite shows EXCLUSIVE.
        if (n.completedFocus.contains(f.id())) return State.DONE;
        if (f.id().equals(n.currentFocus)) return State.CURRENT;
        if (isExcluded(n, tree, f)) return State.EXCLUSIVE;
        for (String r : f.requires()) {
            if (!n.completedFocus.contains(r)) return State.LOCKED;
        }
        // An empty requiresAny imposes nothing. Otherwise at least one of the listed focuses must
        // be completed.
        if (!f.requiresAny().isEmpty()
                && f.requiresAny().stream().noneMatch(n.completedFocus::contains)) return State.LOCKED;
        // A missing decision is reported as LOCKED, the same state as a missing focus
        // prerequisite.
        for (String r : f.requiresDecision()) {
            if (!n.decisionsDone.contains(r)) return State.LOCKED;
        }
        // An empty regimes list means the node is allowed under any regime. Otherwise the current
        // regime must be in the list.
        if (!f.regimes().isEmpty() && !f.regimes().contains(n.regime)) return State.REGIME;
        if (f.regimesNot().contains(n.regime)) return State.REGIME; // l'effet interdit prime sur minMembers
        // This uses minMembers(f) rather than the record field, so a focus that establishes the
        // Parliament can demand more members than its JSON states.
        if (n.members.size() < minMembers(f)) return State.MEMBERS;
        // Research comes last, so RESEARCH is only reported once every other condition is met.
        for (String r : f.requiresResearch()) {
            if (!n.researchDone.contains(r)) return State.RESEARCH;
        }
        return State.AVAILABLE;
    }

    /** Effectif requis : celui du focus, relevé au minimum configuré s'il instaure le Parlement. */
    public static int minMembers(FocusDef f) {
        // The JSON value can only be raised here, never lowered. For example, with min_members 2,
        // a "mod" effect on "parlement" and a configured minimum of 5, the result is 5.
        int m = f.minMembers();
        for (FocusEffect e : f.effects()) {
            if ("mod".equals(e.type()) && "parlement".equals(e.value())) {
                m = Math.max(m, Config.get(Config.PARLIAMENT_MIN_MEMBERS));
            }
        }
        return m;
    }

    /** Focus conseillés aux nations qui débutent. */
    public static final java.util.Set<String> RECOMMENDED = java.util.Set.of(
            "plan_industriel", "reforme_monetaire", "cadastre_national", "universites", "reforme_armee");

    /**
     * Premier régime, différent de l'actuel, qu'imposerait le focus, ou null.
     * Le passage en MONARCHIE avec amount 1 ne compte pas pour une nation déjà EMPIRE.
     */
    public static RegimeType regimeChange(Nation n, FocusDef f) {
        // Effects are scanned in list order and unknown regime ids are skipped. The EMPIRE case
        // returns null straight away, so any later regime effect in the same focus is not
        // examined.
        for (FocusEffect e : f.effects()) {
            if (e.type().equals("regime")) {
                RegimeType r = RegimeType.byId(e.value());
                if (r == null) continue;
                // This mirrors the keep test in apply, so the tooltip warning and the actual
                // effect agree.
                if (e.amount() == 1.0 && r == RegimeType.MONARCHIE
                        && n.regime == RegimeType.EMPIRE) return null;
                if (r != n.regime) return r;
            }
        }
        return null;
    }

    /** Détail lisible pour l'écran des focus (infobulle). */
    public static String detail(Nation n, FocusDef f, ResearchTree rt) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        // The star disappears once the focus is done.
        if (RECOMMENDED.contains(f.id()) && !n.completedFocus.contains(f.id())) {
            parts.add("★ Conseillé pour débuter");
        }
        RegimeType change = regimeChange(n, f);
        // The Parliament warning appears only if a Parliament is active and the new regime is not
        // DEMOCRATIE.
        if (change != null && !n.completedFocus.contains(f.id())) {
            parts.add("⚠ Votre nation deviendra : " + change.label
                    + (n.parliamentActive() && change != RegimeType.DEMOCRATIE
                    ? " (le Parlement disparaîtra)" : ""));
        }
        // The regime requirement is listed only when it is not met, and then names every allowed
        // regime.
        if (!f.regimes().isEmpty() && !f.regimes().contains(n.regime)) {
            java.util.List<String> labels = new java.util.ArrayList<>();
            for (RegimeType r : f.regimes()) labels.add(r.label);
            parts.add("Régime requis : " + String.join(" ou ", labels)
                    + " (vous êtes " + n.regime.label + " ; changez de régime dans la branche Politique)");
        }
        if (f.regimesNot().contains(n.regime)) {
            parts.add("Impossible sous le régime actuel (" + n.regime.label + ")");
        }
        // Each required decision is always listed, with a check mark once it is done. The
        // "Proclamer : " prefix is removed from its name, and an unknown id is shown raw.
        for (String dId : f.requiresDecision()) {
            DecisionDef dd = DecisionRegistry.get(dId);
            parts.add("Après la décision « "
                    + (dd == null ? dId : dd.name().replace("Proclamer : ", "")) + " »"
                    + (n.decisionsDone.contains(dId) ? " ✔" : ""));
        }
        int m = minMembers(f);
        // The member requirement is shown whenever it is above zero, even when it is already met,
        // together with the current count.
        if (m > 0) parts.add("Requiert " + m + " joueurs dans la nation (" + n.members.size() + " actuellement)");
        for (String r : f.requiresResearch()) {
            // The research name is resolved through the tree passed in by the caller.
            parts.add("Requiert la recherche « " + rt.nameOf(r) + " »"
                    + (n.researchDone.contains(r) ? " ✔" : ""));
        }
        // The result is an empty string when no line applies.
        return String.join(" · ", parts);
    }

    /** Un focus est exclu si un focus déjà pris (fini ou en cours) le liste, dans un sens ou dans l'autre. */
    private static boolean isExcluded(Nation n, FocusTree tree, FocusDef f) {
        // Copying the set lets the current focus be counted as taken without adding it to
        // completedFocus.
        List<String> taken = new ArrayList<>(n.completedFocus);
        if (!n.currentFocus.isEmpty()) taken.add(n.currentFocus);
        // Exclusivity counts if it is declared on either node. If A lists B and A is taken, B is
        // excluded through f.exclusive; if instead B is taken, A is excluded through
        // other.exclusive. Ids not in the tree are only checked one way.
        for (String t : taken) {
            if (f.exclusive().contains(t)) return true;
            FocusDef other = tree.get(t);
            if (other != null && other.exclusive().contains(f.id())) return true;
        }
        return false;
    }

    /**
     * Démarre un focus. MUTE la nation. Retourne null si OK, sinon le message d'erreur.
     *
     * @param now horodatage courant (ms)
     */
    public static String start(NationData d, Nation n, FocusTree tree, String focusId, long now) {
        // The checks are ordered so that political power is spent only after every other condition
        // passes. A refusal costs nothing.
        FocusDef f = tree.get(focusId);
        if (f == null) return "Focus inconnu.";
        if (!n.currentFocus.isEmpty()) {
            return "Un focus est déjà en cours : " + tree.nameOf(n.currentFocus) + ".";
        }
        State s = state(n, tree, f);
        if (s == State.MEMBERS) {
            return "Impossible : il faut au moins " + minMembers(f) + " joueurs dans la nation ("
                    + n.members.size() + " actuellement).";
        }
        if (s == State.RESEARCH) return "Impossible : recherche requise manquante.";
        // This also covers DONE, LOCKED, EXCLUSIVE and REGIME. CURRENT cannot reach this point,
        // because the current-focus check above already returned.
        if (s != State.AVAILABLE) return "Impossible : " + s.label.toLowerCase() + ".";
        if (!n.spendPp(f.cost(), now)) return "Puissance politique insuffisante (" + f.cost() + " nécessaires).";
        n.currentFocus = f.id();
        n.focusStart = now;
        // For example, 2 days at a speed factor of 0.5 sets focusEnd to now + 86,400,000 ms.
        n.focusEnd = now + f.durationMillis(Config.get(Config.FOCUS_SPEED));
        d.setDirty();
        return null;
    }

    /** Annule le focus en cours ; rembourse la moitié du coût. Retourne null si OK. */
    public static String cancel(NationData d, Nation n, FocusTree tree, long now) {
        // The refund is a double, so a cost of 25 returns 12.5. A focus that is no longer in the
        // tree is cleared without any refund.
        if (n.currentFocus.isEmpty()) return "Aucun focus en cours.";
        FocusDef f = tree.get(n.currentFocus);
        if (f != null) n.addPp(f.cost() / 2.0, now);
        // focusStart and focusEnd are left as they are; checkCompletion ignores them while
        // currentFocus is empty.
        n.currentFocus = "";
        d.setDirty();
        return null;
    }

    /**
     * Termine le focus en cours SI son timer est échu et applique ses effets. MUTE la nation.
     *
     * @return le focus terminé, ou null s'il n'y a rien à terminer ou si le focus est inconnu.
     */
    public static FocusDef checkCompletion(NationData d, Nation n, FocusTree tree, long now) {
        // The focus completes at the first call where now has reached or passed focusEnd. Before
        // that the call does nothing.
        if (n.currentFocus.isEmpty() || now < n.focusEnd) return null;
        FocusDef f = tree.get(n.currentFocus);
        // The slot is cleared before the lookup, so a focus that a reload removed from the tree is
        // dropped without effects instead of blocking the nation.
        n.currentFocus = "";
        if (f == null) {
            d.setDirty();
            return null;
        }
        // The id is recorded before the effects run.
        n.completedFocus.add(f.id());
        for (FocusEffect e : f.effects()) apply(d, n, e, now);
        d.setDirty();
        return f;
    }

    /** Finalise instantanément le focus en cours (admin / tests). Retourne le focus terminé ou null. */
    public static FocusDef forceComplete(NationData d, Nation n, FocusTree tree) {
        if (n.currentFocus.isEmpty()) return null;
        // A zero end time together with a now of 1 makes the timer test pass whatever the real
        // time is.
        n.focusEnd = 0;
        return checkCompletion(d, n, tree, 1);
    }

    /**
     * Offrandes « unlock » → identifiant de la recherche accordée. Une offrande absente
     * de la table n'offre que l'idée.
     */
    public static final java.util.Map<String, String> UNLOCK_RESEARCH = java.util.Map.ofEntries(
            java.util.Map.entry("pax_naval_1", "patrouilleur"),
            java.util.Map.entry("pax_naval_2", "destroyer"),
            java.util.Map.entry("pax_naval_3", "croiseur"),
            java.util.Map.entry("aviation", "avion_reco"),
            java.util.Map.entry("avion_reco", "avion_reco"),
            java.util.Map.entry("avion_chasseur", "chasseur"),
            java.util.Map.entry("armement_national", "fusil_verrou"),
            java.util.Map.entry("tacz_semi_auto", "fusil_semi_auto"),
            java.util.Map.entry("optiques_precision", "fusil_semi_auto"),
            java.util.Map.entry("sbw_dca", "lance_roquettes"),
            java.util.Map.entry("sbw_automitrailleuse", "automitrailleuse"),
            java.util.Map.entry("sbw_char_leger", "char_leger"),
            java.util.Map.entry("sbw_char_moyen", "char_moyen"),
            java.util.Map.entry("sbw_obusier", "obusier"),
            java.util.Map.entry("caesar", "obusier"),
            java.util.Map.entry("train_supplementaire", "locomotive_vapeur"));

    /** Accorde immédiatement une recherche et applique ses effets. */
    public static void grantResearch(NationData d, Nation n, String techId, long now) {
        // Unlike FocusEffect.techName, this looks in the tree for the nation's country.
        ResearchDef t = fr.beltavan.territoires.research.ResearchRegistry
                .treeFor(n.countryId).get(techId);
        // An unknown research or one already done is ignored, so its effects are never applied
        // twice.
        if (t == null || n.researchDone.contains(techId)) return;
        n.researchDone.add(techId);
        // The research is taken out of the slots and in-progress map, so a research that was
        // already underway stops competing for a slot.
        n.researchSlots.remove(techId);
        n.researchProgress.remove(techId);
        // The research is marked done before its effects run. An "unlock" effect that leads back
        // to the same research therefore stops at the check above instead of looping.
        for (FocusEffect e : t.effects()) apply(d, n, e, now);
    }

    /** Applique un effet choisi sur la nation. MUTE le Nation. */
    public static void apply(NationData d, Nation n, FocusEffect e, long now) {
        switch (e.type()) {
            case "idea" -> n.ideas.put(e.name(), e.text());
            // Integer bonuses truncate the amount, so 1.9 adds 1; research_slot and contract_slot
            // work the same way.
            case "cap" -> n.capBonus += (int) e.amount();
            case "pp" -> n.addPp(e.amount(), now);
            case "pp_rate" -> {
                // Political power is brought up to date before the rate bonus changes, as the
                // "mod" case also does.
                n.updatePp(now);
                n.ppRateBonus += e.amount();
            }
            case "regime" -> {
                RegimeType r = RegimeType.byId(e.value());
                // Un passage en MONARCHIE avec amount 1 laisse un EMPIRE inchangé.
                boolean keep = e.amount() == 1.0
                        && r == RegimeType.MONARCHIE && n.regime == RegimeType.EMPIRE;
                // An unknown regime id does nothing. Regime changes go through NationData rather
                // than setting the field directly.
                if (r != null && !keep) d.setRegime(n, r);
            }
            case "unlock" -> {
                // The value is recorded as unlocked even when a research is also granted.
                n.unlocks.add(e.value());
                // Offrande liée à une recherche : elle est accordée ; sinon seule l'idée est ajoutée.
                String tech = UNLOCK_RESEARCH.get(e.value());
                // When the offering maps to a research, that research is granted and the effect's
                // name and text are not added as an idea.
                if (tech != null) grantResearch(d, n, tech, now);
                else if (!e.name().isEmpty()) n.ideas.put(e.name(), e.text());
            }
            case "production" -> n.productionBonus += e.amount();
            // The amount is truncated to an item count.
            case "give" -> fr.beltavan.territoires.commerce.Gifts.queue(
                    n, e.value(), (int) e.amount(), e.name());
            case "research_boost" -> {
                int count = 1;
                // A missing or non-numeric text means a single research. The boost is stored as
                // "value|amount|count", for example "x|20|3".
                try { count = Integer.parseInt(e.text()); } catch (NumberFormatException ignored) {}
                n.researchBoosts.add(e.value() + "|" + (int) e.amount() + "|" + count);
            }
            case "region" -> n.activeRegions.add(e.value());
            // Keys are "pays:<id>" for each listed country and "etat:<id>" (singular) for each
            // listed state, and any other value is used as is. merge adds up repeated discounts,
            // so two 10 % effects on the same key give 20.
            case "claim_discount" -> {
                if (e.value().startsWith("pays:")) {
                    for (String id : e.value().substring(5).split(",")) {
                        n.claimDiscounts.merge("pays:" + id.trim(), (int) e.amount(), Integer::sum);
                    }
                } else if (e.value().startsWith("etats:")) {
                    for (String id : e.value().substring(6).split(",")) {
                        n.claimDiscounts.merge("etat:" + id.trim(), (int) e.amount(), Integer::sum);
                    }
                } else {
                    n.claimDiscounts.merge(e.value(), (int) e.amount(), Integer::sum);
                }
            }
            case "research_slot" -> n.researchSlotBonus += (int) e.amount();
            case "contract_slot" -> n.contractSlotBonus += (int) e.amount();
            case "mod" -> {
                n.updatePp(now); // met à jour la puissance politique avant de changer les modificateurs
                // Modifiers on the same key add up, and the idea is recorded only when a name is
                // given.
                n.mods.merge(e.value(), e.amount(), Double::sum);
                if (!e.name().isEmpty()) n.ideas.put(e.name(), e.text());
            }
            case "formable" -> {
                n.formable = e.value();
                n.formableName = e.name();
                // text acts as the short name and falls back to name when empty. amount carries
                // the colour as an int.
                n.formableShort = e.text().isEmpty() ? e.name() : e.text();
                n.formableColor = (int) e.amount();
            }
            case "core" -> {
                // Countries are stored bare and states with an "etat:" prefix. Any other value
                // adds nothing.
                if (e.value().startsWith("pays:")) {
                    for (String id : e.value().substring(5).split(",")) {
                        n.coreCountries.add(id.trim());
                    }
                } else if (e.value().startsWith("etats:")) {
                    for (String id : e.value().substring(6).split(",")) {
                        n.coreCountries.add("etat:" + id.trim());
                    }
                }
            }
            // Uses the same keys as claim_discount, with other values such as "etrangers" stored
            // raw.
            case "claim_right" -> {
                if (e.value().startsWith("pays:")) {
                    for (String id : e.value().substring(5).split(",")) {
                        n.claimRights.add("pays:" + id.trim());
                    }
                } else if (e.value().startsWith("etats:")) {
                    for (String id : e.value().substring(6).split(",")) {
                        n.claimRights.add("etat:" + id.trim());
                    }
                } else {
                    n.claimRights.add(e.value());
                }
            }
            // "allow" and any unknown type change nothing here and only show up through describe.
            default -> { // "allow" : effet purement informatif
            }
        }
    }
}
