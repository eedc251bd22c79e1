// Stand-in for Minecraft (not served): length-prefixed UTF-8 strings over a netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class Utf8String {
    private Utf8String() {}

    public static String read(ByteBuf b, int max) {
        int n = VarInt.read(b);
        if (n > max * 3) throw new IllegalArgumentException("String too long: " + n + " bytes > " + max * 3);
        byte[] bytes = new byte[n];
        b.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalArgumentException("String too long: " + s.length() + " > " + max);
        return s;
    }

    public static void write(ByteBuf b, CharSequence s, int max) {
        // Only chars are checked. Minecraft also caps the encoded bytes at three per allowed char
        // and throws EncoderException.
        if (s.length() > max) throw new IllegalArgumentException("String too long: " + s.length() + " > " + max);
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        VarInt.write(b, bytes.length);
        b.writeBytes(bytes);
    }
}
