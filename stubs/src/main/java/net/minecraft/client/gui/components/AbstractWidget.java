// Stand-in for Minecraft (not served): a widget with a place, a size and a label.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {

    protected int width, height;
    private int x, y;
    private Component message;
    public boolean active = true, visible = true;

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
    public void setPosition(int a, int b) { x = a; y = b; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int w) { width = w; }
    public Component getMessage() { return message; }
    public void setMessage(Component c) { message = c; }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        if (visible) renderWidget(g, mx, my, pt);
    }

    protected abstract void renderWidget(GuiGraphics g, int mx, int my, float pt);

    public void onClick(double mx, double my) { }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return active && visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!isMouseOver(mx, my)) return false;
        onClick(mx, my);
        return true;
    }
}
