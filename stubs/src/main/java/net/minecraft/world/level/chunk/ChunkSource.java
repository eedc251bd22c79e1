// Stand-in for Minecraft (not served): the chunks of a level (a chunk exists once something is put in it).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ChunkSource {

    protected final Level level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ChunkSource(Level level) { this.level = level; }

    /** Chunks within this many chunks of a player of the level are loaded. */
    public static final int VIEW_DISTANCE = 10;

    /** The chunk if it is loaded (something was put in it, or a player is near), else null. */
    public LevelChunk getChunkNow(int x, int z) {
        LevelChunk c = chunks.get(ChunkPos.asLong(x, z));
        return c != null || !nearPlayer(x, z) ? c : getChunk(x, z);
    }

    /** The chunk if something was ever put in it, else null (loads nothing). */
    public LevelChunk getChunkIfExists(int x, int z) { return chunks.get(ChunkPos.asLong(x, z)); }

    /** The chunk, loaded (made) if needed. */
    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(level, new ChunkPos(x, z))); }

    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)) || nearPlayer(x, z); }

    private boolean nearPlayer(int x, int z) {
        for (var p : level.players()) {
            var b = p.blockPosition();
            if (Math.max(Math.abs((b.getX() >> 4) - x), Math.abs((b.getZ() >> 4) - z)) <= VIEW_DISTANCE) return true;
        }
        return false;
    }
    public Collection<LevelChunk> getLoadedChunks() { return chunks.values(); }
    public Level getLevel() { return level; }
}
