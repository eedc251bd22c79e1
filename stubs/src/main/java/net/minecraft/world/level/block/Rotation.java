// Stand-in for Minecraft (not served): a rotation by quarter turns around the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        return switch (this) {
            case NONE -> d;
            case CLOCKWISE_90 -> d.getClockWise();
            case CLOCKWISE_180 -> d.getOpposite();
            case COUNTERCLOCKWISE_90 -> d.getCounterClockWise();
        };
    }

    public int rotate(int rot, int count) { return Math.floorMod(rot + count * ordinal() / 4, count); }
}
