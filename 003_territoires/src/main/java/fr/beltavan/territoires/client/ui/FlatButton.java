/*
 * A flat button that paints a border-coloured rectangle and then an inset body, with colours
 * chosen from its Style and hover state, and grey overrides when inactive. Its label is shortened
 * with Theme.fit and centred. Pressing it runs the supplied Runnable.
 */
package fr.beltavan.territoires.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Bouton plat : aplat, liseré d'un pixel, libellé centré et tronqué à la largeur.
 */
public class FlatButton extends AbstractButton {

    /** Variante de rendu : action positive, destructive, onglet, ou onglet actif, sinon neutre. */
    public enum Style { NORMAL, PRIMARY, DANGER, TAB, TAB_SELECTED }

    private final Runnable action;
    private final Style style;

    public FlatButton(int x, int y, int w, int h, String label, Style style, Runnable action) {
        super(x, y, w, h, Component.literal(label));
        this.style = style;
        this.action = action;
    }

    /**
     * A shorthand for the NORMAL style.
     */
    public static FlatButton of(int x, int y, int w, int h, String label, Runnable action) {
        return new FlatButton(x, y, w, h, label, Style.NORMAL, action);
    }

    /**
     * Returns this so it can be chained right after construction; an inactive button does not
     * respond to clicks in the base widget.
     */
    public FlatButton disabled(boolean disabled) {
        this.active = !disabled;
        return this;
    }

    @Override
    public void onPress() {
        action.run();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Hover applies only while the button is active, so a disabled button never shows hover
        // colours; keyboard focus counts as hover.
        boolean hover = active && isHoveredOrFocused();

        int bg, border, text;
        // Each branch sets all three colours; NORMAL takes the default branch.
        switch (style) {
            case PRIMARY -> {
                bg = hover ? 0xFF4A3F26 : 0xFF3A3220;
                border = Theme.GOLD_MID;
                text = Theme.GOLD;
            }
            case DANGER -> {
                bg = hover ? 0xFF5A2E22 : 0xFF4A2A1A;
                border = 0xFFB5502F;
                text = 0xFFF0C8A0;
            }
            case TAB -> {
                bg = hover ? 0xFF262A2C : 0xFF1A1D20;
                border = 0xFF3A3D33;
                text = hover ? Theme.TEXT : Theme.MUTED;
            }
            case TAB_SELECTED -> {
                bg = 0xFF2C2A20;
                border = Theme.GOLD_MID;
                text = Theme.GOLD;
            }
            default -> {
                bg = hover ? 0xFF2E3336 : 0xFF23272A;
                border = hover ? 0xFF8A7234 : Theme.CARD_BORDER;
                text = Theme.TEXT;
            }
        }
        // This overrides every style's palette. The TAB_SELECTED underline below still appears,
        // because it tests the style and not active.
        if (!active) {
            bg = 0xFF1A1C1E;
            border = 0xFF2E3030;
            text = 0xFF6A6A5A;
        }

        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        g.fill(x, y, x + w, y + h, border);
        // The body is inset by 1 px, which leaves a one-pixel frame in the border colour.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, bg);

        // Onglet sélectionné : petit filet doré sous le bouton.
        if (style == Style.TAB_SELECTED) {
            // This covers the bottom two pixel rows, painting over the bottom border and one row
            // of the body.
            g.fill(x + 1, y + h - 2, x + w - 1, y + h, Theme.GOLD_MID);
        }

        Font f = Minecraft.getInstance().font;
        // w − 6 leaves 3 px of padding on each side. For example, a 60 px button fits 54 px of
        // text and cuts anything longer with an ellipsis, or leaves it empty if even that will not
        // fit.
        String label = Theme.fit(f, getMessage().getString(), w - 6);
        // (h − 8) / 2 centres the 8 px glyph height; with h = 20 the text is drawn at y + 6.
        g.drawString(f, label, x + (w - f.width(label)) / 2, y + (h - 8) / 2, text, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
