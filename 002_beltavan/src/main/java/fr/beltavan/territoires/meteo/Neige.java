package fr.beltavan.territoires.meteo;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.registry.ModRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;

/**
 * Snow and ice of the regional weather around players: random columns within
 * {@link #RAYON} blocks of a player are probed, and snow layers or ice are
 * added or removed according to the local temperature. Only already loaded
 * chunks are touched.
 */
final class Neige {
    /** Radius, in blocks, around a player within which snow is treated. */
    static final int RAYON = 96;

    private Neige() {
    }

    private static List<? extends String> exclusCfg;
    private static Pattern exclusRe;

    /**
     * True if snow must never be placed on this block, per the snow exclusions
     * config (block ids, {@code *} as wildcard). The patterns are compiled into
     * one, rebuilt whenever the config list changes.
     */
    static boolean exclu(Block b) {
        // While the config spec is not loaded, the default list is used so that exclusions still
        // apply.
        List<? extends String> cfg = Config.SPEC.isLoaded()
                ? Config.WEATHER_SNOW_EXCLUDE.get()
                : (List<? extends String>) Config.WEATHER_SNOW_EXCLUDE.getDefault();
        // The list is compared by identity, so the pattern is rebuilt only when the config hands
        // back a different list object, not on every call.
        if (cfg != exclusCfg) {
            StringBuilder sb = new StringBuilder();
            for (String entree : cfg) {
                if (entree.isBlank()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('|');
                }
                // The limit -1 keeps trailing empty pieces: "minecraft:*_leaves" becomes the
                // pieces "minecraft:" and "_leaves" joined by ".*", and "minecraft:*" keeps its
                // trailing wildcard.
                sb.append(Arrays.stream(entree.trim().split("\\*", -1))
                        .map(Pattern::quote)
                        .collect(Collectors.joining(".*")));
            }
            // A null pattern means that no entry is usable, because all are blank or the list is
            // empty, so nothing is excluded.
            exclusRe = sb.length() == 0 ? null : Pattern.compile(sb.toString());
            exclusCfg = cfg;
        }
        // matches() needs the whole registry id to match, so an entry without a wildcard excludes
        // only that exact block.
        return exclusRe != null && exclusRe.matcher(BuiltInRegistries.BLOCK.getKey(b).toString()).matches();
    }

    /**
     * Maximum snow layers for this ground height and this weather: one layer,
     * plus one every 35 blocks above y=110, plus one in a snowstorm, capped at 5.
     */
    static int couchesMax(int y, Temps temps) {
        // For example, y=180 gives 1 + 70/35 = 3 layers. Below y=110 the quotient is zero or
        // negative and max() keeps it at 1 layer. A snowstorm at y=250 gives 1 + 4 + 1 = 6, which
        // is capped to 5.
        int couches = 1 + Math.max(0, (y - 110) / 35);
        if (temps == Temps.TEMPETE_NEIGE) {
            couches++;
        }
        return Math.min(5, couches);
    }

    /**
     * True if any chunk within two chunks of this position is not land per
     * {@link Etats}; while {@link Etats} is not loaded, every position counts as coastal.
     */
    static boolean cotier(int x, int z) {
        if (!Etats.estCharge()) {
            return true;
        }
        Etats cache = Etats.get();
        // The shift floors negative coordinates, so x=-1 lies in chunk -1.
        int cx = x >> 4;
        int cz = z >> 4;
        // This checks a 5x5 square of chunks, which is 25 lookups per call.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (!cache.estTerre(cx + dx, cz + dz)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Probes random columns around one player: water freezes or ice melts,
     * snow layers are added or melted, depending on the temperature there.
     */
    static void tick(ServerLevel level, ServerPlayer player, Temps tempsIci, Climat climat, double heure, double phase) {
        boolean neige = Config.get(Config.WEATHER_SNOW);
        boolean glace = Config.get(Config.WEATHER_ICE);
        if (!neige && !glace) {
            return;
        }
        int colonnes = Config.get(Config.WEATHER_SNOW_COLUMNS);
        RandomSource random = level.random;
        for (int i = 0; i < colonnes; i++) {
            // nextInt(193) - 96 gives an offset from -96 to 96 inclusive.
            int x = player.getBlockX() + random.nextInt(RAYON * 2 + 1) - RAYON;
            int z = player.getBlockZ() + random.nextInt(RAYON * 2 + 1) - RAYON;
            int cx = x >> 4;
            int cz = z >> 4;
            // The mask gives 0..15 even for negative x, consistent with the floored chunk index
            // above.
            int lx = x & 15;
            int lz = z & 15;
            if (!level.shouldTickBlocksAt(ChunkPos.asLong(cx, cz))) {
                continue;
            }
            ServerChunkCache chunkSource = level.getChunkSource();
            LevelChunk chunk = chunkSource.getChunkNow(cx, cz);
            if (chunk == null) {
                continue;
            }
            // Columns on a chunk edge are skipped while the neighbouring chunk is not loaded.
            if ((lx == 0 && chunkSource.getChunkNow(cx - 1, cz) == null)
                    || (lx == 15 && chunkSource.getChunkNow(cx + 1, cz) == null)
                    || (lz == 0 && chunkSource.getChunkNow(cx, cz - 1) == null)
                    || (lz == 15 && chunkSource.getChunkNow(cx, cz + 1) == null)) {
                continue;
            }
            // haut is the first position above the top motion-blocking block, and dessous is that
            // block.
            BlockPos haut = new BlockPos(x, chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, lx, lz) + 1, z);
            BlockPos dessous = haut.below();
            double temperature = climat.temperature(x, haut.getY(), z, heure, phase);
            BlockState etat = chunk.getBlockState(haut);
            BlockState dessousEtat = chunk.getBlockState(dessous);
            Block neigeBlock = ModRegistry.NEIGE.get();
            Block glaceBlock = ModRegistry.GLACE.get();

            // Still water next to a non-water side freezes in the cold, away from
            // coasts and oceans; the ice melts back to water above 1 degree.
            if (glace) {
                // Only a lit-below-10 still water source with air above freezes. The continue
                // limits each probe to one change per column.
                if (temperature <= -3 && dessousEtat.is(Blocks.WATER)
                        && level.getBrightness(LightLayer.BLOCK, dessous) < 10
                        && level.getFluidState(dessous).isSourceOfType(Fluids.WATER)
                        && etat.isAir() && auBord(level, dessous)
                        && !cotier(x, z) && !level.getBiome(dessous).is(BiomeTags.IS_OCEAN)) {
                    level.setBlockAndUpdate(dessous, glaceBlock.defaultBlockState());
                    continue;
                }
                // Only the weather's own ice melts; vanilla ice is left as is.
                if (temperature > 1 && dessousEtat.is(glaceBlock)) {
                    level.setBlockAndUpdate(dessous, Blocks.WATER.defaultBlockState());
                    continue;
                }
            }

            if (!neige) {
                continue;
            }
            // Between 1 and 2 degrees, snow neither grows nor melts.
            boolean tombe = tempsIci.mouille() && temperature <= 1;
            if (etat.is(neigeBlock)) {
                int couches = etat.getValue(SnowLayerBlock.LAYERS);
                // Melting removes one layer per probe, and the last layer turns into air.
                if (temperature > 2) {
                    level.setBlockAndUpdate(haut, couches > 1
                            ? etat.setValue(SnowLayerBlock.LAYERS, couches - 1)
                            : Blocks.AIR.defaultBlockState());
                } else if (tombe && couches < couchesMax(haut.getY(), tempsIci)) {
                    level.setBlockAndUpdate(haut, etat.setValue(SnowLayerBlock.LAYERS, couches + 1));
                }
            } else if (tombe && etat.isAir() && level.getBrightness(LightLayer.BLOCK, haut) < 10) {
                BlockState nouvelEtat = neigeBlock.defaultBlockState();
                // The block under the snow must be neither excluded nor holding a fluid.
                if (nouvelEtat.canSurvive(level, haut) && !exclu(dessousEtat.getBlock())
                        && level.getFluidState(dessous).isEmpty()) {
                    level.setBlockAndUpdate(haut, nouvelEtat);
                }
            }
        }
    }

    /** True if at least one of the four horizontal neighbours is not water. */
    private static boolean auBord(ServerLevel level, BlockPos pos) {
        // This returns false only when all four neighbours hold water, so ice forms only on the
        // edges of a body of water.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (!level.getFluidState(pos.relative(direction)).is(Fluids.WATER)) {
                return true;
            }
        }
        return false;
    }

}
