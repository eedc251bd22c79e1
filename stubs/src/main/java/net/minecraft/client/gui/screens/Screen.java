// Stand-in for Minecraft (not served): a screen with its widgets.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public abstract class Screen implements Renderable, GuiEventListener {

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    public final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft mc, int width, int height) {
        this.minecraft = mc;
        this.font = mc.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() { }

    public void tick() { }

    public void removed() { }

    public void onClose() { minecraft.setScreen(null); }

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    public List<? extends GuiEventListener> children() { return children; }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T w) {
        renderables.add(w);
        children.add(w);
        return w;
    }

    protected <T extends GuiEventListener> T addWidget(T w) { children.add(w); return w; }

    protected <T extends Renderable> T addRenderableOnly(T r) { renderables.add(r); return r; }

    protected void removeWidget(GuiEventListener w) {
        children.remove(w);
        if (w instanceof Renderable r) renderables.remove(r);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g, mx, my, pt);
        for (Renderable r : new ArrayList<>(renderables)) r.render(g, mx, my, pt);
    }

    public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        for (GuiEventListener l : new ArrayList<>(children)) if (l.mouseClicked(mx, my, button)) return true;
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        for (GuiEventListener l : new ArrayList<>(children)) if (l.mouseScrolled(mx, my, dx, dy)) return true;
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return false;
    }
}
