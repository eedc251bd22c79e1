// Stand-in for Superb Warfare (not served): the assembling table's screen: the recipes by category, the selected one.
package com.atsuishio.superbwarfare.client.screens;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import com.atsuishio.superbwarfare.inventory.menu.VehicleAssemblingMenu;
import com.atsuishio.superbwarfare.recipe.vehicle.VehicleAssemblingRecipe;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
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

    /** A button per recipe (its id's path) selects it; "Assemble" asks the server to assemble the selected one. */
    @Override
    protected void init() {
        super.init();
        initRecipes();
        int y = topPos + 18;
        for (List<ResourceLocation> ids : recipes.values())
            for (ResourceLocation id : ids) {
                addRenderableWidget(Button.builder(Component.literal(id.getPath()), b -> menu.setSelectedRecipe(id)).bounds(leftPos - 90, y, 80, 12).build());
                y += 14;
            }
        addRenderableWidget(Button.builder(Component.literal("Assemble"), b -> assemble()).bounds(leftPos + 8, topPos + 140, 80, 16).build());
    }

    /** SBW's message to the server: the server's player assembles the selected recipe with its open menu. */
    private void assemble() {
        ResourceLocation id = menu.getSelectedRecipe();
        if (id == null || minecraft.player == null) return;
        ServerPlayer p = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayer(minecraft.player.getUUID());
        if (p != null && p.containerMenu instanceof VehicleAssemblingMenu m) m.assembleVehicle(id, p);
    }

    /** The vehicle recipes known to the client (the server's: the host is the integrated server), by category. */
    private void initRecipes() {
        recipes.clear();
        for (RecipeHolder<?> h : menu.getPlayer().level().getRecipeManager().getRecipes()) {
            if (h.value() instanceof VehicleAssemblingRecipe r) recipes.computeIfAbsent(r.category, c -> new ArrayList<>()).add(h.id());
        }
    }

    public VehicleAssemblingRecipe getCurrentRecipe() {
        ResourceLocation id = menu.getSelectedRecipe();
        return id == null ? null : menu.getRecipeById(id, menu.getPlayer().level().getRecipeManager());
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
