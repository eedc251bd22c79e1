package fr.beltavan.territoires.client.ui;

import fr.beltavan.territoires.client.L;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Bouton à plat, stylé d'un coup (NORMAL / PRIMARY / DANGER / TAB /
 * TAB_SELECTED) : fond, bord, texte centré, et un trait de couleur en bas
 * pour les onglets.
 *
 * Les libellés passent par `L.tr()`. La troncature se fait au rendu, avec la
 * police du jeu ; le libellé complet passe alors dans l'info-bulle.
 */
public class FlatButton extends AbstractButton {
    public enum Style { NORMAL, PRIMARY, DANGER, TAB, TAB_SELECTED }

    /** Teinte forcée du bouton (ex: couleur d'onglet). */
    private int tint; // 0 = palette standard

    /**
     * Zero means "use the standard palette", so an all-zero color cannot be forced as a tint.
     */
    public FlatButton tint(int argb) { this.tint = argb; return this; }

    private final Runnable action;
    private final Style style;

    public FlatButton(int x, int y, int w, int h, String label, Style style, Runnable action) {
        super(x, y, w, h, Component.literal(L.tr(label)));
        this.style = style;
        this.action = action;
    }

    public static FlatButton of(int x, int y, int w, int h, String label, Runnable action) {
        return new FlatButton(x, y, w, h, label, Style.NORMAL, action);
    }

    /** Info-bulle expliquant le bouton (+ le libellé complet s'il a été tronqué). */
    private String description = "";
    /**
     * Last tooltip text applied. setTooltip only runs when the text changes, and describe/reserved
     * reset this to null to force a rebuild on the next render.
     */
    private String shownTip;

    public FlatButton describe(String text) {
        this.description = text == null ? "" : text;
        this.shownTip = null;
        return this;
    }

    /** « À venir / bloqué » : grisé, et la raison passe en tête de l'info-bulle. */
    public FlatButton reserved(String why) {
        this.active = false;
        String w = L.tr(why);
        // The reason goes first, separated from the existing description by a blank line. Calling
        // this twice stacks both reasons.
        this.description = description.isEmpty() ? w : w + "\n\n" + description;
        this.shownTip = null;
        return this;
    }

    /** Grise / réactive le bouton. */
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
        boolean hover = active && isHoveredOrFocused();
        // Tabs without an explicit tint follow the shared accent color. Other styles get 0 here.
        int tint = this.tint != 0 ? this.tint
                : (style == Style.TAB || style == Style.TAB_SELECTED) ? Theme.accent : 0;
        int bg, border, text;
        switch (style) {
            case PRIMARY -> {
                bg = hover ? 0xFF4A3F26 : 0xFF3A3220; border = Theme.GOLD_MID; text = Theme.GOLD;
            }
            case DANGER -> {
                bg = hover ? 0xFF5A2E22 : 0xFF4A2A1A; border = 0xFFB5502F; text = 0xFFF0C8A0;
            }
            case TAB_SELECTED -> {
                int c = tint != 0 ? tint : Theme.GOLD_MID;
                // Alpha is stripped before blending. mix always returns an opaque color.
                bg = Theme.mix(c & 0xFFFFFF, 0x1A1D20, 0.30f);
                border = c; text = tint != 0 ? (Theme.lighten(c & 0xFFFFFF) | 0xFF000000) : Theme.GOLD;
            }
            case TAB -> {
                int c = tint != 0 ? tint : 0xFF3A3D33;
                bg = hover ? Theme.mix(c & 0xFFFFFF, 0x1A1D20, 0.18f) : 0xFF1A1D20;
                border = tint != 0 ? Theme.mix(c & 0xFFFFFF, 0x1A1D20, 0.45f) : 0xFF3A3D33;
                text = hover ? (tint != 0 ? Theme.lighten(c & 0xFFFFFF) : Theme.TEXT) : Theme.MUTED;
            }
            default -> {
                bg = hover ? 0xFF2E3336 : 0xFF23272A;
                // Au survol, le bord prend une nuance de l'accent
                border = hover ? Theme.mix(Theme.accent & 0xFFFFFF, 0x4A4128, 0.6f) : Theme.CARD_BORDER; text = Theme.TEXT;
            }
        }
        // Disabled colors override whatever the style picked above.
        if (!active) { bg = 0xFF1A1C1E; border = 0xFF2E3030; text = 0xFF6A6A5A; } // grisé
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        g.fill(x, y, x + w, y + h, border);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, bg);
        // Onglet : trait de couleur en bas
        if (style == Style.TAB_SELECTED) {
            // A selected tab gets a 2px stripe. An unselected tab gets a 1px stripe only when
            // tinted and active.
            g.fill(x + 1, y + h - 2, x + w - 1, y + h, tint != 0 ? tint : Theme.GOLD_MID);
        } else if (style == Style.TAB && tint != 0 && active) {
            g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, Theme.mix(tint & 0xFFFFFF, 0x1A1D20, 0.55f));
        }
        Font f = Minecraft.getInstance().font;
        String full = L.tr(getMessage().getString());
        // Leaves 3px on each side of the label.
        String label = Theme.fit(f, full, w - 6);
        // Info-bulle : libellé complet s'il a été tronqué, puis la description.
        String tip = label.equals(full) ? description
                : (description.isEmpty() ? full : full + "\n\n" + description);
        if (!tip.equals(shownTip)) {
            shownTip = tip;
            setTooltip(tip.isEmpty() ? null : Tooltip.create(Component.literal(tip)));
        }
        // Vertical centering assumes 8px-tall glyphs.
        g.drawString(f, label,
                x + (w - f.width(label)) / 2, y + (h - 8) / 2, text, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
