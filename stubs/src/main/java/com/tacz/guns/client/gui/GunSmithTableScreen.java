// Stand-in for TaCZ (not served): the gun smith table's screen: TaCZ's recipes by tab (the first folder of their id), a
// button per recipe that crafts it.
package com.tacz.guns.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.tacz.guns.inventory.GunSmithTableMenu;
import com.tacz.guns.network.CraftMessage;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class GunSmithTableScreen extends AbstractContainerScreen<GunSmithTableMenu> {
    private final Map<String, List<ResourceLocation>> recipes = new LinkedHashMap<>();

    public GunSmithTableScreen(GunSmithTableMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }

    @Override
    protected void init() {
        super.init();
        classifyRecipes();
        int y = topPos + 18;
        for (List<ResourceLocation> ids : recipes.values())
            for (ResourceLocation id : ids) {
                addRenderableWidget(Button.builder(Component.literal(id.getPath().substring(id.getPath().lastIndexOf('/') + 1)), b -> craft(id))
                        .bounds(leftPos - 90, y, 80, 12).build());
                y += 14;
            }
    }

    /** TaCZ's craft message to the server (the host is the integrated server). */
    private void craft(ResourceLocation id) {
        if (minecraft.player == null) return;
        // TaCZ sends this craft request to the server as a network packet; this stub instead finds
        // the player on the server running in the same process and calls the handler directly.
        ServerPlayer p = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayer(minecraft.player.getUUID());
        if (p != null) CraftMessage.handle(id, p);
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
