// Stand-in for Minecraft (not served): the game's font, measured (6 pixels a character, narrow ones less),
// with its word wrap. Nothing is drawn.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

import java.util.ArrayList;
import java.util.List;

public class Font {

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public final int lineHeight = 9;

    /**
     * Counts every character with the table below in this stub, including § and its code letter;
     * Minecraft skips formatting codes and takes widths from the font's glyphs.
     */
    public int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += charWidth(s.charAt(i));
        return w;
    }

    public int width(FormattedText t) { return width(t.getString()); }

    public int width(FormattedCharSequence s) { return width(text(s)); }

    /** The characters of a formatted sequence, as a string. */
    public static String text(FormattedCharSequence s) {
        StringBuilder sb = new StringBuilder();
        s.accept((i, st, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }

    public String plainSubstrByWidth(String s, int max) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
            if (w > max) return s.substring(0, i);
        }
        return s;
    }

    /** The text cut into lines no wider than {@code max}: at line breaks, then between words (a longer word is cut). */
    public List<String> wrap(String s, int max) {
        List<String> out = new ArrayList<>();
        for (String para : s.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String tried = line.length() == 0 ? word : line + " " + word;
                if (width(tried) <= max || line.length() == 0 && width(word) <= max) {
                    line.setLength(0);
                    line.append(tried);
                    continue;
                }
                if (line.length() > 0) out.add(line.toString());
                line.setLength(0);
                while (width(word) > max && word.length() > 1) {
                    String head = plainSubstrByWidth(word, max);
                    if (head.isEmpty()) head = word.substring(0, 1);
                    out.add(head);
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            out.add(line.toString());
        }
        return out;
    }

    public List<FormattedCharSequence> split(FormattedText t, int max) {
        Style style = t instanceof net.minecraft.network.chat.Component c ? c.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String l : wrap(t.getString(), max)) out.add(FormattedCharSequence.forward(l, style));
        return out;
    }

    public int wordWrapHeight(String s, int max) { return lineHeight * wrap(s, max).size(); }

    public int wordWrapHeight(FormattedText t, int max) { return wordWrapHeight(t.getString(), max); }

    /** Draws into a world buffer: nothing is drawn; returns the x after the text. */
    public int drawInBatch(String s, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buf,
                           DisplayMode mode, int background, int light) {
        return (int) x + width(s);
    }

    public int drawInBatch(FormattedCharSequence s, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buf, DisplayMode mode, int background, int light) {
        return drawInBatch(text(s), x, y, color, shadow, pose, buf, mode, background, light);
    }

    /**
     * Fixed widths in this stub, the same for any style; Minecraft takes them from the font's
     * glyphs, with bold text one pixel wider a character.
     */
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
