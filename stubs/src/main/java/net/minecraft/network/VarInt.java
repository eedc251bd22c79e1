// Stand-in for Minecraft (not served): variable-length integers over a netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarInt {
    private VarInt() {}

    /**
     * Reads up to ten bytes and truncates, unlike Minecraft, which rejects over five.
     */
    public static int read(ByteBuf b) { return (int) VarLong.read(b); }

    public static ByteBuf write(ByteBuf b, int v) { return VarLong.write(b, v & 0xFFFFFFFFL); }
}
