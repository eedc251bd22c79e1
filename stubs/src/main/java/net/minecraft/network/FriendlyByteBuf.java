// Stand-in for Minecraft (not served): a netty buffer with Minecraft's read/write helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {

    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public FriendlyByteBuf writeVarInt(int v) { VarInt.write(this, v); return this; }
    public int readVarInt() { return VarInt.read(this); }
    public FriendlyByteBuf writeVarLong(long v) { VarLong.write(this, v); return this; }
    public long readVarLong() { return VarLong.read(this); }

    public FriendlyByteBuf writeVarIntArray(int[] a) { writeVarInt(a.length); for (int v : a) writeVarInt(v); return this; }
    public int[] readVarIntArray() {
        // No length limit applies here. Minecraft rejects a length larger than the readable bytes
        // before it allocates.
        int[] a = new int[readVarInt()];
        for (int i = 0; i < a.length; i++) a[i] = readVarInt();
        return a;
    }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, 32767); }
    public FriendlyByteBuf writeUtf(String s, int max) { Utf8String.write(this, s, max); return this; }
    public String readUtf() { return readUtf(32767); }
    public String readUtf(int max) { return Utf8String.read(this, max); }

    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeEnum(Enum<?> e) { return writeVarInt(e.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> c) { return c.getEnumConstants()[readVarInt()]; }

    public <T> void writeCollection(Collection<T> c, StreamEncoder<? super FriendlyByteBuf, T> enc) {
        writeVarInt(c.size());
        for (T t : c) enc.encode(this, t);
    }

    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> dec) {
        int n = readVarInt();
        List<T> l = new ArrayList<>(n);
        for (int i = 0; i < n; i++) l.add(dec.decode(this));
        return l;
    }
}
