package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.commerce.Resource;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.util.Tr;

import java.util.Locale;

/** The modifiers a decision bakes into its nation, and what they mean — one
 *  place for the keys, their descriptions, the guard, and the caps. */
public final class Mods {

    /** Key prefix: {@code "res:" + resource id} boosts that resource on the territory. */
    public static final String RES = "res:";

    /** Foreigners break blocks on your territory more slowly. */
    public static final String DEFENSE_CASSE = "defense_casse";
    /** The capital's guard: less damage taken by members in the capital state. */
    public static final String GARDE = "garde";
    /** Damage taken by members on their own territory. */
    public static final String DEFENSE_TERRITOIRE = "defense_territoire";
    /** Damage dealt outside your own territory. */
    public static final String DEGATS_DEHORS = "degats_dehors";
    /** Damage dealt anywhere. */
    public static final String DEGATS = "degats";
    /** Extra health on your own territory, in hearts. */
    public static final String VIE_TERRITOIRE = "vie_territoire";
    /** Shortens chip engraving time. */
    public static final String GRAVURE = "gravure";
    /** Lowers research cost. */
    public static final String RECHERCHE_COUT = "recherche_cout";
    /** Extends chip lifetime. */
    public static final String PUCE_VIE = "puce_vie";
    /** Weapon gifts to friends earn influence. */
    public static final String PRET_BAIL = "pret_bail";
    /** Parliament: deputies vote the next foci and research. */
    public static final String PARLEMENT = "parlement";
    /** A mobilisation kit for every member, lost on death. */
    public static final String MOBILISATION = "mobilisation";

    /** Cap on combat reductions. */
    public static final double MAX_REDUCTION = 40.0;

    private Mods() {}

    /** The capital's guard, named by the regime. */
    public static String guardName(RegimeType r) {
        // There is no default branch, so adding a RegimeType constant breaks compilation until it
        // gets a name here.
        return switch (r) {
            case DEMOCRATIE -> "Garde républicaine";
            case COMMUNISME -> "Garde rouge";
            case MONARCHIE  -> "Garde royale";
            case EMPIRE     -> "Garde impériale";
        };
    }

    /** The guard's reduction for this nation — stronger under an Empire. */
    public static double guardReduction(Nation n) {
        // Any positive GARDE value turns the guard on. The size of the value is ignored in favour
        // of a flat 15 or 20.
        if (n.mod(GARDE) <= 0) return 0;
        return n.regime == RegimeType.EMPIRE ? 20.0 : 15.0;
    }

    /** True for any guard idea, whatever its regime-specific name. */
    public static boolean isGuardIdea(String name) {
        // This relies on every name from guardName starting with "Garde ".
        return name.startsWith("Garde ");
    }

    /** A decision line for a modifier. */
    public static String describe(String key, double v) {
        String a = fmt(v);
        if (key.startsWith(RES)) {
            // An unknown resource id falls back to the raw id after the prefix.
            Resource r = Resource.byId(key.substring(RES.length()));
            return Tr.f("+%s %% de %s sur votre territoire", a,
                    r == null ? key.substring(RES.length()) : r.label.toLowerCase(Locale.ROOT));
        }
        return switch (key) {
            case DEFENSE_CASSE -> Tr.f("Les étrangers cassent les blocs de votre territoire %s moins vite",
                    v == 100 ? "2×" : "+" + a + " %");
            // These fixed figures mirror guardReduction and ignore `v`.
            case GARDE -> "−15 % de dégâts subis par vos membres dans l'État-capitale (−20 % sous l'Empire)";
            case DEFENSE_TERRITOIRE -> Tr.f("−%s %% de dégâts subis par vos membres sur votre territoire", a);
            case DEGATS_DEHORS -> Tr.f("+%s %% de dégâts infligés hors de votre territoire", a);
            case DEGATS -> Tr.f("+%s %% de dégâts infligés", a);
            case VIE_TERRITOIRE -> Tr.f("+%s%s de vie sur votre territoire", a,
                    v > 1 ? " cœurs" : " cœur");
            case GRAVURE -> Tr.f("−%s %% de durée de gravure des puces", a);
            case RECHERCHE_COUT -> Tr.f("−%s %% de coût des recherches", a);
            case PUCE_VIE -> Tr.f("+%s %% de durée de vie des puces", a);
            case PRET_BAIL -> "Dons d'armes à vos amis : influence (PP)";
            case PARLEMENT -> "Les députés votent les prochains focus et recherches · +2 PP/h";
            case MOBILISATION -> "Kit de mobilisation (fusil à verrou) pour chaque membre, perdu à la mort";
            // An unknown key is shown as the key followed by its formatted value.
            default -> key + " " + a;
        };
    }

    static String fmt(double d) {
        // Whole values print without decimals and others with one. For example, 15.0 prints as
        // "15" and 2.46 as "2.5".
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.1f", d);
    }
}
