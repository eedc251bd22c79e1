// Stand-in for Minecraft (not served): a 16x16 column of a level: its blocks and block entities.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import java.util.HashMap;
import java.util.Map;

public class LevelChunk extends ChunkAccess {

    private final Level level;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() { return level; }
    public Map<BlockPos, BlockState> getBlocks() { return blocks; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    @Override public BlockState getBlockState(BlockPos p) { return blocks.getOrDefault(p, Blocks.AIR.defaultBlockState()); }
    @Override public BlockEntity getBlockEntity(BlockPos p) { return blockEntities.get(p); }

    /** Stores the state (air removes the entry) and returns the former one. */
    public BlockState setBlockState(BlockPos p, BlockState s) {
        // Returns the former state even when it is unchanged, whereas Minecraft's LevelChunk
        // returns null then.
        BlockState old = s.isAir() ? blocks.remove(p) : blocks.put(p.immutable(), s);
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    /** The y of the highest block counted in the chunk's local column (0..15, 0..15), as the game's chunk gives it
     *  (the level's getHeight is one above); one below the lowest y when the column holds nothing counted. */
    public int getHeight(Heightmap.Types type, int lx, int lz) {
        int x = chunkPos.getMinBlockX() + (lx & 15), z = chunkPos.getMinBlockZ() + (lz & 15), top = level.getMinBuildHeight() - 1;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos b = e.getKey();
            if (b.getX() == x && b.getZ() == z && b.getY() > top && type.isOpaque().test(e.getValue())) top = b.getY();
        }
        return top;
    }

}
