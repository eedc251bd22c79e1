// Stand-in for Minecraft (not served): variable-length longs over a netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarLong {
    private VarLong() {}

    public static long read(ByteBuf b) {
        long v = 0;
        int shift = 0;
        byte x;
        do {
            x = b.readByte();
            v |= (long) (x & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new IllegalArgumentException("VarLong too big");
        } while ((x & 0x80) != 0);
        return v;
    }

    public static ByteBuf write(ByteBuf b, long v) {
        while ((v & ~0x7FL) != 0) {
            b.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        b.writeByte((int) v);
        return b;
    }
}
