// Stand-in for Minecraft (not served): a chat text, literal or translated, with styled siblings.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

import java.util.List;

public interface Component extends com.mojang.brigadier.Message, FormattedText {

    @Override
    String getString();

    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    default MutableComponent copy() { return MutableComponent.copyOf(this); }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static Component nullToEmpty(String text) { return text != null ? literal(text) : empty(); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
}
