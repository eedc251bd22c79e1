// Stand-in for Minecraft (not served): an integer box of blocks (bounds included).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public class BoundingBox {

    private final int minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Swapped bounds are reordered silently; Minecraft logs them as invalid before reordering.
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public BoundingBox(BlockPos p) { this(p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ()); }

    public int minX() { return minX; }
    public int minY() { return minY; }
    public int minZ() { return minZ; }
    public int maxX() { return maxX; }
    public int maxY() { return maxY; }
    public int maxZ() { return maxZ; }
    public int getXSpan() { return maxX - minX + 1; }
    public int getYSpan() { return maxY - minY + 1; }
    public int getZSpan() { return maxZ - minZ + 1; }
    public BlockPos getCenter() { return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2); }

    public boolean intersects(BoundingBox o) {
        return maxX >= o.minX && minX <= o.maxX && maxZ >= o.minZ && minZ <= o.maxZ && maxY >= o.minY && minY <= o.maxY;
    }
    public boolean intersects(int x1, int z1, int x2, int z2) { return maxX >= x1 && minX <= x2 && maxZ >= z1 && minZ <= z2; }
    public boolean isInside(int x, int y, int z) { return x >= minX && x <= maxX && z >= minZ && z <= maxZ && y >= minY && y <= maxY; }
    public boolean isInside(Vec3i v) { return isInside(v.getX(), v.getY(), v.getZ()); }

    @Override public boolean equals(Object o) {
        return o instanceof BoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() { return "BoundingBox{minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "}"; }
}
