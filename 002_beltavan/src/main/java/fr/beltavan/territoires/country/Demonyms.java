/*
 * Holds a fixed table of country ids with a grammatical gender code and the masculine and feminine
 * singular adjectives. The table is filled once by the static block and read afterwards. gender
 * and adjective look up that table, and adjective derives plural forms from the two singular ones.
 * puppetName combines them to build a vassal's name: the vassal supplies the gender, the overlord
 * supplies the adjective, and the result is agreed with that gender and appended to the short
 * name. Unknown countries fall back to masculine gender or to an empty adjective, so callers
 * always get a usable string.
 */
package fr.beltavan.territoires.country;

import java.util.HashMap;
import java.util.Map;

/**
 * Genre (m, f, mp, fp) et adjectifs des pays.
 *
 * <p>Sert à composer les noms des vassaux : nom court + adjectif du suzerain
 * accordé au genre du vassal.</p>
 */
public final class Demonyms {

    private Demonyms() {}

    /**
     * One table row: gender code ("m", "f", "mp" or "fp") and the two singular adjective forms;
     * plurals are never stored.
     */
    private record D(String gender, String adjM, String adjF) {}
    /**
     * Keyed by country id, written only by the static block through put, and read-only afterwards.
     */
    private static final Map<String, D> ALL = new HashMap<>();

    static {
        // Each call gives id, gender code, masculine singular adjective and feminine singular
        // adjective; the gender describes the country as a noun and is used when it is the vassal.
        put("albanie",            "f", "albanais",         "albanaise");
        put("algerie",            "f", "algérien",         "algérienne");
        put("allemagne",          "f", "allemand",         "allemande");
        put("autriche",           "f", "autrichien",       "autrichienne");
        put("belgique",           "f", "belge",            "belge");
        put("bielorussie",        "f", "biélorusse",       "biélorusse");
        put("bosnie",             "f", "bosnien",          "bosnienne");
        put("bretagne",           "f", "breton",           "bretonne");
        put("bulgarie",           "f", "bulgare",          "bulgare");
        put("carelie",            "f", "carélien",         "carélienne");
        put("catalogne",          "f", "catalan",          "catalane");
        put("chypre",             "f", "chypriote",        "chypriote");
        put("corse",              "f", "corse",            "corse");
        put("crimee",             "f", "criméen",          "criméenne");
        put("croatie",            "f", "croate",           "croate");
        put("danemark",           "m", "danois",           "danoise");
        put("ecosse",             "f", "écossais",         "écossaise");
        put("egypte",             "f", "égyptien",         "égyptienne");
        put("espagne",            "f", "espagnol",         "espagnole");
        put("estonie",            "f", "estonien",         "estonienne");
        put("finlande",           "f", "finlandais",       "finlandaise");
        put("france",             "f", "français",         "française");
        put("georgie",            "f", "géorgien",         "géorgienne");
        put("armenie",            "f", "arménien",         "arménienne");
        put("azerbaidjan",        "m", "azerbaïdjanais",   "azerbaïdjanaise");
        put("kazakhstan",         "m", "kazakh",           "kazakhe");
        put("ouzbekistan",        "m", "ouzbek",           "ouzbèke");
        put("turkmenistan",       "m", "turkmène",         "turkmène");
        put("kirghizistan",       "m", "kirghiz",          "kirghize");
        put("tadjikistan",        "m", "tadjik",           "tadjike");
        put("afghanistan",        "m", "afghan",           "afghane");
        put("pakistan",           "m", "pakistanais",      "pakistanaise");
        put("iran",               "m", "iranien",          "iranienne");
        put("mongolie",           "f", "mongol",           "mongole");
        put("chine",              "f", "chinois",          "chinoise");
        put("irak",               "m", "irakien",          "irakienne");
        put("arabie_saoudite",    "f", "saoudien",         "saoudienne");
        put("syrie",              "f", "syrien",           "syrienne");
        put("jordanie",           "f", "jordanien",        "jordanienne");
        put("liban",              "m", "libanais",         "libanaise");
        put("yemen",              "m", "yéménite",         "yéménite");
        put("oman",               "m", "omanais",          "omanaise");
        // A masculine plural country: as a vassal it takes adjectives in the "mp" form, for
        // example "émiriens" for an overlord of that name.
        put("emirats",            "mp","émirien",          "émirienne");
        put("koweit",             "m", "koweïtien",        "koweïtienne");
        put("qatar",              "m", "qatarien",         "qatarienne");
        put("bahrein",            "m", "bahreïnien",       "bahreïnienne");
        put("ethiopie",           "f", "éthiopien",        "éthiopienne");
        put("erythree",           "f", "érythréen",        "érythréenne");
        put("djibouti",           "m", "djiboutien",       "djiboutienne");
        put("somalie",            "f", "somalien",         "somalienne");
        put("somaliland",         "m", "somalilandais",    "somalilandaise");
        put("soudan",             "m", "soudanais",        "soudanaise");
        put("soudan_sud",         "m", "sud-soudanais",    "sud-soudanaise");
        put("kenya",              "m", "kényan",           "kényane");
        put("ouganda",            "m", "ougandais",        "ougandaise");
        put("tanzanie",           "f", "tanzanien",        "tanzanienne");
        put("rwanda",             "m", "rwandais",         "rwandaise");
        put("burundi",            "m", "burundais",        "burundaise");
        put("mauritanie",         "f", "mauritanien",      "mauritanienne");
        put("mali",               "m", "malien",           "malienne");
        put("niger",              "m", "nigérien",         "nigérienne");
        put("tchad",              "m", "tchadien",         "tchadienne");
        // Both singular forms are identical here, yet the plural rules still append "s" to them.
        put("burkina",            "m", "burkinabè",        "burkinabè");
        put("senegal",            "m", "sénégalais",       "sénégalaise");
        put("gambie",             "f", "gambien",          "gambienne");
        put("guinee_bissau",      "f", "bissau-guinéen",   "bissau-guinéenne");
        put("guinee",             "f", "guinéen",          "guinéenne");
        put("sierra_leone",       "f", "sierra-léonais",   "sierra-léonaise");
        put("liberia",            "m", "libérien",         "libérienne");
        put("cote_ivoire",        "f", "ivoirien",         "ivoirienne");
        put("ghana",              "m", "ghanéen",          "ghanéenne");
        put("togo",               "m", "togolais",         "togolaise");
        put("benin",              "m", "béninois",         "béninoise");
        put("nigeria",            "m", "nigérian",         "nigériane");
        // This id and "congo" share adjectives but differ in gender, so only the vassal side of a
        // name tells them apart.
        put("rd_congo",           "f", "congolais",        "congolaise");
        put("centrafrique",       "f", "centrafricain",    "centrafricaine");
        put("cameroun",           "m", "camerounais",      "camerounaise");
        put("congo",              "m", "congolais",        "congolaise");
        put("gabon",              "m", "gabonais",         "gabonaise");
        put("guinee_equatoriale", "f", "équato-guinéen",   "équato-guinéenne");
        put("sao_tome",           "m", "santoméen",        "santoméenne");
        put("grece",              "f", "grec",             "grecque");
        put("hanovre",            "m", "hanovrien",        "hanovrienne");
        put("hongrie",            "f", "hongrois",         "hongroise");
        put("irlande",            "f", "irlandais",        "irlandaise");
        put("islande",            "f", "islandais",        "islandaise");
        put("italie",             "f", "italien",          "italienne");
        put("kosovo",             "m", "kosovar",          "kosovare");
        put("lettonie",           "f", "letton",           "lettone");
        put("libye",              "f", "libyen",           "libyenne");
        put("lituanie",           "f", "lituanien",        "lituanienne");
        put("luxembourg",         "m", "luxembourgeois",   "luxembourgeoise");
        put("macedoine",          "f", "macédonien",       "macédonienne");
        put("maroc",              "m", "marocain",         "marocaine");
        put("moldavie",           "f", "moldave",          "moldave");
        put("montenegro",         "m", "monténégrin",      "monténégrine");
        put("norvege",            "f", "norvégien",        "norvégienne");
        put("occitanie",          "f", "occitan",          "occitane");
        // Another masculine plural country; as a vassal of "france" it takes "français", which
        // already ends in "s".
        put("pays_bas",           "mp","néerlandais",      "néerlandaise");
        put("pologne",            "f", "polonais",         "polonaise");
        put("portugal",           "m", "portugais",        "portugaise");
        put("prusse",             "f", "prussien",         "prussienne");
        put("roumanie",           "f", "roumain",          "roumaine");
        // The adjective has the same form in both genders, so singular agreement never changes it;
        // the plural forms add "s".
        put("royaume_uni",        "m", "britannique",      "britannique");
        put("russie",             "f", "russe",            "russe");
        put("serbie",             "f", "serbe",            "serbe");
        put("slovaquie",          "f", "slovaque",         "slovaque");
        put("slovenie",           "f", "slovène",          "slovène");
        put("suede",              "f", "suédois",          "suédoise");
        put("suisse",             "f", "suisse",           "suisse");
        put("tchequie",           "f", "tchèque",          "tchèque");
        put("tunisie",            "f", "tunisien",         "tunisienne");
        put("turquie",            "f", "turc",             "turque");
        put("ukraine",            "f", "ukrainien",        "ukrainienne");
        put("venise",             "f", "vénitien",         "vénitienne");
    }

    private static void put(String id, String g, String m, String f) {
        // A repeated id would replace the earlier row, because HashMap.put overwrites.
        ALL.put(id, new D(g, m, f));
    }

    /** « m » par défaut si pays inconnu. */
    public static String gender(String countryId) {
        // Unknown ids, and a null id since HashMap accepts null keys, give "m".
        D d = ALL.get(countryId);
        return d == null ? "m" : d.gender();
    }

    /** Adjectif accordé ; "" si pays inconnu, masculin singulier si genre inconnu. */
    public static String adjective(String overlordId, String gender) {
        D d = ALL.get(overlordId);
        if (d == null) return "";
        // Gender must not be null, because a switch on a null String throws NullPointerException;
        // gender() never returns null, so puppetName is not affected. Any code outside the four
        // known ones, "m" included, takes the default branch.
        return switch (gender) {
            case "f"  -> d.adjF();
            // The feminine plural always appends "s": "russe" becomes "russes" and "française"
            // becomes "françaises".
            case "fp" -> d.adjF() + "s";
            // The masculine plural leaves forms ending in "s" or "x" unchanged ("français" stays
            // "français") and appends "s" otherwise ("allemand" becomes "allemands").
            case "mp" -> d.adjM().endsWith("s") || d.adjM().endsWith("x") ? d.adjM() : d.adjM() + "s";
            default   -> d.adjM();
        };
    }

    /** « Parlement » + vassal « ukraine » (f) + suzerain « russie » → « Parlement russe ». */
    public static String puppetName(String shortName, String puppetCountry, String overlordCountry) {
        // Example: puppetName("Conseil", "pays_bas", "allemagne") takes gender "mp" and gives
        // "Conseil allemands". An overlord missing from the table gives an empty adjective, and
        // the short name is then returned alone with no trailing space.
        String adj = adjective(overlordCountry, gender(puppetCountry));
        return adj.isEmpty() ? shortName : shortName + " " + adj;
    }
}
