// Stand-in for Minecraft (not served): a chat text, literal or translated, with styled siblings.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.List;

public interface Component extends com.mojang.brigadier.Message, FormattedText {

    @Override
    String getString();

    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    default MutableComponent copy() { return MutableComponent.copyOf(this); }



    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }


    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
}
