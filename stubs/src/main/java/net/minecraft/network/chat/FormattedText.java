// Stand-in for Minecraft (not served): a text that may carry styles.
package net.minecraft.network.chat;

public interface FormattedText {

    FormattedText EMPTY = () -> "";

    String getString();

    static FormattedText of(String text) { return () -> text; }
}
