/*
 * Lets chunks with trigger-mod block entities catch up on the ticks they missed while stopped. It
 * records the game time at which each such chunk stops ticking. When the chunk ticks again, a zone
 * of surrounding chunks is queued, and the tickers of its accelerated-mod block entities are run
 * once per missed tick. USINES holds, per level, the watched chunks and whether each was ticking
 * at the last check. Donnees persists the stop times in overworld saved data across restarts, and
 * ZONES queues the pending catch-ups. The place, load, unload and stopping handlers feed USINES
 * and record stops. onTick polls for state changes every 100 ticks and spends up to the configured
 * budget each tick advancing zones in list order through avancer.
 */
package fr.beltavan.territoires.usine;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usines hors ligne : une zone qui contient des machines d'un mod déclencheur note
 * l'instant où elle cesse de tourner ; quand elle repart, les tickers des blocs des
 * mods accélérés de la zone sont appelés autant de fois que de ticks passés à l'arrêt
 * (dans la limite réglée), étalés sur plusieurs ticks serveur selon le budget.
 */
public final class UsinesHorsLigne {
    private UsinesHorsLigne() {}

    private static final Logger LOG = LoggerFactory.getLogger("PaxUsines");

    /** Traces DBG du rattrapage (-Dpaxusines.debug=true). */
    static final boolean DEBUG = Boolean.getBoolean("paxusines.debug");

    /** dimension → chunk → gameTime du dernier déchargement. Saved data de l'overworld. */
    public static final class Donnees extends SavedData {
        /**
         * Keys are dimension ids as strings; each inner map goes from a packed ChunkPos long to
         * the game time at which that chunk stopped.
         */
        final Map<String, Long2LongOpenHashMap> dechargees = new HashMap<>();

        /**
         * Stored once under the overworld's data storage, so every dimension shares one saved
         * file; computeIfAbsent loads it from disk or creates it empty.
         */
        static Donnees get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Donnees::new, Donnees::load, null), "paxterritoires_usines");
        }

        Long2LongOpenHashMap de(ServerLevel level) {
            return dechargees.computeIfAbsent(level.dimension().location().toString(), k -> new Long2LongOpenHashMap());
        }

        /**
         * Each dimension key holds a list of compounds with "c" (packed chunk) and "t" (stop
         * time). getLong returns 0 for a missing field, so a damaged entry reads as chunk 0
         * stopped at time 0.
         */
        static Donnees load(CompoundTag tag, HolderLookup.Provider provider) {
            var d = new Donnees();
            for (String dim : tag.getAllKeys()) {
                ListTag l = tag.getList(dim, net.minecraft.nbt.Tag.TAG_COMPOUND);
                Long2LongOpenHashMap m = new Long2LongOpenHashMap();
                for (int i = 0; i < l.size(); i++)
                    m.put(l.getCompound(i).getLong("c"), l.getCompound(i).getLong("t"));
                d.dechargees.put(dim, m);
            }
            return d;
        }

        /**
         * Writes the same layout that load reads; reprise removes entries when chunks resume, so
         * only chunks still stopped are saved.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            for (var e : dechargees.entrySet()) {
                ListTag l = new ListTag();
                for (var c : e.getValue().long2LongEntrySet()) {
                    CompoundTag t = new CompoundTag();
                    t.putLong("c", c.getLongKey());
                    t.putLong("t", c.getLongValue());
                    l.add(t);
                }
                tag.put(e.getKey(), l);
            }
            return tag;
        }
    }

    /**
     * The ticker is resolved once during a scan and reused on every step until the next rescan.
     */
    private record Bloc(BlockEntity be, BlockEntityTicker<BlockEntity> ticker) {}

    /**
     * reste counts catch-up ticks still to run and total keeps the starting amount for the final
     * log. blocs caches the scan result, and pas counts steps done; pas stays 0 until the first
     * step.
     */
    private static final class Zone {
        final ServerLevel level;
        final LongOpenHashSet chunks = new LongOpenHashSet();
        long reste;
        final long total;
        /** Gametime de création de la zone. */
        final long creee;
        List<Bloc> blocs;
        int pas;

        Zone(ServerLevel level, long reste, long creee) { this.level = level; this.reste = reste; this.total = reste; this.creee = creee; }
    }

    /**
     * A true value means the chunk was ticking at the last check, and false means it was not
     * ticking or has not been checked yet. Keys are ServerLevel instances.
     */
    private static final Map<ServerLevel, Long2BooleanOpenHashMap> USINES = new HashMap<>();
    /**
     * Zones are advanced in insertion order, so early zones can use up a tick's whole budget
     * before later ones start.
     */
    private static final List<Zone> ZONES = new ArrayList<>();

    /** Vrai si le chunk contient un bloc d'un mod déclencheur. */
    static boolean usine(LevelChunk ch) {
        // Used when a chunk loads; it checks block-entity types, whereas onPlace checks the placed
        // block's id.
        for (BlockEntity be : ch.getBlockEntities().values()) {
            if (mod(be, PaxChunks.declencheurs)) return true;
        }
        return false;
    }

    private static boolean mod(BlockEntity be, List<String> mods) {
        // Only the namespace is compared, so an id such as "create:pump" matches the entry
        // "create".
        ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
        return id != null && mods.contains(id.getNamespace());
    }

    private static List<Bloc> blocs(Zone z) {
        List<Bloc> l = new ArrayList<>();
        // getChunkNow does not load chunks, so unloaded or non-ticking chunks of the zone add
        // nothing to this scan. A later rescan can include them.
        for (long c : z.chunks) {
            // Seuls les chunks de la zone qui tickent sont parcourus.
            if (!z.level.shouldTickBlocksAt(c)) continue;
            LevelChunk ch = z.level.getChunkSource().getChunkNow(ChunkPos.getX(c), ChunkPos.getZ(c));
            if (ch == null) continue;
            for (BlockEntity be : ch.getBlockEntities().values()) {
                if (be.isRemoved() || !mod(be, PaxChunks.acceleres)) continue;
                BlockState st = be.getBlockState();
                // The exclusion list is lowercased, while the block id string has the form
                // "namespace:path"; an entry must match that whole string.
                if (!PaxChunks.exclus.isEmpty() && PaxChunks.exclus.contains(String.valueOf(BuiltInRegistries.BLOCK.getKey(st.getBlock())))) continue;
                BlockEntityTicker<BlockEntity> t = st.getTicker(z.level, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.getType());
                if (t != null) l.add(new Bloc(be, t));
            }
        }
        return l;
    }

    private static void arret(ServerLevel level, long c) {
        Donnees d = Donnees.get(level.getServer());
        // Overwrites any earlier time, so after repeated stops only the latest one is kept.
        d.de(level).put(c, level.getGameTime());
        d.setDirty();
        if (DEBUG) LOG.info("DBG usine {} arrêtée", new ChunkPos(c));
    }

    /**
     * Example: a chunk stopped at game time 10000 resumes at 34000, so 24000 ticks (20 min) have
     * elapsed. That is above 600 ticks (30 s) and below 144000 (120 min), so a zone with reste
     * 24000 is queued.
     */
    private static void reprise(ServerLevel level, long c) {
        Donnees d = Donnees.get(level.getServer());
        Long2LongOpenHashMap m = d.de(level);
        if (!m.containsKey(c)) return;
        // The stop time is removed before the thresholds are checked, so a short stop is discarded
        // rather than kept for later.
        long ecoule = level.getGameTime() - m.remove(c);
        d.setDirty();
        if (DEBUG) LOG.info("DBG usine {} reprend après {} s", new ChunkPos(c), ecoule / 20);
        if (ecoule < (long) PaxChunks.minSecondes * 20) return;
        long reste = Math.min(ecoule, (long) PaxChunks.maxMinutes * 1200);
        // This is only reached when maxMinutes is 0, which makes the cap 0.
        if (reste <= 0) return;
        // Déjà en rattrapage dans cette dimension, sans avoir commencé : on allonge la
        // zone existante.
        for (Zone z : ZONES) if (z.level == level && z.chunks.contains(c) && z.pas == 0) {
            z.reste = Math.max(z.reste, reste);
            return;
        }
        Zone z = new Zone(level, reste, level.getGameTime());
        // With r = 2 the candidate chunks are the 25 in the square centred on c.
        int r = PaxChunks.rayon, x = ChunkPos.getX(c), zz = ChunkPos.getZ(c);
        // Un chunk déjà couvert par une autre zone de la dimension n'y est pas repris.
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            long k = ChunkPos.asLong(x + dx, zz + dz);
            if (!couvert(level, k)) z.chunks.add(k);
        }
        ZONES.add(z);
    }

    private static boolean couvert(ServerLevel level, long c) {
        // A linear scan over all queued zones, repeated for each candidate chunk in reprise.
        for (Zone o : ZONES) if (o.level == level && o.chunks.contains(c)) return true;
        return false;
    }

    private static Long2BooleanOpenHashMap usines(ServerLevel level) {
        return USINES.computeIfAbsent(level, k -> new Long2BooleanOpenHashMap());
    }

    @EventBusSubscriber(modid = "paxterritoires")
    public static final class Evenements {
        @SubscribeEvent
        static void onAboutToStart(ServerAboutToStartEvent e) {
            // The configuration is reloaded before the state is cleared, so the handlers use the
            // new settings and nothing is carried over from a previous server in the same process.
            PaxChunks.charger();
            USINES.clear();
            ZONES.clear();
        }

        @SubscribeEvent
        static void onPlace(BlockEvent.EntityPlaceEvent e) {
            // Only placements by entities on a server level are seen, and they are matched by the
            // block's registry namespace.
            if (!PaxChunks.usines || !(e.getLevel() instanceof ServerLevel level)) return;
            ResourceLocation id =
                    BuiltInRegistries.BLOCK.getKey(e.getPlacedBlock().getBlock());
            if (id == null || !PaxChunks.declencheurs.contains(id.getNamespace())) return;
            long c = ChunkPos.asLong(e.getPos());
            // The current ticking state is stored so the next poll sees no change. putIfAbsent
            // keeps an entry that is already tracked.
            usines(level).putIfAbsent(c, level.shouldTickBlocksAt(c));
        }

        @SubscribeEvent
        static void onLoad(ChunkEvent.Load e) {
            // New chunks are skipped because they cannot have a recorded stop time.
            if (!PaxChunks.usines || e.isNewChunk()
                    || !(e.getLevel() instanceof ServerLevel level)
                    || !(e.getChunk() instanceof LevelChunk ch)) return;
            // Stored as false, so the next poll that finds the chunk ticking calls reprise, which
            // looks up the saved stop time.
            if (usine(ch)) usines(level).putIfAbsent(ch.getPos().toLong(), false);
        }

        @SubscribeEvent
        static void onUnload(ChunkEvent.Unload e) {
            if (!(e.getLevel() instanceof ServerLevel level)
                    || !(e.getChunk() instanceof LevelChunk ch)) return;
            Long2BooleanOpenHashMap u = USINES.get(level);
            if (u == null) return;
            long c = ch.getPos().toLong();
            // The entry is removed from USINES even when the feature is off. A stop is recorded
            // only if the chunk was ticking at the last check, since remove returns that stored
            // flag.
            if (u.containsKey(c) && u.remove(c) && PaxChunks.usines) arret(level, c);
        }

        /** À l'arrêt du serveur, les usines encore en marche sont notées arrêtées. */
        @SubscribeEvent(priority = EventPriority.HIGH)
        static void onStopping(ServerStoppingEvent e) {
            // HIGH priority runs this before default-priority stopping handlers. Only chunks last
            // seen ticking get a stop time, so they resume from it after a restart.
            if (PaxChunks.usines) USINES.forEach((level, u) ->
                    u.long2BooleanEntrySet().forEach(x -> {
                        if (x.getBooleanValue()) arret(level, x.getLongKey());
                    }));
            USINES.clear();
            ZONES.clear();
        }

        @SubscribeEvent
        static void onTick(ServerTickEvent.Post e) {
            if (PaxChunks.usines && e.getServer().getTickCount() % 100 == 0) {
                // Toutes les 100 ticks : repère les usines qui s'arrêtent ou reprennent.
                for (var en : USINES.entrySet()) {
                    ServerLevel level = en.getKey();
                    for (var x : en.getValue().long2BooleanEntrySet()) {
                        // Only a change since the last poll triggers arret or reprise; setValue
                        // updates the entry in place during the iteration.
                        boolean marche = level.shouldTickBlocksAt(x.getLongKey());
                        if (marche == x.getBooleanValue()) continue;
                        x.setValue(marche);
                        if (marche) reprise(level, x.getLongKey());
                        else arret(level, x.getLongKey());
                    }
                }
            }

            if (ZONES.isEmpty()) return;
            // A single deadline is shared by all zones during this tick.
            long fin = System.nanoTime() + (long) PaxChunks.budgetMs * 1_000_000L;
            var it = ZONES.iterator();
            while (it.hasNext()) {
                Zone z = it.next();
                // Une nouvelle zone attend 100 ticks (5 s) avant son premier pas.
                if (z.pas == 0 && z.level.getGameTime() - z.creee < 100) continue;
                // avancer returns false when a zone is finished or has no blocks; the minutes
                // logged are (total − reste) / 1200 rounded, so 24000 ticks fully done logs 20.
                if (!avancer(z, fin)) {
                    it.remove();
                    LOG.info("Usine rattrapée en {} : {} blocs, {} min de jeu",
                            z.level.dimension().location(), z.blocs == null ? 0 : z.blocs.size(),
                            Math.round((z.total - z.reste) / 1200.0));
                }
                // Checked after each zone; the remaining zones wait for the next server tick.
                if (System.nanoTime() >= fin) return;
            }
        }
    }

    /** Tick la zone jusqu'au budget ou jusqu'à la fin. @return true tant qu'il reste du temps à rattraper. */
    private static boolean avancer(Zone z, long fin) {
        while (z.reste > 0) {
            if (z.blocs == null || z.pas % 200 == 0) {
                z.blocs = blocs(z);
                if (z.blocs.isEmpty()) return false;
            }
            Iterator<Bloc> it = z.blocs.iterator();
            while (it.hasNext()) {
                Bloc b = it.next();
                // Blocks that were removed or that belong to another level are dropped until the
                // next rescan, which may add them back.
                if (b.be.isRemoved() || b.be.getLevel() != z.level) { it.remove(); continue; }
                try {
                    // Une machine crashée ne doit pas crasher le rattrapage : on la retire.
                    b.ticker.tick(z.level, b.be.getBlockPos(), b.be.getBlockState(), b.be);
                } catch (RuntimeException | LinkageError ex) {
                    it.remove();
                    LOG.warn("Rattrapage : bloc {} en {} retiré ({})",
                            BuiltInRegistries.BLOCK.getKey(b.be.getBlockState().getBlock()),
                            b.be.getBlockPos(), ex.toString());
                }
            }
            z.reste--;
            z.pas++;
            // The deadline is only checked when pas is a multiple of 8, so up to 7 extra steps can
            // run past the budget. Returning keeps blocs and pas, so the next tick continues where
            // this one stopped.
            if ((z.pas & 7) == 0 && System.nanoTime() >= fin) return z.reste > 0;
        }
        return false;
    }
}
