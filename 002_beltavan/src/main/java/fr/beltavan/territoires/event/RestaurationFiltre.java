package fr.beltavan.territoires.event;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Filtre des blocs exclus de la restauration.
 */
public final class RestaurationFiltre {

    private RestaurationFiltre() {}

    /**
     * Tags are read on every call, outside the memo.
     */
    private static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK,
            ResourceLocation.parse("c:ores"));
    private static final TagKey<Block> STORAGE = TagKey.create(Registries.BLOCK,
            ResourceLocation.parse("c:storage_blocks"));

    // Mémo Block -> interdit, vidé quand l'instance de la liste configurée change.
    private static final java.util.Map<net.minecraft.world.level.block.Block, Boolean> MEMO =
            new java.util.IdentityHashMap<>();
    /**
     * Config list last seen, compared by reference.
     */
    private static java.util.List<? extends String> cache;

    /**
     * @return vrai si le bloc est un minerai, un bloc de stockage ou contient un mot interdit
     */
    public static synchronized boolean interdit(BlockState state) {
        if (state.is(ORES) || state.is(STORAGE)) return true;
        // The default list applies until the config is loaded.
        java.util.List<? extends String> mots = fr.beltavan.territoires.Config.loaded(
                fr.beltavan.territoires.Config.RESTAURATION_INTERDITS)
                ? fr.beltavan.territoires.Config.RESTAURATION_INTERDITS.get()
                : fr.beltavan.territoires.Config.RESTAURATION_INTERDITS.getDefault();
        // A new list instance clears the memo, since verdicts depend on the words.
        if (mots != cache) { MEMO.clear(); cache = mots; }
        return MEMO.computeIfAbsent(state.getBlock(), b -> {
            // Only the path counts, so the same block name matches in any namespace.
            String path = BuiltInRegistries.BLOCK.getKey(b).getPath(); // sans l'espace de noms
            java.util.List<String> morceaux = java.util.List.of(path.split("_"));
            // Un mot avec '_' est cherché dans le chemin, sinon parmi ses morceaux.
            for (String m : mots) {
                String w = m.trim().toLowerCase(java.util.Locale.ROOT);
                if (w.isEmpty()) continue;
                // "ore" matches "iron_ore" (pieces iron, ore) but not "orange_wool"; "iron_b"
                // matches "iron_block" as a substring.
                if (w.indexOf('_') >= 0 ? path.contains(w) : morceaux.contains(w)) return true;
            }
            return false;
        });
    }
}
