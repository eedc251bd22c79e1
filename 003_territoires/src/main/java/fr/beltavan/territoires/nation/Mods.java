/*
 * Defines the keys under which nation modifiers are stored in Nation.mods, and turns a key and its
 * value into a French sentence shown to players. A resource bonus uses a dynamic key made of the
 * RES prefix plus a resource id, while every other key is one of the fixed constants. Also gives
 * the regime's guard name and the guard's damage reduction.
 */
package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.commerce.Resource;
import fr.beltavan.territoires.country.RegimeType;

import java.util.Locale;

/** Clés des modificateurs de nation et leur description. */
public final class Mods {
    /**
     * Private constructor, since the class only carries static keys and helpers.
     */
    private Mods() {}

    public static final String RES = "res:"; // + id de ressource
    public static final String DEFENSE_CASSE = "defense_casse";
    public static final String GARDE = "garde";
    public static final String DEFENSE_TERRITOIRE = "defense_territoire";
    public static final String DEGATS_DEHORS = "degats_dehors";
    public static final String DEGATS = "degats";
    public static final String VIE_TERRITOIRE = "vie_territoire";
    public static final String GRAVURE = "gravure";
    public static final String RECHERCHE_COUT = "recherche_cout";
    public static final String PUCE_VIE = "puce_vie";
    public static final String PRET_BAIL = "pret_bail";
    public static final String PARLEMENT = "parlement";
    public static final String MOBILISATION = "mobilisation";

    public static final double MAX_REDUCTION = 40.0;

    /** Nom de la garde propre au régime. */
    public static String guardName(RegimeType r) {
        // A switch expression over an enum must cover every constant, so a new RegimeType value
        // fails compilation until it gets a name here.
        return switch (r) {
            case DEMOCRATIE -> "Garde républicaine";
            case COMMUNISME -> "Garde rouge";
            case MONARCHIE -> "Garde royale";
            case EMPIRE -> "Garde impériale";
        };
    }

    /** Réduction de dégâts de la garde (en %) : 15, ou 20 sous l'Empire. */
    public static double guardReduction(Nation n) {
        // Any positive GARDE value turns the guard on, and its size is ignored; the percentage
        // comes from the regime alone.
        if (n.mod(GARDE) <= 0) return 0;
        return n.regime == RegimeType.EMPIRE ? 20.0 : 15.0;
    }

    /**
     * Matches the prefix, space included, that every name returned by guardName starts with.
     */
    public static boolean isGuardIdea(String name) {
        return name.startsWith("Garde ");
    }

    public static String describe(String key, double v) {
        String a = fmt(v);
        if (key.startsWith(RES)) {
            // For a key such as "res:" + id, the part after the prefix is looked up, and an
            // unknown id is shown raw instead of as a lowercased label.
            Resource r = Resource.byId(key.substring(RES.length()));
            return "+" + a + " % de "
                    + (r == null ? key.substring(RES.length()) : r.label.toLowerCase(Locale.ROOT))
                    + " sur votre territoire";
        }
        return switch (key) {
            case DEFENSE_CASSE ->
                "Les étrangers cassent les blocs de votre territoire " + (v == 100 ? "2×" : "+" + a + " %")
                        + " moins vite";
            case GARDE -> "−15 % de dégâts subis par vos membres dans l'État-capitale (−20 % sous l'Empire)";
            case DEFENSE_TERRITOIRE -> "−" + a + " % de dégâts subis par vos membres sur votre territoire";
            case DEGATS_DEHORS -> "+" + a + " % de dégâts infligés hors de votre territoire";
            case DEGATS -> "+" + a + " % de dégâts infligés";
            // Plural only above one, so 1 gives "cœur" and 1.5 gives "cœurs".
            case VIE_TERRITOIRE -> "+" + a + (v > 1 ? " cœurs" : " cœur") + " de vie sur votre territoire";
            case GRAVURE -> "−" + a + " % de durée de gravure des puces";
            case RECHERCHE_COUT -> "−" + a + " % de coût des recherches";
            case PUCE_VIE -> "+" + a + " % de durée de vie des puces";
            case PRET_BAIL -> "Les dons d'armes (sans paiement) ne comptent pas dans le quota d'export";
            case PARLEMENT -> "Les députés votent les prochains focus et recherches · +2 PP/h";
            case MOBILISATION -> "Kit de mobilisation (fusil à verrou) pour chaque membre, perdu à la mort";
            // Unknown keys fall back to the raw key followed by the formatted value.
            default -> key + " " + a;
        };
    }

    static String fmt(double d) {
        // Whole numbers print without decimals and others with one decimal, in ROOT locale so the
        // separator is a dot: 15.0 gives "15" and 12.34 gives "12.3".
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.1f", d);
    }
}
