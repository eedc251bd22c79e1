// Stand-in for Superb Warfare (not served): the chunks kept loaded for projectiles in flight, saved with the level.
package com.atsuishio.superbwarfare.world.saveddata;

import java.util.Set;
import java.util.TreeSet;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public class ProjectileChunkSavedData extends SavedData {
    public static final Companion Companion = new Companion();
    public static final String NAME = "superbwarfare_projectile_chunks";

    private final Set<Long> chunks = new TreeSet<>();

    public Set<Long> getChunks() { return chunks; }

    /** Keeps the chunk loaded (without generating it); false if it already was. */
    public boolean loadChunkNoGenerate(ServerLevel level, ChunkPos pos) {
        if (!chunks.add(pos.toLong())) return false;
        setDirty();
        return true;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray("Chunks", chunks.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    public static ProjectileChunkSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ProjectileChunkSavedData d = new ProjectileChunkSavedData();
        for (long l : tag.getLongArray("Chunks")) d.chunks.add(l);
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
