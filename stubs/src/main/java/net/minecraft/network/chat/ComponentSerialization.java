// Stand-in for Minecraft (not served): sends components over the network (contents, style, siblings).
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    /**
     * Only the contents, the color and five format flags are written, and non-component args
     * become literal text. Minecraft sends the whole component, click, hover and font included, as
     * NBT.
     */
    private static void write(RegistryFriendlyByteBuf b, Component c) {
        if (c.getContents() instanceof TranslatableContents t) {
            b.writeBoolean(true);
            b.writeUtf(t.getKey());
            b.writeBoolean(t.getFallback() != null);
            if (t.getFallback() != null) b.writeUtf(t.getFallback());
            b.writeVarInt(t.getArgs().length);
            for (Object a : t.getArgs()) write(b, a instanceof Component ac ? ac : Component.literal(String.valueOf(a)));
        } else {
            b.writeBoolean(false);
            b.writeUtf(c.getContents().resolve());
        }
        Style s = c.getStyle();
        b.writeInt(s.getColor() == null ? -1 : s.getColor().getValue());
        b.writeByte((s.isBold() ? 1 : 0) | (s.isItalic() ? 2 : 0) | (s.isUnderlined() ? 4 : 0) | (s.isStrikethrough() ? 8 : 0) | (s.isObfuscated() ? 16 : 0));
        b.writeVarInt(c.getSiblings().size());
        for (Component sib : c.getSiblings()) write(b, sib);
    }

    private static Component read(RegistryFriendlyByteBuf b) {
        MutableComponent c;
        if (b.readBoolean()) {
            String key = b.readUtf();
            String fallback = b.readBoolean() ? b.readUtf() : null;
            Object[] args = new Object[b.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = read(b);
            c = Component.translatableWithFallback(key, fallback, args);
        } else c = Component.literal(b.readUtf());
        int color = b.readInt();
        int f = b.readByte();
        Style s = Style.EMPTY;
        if (color != -1) s = s.withColor(color);
        if ((f & 1) != 0) s = s.withBold(true);
        if ((f & 2) != 0) s = s.withItalic(true);
        if ((f & 4) != 0) s = s.withUnderlined(true);
        if ((f & 8) != 0) s = s.withStrikethrough(true);
        if ((f & 16) != 0) s = s.withObfuscated(true);
        c.setStyle(s);
        for (int i = b.readVarInt(); i > 0; i--) c.append(read(b));
        return c;
    }
}
