package fr.beltavan.guerre.war;

import fr.beltavan.guerre.GConfig;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

/**
 * Référentiel des blocs RESTAURABLES, désignés par des motifs d'identifiant de
 * registre (GConfig.RESTAURABLES) où '*' remplace n'importe quelle suite de
 * caractères.
 */
public final class Restaurables {

    private static List<? extends String> cache;
    private static Pattern re;

    private Restaurables() {}

    /** Résultat mémorisé par bloc, vidé à chaque changement de config. */
    private static final java.util.Map<net.minecraft.world.level.block.Block, Boolean>
        MEMO = new java.util.IdentityHashMap<>();

    /** Le bloc fait‑il partie du référentiel restaurable ? */
    public static synchronized boolean contient(Block b) {
        List<? extends String> cfg = GConfig.get(GConfig.RESTAURABLES);
        // The config list is compared by reference. Only a new list instance triggers a rebuild.
        if (cfg != cache) { // recompilé seulement au changement de config
            StringBuilder sb = new StringBuilder();
            for (String s : cfg) {
                if (s.isBlank()) continue;
                if (sb.length() > 0) sb.append('|');
                // The -1 limit keeps a trailing empty part: "minecraft:*" splits into "minecraft:"
                // and "", which gives quote("minecraft:") followed by ".*".
                sb.append(java.util.Arrays.stream(s.trim().split("\\*", -1))
                        .map(Pattern::quote).collect(Collectors.joining(".*")));
            }
            // An empty or all-blank config matches no block at all.
            re = sb.length() == 0 ? null : Pattern.compile(sb.toString());
            cache = cfg;
            MEMO.clear();
        }
        // matches() needs the whole registry key to match, not just part of it.
        return re == null ? false : MEMO.computeIfAbsent(b, x ->
            re.matcher(BuiltInRegistries.BLOCK.getKey(x).toString()).matches());
    }
}
