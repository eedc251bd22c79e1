// Stand-in for Minecraft (not served): the game's font, measured (6 pixels a character, narrow ones less).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {

    public final int lineHeight = 9;

    public int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += charWidth(s.charAt(i));
        return w;
    }

    public int width(Component c) { return width(c.getString()); }

    public String plainSubstrByWidth(String s, int max) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
            if (w > max) return s.substring(0, i);
        }
        return s;
    }

    private static int charWidth(char c) {
        return switch (c) {
            case ' ', 'I', 't' -> 4;
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case 'f', 'k', '<', '>', '(', ')', '{', '}', '"', '*' -> 5;
            default -> 6;
        };
    }
}
