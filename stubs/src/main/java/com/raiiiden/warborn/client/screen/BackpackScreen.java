// Stand-in for Warborn (not served): the backpack's screen.
package com.raiiiden.warborn.client.screen;

import com.raiiiden.warborn.common.menu.BackpackMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class BackpackScreen extends AbstractContainerScreen<BackpackMenu> {
    public BackpackScreen(BackpackMenu menu, Inventory inv, Component title) { super(menu, inv, title); }

    @Override protected void renderBg(GuiGraphics g, float pt, int mx, int my) { }
}
