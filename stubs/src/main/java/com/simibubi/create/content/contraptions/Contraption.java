// Stand-in for Create (not served): a moving structure, gathered from the blocks connected to where it starts.
package com.simibubi.create.content.contraptions;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public abstract class Contraption {
    public static final int MAX_BLOCKS = 2048;

    protected final Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new LinkedHashMap<>();
    /** The block that moves the structure (a bearing): not part of it. */
    protected BlockPos anchor;

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() { return blocks; }

    /** Gathers the non-air blocks connected to {@code pos}; false if there are none. */
    public boolean searchMovedStructure(Level level, BlockPos pos, Direction forcedDirection) throws AssemblyException {
        blocks.clear();
        Deque<BlockPos> todo = new ArrayDeque<>();
        todo.add(pos);
        while (!todo.isEmpty()) {
            BlockPos p = todo.poll();
            if (blocks.containsKey(p) || p.equals(anchor)) continue;
            BlockState state = level.getBlockState(p);
            if (state.isAir()) continue;
            if (blocks.size() >= MAX_BLOCKS) throw new AssemblyException(net.minecraft.network.chat.Component.literal("Too many blocks"));
            blocks.put(p, new StructureTemplate.StructureBlockInfo(p, state, null));
            // This stub takes every non-air block touching on any side; Create follows its
            // attachment rules instead, such as glue and chassis.
            for (Direction d : Direction.values()) todo.add(p.relative(d));
        }
        return !blocks.isEmpty();
    }

    /** The blocks leave the world: they move with the contraption. */
    public void removeBlocksFromWorld(Level level) {
        for (BlockPos p : blocks.keySet()) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON);
    }

    /** The blocks are put back where they were. */
    public void addBlocksToWorld(Level level) {
        for (StructureTemplate.StructureBlockInfo b : blocks.values()) level.setBlock(b.pos(), b.state(), Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON);
    }
}
