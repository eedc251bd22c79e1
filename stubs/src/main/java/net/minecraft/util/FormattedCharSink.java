// Stand-in for Minecraft (not served): receives the characters of a formatted text one by one.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
