/*
 * Draws the wallet container screen entirely from filled rectangles, with no background texture: a
 * raised grey panel, a tinted row of six note slots, then three inventory rows and the hotbar.
 * Only the frames are painted here, and the items come from the WalletMenu slots. The title row
 * also shows the summed value of the menu's first six slots, right-aligned.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.registry.WalletMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Vue simple du portefeuille : les 6 coupures et, dessous, l'inventaire du joueur. */
public class WalletScreen extends AbstractContainerScreen<WalletMenu> {

    public WalletScreen(WalletMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth  = 176;
        this.imageHeight = 133;
        // 133 − 94 = 39, which puts the inventory label just above the first inventory row drawn
        // at y + 50.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    /** Panneau en relief (bord noir, reflets clairs et ombres). */
    private static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // The two black rectangles are each inset by one pixel on a different axis, so the four
        // corner pixels stay unpainted and the border looks rounded; later fills paint over
        // earlier ones, so this order matters.
        g.fill(x + 1, y,     x + w - 1, y + h,     0xFF000000);
        g.fill(x,     y + 1, x + w,     y + h - 1, 0xFF000000);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFC6C6C6);
        g.fill(x + 1, y + 1, x + w - 2, y + 3,     0xFFFFFFFF);
        g.fill(x + 1, y + 1, x + 3,     y + h - 2, 0xFFFFFFFF);
        g.fill(x + 3, y + h - 3, x + w - 1, y + h - 1, 0xFF555555);
        g.fill(x + w - 3, y + 3, x + w - 1, y + h - 1, 0xFF555555);
    }

    private static void slot(GuiGraphics g, int x, int y, int fill) {
        g.fill(x, y, x + 18, y + 18, 0xFF8B8B8B);
        g.fill(x, y, x + 17, y + 1, 0xFF373737);
        g.fill(x, y, x + 1, y + 17, 0xFF373737);
        g.fill(x + 1, y + 17, x + 18, y + 18, 0xFFFFFFFF);
        g.fill(x + 17, y + 1, x + 18, y + 18, 0xFFFFFFFF);
        if (fill != 0) g.fill(x + 1, y + 1, x + 17, y + 17, fill);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = this.leftPos, y = this.topPos;
        panel(g, x, y, this.imageWidth, this.imageHeight);
        // Rangée des 6 coupures (teintée).
        for (int i = 0; i < 6; i++) slot(g, x + 34 + 18 * i, y + 19, 0xFF9C8457);
        // Inventaire joueur + hotbar.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) slot(g, x + 7 + 18 * c, y + 50 + 18 * r, 0);
        // The hotbar sits at y + 108, four pixels below the last inventory row (86 + 18 = 104).
        // The note row spans x + 34 to x + 142, which centres it in the 176-wide panel.
        for (int c = 0; c < 9; c++) slot(g, x + 7 + 18 * c, y + 108, 0);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        int total = 0;
        // Sums Money.noteValue over slots 0 to 5, the tinted note row. The formatted total is then
        // right-aligned eight pixels from the panel's right edge.
        for (int i = 0; i < 6; i++) total += Money.noteValue(this.menu.getSlot(i).getItem());
        g.drawString(this.font, L.tr("Porte-monnaie"), this.titleLabelX, this.titleLabelY, 0xFF404040, false);
        String v = Money.fmt(total);
        g.drawString(this.font, L.tr(v), this.imageWidth - 8 - this.font.width(L.tr(v)), this.titleLabelY, 0xFF7A5A10, false);
        g.drawString(this.font, L.tr(this.playerInventoryTitle), this.inventoryLabelX, this.inventoryLabelY, 0xFF404040, false);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        this.renderTooltip(g, mx, my);
    }
}
