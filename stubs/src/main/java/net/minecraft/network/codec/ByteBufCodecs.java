// Stand-in for Minecraft (not served): the basic codecs over a netty buffer.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

public interface ByteBufCodecs {

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((b, v) -> net.minecraft.network.VarInt.write(b, v), net.minecraft.network.VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((b, v) -> net.minecraft.network.VarLong.write(b, v), net.minecraft.network.VarLong::read);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    static StreamCodec<ByteBuf, String> stringUtf8(int max) {
        return StreamCodec.of((b, s) -> net.minecraft.network.Utf8String.write(b, s, max), b -> net.minecraft.network.Utf8String.read(b, max));
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return codec -> StreamCodec.of((b, l) -> {
            // Throws IllegalArgumentException on both sides, unlike Minecraft, which throws
            // netty's EncoderException and DecoderException.
            if (l.size() > max) throw new IllegalArgumentException("List too big: " + l.size() + " > " + max);
            net.minecraft.network.VarInt.write(b, l.size());
            for (V v : l) codec.encode(b, v);
        }, b -> {
            int n = net.minecraft.network.VarInt.read(b);
            if (n > max) throw new IllegalArgumentException("List too big: " + n + " > " + max);
            List<V> l = new ArrayList<>(n);
            for (int i = 0; i < n; i++) l.add(codec.decode(b));
            return l;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }
}
