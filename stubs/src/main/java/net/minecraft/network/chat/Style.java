// Stand-in for Minecraft (not served): the style of a component (colour, formats, click and hover events).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.Objects;

public final class Style {

    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    /**
     * Always null here, since no method sets it, unlike Minecraft's Style, which has withInsertion
     * and also keeps a font, missing here.
     */
    private final String insertion;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
                  ClickEvent clickEvent, HoverEvent hoverEvent, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
    }

    public TextColor getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isItalic() { return italic == Boolean.TRUE; }
    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }
    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }
    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withColor(ChatFormatting f) { return withColor(f == null ? null : TextColor.fromLegacyFormat(f)); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withBold(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withItalic(Boolean b) { return new Style(color, bold, b, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withUnderlined(Boolean b) { return new Style(color, bold, italic, b, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withStrikethrough(Boolean b) { return new Style(color, bold, italic, underlined, b, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withObfuscated(Boolean b) { return new Style(color, bold, italic, underlined, strikethrough, b, clickEvent, hoverEvent, insertion); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, insertion); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, insertion); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    public Style applyFormats(ChatFormatting... fs) {
        Style s = this;
        for (ChatFormatting f : fs) s = s.applyFormat(f);
        return s;
    }

    /** This style, its unset parts taken from the parent. */
    public Style applyTo(Style p) {
        return new Style(color != null ? color : p.color, bold != null ? bold : p.bold, italic != null ? italic : p.italic,
                underlined != null ? underlined : p.underlined, strikethrough != null ? strikethrough : p.strikethrough,
                obfuscated != null ? obfuscated : p.obfuscated, clickEvent != null ? clickEvent : p.clickEvent,
                hoverEvent != null ? hoverEvent : p.hoverEvent, insertion != null ? insertion : p.insertion);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough)
                && Objects.equals(obfuscated, s.obfuscated) && Objects.equals(clickEvent, s.clickEvent)
                && Objects.equals(hoverEvent, s.hoverEvent) && Objects.equals(insertion, s.insertion);
    }

    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }

    @Override public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", click=" + clickEvent + ", hover=" + hoverEvent + "}";
    }
}
