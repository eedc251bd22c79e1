// Stand-in for Minecraft (not served): draws a player's face from their skin (nothing is drawn).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerFaceRenderer {
    public static void draw(GuiGraphics g, PlayerSkin skin, int x, int y, int size) { }
}
