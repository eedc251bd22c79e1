package fr.beltavan.territoires.decision;

import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.focus.FocusEffect;

import java.util.List;

/**
 * Décision : action rapide qui RÉCOMPENSE une prise d'États (seuil en % de territoire).
 * Coûte de la puissance politique. Champs kind/members = extension « union »
 * (regroupement de nations ALLIÉES) ; défauts = décision classique (un seul pays).
 */
public record DecisionDef(
        String id, String name, String description,
        List<String> countries,
        List<String> requiresFocus,
        List<RegimeType> regimes,
        int cost,
        List<Requirement> requirements,
        List<FocusEffect> effects,
        // === extension « union » (défauts = décision classique) ===
        String kind,                       // "formation" (défaut) | "union"
        List<String> members,              // pays autorisés (vide = tous)
        int membersMin,                    // membres requis, exécutant inclus
        List<RegimeType> memberRegimes,    // régimes autorisés (vide = tous)
        String flag,                       // drapeau de l'union (vide = aucun)
        int color,                         // couleur carte
        int minForeignStates               // États HORS pays requis (0 = aucun)
) {
    /** États requis d'un « pays cible ». Percent = part du TERRITOIRE TOTAL de ce pays. */
    public record Requirement(String country, int percent) {}

    /** Construit une décision classique (kind formation, sans membres). */
    public DecisionDef(String id, String name, String description, List<String> countries, List<String> requiresFocus,
                       List<RegimeType> regimes, int cost, List<Requirement> requirements, List<FocusEffect> effects) {
        // These defaults give kind "formation", no members, membersMin 0, no colour and no
        // foreign-state threshold, so union() is false.
        this(id, name, description, countries, requiresFocus, regimes, cost, requirements, effects,
                "formation", List.<String>of(), 0, List.<RegimeType>of(), "", 0, 0);
    }

    /** Décision de formation : porte au moins un effet « formable ». */
    public boolean formable() {
        // The match is exact and case-sensitive on "formable".
        for (FocusEffect e : effects) if (e.type().equals("formable")) return true;
        return false;
    }

    /**
     * Any kind other than exactly "union", null included, is treated as a classic decision.
     */
    public boolean union() { return "union".equals(kind); }
}
