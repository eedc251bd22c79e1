// Stand-in for Minecraft (not served): a widget with a place, a size, a label and a tooltip.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {

    protected int width, height;
    private int x, y;
    private Component message;
    public boolean active = true, visible = true;
    protected boolean isHovered;
    private boolean focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int v) { x = v; }
    public void setY(int v) { y = v; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int w) { width = w; }
    public Component getMessage() { return message; }
    public void setMessage(Component c) { message = c; }
    public void setTooltip(Tooltip t) { tooltip = t; }
    public boolean isActive() { return visible && active; }
    public boolean isHovered() { return isHovered; }
    public boolean isHoveredOrFocused() { return isHovered || focused; }
    @Override public void setFocused(boolean f) { focused = f; }
    @Override public boolean isFocused() { return focused; }

    /** Draws the widget; its tooltip shows while the mouse is over it. */
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        if (!visible) return;
        isHovered = mx >= x && my >= y && mx < x + width && my < y + height;
        renderWidget(g, mx, my, pt);
        // The tooltip is drawn at once at the mouse; Minecraft positions it on screen through its
        // own tooltip handling.
        if (isHovered && tooltip != null) g.renderTooltip(Minecraft.getInstance().font, tooltip.message(), mx, my);
    }

    protected abstract void renderWidget(GuiGraphics g, int mx, int my, float pt);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    /**
     * Adds only the title; Minecraft also adds a usage hint while the widget is active.
     */
    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        output.add(NarrationElementOutput.NarratedElementType.TITLE, message);
    }

    public void onClick(double mx, double my) { }

    public void onRelease(double mx, double my) { }

    protected void onDrag(double mx, double my, double dx, double dy) { }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return active && visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Plays no click sound, unlike Minecraft, which plays one before calling onClick.
        if (button != 0 || !isMouseOver(mx, my)) return false;
        onClick(mx, my);
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (button != 0) return false;
        onRelease(mx, my);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (button != 0) return false;
        onDrag(mx, my, dx, dy);
        return true;
    }
}
