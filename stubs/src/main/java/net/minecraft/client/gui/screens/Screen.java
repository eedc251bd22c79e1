// Stand-in for Minecraft (not served): a screen with its widgets; the focused one takes the keys.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.util.ArrayList;
import java.util.List;

public abstract class Screen implements Renderable, GuiEventListener {

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    public final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public Minecraft getMinecraft() { return minecraft; }

    public final void init(Minecraft mc, int width, int height) {
        this.minecraft = mc;
        this.font = mc.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() { }

    public void resize(Minecraft mc, int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    public void tick() { }

    public void removed() { }

    public void onClose() { minecraft.setScreen(null); }

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    /**
     * Always false in this stub, unlike Minecraft, which checks whether either Shift key is held.
     */
    public static boolean hasShiftDown() { return false; }

    public List<? extends GuiEventListener> children() { return children; }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener l) {
        if (focused == l) return;
        if (focused != null) focused.setFocused(false);
        if (l != null) l.setFocused(true);
        focused = l;
    }

    protected void setInitialFocus(GuiEventListener l) { setFocused(l); }


    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T w) {
        renderables.add(w);
        children.add(w);
        return w;
    }




    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    protected void clearFocus() { setFocused(null); }

    /** Drops the widgets and builds them again with {@link #init()}; mods add theirs after (ScreenEvent.Init.Post). */
    protected void rebuildWidgets() {
        clearWidgets();
        clearFocus();
        init();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addEventWidget));
    }

    private void addEventWidget(GuiEventListener l) {
        if (l instanceof Renderable r) renderables.add(r);
        children.add(l);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g, mx, my, pt);
        for (Renderable r : new ArrayList<>(renderables)) r.render(g, mx, my, pt);
    }

    /**
     * Draws nothing in this stub, where Minecraft's draws the menu background behind the screen.
     */
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }

    /**
     * A flat fill of one colour, where Minecraft's fills a vertical gradient of two.
     */
    public void renderTransparentBackground(GuiGraphics g) { g.fill(0, 0, width, height, 0xC0101010); }

    /** The first widget that takes the click gets the focus. */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        for (GuiEventListener l : new ArrayList<>(children))
            if (l.mouseClicked(mx, my, button)) {
                setFocused(l);
                if (button == 0) dragging = true;
                return true;
            }
        return false;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        dragging = false;
        for (GuiEventListener l : new ArrayList<>(children))
            if (l.isMouseOver(mx, my) && l.mouseReleased(mx, my, button)) return true;
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Offers the scroll to each widget in turn, wherever the mouse is, unlike Minecraft, which
        // gives it only to the widget under the mouse.
        for (GuiEventListener l : new ArrayList<>(children)) if (l.mouseScrolled(mx, my, dx, dy)) return true;
        return false;
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Besides Escape, Minecraft's screen moves the focus with Tab and the arrow keys; this
        // stub gives every other key to the focused widget only.
        if (key == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char c, int mods) { return focused != null && focused.charTyped(c, mods); }
}
