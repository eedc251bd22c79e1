// Stand-in for Minecraft (not served): the position of a 16x16 chunk.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {

    public final int x, z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos p) { this(p.getX() >> 4, p.getZ() >> 4); }

    public ChunkPos(long l) { this((int) l, (int) (l >>> 32)); }

    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public static long asLong(BlockPos p) { return asLong(p.getX() >> 4, p.getZ() >> 4); }

    public long toLong() { return asLong(x, z); }

    public static int getX(long l) { return (int) l; }
    public static int getZ(long l) { return (int) (l >>> 32); }

    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int getMaxBlockZ() { return (z << 4) + 15; }
    public int getMiddleBlockX() { return (x << 4) + 8; }
    public int getMiddleBlockZ() { return (z << 4) + 8; }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }
    /**
     * Hashes the packed long in this stub, unlike Minecraft's own mix of x and z, so hashed sets
     * may iterate in another order.
     */
    @Override public int hashCode() { return Long.hashCode(toLong()); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
