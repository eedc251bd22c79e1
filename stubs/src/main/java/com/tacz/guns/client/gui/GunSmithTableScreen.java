// Stand-in for TaCZ (not served): the gun smith table's screen: TaCZ's recipes by tab (the first folder of their id).
package com.tacz.guns.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.tacz.guns.inventory.GunSmithTableMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.RecipeHolder;

public class GunSmithTableScreen extends AbstractContainerScreen<GunSmithTableMenu> {
    private final Map<String, List<ResourceLocation>> recipes = new LinkedHashMap<>();

    public GunSmithTableScreen(GunSmithTableMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }

    @Override
    protected void init() {
        super.init();
        classifyRecipes();
    }

    private void classifyRecipes() {
        recipes.clear();
        if (minecraft == null || minecraft.level == null) return;
        for (RecipeHolder<?> h : minecraft.level.getRecipeManager().getRecipes()) {
            if (!h.id().getNamespace().equals("tacz")) continue;
            String tab = h.id().getPath().contains("/") ? h.id().getPath().substring(0, h.id().getPath().indexOf('/')) : "misc";
            recipes.computeIfAbsent(tab, t -> new ArrayList<>()).add(h.id());
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int y = topPos + 18;
        for (var e : recipes.entrySet()) {
            g.drawString(font, e.getKey() + ": " + e.getValue().size(), leftPos + 8, y, 0xFFFFFF);
            y += 10;
        }
    }

    @Override protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) { }
}
