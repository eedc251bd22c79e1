// Stand-in for Minecraft (not served): the HUD, drawn as a stack of layers.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics g, DeltaTracker dt);
    }
}
