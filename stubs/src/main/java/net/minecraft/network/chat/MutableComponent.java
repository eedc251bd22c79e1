// Stand-in for Minecraft (not served): a component that can be styled and appended to.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {

    private final String text, key;
    private final Object[] args;
    String fallback;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent copyOf(Component c) {
        MutableComponent m = c instanceof MutableComponent o ? new MutableComponent(o.text, o.key, o.args)
                : new MutableComponent(c.getString(), null, new Object[0]);
        if (c instanceof MutableComponent o) {
            m.fallback = o.fallback;
            m.siblings.addAll(o.siblings);
        }
        m.style = c.getStyle();
        return m;
    }

    /** The text of this part alone, without the siblings. */
    public String own() {
        if (text != null) return text;
        String fmt = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        Object[] a = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            a[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        try {
            return String.format(fmt, a);
        } catch (RuntimeException e) {
            return fmt;
        }
    }

    public String getKey() { return key; }

    public Object[] getArgs() { return args; }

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

    public MutableComponent withStyle(Style s) { style = s; return this; }

    public MutableComponent withStyle(UnaryOperator<Style> op) { style = op.apply(style); return this; }

    public MutableComponent setStyle(Style s) { style = s; return this; }

    public MutableComponent withColor(int rgb) { style = style.withColor(rgb); return this; }

    @Override public String toString() { return getString(); }

    @Override public boolean equals(Object o) {
        return o instanceof Component c && c.getString().equals(getString()) && c.getStyle().equals(style);
    }

    @Override public int hashCode() { return getString().hashCode(); }
}
