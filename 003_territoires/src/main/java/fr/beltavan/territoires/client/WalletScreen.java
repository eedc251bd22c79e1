/*
 * Draws the wallet container screen entirely with solid fills: a bevelled grey panel, a row of six
 * tinted note slots, and the usual three-row inventory grid plus hotbar beneath. The labels show
 * the screen title and, right-aligned on the same line, the summed value of whatever sits in menu
 * slots 0 to 5, formatted by Money.fmt. That total is recomputed on every frame, so it follows
 * slot changes immediately.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.registry.WalletMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Écran du porte-monnaie (6 emplacements à billets + inventaire joueur). */
public class WalletScreen extends AbstractContainerScreen<WalletMenu> {
    public WalletScreen(WalletMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 133;
        // 133 − 94 = 39, which puts the inventory caption between the note row (ending at 19 + 18
        // = 37) and the grid starting at 50.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    private static final int BG = 0xFFC6C6C6;
    private static final int SHADOW = 0xFF000000;
    private static final int HI = 0xFFFFFFFF;
    private static final int LO = 0xFF555555;

    /**
     * Two offset black fills give a border with its corner pixels left out. The grey body goes on
     * top, then a 2 px white highlight on the top and left and a 2 px dark band on the bottom and
     * right.
     */
    private static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x + 1, y, x + w - 1, y + h, SHADOW);
        g.fill(x, y + 1, x + w, y + h - 1, SHADOW);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, BG);
        g.fill(x + 1, y + 1, x + w - 2, y + 3, HI);
        g.fill(x + 1, y + 1, x + 3, y + h - 2, HI);
        g.fill(x + 3, y + h - 3, x + w - 1, y + h - 1, LO);
        g.fill(x + w - 3, y + 3, x + w - 1, y + h - 1, LO);
    }

    /**
     * A fill of 0 keeps the plain grey slot; any other colour tints the 16×16 interior inside the
     * edges.
     */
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
        panel(g, x, y, imageWidth, imageHeight);
        // 34 + 6 × 18 = 142, leaving a 34 px margin on each side of the 176 px panel, so the note
        // row is centred.
        for (int i = 0; i < 6; i++) slot(g, x + 34 + i * 18, y + 19, 0xFF9C8457);
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) slot(g, x + 7 + c * 18, y + 50 + r * 18, 0);
        // The last grid row ends at 86 + 18 = 104, so the hotbar at 108 sits 4 px below it.
        for (int c = 0; c < 9; c++) slot(g, x + 7 + c * 18, y + 108, 0);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        int total = 0;
        for (int i = 0; i < 6; i++) total += Money.noteValue(menu.getSlot(i).getItem());
        g.drawString(this.font, "Porte-monnaie", this.titleLabelX, this.titleLabelY, 0xFF404040, false);
        String v = Money.fmt(total);
        // The x position is 176 − 8 − width, so the right edge of the total stays 8 px in from the
        // panel edge whatever its length.
        g.drawString(this.font, v, this.imageWidth - 8 - this.font.width(v), this.titleLabelY, 0xFF7A5A10, false);
        g.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFF404040, false);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Drawn after super.render so the hovered-item tooltip lies above the slots and labels.
        this.renderTooltip(g, mx, my);
    }
}
