package fr.beltavan.territoires.decision;

import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.focus.FocusEffect;

import java.util.List;

/**
 * kind is matched exactly: any value other than "union" or "organisation" makes union() and open()
 * false, so the decision behaves as a plain formation.
 */
public record DecisionDef(
        String id,
        String name,
        String description,
        List<String> countries,        // pays pouvant la prendre (vide = tous)
        List<String> requiresFocus,    // focus requis (OU)
        List<RegimeType> regimes,      // régimes autorisés (vide = tous)
        int cost,                      // coût en puissance politique
        List<Requirement> requirements, // % minimum de territoire contrôlé
        List<FocusEffect> effects,
        // --- Unions / organisations ---
        String kind,                   // "formation" | "union" | "organisation"
        List<String> members,          // pays pouvant adhérer (vide = tous pays)
        int membersMin,                // union: nombre min. de membres (joueur inclus)
        List<RegimeType> memberRegimes, // les membres doivent avoir l'un de ces régimes (vide = tous)
        String flag,                   // drapeau de l'union
        int color,                     // couleur de l'entité fondée (RGB)
        int minForeignStates,          // nombre min. d'États hors du pays (prise de contrôle)
        List<String> excludes          // décisions rivales exclusives (déjà prises par une nation = bloqué)
) {
    /**
     * Short form for plain decisions: kind "formation", with no member, regime, foreign-state or
     * exclusion constraints, an empty flag and color 0.
     */
    public DecisionDef(String id, String name, String description,
                       List<String> countries, List<String> requiresFocus, List<RegimeType> regimes,
                       int cost, List<Requirement> requirements, List<FocusEffect> effects) {
        this(id, name, description, countries, requiresFocus, regimes, cost, requirements, effects,
                "formation", List.of(), 0, List.of(), "", 0, 0, List.of());
    }

    /** {@code true} si l'un des effets est de type « formable ». */
    public boolean formable() {
        // Exact, case-sensitive match on the effect type. Only formable decisions can end in
        // State.FORMED_OTHER.
        return effects.stream().anyMatch(e -> e.type().equals("formable"));
    }

    /** {@code true} si la décision fonde une union ou une organisation. */
    public boolean union() { return "union".equals(kind) || open(); }
    /** {@code true} si la décision fonde une organisation ouverte. */
    public boolean open() { return "organisation".equals(kind); }

    /**
     * percent is parsed with a default of 100 when the JSON omits it.
     */
    public record Requirement(String country, int percent) {}
}
