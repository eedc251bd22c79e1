// Stand-in for Superb Warfare (not served): the six blocks of the vehicle assembling table (3 wide, 2 deep).
package com.atsuishio.superbwarfare.block.property;

import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum BlockPart implements StringRepresentable {
    ORIGIN(0, 0), LEFT(-1, 0), RIGHT(1, 0), BACK(0, 1), BACK_LEFT(-1, 1), BACK_RIGHT(1, 1);

    /** Blocks to the right (clockwise of the facing) and to the back (against the facing) of the origin. */
    private final int side, depth;

    BlockPart(int side, int depth) {
        this.side = side;
        this.depth = depth;
    }

    /** This part's block, for a table whose origin is at {@code origin}. */
    public BlockPos relative(BlockPos origin, Direction facing) {
        return origin.relative(facing.getClockWise(), side).relative(facing.getOpposite(), depth);
    }

    /** The table's origin, from this part's block. */
    public BlockPos relativeNegative(BlockPos pos, Direction facing) {
        return pos.relative(facing.getClockWise(), -side).relative(facing.getOpposite(), -depth);
    }

    @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
