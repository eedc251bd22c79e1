// Stand-in for Minecraft (not served): the six directions.
package net.minecraft.core;

public enum Direction implements net.minecraft.util.StringRepresentable {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int dx, dy, dz;

    Direction(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int getStepX() { return dx; }
    public int getStepY() { return dy; }
    public int getStepZ() { return dz; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            // Up and down are returned unchanged here, so getCounterClockWise swaps them.
            // Minecraft throws IllegalStateException for both.
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> this;
        };
    }

    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    public Axis getAxis() { return dx != 0 ? Axis.X : dy != 0 ? Axis.Y : Axis.Z; }

    public int get2DDataValue() {
        return switch (this) { case SOUTH -> 0; case WEST -> 1; case NORTH -> 2; case EAST -> 3; default -> -1; };
    }

    /**
     * Up and down give -90 here; Minecraft gives 270 for them.
     */
    public float toYRot() { return get2DDataValue() * 90f; }

    public static Direction fromYRot(double yRot) {
        int i = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return new Direction[]{SOUTH, WEST, NORTH, EAST}[i];
    }


    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    @Override public String getSerializedName() { return getName(); }

    public int get3DDataValue() { return ordinal(); }
    /**
     * Negative values wrap with floorMod here (-1 gives EAST); Minecraft takes the absolute
     * remainder (-1 gives UP).
     */
    public static Direction from3DDataValue(int i) { return values()[Math.floorMod(i, 6)]; }
    public static Direction byName(String n) { for (Direction d : values()) if (d.getName().equals(n)) return d; return null; }

    public enum Axis implements java.util.function.Predicate<Direction>, net.minecraft.util.StringRepresentable {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }
        public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }
        @Override public String getSerializedName() { return getName(); }
    }

    public enum Plane implements Iterable<Direction>, java.util.function.Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) { this.faces = faces; }

        public java.util.stream.Stream<Direction> stream() { return java.util.stream.Stream.of(faces); }
        @Override public java.util.Iterator<Direction> iterator() { return java.util.List.of(faces).iterator(); }
        @Override public boolean test(Direction d) { return d != null && java.util.Arrays.asList(faces).contains(d); }
    }
}
