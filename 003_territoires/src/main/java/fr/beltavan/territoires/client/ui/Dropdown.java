package fr.beltavan.territoires.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Widget « liste déroulante » : un bouton qui, au clic, ouvre un panneau de choix rendu
 * par-dessus les autres widgets, avec un défilement et l'icône d'item à gauche. Les options
 * peuvent être des items, des nations (drapeau et couleur) ou du texte simple.
 */
public final class Dropdown {
    private Dropdown() {
    }

    /** Une option : identifiant stable, libellé, et ce qui se dessine à gauche (item/drapeau/couleur). */
    public record Option(String id, String label, String item, String flag, int color, int textColor) {
        /** Option texte simple. */
        public static Option text(String id, String label) {
            // An empty item and a null flag mean nothing is drawn before the label. When both are
            // set, the popup draws only the flag.
            return new Option(id, label, "", null, 0, Theme.TEXT);
        }
        /** Option item. */
        public static Option item(String id, String label) {
            // The option id doubles as the item id for the icon.
            return new Option(id, label, id, null, 0, Theme.TEXT);
        }
        /** Option nation (drapeau, couleur). */
        public static Option flag(String id, String label, String flag, int color) {
            return new Option(id, label, "", flag, color, Theme.TEXT);
        }
        /** Même option mais en teinte atténuée. */
        public Option faint() {
            return new Option(id, label, item, flag, color, Theme.FAINT);
        }
    }

    /** Le champ : un liseré + une flèche ; au clic, exécute l'action fournie. */
    public static class Field extends AbstractButton {
        private final Runnable action;
        /**
         * Fixed at construction. The arrow and the gold border change only when a new Field is
         * built.
         */
        private final boolean open;

        public Field(int x, int y, int w, int h, boolean open, Runnable action) {
            super(x, y, w, h, Component.literal("Choisir"));
            this.action = action;
            this.open = open;
        }

        public Field disabled(boolean disabled) {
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
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            Theme.outline(g, x, y, w, h, open ? Theme.GOLD_MID : (hover ? 0xFF8A7234 : Theme.CARD_BORDER));
            Font f = Minecraft.getInstance().font;
            String arrow = open ? "▲" : "▼";
            g.drawString(f, arrow, x + w - 4 - f.width(arrow), y + (h - 8) / 2, active ? Theme.GOLD_MID : 0xFF6A6A5A, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }
    }

    /**
     * Le panneau déroulé. Géré par le panneau parent via {@link #filter}/{@link #mouseClicked}/
     * {@link #mouseScrolled} ; se dessine décalé en profondeur pour passer par-dessus les autres widgets.
     */
    public static class Popup extends AbstractWidget {
        public static final int ROW = 13;
        private final List<Option> all;
        private final List<Option> shown = new ArrayList<>();
        private final String selected;
        private final Consumer<String> pick;
        private int scroll;

        public Popup(int x, int y, int w, int maxH, List<Option> options, String selected, Consumer<String> pick) {
            // Height is one 13-px row per option plus 2 px of border, capped by maxH and never
            // under 15. Four options give 54; an empty list still gets 15, room for the "no
            // result" line.
            super(x, y, w, Math.max(15, Math.min(maxH, options.size() * ROW + 2)), Component.literal("Liste"));
            this.all = options;
            this.selected = selected;
            this.pick = pick;
            // indexOf searches the filtered list, so it has to be filled first.
            filter("");
            int i = indexOf(selected);
            // This centres the selected row. With 20 options, 8 visible and selection 15, scroll =
            // min(11, 12) = 11. When everything fits, the negative bound is raised to 0.
            if (i >= 0) scroll = Math.max(0, Math.min(i - visible() / 2, shown.size() - visible()));
        }

        private int indexOf(String id) {
            for (int i = 0; i < shown.size(); i++) if (shown.get(i).id().equals(id)) return i;
            return -1;
        }

        /** Filtre par recherche ({@code q} vide = tout afficher). */
        public void filter(String q) {
            // A null query acts like an empty one. Matching ignores case using the ROOT locale and
            // looks only at labels.
            String s = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
            shown.clear();
            for (Option o : all) {
                if (s.isEmpty() || o.label().toLowerCase(Locale.ROOT).contains(s)) shown.add(o);
            }
            // Each filter jumps back to the top of the list.
            this.scroll = 0;
        }

        private int visible() {
            // At least one row is counted even when the height leaves less than 13 px.
            return Math.max(1, (getHeight() - 2) / ROW);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            g.pose().pushPose();
            g.pose().translate(0, 0, 300); // par-dessus tout ce qui est déjà dessiné
            g.fill(x, y, x + w, y + h, Theme.GOLD_MID); // liseré
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, Theme.BAR);
            Font f = Minecraft.getInstance().font;
            int vis = visible();
            // Re-clamped every frame because a filter can shrink the list below the current
            // scroll.
            this.scroll = Math.max(0, Math.min(scroll, Math.max(0, shown.size() - vis)));
            if (shown.isEmpty()) {
                g.drawString(f, "Aucun résultat", x + 4, y + 3, Theme.FAINT, false);
            }
            for (int i = 0; i < vis && scroll + i < shown.size(); i++) {
                Option o = shown.get(scroll + i);
                int ry = y + 1 + i * ROW;
                boolean hover = mouseX >= x && mouseX < x + w && mouseY >= ry && mouseY < ry + ROW;
                // The selection highlight wins over hover.
                if (o.id().equals(selected)) {
                    g.fill(x + 1, ry, x + w - 1, ry + ROW, Theme.GOLD_DARK);
                } else if (hover) {
                    g.fill(x + 1, ry, x + w - 1, ry + ROW, 0xFF262A2C);
                }
                int tx = x + 4;
                if (o.flag() != null) {
                    Flags.draw(g, o.flag(), tx, ry + 2, 13, 9, o.color());
                    tx += 16;
                } else if (!o.item().isEmpty()) {
                    Items.icon(g, o.item(), tx, ry, true);
                    tx += 14;
                }
                // 4 px are held back for the scrollbar only when it is drawn.
                int room = x + w - 4 - tx - (shown.size() > vis ? 4 : 0);
                g.drawString(f, Theme.fit(f, o.label(), room), tx, ry + 3,
                        o.id().equals(selected) ? Theme.GOLD : o.textColor(), false);
            }
            if (shown.size() > vis) { // ascenseur
                int track = h - 2;
                // The thumb is proportional but at least 8 px. A 102-px track with 8 of 40 rows
                // visible gives 20 px.
                int th = Math.max(8, track * vis / shown.size());
                int ty = y + 1 + (track - th) * scroll / Math.max(1, shown.size() - vis);
                g.fill(x + w - 4, y + 1, x + w - 1, y + h - 1, 0xFF1A1D20);
                g.fill(x + w - 4, ty, x + w - 1, ty + th, Theme.GOLD_DARK);
            }
            g.pose().popPose();
        }

        /** Retourne {@code true} si le clic tombe sur le panneau (il est alors consommé). */
        public boolean mouseClicked(double mx, double my, int button) {
            if (!isMouseOver(mx, my)) return false;
            // The row is found from the y offset under the 1-px top border. The visible() check
            // drops the partial strip below the last full row.
            int i = (int) ((my - getY() - 1) / ROW) + scroll;
            if (i >= 0 && i < shown.size() && (i - scroll) < visible()) {
                pick.accept(shown.get(i).id());
            }
            // Clicks on the border, empty space or the "no result" line are consumed too.
            return true; // tout clic sur le panneau est consommé
        }

        /** Défilement de la liste. */
        public boolean mouseScrolled(double mx, double my, double sx, double sy) {
            // Each wheel notch moves two rows; only the sign of sy counts. Positive sy scrolls
            // toward the top.
            this.scroll -= (int) Math.signum(sy) * 2;
            this.scroll = Math.max(0, Math.min(scroll, Math.max(0, shown.size() - visible())));
            // Returns true even when the pointer is outside the panel.
            return true;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }
    }
}
