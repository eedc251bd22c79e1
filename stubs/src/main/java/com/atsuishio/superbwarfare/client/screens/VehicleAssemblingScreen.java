// Stand-in for Superb Warfare (not served): the assembling table's screen: the recipes by category, the selected one.
package com.atsuishio.superbwarfare.client.screens;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import com.atsuishio.superbwarfare.inventory.menu.VehicleAssemblingMenu;
import com.atsuishio.superbwarfare.recipe.vehicle.VehicleAssemblingRecipe;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.RecipeHolder;

public class VehicleAssemblingScreen extends AbstractContainerScreen<VehicleAssemblingMenu> {
    private final Map<VehicleAssemblingRecipe.Category, List<ResourceLocation>> recipes =
            new EnumMap<>(VehicleAssemblingRecipe.Category.class);

    public VehicleAssemblingScreen(VehicleAssemblingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        initRecipes();
    }

    /** The vehicle recipes known to the client, by category. */
    private void initRecipes() {
        recipes.clear();
        if (minecraft == null || minecraft.level == null) return;
        for (RecipeHolder<?> h : minecraft.level.getRecipeManager().getRecipes()) {
            if (h.value() instanceof VehicleAssemblingRecipe r) recipes.computeIfAbsent(r.category, c -> new ArrayList<>()).add(h.id());
        }
    }

    public VehicleAssemblingRecipe getCurrentRecipe() {
        ResourceLocation id = menu.getSelectedRecipe();
        return id == null || minecraft == null || minecraft.level == null ? null
                : menu.getRecipeById(id, minecraft.level.getRecipeManager());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int y = topPos + 18;
        for (var e : recipes.entrySet()) {
            for (ResourceLocation id : e.getValue()) {
                g.drawString(font, (id.equals(menu.getSelectedRecipe()) ? "> " : "") + e.getKey().typeName + ": " + id,
                        leftPos + 8, y, 0xFFFFFF);
                y += 10;
            }
        }
    }

    @Override protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) { }
}
