// Stand-in for Minecraft (not served): where a widget tells the narrator what it is (nothing is spoken).
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);

    enum NarratedElementType { TITLE, POSITION, HINT, USAGE }
}
