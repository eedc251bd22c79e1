/*
 * Describes one effect of a focus or a research as a loosely typed tuple, where value, amount,
 * name and text mean different things for each type. describe turns it into French text for
 * players. The static helpers turn the "pays:" and "etats:" target prefixes into readable lists,
 * resolving country ids through CountryRegistry and research ids through the shared research tree.
 * FocusService.apply reads the same fields when the effect takes hold, so a new type is only shown
 * and applied if both switches handle it.
 */
package fr.beltavan.territoires.focus;

import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.nation.Mods;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The meaning of each field depends on type. For "give", value is what is given, amount the count
 * and name its label; for "research_boost", text holds the number of researches as a string; for
 * "formable", amount carries the colour.
 */
public record FocusEffect(String type, String value, double amount, String name, String text) {

    /** Description lisible (en français) de l'effet. */
    public String describe() {
        return switch (type) {
            case "idea" -> "Idée nationale « " + name + " » : " + text;
            // The sign prefix is added only for non-negative amounts, because fmt already prints
            // the minus. The plural is chosen on the absolute value: 2 gives "+2 États", 1 gives
            // "+1 État" and -1 gives "-1 État".
            case "cap" -> (amount >= 0 ? "+" : "") + fmt(amount) + (Math.abs(amount) > 1 ? " États" : " État")
                    + " au plafond du territoire";
            // The minus sign is fixed text, so the amount is expected to be positive and is read
            // as a percentage off the claim cost.
            case "claim_discount" -> "−" + fmt(amount) + " % sur le coût de revendication "
                    + discountTarget(value);
            case "pp" -> (amount >= 0 ? "+" : "") + fmt(amount) + " puissance politique";
            case "pp_rate" -> (amount >= 0 ? "+" : "") + fmt(amount) + " puissance politique par heure";
            case "regime" -> {
                RegimeType r = RegimeType.byId(value);
                yield "Changement de régime : " + (r == null ? value : r.label);
            }
            case "production" -> "+" + fmt(amount) + " % de rendement des mines et récoltes sur le territoire";
            case "research_slot" -> "+" + fmt(amount) + " emplacement de recherche";
            case "contract_slot" -> "+" + fmt(amount) + " contrat régulier simultané";
            case "region" -> "Active le bonus régional « " + name + " »"
                    + (text.isEmpty() ? "" : " : " + text) + " (sur votre territoire)";
            case "mod" -> Mods.describe(value, amount);
            case "claim_right" -> "Droit de revendiquer " + rightTarget(value);
            case "formable" -> "La nation devient « " + name + " » : nouveau nom, nouveau drapeau et nouvelle couleur";
            // A "etats:" list is printed directly. Any other target goes through discountTarget,
            // and its "des États de : " prefix is then removed, so "pays:a,b" ends up as just the
            // country names.
            case "core" -> (value.startsWith("etats:")
                    ? "Les États " + value.substring(6).replace(",", ", ")
                    : "Les États de " + discountTarget(value).replace("des États de : ", ""))
                    + " deviennent historiques (hors plafond, coût réduit)";
            case "give" -> "Dotation de l'État : " + fmt(amount) + " × " + name
                    + ", livrés à l'Entrepôt de la capitale";
            // text is compared as a string: "1" gives the singular phrase, and "3" gives "les 3
            // prochaines recherches".
            case "research_boost" -> "+" + fmt(amount) + " % de vitesse sur "
                    + (text.equals("1") ? "la prochaine recherche" : "les " + text + " prochaines recherches")
                    + " « " + name + " »";
            case "allow" -> "Débloque : " + name;
            // The + binds tighter than the ternary, so the ": text" suffix is only added on the
            // unmapped branch. A mapped offering shows only the name of the granted research.
            case "unlock" -> FocusService.UNLOCK_RESEARCH.containsKey(value)
                    ? "Recherche offerte : « " + techName(FocusService.UNLOCK_RESEARCH.get(value)) + " »"
                    : (name.isEmpty() ? "Débloque " + value : name)
                    + (text.isEmpty() ? "" : " : " + text);
            // An unknown type shows its own text, or failing that the raw type id.
            default -> text.isEmpty() ? type : text;
        };
    }

    /** Nom lisible d'une recherche, lu dans l'arbre commun. */
    private static String techName(String id) {
        // This always reads the "commun" tree, not the tree of the nation's country, and falls
        // back to the raw id when the research is not there.
        ResearchDef t = ResearchRegistry.treeFor("commun").get(id);
        return t == null ? id : t.name();
    }

    /** Traduction lisible d'une cible de remise ou de droit de revendication. */
    static String discountTarget(String value) {
        // Known keywords come first, then the "pays:" and "etats:" prefixes. Anything else is
        // returned unchanged.
        if ("origine".equals(value)) return "des États historiques de votre pays";
        if ("etrangers".equals(value)) return "des États étrangers";
        if (value.startsWith("pays:")) {
            List<String> names = new ArrayList<>();
            // Each comma-separated id is trimmed and looked up. An unknown country keeps its id,
            // so "pays:x, y" still prints something for every entry.
            for (String id : value.substring(5).split(","))
                names.add(java.util.Optional.<CountryDef>ofNullable(CountryRegistry.get(id.trim()))
                        .map(CountryDef::name).orElse(id));
            return "des États de : " + String.join(", ", names);
        }
        if (value.startsWith("etats:")) return "des États : " + value.substring(6).replace(",", ", ");
        return value;
    }

    /** Traduction lisible d'une cible de droit de revendication. */
    static String rightTarget(String value) {
        // Unlike discountTarget, there is no case for "origine" here, so that value would be
        // printed as is.
        if ("etrangers".equals(value)) return "tous les États étrangers (si leur nation ne les possède pas)";
        // This reuses the country-name lookup and only changes the article from "des" to "les".
        if (value.startsWith("pays:")) return discountTarget(value).replace("des États de", "les États de");
        if (value.startsWith("etats:")) return "les États : " + value.substring(6).replace(",", ", ");
        return value;
    }

    private static String fmt(double d) {
        // Whole numbers print without decimals, so 3.0 gives "3". Others print with one decimal in
        // Locale.ROOT, so 12.5 gives "12.5" with a dot, whatever the server locale.
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.1f", d);
    }
}
