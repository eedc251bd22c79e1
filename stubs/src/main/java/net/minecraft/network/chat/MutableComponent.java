// Stand-in for Minecraft (not served): a component that can be styled and appended to.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {

    private final ComponentContents contents;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents); }

    static MutableComponent copyOf(Component c) {
        MutableComponent m = new MutableComponent(c.getContents());
        m.siblings.addAll(c.getSiblings());
        m.style = c.getStyle();
        return m;
    }

    /** The text of this part alone, without the siblings. */
    public String own() { return contents.resolve(); }

    @Override public ComponentContents getContents() { return contents; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(own());
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override public Style getStyle() { return style; }

    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent append(Component c) { siblings.add(c); return this; }

    public MutableComponent append(String s) { return append(Component.literal(s)); }

    public MutableComponent withStyle(ChatFormatting... f) { style = style.applyFormats(f); return this; }

    public MutableComponent withStyle(ChatFormatting f) { style = style.applyFormat(f); return this; }

    public MutableComponent withStyle(Style s) { style = s.applyTo(style); return this; }

    public MutableComponent withStyle(UnaryOperator<Style> op) { style = op.apply(style); return this; }

    public MutableComponent setStyle(Style s) { style = s; return this; }

    public MutableComponent withColor(int rgb) { style = style.withColor(rgb); return this; }

    /**
     * Gives the plain text, unlike Minecraft, whose toString shows contents, style and siblings.
     */
    @Override public String toString() { return getString(); }

    @Override public boolean equals(Object o) {
        return o instanceof Component c && c.getContents().equals(contents) && c.getStyle().equals(style) && c.getSiblings().equals(siblings);
    }

    @Override public int hashCode() { return java.util.Objects.hash(contents, style, siblings); }
}
