// Stand-in for Minecraft (not served): the screen of a chest menu (its rows of slots, then the inventory).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageHeight = 114 + menu.getRowCount() * 18;
        inventoryLabelY = imageHeight - 94;
    }

    /**
     * Draws no chest texture, unlike Minecraft.
     */
    @Override protected void renderBg(GuiGraphics g, float pt, int mx, int my) { }
}
