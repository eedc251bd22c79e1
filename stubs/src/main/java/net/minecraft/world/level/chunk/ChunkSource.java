// Stand-in for Minecraft (not served): the chunks of a level (a chunk exists once something is put in it, and is kept
// after it unloads; a server level writes the blocks with its save).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ChunkSource {

    protected final Level level;
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, LevelChunk> loaded = new HashMap<>();

    public ChunkSource(Level level) { this.level = level; }

    /** Chunks within this many chunks of a player of the level are loaded. */
    public static final int VIEW_DISTANCE = 10;

    /** The chunk if it is loaded (a player is near, or it was loaded since the last tick of the chunks), else null. */
    public LevelChunk getChunkNow(int x, int z) {
        LevelChunk c = loaded.get(ChunkPos.asLong(x, z));
        return c != null || !nearPlayer(x, z) ? c : getChunk(x, z);
    }

    /** The chunk if something was ever put in it, else null (loads nothing). */
    public LevelChunk getChunkIfExists(int x, int z) { return chunks.get(ChunkPos.asLong(x, z)); }

    /** The chunk, loaded (made) if needed. */
    public LevelChunk getChunk(int x, int z) {
        long k = ChunkPos.asLong(x, z);
        LevelChunk c = chunks.get(k);
        boolean made = c == null;
        if (made) chunks.put(k, c = new LevelChunk(level, new ChunkPos(x, z)));
        if (loaded.putIfAbsent(k, c) == null) loaded(c, made);
        return c;
    }

    /** The chunk has loaded ({@code made}: it was just made). */
    protected void loaded(LevelChunk c, boolean made) { }

    /** Unloads the chunk; whether it was loaded. */
    protected boolean unload(long k) { return loaded.remove(k) != null; }

    public boolean hasChunk(int x, int z) { return loaded.containsKey(ChunkPos.asLong(x, z)) || nearPlayer(x, z); }

    /**
     * Uses the fixed VIEW_DISTANCE, where a Minecraft server takes its configured view distance.
     */
    protected boolean nearPlayer(int x, int z) {
        for (var p : level.players()) {
            var b = p.blockPosition();
            if (Math.max(Math.abs((b.getX() >> 4) - x), Math.abs((b.getZ() >> 4) - z)) <= VIEW_DISTANCE) return true;
        }
        return false;
    }
    public Collection<LevelChunk> getLoadedChunks() { return loaded.values(); }
    public Level getLevel() { return level; }
}
