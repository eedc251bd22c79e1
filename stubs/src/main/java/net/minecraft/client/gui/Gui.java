// Stand-in for Minecraft (not served): the HUD and its ordered layers.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.List;

public class Gui {

    private record Entry(ResourceLocation id, LayeredDraw.Layer layer) { }

    private final List<Entry> layers = new ArrayList<>();
    private PlayerTabOverlay tabList;

    public PlayerTabOverlay getTabList() {
        if (tabList == null) tabList = new PlayerTabOverlay(Minecraft.getInstance(), this);
        return tabList;
    }

    /** Adds a layer above (+1) or below (0) {@code other}, or at the top/bottom when other is null or unknown. */
    public void add(ResourceLocation other, int above, ResourceLocation id, LayeredDraw.Layer layer) {
        int at = above > 0 ? layers.size() : 0;
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).id.equals(other)) at = i + above;
        layers.add(at, new Entry(id, layer));
    }

    /** The layers, then the tab list (as while its key is held). */
    public void render(GuiGraphics g, DeltaTracker dt) {
        for (Entry e : layers) e.layer.render(g, dt);
        getTabList().render(g, g.guiWidth());
    }
}
