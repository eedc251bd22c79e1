package fr.beltavan.territoires.focus;

import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.nation.Mods;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Effet d'un nœud d'arbre. {@code type} + {@code value} + {@code amount} suffisent pour la
 * plupart des effets ; {@code name}/{@code text} servent aux libellés lisibles (idées
 * nationales, bonus régionaux, déblocages…).
 */
public record FocusEffect(String type, String value, double amount, String name, String text) {

    /**
     * Ligne lisible d'un effet, parlant d'États et de pays (« +1 État au plafond », « Les États
     * de France deviennent historiques »).
     */
    public String describe() {
        return switch (type) {
            case "idea" -> Tr.f("Idée nationale « %s » : %s", name, text);
            // Singular unless |amount| > 1, so both 1 and -1 read « État ».
            case "cap" -> Tr.f("%s%s%s au plafond du territoire",
                    amount >= 0 ? "+" : "", fmt(amount), Math.abs(amount) > 1 ? " États" : " État");
            case "claim_discount" -> Tr.f("−%s %% sur le coût de revendication %s", fmt(amount), discountTarget(value));
            case "pp" -> Tr.f("%s%s puissance politique", amount >= 0 ? "+" : "", fmt(amount));
            case "pp_rate" -> Tr.f("%s%s puissance politique par heure", amount >= 0 ? "+" : "", fmt(amount));
            case "regime" -> {
                RegimeType r = RegimeType.byId(value);
                yield Tr.f("Changement de régime : %s", r == null ? value : r.label);
            }
            case "production" -> Tr.f("+%s %% de rendement des mines et récoltes sur le territoire", fmt(amount));
            case "research_slot" -> Tr.f("+%s emplacement de recherche", fmt(amount));
            case "contract_slot" -> Tr.f("+%s contrat régulier simultané", fmt(amount));
            case "region" -> Tr.f("Active le bonus régional « %s »%s (sur votre territoire)",
                    name, text.isEmpty() ? "" : " : " + text);
            case "mod" -> Mods.describe(value, amount);
            case "claim_right" -> Tr.f("Droit de revendiquer %s", rightTarget(value));
            case "formable" -> Tr.f("La nation devient « %s » : nouveau nom, nouveau drapeau et nouvelle couleur", name);
            case "core" -> {
                // Libellé lisible par tous : États nommés OU tous ceux d'un pays.
                String subject = value.startsWith("etats:")
                        ? Tr.f("Les États %s", value.substring("etats:".length()).replace(",", ", "))
                        : Tr.f("Les États de %s", discountTarget(value).replace("des États de : ", ""));
                yield Tr.f("%s deviennent historiques (hors plafond, coût réduit)", subject);
            }
            case "give" -> Tr.f("Dotation de l'État : %s × %s, livrés à l'Entrepôt le plus proche de la capitale",
                    fmt(amount), name);
            case "research_boost" -> Tr.f("+%s %% de vitesse sur %s « %s »",
                    fmt(amount), text.equals("1") ? "la prochaine recherche" : Tr.f("les %s prochaines recherches", text), name);
            case "allow" -> Tr.f("Débloque : %s", name); // nom = libellé de l'autorisation
            case "unlock" -> {
                // Recherche offerte : nomme la technologie ; sinon le nom fourni, ou à défaut
                // l'identifiant débloqué.
                if (FocusService.UNLOCK_RESEARCH.containsKey(value)) {
                    // When the unlocked id is a key of this map, the effect is a free research,
                    // named through the mapped research id.
                    yield Tr.f("Recherche offerte : « %s »", techName(FocusService.UNLOCK_RESEARCH.get(value)));
                }
                // Without a name, the raw unlocked id is shown.
                String base = name.isEmpty() ? Tr.f("Débloque %s", value) : name;
                yield base + (text.isEmpty() ? "" : " : " + text);
            }
            // Unknown types show their text, or the bare type when the text is empty.
            default -> text.isEmpty() ? type : text;
        };
    }

    /** Nom lisible d'une technologie (arbre commun) à partir de son identifiant. */
    private static String techName(String id) {
        // Only the "commun" tree is searched; a tech missing there is shown by its raw id.
        ResearchDef t = ResearchRegistry.treeFor("commun").get(id);
        return t == null ? id : t.name();
    }

    /** « pays:fr,be » → « France, Belgique » (noms lisibles des pays). */
    private static String countryNames(String value) {
        List<String> names = new ArrayList<>();
        // Ids are trimmed before lookup, but an unknown id is shown as written, spaces included.
        for (String id : value.substring("pays:".length()).split(",")) {
            CountryDef c = CountryRegistry.get(id.trim());
            names.add(c == null ? id : c.name());
        }
        return String.join(", ", names);
    }

    /**
     * Cible lisible des remises de revendication : « origine » → « des États historiques de
     * votre pays », « etrangers » → « des États étrangers », « pays:fr,be » → « des États de :
     * France, Belgique ».
     */
    static String discountTarget(String value) {
        // Exact keywords are tested before the prefixed forms. Unmatched values are returned
        // unchanged.
        if ("origine".equals(value)) return "des États historiques de votre pays";
        if ("etrangers".equals(value)) return "des États étrangers";
        if (value.startsWith("pays:")) return Tr.f("des États de : %s", countryNames(value));
        if (value.startsWith("etats:")) {
            return Tr.f("des États : %s", value.substring("etats:".length()).replace(",", ", "));
        }
        // « home:fr » : un seul pays.
        if (value.startsWith("home:")) {
            CountryDef c = CountryRegistry.get(value.substring("home:".length()));
            return Tr.f("des États de : %s", c == null ? value.substring("home:".length()) : c.name());
        }
        return value;
    }

    /**
     * Cible lisible d'un droit de revendication : « etrangers » → « tous les États étrangers… »,
     * « pays:fr,be » → « les États de : France, Belgique », « etats:… » → la liste des États.
     */
    static String rightTarget(String value) {
        if ("etrangers".equals(value)) return "tous les États étrangers (si leur nation ne les possède pas)";
        if (value.startsWith("pays:")) return Tr.f("les États de : %s", countryNames(value));
        if (value.startsWith("etats:")) return Tr.f("les États : %s", value.substring("etats:".length()).replace(",", ", "));
        return value;
    }

    private static String fmt(double d) {
        // Whole numbers print without decimals (2.0 gives "2"); others keep one decimal with a dot
        // (0.333 gives "0.3").
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.1f", d);
    }
}
