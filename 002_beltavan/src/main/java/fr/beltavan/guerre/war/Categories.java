package fr.beltavan.guerre.war;

import fr.beltavan.guerre.GConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Catégories de véhicules, déduites de l'id d'entité (n'importe quel mod)
 * selon les règles « motif=catégorie » de la config, où * est un joker.
 */
public final class Categories {
    /**
     * Array order sets the category indices, and "autre" must stay last for AUTRE.
     */
    public static final String[] IDS = {"leger", "blinde", "char", "artillerie", "helico", "avion", "navire", "drone", "autre"};
    public static final int AUTRE = IDS.length - 1;

    /** Liste de config dont sont tirées les règles compilées (comparée par identité). */
    private static List<? extends String> cache;
    private static final List<Object[]> REGLES = new ArrayList<>();
    private static final Map<String, Integer> MEMO = new HashMap<>();

    private Categories() {}

    public static int index(String cat) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(cat)) return i;
        return -1;
    }

    /** Catégorie d'une entité ({@link #AUTRE} si aucun motif ne correspond). */
    public static synchronized int de(String entityId) {
        List<? extends String> cfg = GConfig.get(GConfig.CATEGORIES_VEHICULES);
        // Compared by reference: any new list instance from config forces a recompile, as does the
        // first call while cache is null.
        if (cfg != cache) { // recompile quand la config a changé
            REGLES.clear();
            MEMO.clear();
            for (String s : cfg) {
                // lastIndexOf lets a pattern contain '='. Entries with no pattern or an unknown
                // category are skipped.
                int eq = s.lastIndexOf('=');
                if (eq <= 0) continue;
                int cat = index(s.substring(eq + 1).trim());
                if (cat < 0) continue;
                String motif = s.substring(0, eq).trim();
                // Each '*' becomes ".*" and the rest is matched literally. For example, "*:tank_*"
                // matches "mod:tank_t34".
                REGLES.add(new Object[]{Pattern.compile(Arrays.stream(motif.split("\\*", -1))
                        .map(Pattern::quote).collect(Collectors.joining(".*"))), cat});
            }
            cache = cfg;
        }
        // The first matching rule in config order wins. The result is memoized per id until the
        // config changes.
        return MEMO.computeIfAbsent(entityId, id -> {
            for (Object[] r : REGLES) if (((Pattern) r[0]).matcher(id).matches()) return (Integer) r[1];
            return AUTRE;
        });
    }
}
