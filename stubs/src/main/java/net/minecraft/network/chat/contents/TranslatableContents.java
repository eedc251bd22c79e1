// Stand-in for Minecraft (not served): a translated text's contents: its key, fallback and arguments.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

import java.util.Arrays;
import java.util.Objects;

public class TranslatableContents implements ComponentContents {

    private final String key, fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    @Override public String resolve() {
        String fmt = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        Object[] a = new Object[args.length];
        for (int i = 0; i < args.length; i++) a[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        try {
            // String.format takes any specifier here; Minecraft parses only %s, %1$s forms and %%
            // itself.
            return String.format(fmt, a);
        } catch (RuntimeException e) {
            return fmt;
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }
    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
