// Stand-in for Minecraft (not served): a chat text, literal or translated, with styled siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends com.mojang.brigadier.Message {

    @Override
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    default MutableComponent copy() { return MutableComponent.copyOf(this); }

    default MutableComponent plainCopy() { return MutableComponent.copyOf(this); }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        MutableComponent c = new MutableComponent(null, key, args);
        c.fallback = fallback;
        return c;
    }
}
