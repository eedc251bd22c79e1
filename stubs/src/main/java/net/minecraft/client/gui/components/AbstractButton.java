// Stand-in for Minecraft (not served): a widget pressed with a click, or Enter/Space while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {

    protected AbstractButton(int x, int y, int w, int h, Component message) { super(x, y, w, h, message); }

    public abstract void onPress();

    @Override public void onClick(double mx, double my) { onPress(); }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!active || !visible || key != 257 && key != 32 && key != 335) return false;
        onPress();
        return true;
    }

    /**
     * Draws only the label; Minecraft also draws the button's sprite behind it.
     */
    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
        var f = Minecraft.getInstance().font;
        g.drawCenteredString(f, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
