// Stand-in for Minecraft (not served): the screen of a menu: its panel centred, its slots, its labels.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * Clicks and keys reach only the widgets here: unlike Minecraft, slots take no clicks, and neither
 * the inventory key nor the hotbar keys act on the menu.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {

    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176, imageHeight = 166;
    protected int leftPos, topPos;
    protected int titleLabelX = 8, titleLabelY = 6, inventoryLabelX = 8, inventoryLabelY;
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory inv, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatableWithFallback("container.inventory", "Inventory");
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override public T getMenu() { return menu; }
    public int getGuiLeft() { return leftPos; }
    public int getGuiTop() { return topPos; }
    public int getXSize() { return imageWidth; }
    public int getYSize() { return imageHeight; }

    protected abstract void renderBg(GuiGraphics g, float pt, int mx, int my);

    protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    /** The panel, the widgets, the slots' items, then the labels (placed from the panel's corner). */
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g, mx, my, pt);
        renderBg(g, pt, mx, my);
        super.render(g, mx, my, pt);
        hoveredSlot = null;
        g.pose().pushPose();
        g.pose().translate(leftPos, topPos, 0);
        for (Slot s : menu.slots) {
            // Only the item itself is drawn; Minecraft also draws its count and durability bar and
            // highlights the slot under the mouse.
            if (!s.getItem().isEmpty()) g.renderItem(s.getItem(), s.x, s.y);
            if (mx - leftPos >= s.x - 1 && mx - leftPos < s.x + 17 && my - topPos >= s.y - 1 && my - topPos < s.y + 17) hoveredSlot = s;
        }
        renderLabels(g, mx, my);
        g.pose().popPose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) { renderTransparentBackground(g); }

    /** The name of the item under the mouse. */
    protected void renderTooltip(GuiGraphics g, int mx, int my) {
        if (hoveredSlot != null && !hoveredSlot.getItem().isEmpty()) g.renderTooltip(font, hoveredSlot.getItem().getHoverName(), mx, my);
    }

    /** Escape closes the menu too, on both sides (the local player's close). */
    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    @Override public boolean isPauseScreen() { return false; }
}
