/*
 * Puts and melts weather snow on overworld chunks as they load, and refreshes the loaded chunks
 * around players from time to time. Chunk load events and the periodic revisit add chunk keys to
 * one shared insertion-ordered set, guarded by locking on that set. Each server tick then removes
 * the oldest few keys and scans every column of those chunks against the climate temperature.
 * Unload events take keys back out. The settings come from a TOML file, read when the class loads
 * and again at each server start, and the queue is emptied at each start.
 */
package fr.beltavan.territoires.meteo;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.registry.ModRegistry;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snow of the regional weather placed on overworld chunks when they load,
 * according to the temperature at that place and time; snow melts when it is
 * too warm. Loaded chunks around the players are revisited periodically.
 * <p>
 * Chunks are queued in a bounded queue and processed a few per server tick.
 */
@EventBusSubscriber(modid = "paxterritoires")
public final class NeigeChunks {

    private NeigeChunks() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("PaxMeteo");
    /**
     * Read once from the JVM system property when the class loads; it turns on the weather sample
     * and the extra log lines.
     */
    private static final boolean DEBUG = Boolean.getBoolean("paxmeteo.debug");

    /** Fog of the regional weather enabled, read from {@code paxmeteo.toml}. */
    public static volatile boolean brouillard = false;

    /** Settings read from {@code paxmeteo.toml}, reloaded at each server start. */
    static volatile boolean actif = true;
    static volatile double seuilNeige = 0.0;
    static volatile double seuilFonte = 2.0;
    static volatile int chunksParTick = 4;
    static volatile int repassageMinutes = 5;
    static volatile int rayonRepassage = 10;

    /** Maximum size of the queue: beyond it, the loaded chunks are simply skipped. */
    private static final int FILE_MAX = 50_000;
    /**
     * Chunk keys from ChunkPos.toLong. Adding a key that is already present keeps its first
     * position, so a chunk is queued only once and the queue drains oldest first. Every access is
     * synchronized on the set itself.
     */
    private static final LinkedHashSet<Long> FILE = new LinkedHashSet<>();
    /**
     * Counts every post tick since the class loaded, even while the feature is off, and is not
     * reset at server start.
     */
    private static long ticks;
    private static long poses;
    private static long fondus;

    static {
        try {
            // A failure here leaves the field initialisers above as the settings; onServerStarting
            // reads the file again anyway.
            charger();
        } catch (Throwable t) {
            // au pire, les valeurs par défaut restent valables
        }
    }

    @SubscribeEvent
    static void onServerStarting(ServerStartingEvent event) {
        charger();
        synchronized (FILE) {
            // Clearing drops any keys left over from an earlier server in the same JVM.
            FILE.clear();
        }
        if (DEBUG) {
            // répartition des temps sur 40 000 lieux et dates au hasard
            Climat climat = MeteoService.climat(event.getServer());
            int[] compte = new int[Temps.values().length];
            Random generateur = new Random(1);
            // The fixed seed 1 gives the same sample at every start; the x and z of each place
            // fall in [-15000, 15000) at y 64, and each draw adds one to the counter at the
            // ordinal of the returned weather.
            for (int i = 0; i < 40_000; i++) {
                compte[climat.temps(generateur.nextInt(30_000) - 15_000, 64, generateur.nextInt(30_000) - 15_000,
                        generateur.nextDouble() * 20_000, generateur.nextDouble()).ordinal()]++;
            }
            LOG.info("PAXMETEO echantillon temps {}", Arrays.toString(compte));
        }
    }

    /** Reads the settings of {@code config/paxmeteo.toml} (creation at first start). */
    static void charger() {
        Path chemin = FMLPaths.CONFIGDIR.get().resolve("paxmeteo.toml");
        // The try-with-resources closes the file config even when reading or casting fails.
        try (CommentedFileConfig config = CommentedFileConfig.builder(chemin).sync().preserveInsertionOrder().build()) {
            config.load();
            // Each def keeps a value the file already has and only fills in missing keys, so user
            // edits survive; save then writes the defaults and comments back.
            def(config, "brouillard", false, " Brouillard de la météo régionale (false = remplacé par un ciel nuageux ; il réduisait la vue et faisait ramer certains joueurs).");
            def(config, "neigeAuChargement", true, " Neige d'hiver posée sur les chunks au moment où ils se chargent : la neige couvre tout le trajet d'un joueur, pas seulement les alentours. Aucun chunk n'est chargé exprès.");
            def(config, "seuilNeige", 0.0, " Température (°C, à l'altitude du sol) en dessous de laquelle le sol est enneigé.");
            def(config, "seuilFonte", 2.0, " Température (°C) au-dessus de laquelle la neige de la météo fond entièrement au chargement du chunk.");
            def(config, "chunksParTick", 4, " Chunks mis à jour par tick serveur (4 = 80 chunks par seconde).");
            def(config, "repassageMinutes", 5, " Les chunks déjà chargés autour des joueurs sont repassés toutes les N minutes, pour suivre les saisons (0 = jamais).");
            def(config, "rayonRepassage", 10, " Rayon (en chunks) du repassage autour de chaque joueur.");
            config.save();

            // A value of the wrong type throws ClassCastException here, which the catch below
            // logs. Fields assigned before that point keep their new values and the others keep
            // their previous ones.
            brouillard = (boolean) config.get("brouillard");
            actif = (boolean) config.get("neigeAuChargement");
            seuilNeige = ((Number) config.get("seuilNeige")).doubleValue();
            // The melt threshold is never below the snow threshold, for example seuilNeige 3 and
            // seuilFonte 1 give seuilFonte 3. Between the two thresholds, existing snow is left as
            // it is.
            seuilFonte = Math.max(seuilNeige, ((Number) config.get("seuilFonte")).doubleValue());
            // Clamped to 1..64 chunks per tick, so 0 becomes 1 and 100 becomes 64. The revisit
            // radius below is clamped to 1..32 chunks.
            chunksParTick = Math.max(1, Math.min(64, ((Number) config.get("chunksParTick")).intValue()));
            repassageMinutes = Math.max(0, ((Number) config.get("repassageMinutes")).intValue());
            rayonRepassage = Math.max(1, Math.min(32, ((Number) config.get("rayonRepassage")).intValue()));
            LOG.info("Météo : brouillard={} neigeAuChargement={} seuilNeige={} seuilFonte={} chunksParTick={}",
                    brouillard, actif, seuilNeige, seuilFonte, chunksParTick);
        } catch (RuntimeException ex) {
            LOG.warn("paxmeteo.toml illisible, valeurs par défaut : {}", ex.toString());
        }
    }

    /** Sets a missing value and writes its comment every time. */
    private static void def(CommentedFileConfig config, String cle, Object valeur, String comment) {
        // Existing values are kept, but the comment is rewritten on every load.
        if (!config.contains(cle)) {
            config.set(cle, valeur);
        }
        config.setComment(cle, comment);
    }

    /** Snow at loading enabled, weather active and weather snow enabled. */
    private static boolean enService() {
        // Checked both when a chunk is queued and on each tick, so chunks that load while this is
        // false are never queued, except by a later revisit.
        return actif && MeteoService.active() && Config.get(Config.WEATHER_SNOW);
    }

    @SubscribeEvent
    static void onChunkLoad(ChunkEvent.Load event) {
        // Only the overworld is handled, and client-side levels are ignored.
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
            return;
        }
        if (!(event.getChunk() instanceof LevelChunk) || !enService()) {
            return; // only full chunks are queued
        }
        long k = event.getChunk().getPos().toLong();
        synchronized (FILE) {
            // Once 50,000 keys are waiting, further loads are dropped and not retried.
            if (FILE.size() < FILE_MAX) {
                FILE.add(k);
            }
        }
    }

    /** An unloaded chunk leaves the queue. */
    @SubscribeEvent
    static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        // No dimension check is made here: any server level's unload removes the key with the same
        // coordinates.
        long k = event.getChunk().getPos().toLong();
        synchronized (FILE) {
            FILE.remove(k);
        }
    }

    @SubscribeEvent
    static void onTick(ServerTickEvent.Post event) {
        MinecraftServer serveur = event.getServer();
        ticks++;
        if (!enService()) {
            return;
        }
        ServerLevel monde = serveur.overworld();
        // At 20 ticks per second one minute is 1200 ticks, so 5 minutes means every 6000 ticks.
        // The long multiplication keeps the product from overflowing int.
        if (repassageMinutes > 0 && ticks % (repassageMinutes * 1200L) == 0) {
            repasser(monde);
        }
        // Takes at most chunksParTick chunks out of the queue; they are processed outside the lock.
        long[] lot = new long[chunksParTick];
        // The keys taken here have already left the queue, so a failure below loses them until a
        // revisit or a reload queues them again.
        int nombre = 0;
        synchronized (FILE) {
            Iterator<Long> it = FILE.iterator();
            while (nombre < lot.length && it.hasNext()) {
                lot[nombre++] = it.next();
                it.remove();
            }
        }
        if (nombre == 0) {
            return;
        }
        try {
            // Climate, hour and phase are computed once per tick and shared by every chunk of the
            // batch. An exception stops the rest of the batch.
            Climat climat = MeteoService.climat(serveur);
            long now = System.currentTimeMillis();
            double heure = MeteoService.heure(now);
            double phase = MeteoService.phase(serveur, now);
            for (int i = 0; i < nombre; i++) {
                traiter(monde, lot[i], climat, heure, phase);
            }
        } catch (RuntimeException ex) {
            // an error does not break the tick: it is logged and the next tick goes on
            if (DEBUG) {
                LOG.info("PAXMETEO erreur", ex);
            } else {
                LOG.debug("Neige au chargement : {}", ex.toString());
            }
        }
        if (DEBUG && ticks % 200 == 0) {
            LOG.info("PAXMETEO file={} poses={} fondus={}", FILE.size(), poses, fondus);
        }
    }

    /** Queues the loaded chunks around each player. */
    private static void repasser(ServerLevel monde) {
        ServerChunkCache chunkSource = monde.getChunkSource();
        int rayon = rayonRepassage;
        // The lock is held for the whole revisit. Radius 10 checks 21 × 21 = 441 chunks per
        // player, and radius 32 checks 65 × 65. Only chunks already loaded are queued; none is
        // loaded here.
        synchronized (FILE) {
            for (ServerPlayer joueur : monde.players()) {
                int pcx = joueur.getBlockX() >> 4;
                int pcz = joueur.getBlockZ() >> 4;
                for (int dx = -rayon; dx <= rayon; dx++) {
                    for (int dz = -rayon; dz <= rayon; dz++) {
                        if (FILE.size() < FILE_MAX
                                && chunkSource.getChunkNow(pcx + dx, pcz + dz) != null) {
                            FILE.add(ChunkPos.asLong(pcx + dx, pcz + dz));
                        }
                    }
                }
            }
        }
    }

    private static void traiter(ServerLevel monde, long cle, Climat climat, double heure, double phase) {
        int cx = ChunkPos.getX(cle);
        int cz = ChunkPos.getZ(cle);
        // getChunkNow never loads a chunk; it returns null when the chunk is not fully loaded.
        LevelChunk chunk = monde.getChunkSource().getChunkNow(cx, cz);
        if (chunk == null) {
            return; // decharge entre-temps
        }
        Block neigeBlock = ModRegistry.NEIGE.get();
        BlockPos.MutableBlockPos haut = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos dessous = new BlockPos.MutableBlockPos();
        int x0 = cx << 4;
        int z0 = cz << 4;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = x0 + lx;
                int z = z0 + lz;
                // The target is the block just above the highest motion-blocking block. Targets
                // within one block of the build floor, or at or above the build limit, are
                // skipped.
                int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, lx, lz) + 1;
                if (y <= monde.getMinBuildHeight() + 1 || y >= monde.getMaxBuildHeight()) {
                    continue;
                }
                haut.set(x, y, z);
                dessous.set(x, y - 1, z);
                BlockState etat = chunk.getBlockState(haut);
                // Only air or existing weather snow is worked on, so vanilla snow and any other
                // block stay untouched.
                boolean deja = etat.is(neigeBlock);
                if (!deja && !etat.isAir()) {
                    continue; // bloc solide, eau, herbe: on n'y touche pas
                }
                double temperature = climat.temperature(x, y, z, heure, phase);
                if (deja) {
                    int couches = etat.getValue(SnowLayerBlock.LAYERS);
                    // Above seuilFonte the whole stack goes at once, whatever its layer count.
                    // Flag 3 updates neighbours and sends the change to clients.
                    if (temperature > seuilFonte) {
                        monde.setBlock(haut, Blocks.AIR.defaultBlockState(), 3);
                        fondus++;
                    } else if (temperature <= seuilNeige) {
                        // the still frozen columns rise to the maximum for their height
                        int cible = Neige.couchesMax(y, Temps.NEIGE);
                        // Layers only rise here, never fall. For example y 180 gives 1 + (180 −
                        // 110) / 35 = 3 layers, while y 100 gives 1, because the negative quotient
                        // is clamped to 0.
                        if (couches < cible) {
                            monde.setBlock(haut, etat.setValue(SnowLayerBlock.LAYERS, cible), 3);
                        }
                    }
                } else {
                    if (temperature > seuilNeige) {
                        continue; // trop chaud pour la neige
                    }
                    BlockState dessousEtat = chunk.getBlockState(dessous);
                    // The block below is read only when snow may be placed, which saves the lookup
                    // for warm columns.
                    if (!chunk.getFluidState(dessous).isEmpty() || Neige.exclu(dessousEtat.getBlock())) {
                        continue; // fluide ou bloc exclu sous la colonne
                    }
                    // pas de neige près des sources de lumière
                    if (monde.getBrightness(LightLayer.BLOCK, haut) >= 10) {
                        continue;
                    }
                    // New snow starts directly at the height's maximum layer count, with no
                    // gradual build-up.
                    BlockState nouvelEtat = neigeBlock.defaultBlockState()
                            .setValue(SnowLayerBlock.LAYERS, Neige.couchesMax(y, Temps.NEIGE));
                    // canSurvive applies the snow layer block's own support rules to the block
                    // below.
                    if (nouvelEtat.canSurvive(monde, haut)) {
                        monde.setBlock(haut, nouvelEtat, 3);
                        poses++;
                    }
                }
            }
        }
    }

}
