// Stand-in for Minecraft (not served): a chunk, loaded or being generated.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess implements BlockGetter {

    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos pos) { this.chunkPos = pos; }

    public ChunkPos getPos() { return chunkPos; }
}
