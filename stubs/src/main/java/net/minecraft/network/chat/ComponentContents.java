// Stand-in for Minecraft (not served): what a component holds (a literal text, a translation key...).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text of this content alone, in the selected language. */
    String resolve();
}
