/*
 * Builds the chat components this mod sends to players. ok, info and error put a gold "[Pax] "
 * prefix before the text, shown in green, gray or red. colored tints bare text with any RGB value,
 * and send delivers a finished component to one player as a system message.
 */
package fr.beltavan.territoires.util;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;

/** Mise en forme cohérente des messages (chat + UI). */
public final class Msg {
    private Msg() {}

    /**
     * A new prefix is built on each call because append changes the component it is called on, so
     * one shared instance would keep growing.
     */
    private static MutableComponent prefix() {
        return Component.literal("[Pax] ").withStyle((UnaryOperator<Style>) s -> s.withColor(TextColor.fromRgb(0xD9B85C)));
    }

    public static Component ok(String text) {
        return prefix().append(Component.literal(text).withStyle(ChatFormatting.GREEN));
    }

    public static Component info(String text) {
        return prefix().append(Component.literal(text).withStyle(ChatFormatting.GRAY));
    }

    public static Component error(String text) {
        return prefix().append(Component.literal(text).withStyle(ChatFormatting.RED));
    }

    /**
     * Unlike ok, info and error, this adds no prefix, so the result can be appended inside an
     * already prefixed message.
     */
    public static Component colored(String text, int rgb) {
        return Component.literal(text).withStyle((UnaryOperator<Style>) s -> s.withColor(TextColor.fromRgb(rgb)));
    }

    public static void send(ServerPlayer p, Component c) {
        p.sendSystemMessage(c);
    }
}
