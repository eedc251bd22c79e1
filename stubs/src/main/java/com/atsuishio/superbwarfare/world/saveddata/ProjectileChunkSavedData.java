// Stand-in for Superb Warfare (not served): the chunks kept loaded for projectiles in flight (a ticket each, which ends
// CHUNK_AGE ticks after the last projectile asked for it), saved with the level.
package com.atsuishio.superbwarfare.world.saveddata;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public class ProjectileChunkSavedData extends SavedData {
    public static final Companion Companion = new Companion();
    public static final String NAME = "superbwarfare_projectile_chunks";
    /** How long a chunk stays loaded after a projectile last asked for it (ticks). */
    public static final int CHUNK_AGE = 20;
    private static final TicketType<ChunkPos> TICKET = TicketType.create("superbwarfare_projectile", Comparator.comparingLong(ChunkPos::toLong), CHUNK_AGE);

    /** The chunks held, to the game time their hold ends. */
    private final Map<Long, Long> chunks = new TreeMap<>();

    /** Keeps the chunk loaded (without generating it) for a while; false if it already was. */
    public boolean loadChunkNoGenerate(ServerLevel level, ChunkPos pos) {
        long now = level.getGameTime();
        chunks.values().removeIf(end -> end <= now);
        level.getChunkSource().addRegionTicket(TICKET, pos, 1, pos);
        setDirty();
        return chunks.put(pos.toLong(), now + CHUNK_AGE) == null;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray("Chunks", chunks.keySet().stream().mapToLong(Long::longValue).toArray());
        tag.putLongArray("Ends", chunks.values().stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    public static ProjectileChunkSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ProjectileChunkSavedData d = new ProjectileChunkSavedData();
        long[] c = tag.getLongArray("Chunks"), e = tag.getLongArray("Ends");
        for (int i = 0; i < c.length && i < e.length; i++) d.chunks.put(c[i], e[i]);
        return d;
    }

    public static final class Companion {
        private Companion() {}

        public ProjectileChunkSavedData get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(ProjectileChunkSavedData::new, ProjectileChunkSavedData::load), NAME);
        }

        /** A projectile flies into this chunk: it is to be kept loaded. */
        public void queueForceLoad(ServerLevel level, ChunkPos pos) { get(level).loadChunkNoGenerate(level, pos); }
    }
}
