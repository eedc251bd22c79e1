// Stand-in for Minecraft (not served): the style of a component (colour, bold, italic).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold, boolean italic) {

    public static final Style EMPTY = new Style(null, false, false);

    public Style applyFormats(ChatFormatting... fs) {
        Style s = this;
        for (ChatFormatting f : fs) s = s.applyFormat(f);
        return s;
    }

    public Style applyFormat(ChatFormatting f) {
        if (f == ChatFormatting.BOLD) return new Style(color, true, italic);
        if (f == ChatFormatting.ITALIC) return new Style(color, bold, true);
        if (f == ChatFormatting.RESET) return EMPTY;
        return f.getColor() != null ? new Style(f.getColor(), bold, italic) : this;
    }

    public Style withColor(int rgb) { return new Style(rgb, bold, italic); }

    public Style withColor(ChatFormatting f) { return applyFormat(f); }

    public Style withBold(Boolean b) { return new Style(color, Boolean.TRUE.equals(b), italic); }

    public Style withItalic(Boolean b) { return new Style(color, bold, Boolean.TRUE.equals(b)); }

    public boolean isBold() { return bold; }

    public boolean isItalic() { return italic; }
}
