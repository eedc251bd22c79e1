/*
 * Shows a vehicle catalogue for one sale terminal and sends purchase requests to the server. The
 * payload `p` carries the terminal position, balances, per-model locks and status text. `onView`
 * either refreshes an open screen for the same terminal or opens a new one. Each render redraws
 * the list and the detail sheet and rebuilds the click boxes that `mouseClicked` and
 * `mouseScrolled` read. `init` rebuilds only the purchase buttons, which depend on the selected
 * model.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.concession.ConcessionCatalog;
import fr.beltavan.territoires.network.CarViewPayload;
import fr.beltavan.territoires.network.NationActionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Catalogue de la concession : une liste scrollable groupée par catégorie à
 * gauche, la fiche du modèle sélectionné à droite (avec ses coloris).
 * {@link #onView} met à jour l'écran déjà ouvert pour la même borne.
 * Paiement : trésor pour les véhicules de l'État, compte (ou trésor si
 * autorisé) autrement.
 */
public class ConcessionScreen extends Screen {
    /**
     * Replaced in place by `onView` when the server sends a fresh view for the same terminal.
     */
    private CarViewPayload p;
    private int px, py, pw, ph, listW, scroll;
    // Sélection conservée d'une ouverture de l'écran à l'autre.
    private static String selected = "", selectedSub = "";
    // Zones cliquables de la liste et des pastilles de coloris, refaites à chaque rendu.
    private final List<int[]> rowBoxes = new ArrayList<>();
    /**
     * Parallel to `rowBoxes`: index i of both lists describes the same list row.
     */
    private final List<ConcessionCatalog.Model> rowModels = new ArrayList<>();
    private final List<int[]> chipBoxes = new ArrayList<>();
    private final List<String> chipSubs = new ArrayList<>();
    /**
     * Computed by `renderList` and used by `mouseScrolled` to clamp `scroll`, so it reflects the
     * last frame drawn.
     */
    private int maxScroll;
    /**
     * Set by a hovered colour chip during `renderDetail` and cleared once its tooltip is drawn, so
     * it never carries over to the next frame.
     */
    private String hoverText;

    public ConcessionScreen(CarViewPayload p) {
        super(Component.literal("Concession automobile"));
        this.p = p;
    }

    public static void onView(CarViewPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // A payload for the terminal already on screen swaps the data and rebuilds the buttons
        // without resetting scroll or selection. Any other payload opens a screen only when
        // `open()` is set.
        if (mc.screen instanceof ConcessionScreen s && s.p.pos() == p.pos()) {
            s.p = p;
            s.rebuildWidgets();
        } else if (p.open()) mc.setScreen(new ConcessionScreen(p));
    }

    /** Modèle sélectionné, ou le premier du catalogue à défaut. */
    private ConcessionCatalog.Model model() {
        // An unknown or empty `selected` id falls back to the first model and stores that id, so
        // later calls agree. The result is null only when the catalogue is empty.
        ConcessionCatalog.Model m = ConcessionCatalog.get(selected);
        if (m == null && !ConcessionCatalog.models().isEmpty()) {
            m = ConcessionCatalog.models().get(0);
            selected = m.id();
        }
        return m;
    }

    private void buy(boolean treasury) {
        ConcessionCatalog.Model m = model();
        if (m == null) return;
        // The request is a `|`-separated string of terminal position, model id, colour sub-type
        // and paying account (`tresor` or `compte`).
        PacketDistributor.sendToServer(new NationActionPayload("car_buy",
                p.pos() + "|" + m.id() + "|" + m.variant(selectedSub).sub() + "|" + (treasury ? "tresor" : "compte"), 0));
    }

    @Override
    protected void init() {
        // The panel is at most 600×340 and keeps an 8 px margin on each side of smaller windows.
        pw = Math.min(600, width - 16);
        ph = Math.min(340, height - 16);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        // The list width is 2/5 of the panel, clamped to 150–210: pw=600 gives 240 and so 210, and
        // pw=300 gives 120 and so 150.
        listW = Math.max(150, Math.min(210, pw * 2 / 5));

        ConcessionCatalog.Model m = model();
        if (m == null) return;
        // An empty lock string means the model can be bought. Otherwise it holds the reason shown
        // above the button.
        String lock = p.lockOf(m.id());

        // Achat : sous le panneau de droite.
        int rx = px + listW + 18, rw = px + pw - 10 - rx;
        int by = py + ph - 40;
        boolean open = lock.isEmpty();
        String price = Theme.num0(m.price()) + " pax";
        // State vehicles get a single treasury button. Users allowed to use the treasury get two
        // half-width buttons. Everyone else gets one button paid from their own account.
        if (m.state()) {
            addRenderableWidget(new FlatButton(rx, by, rw, 18, "Acheter avec le trésor · " + price,
                    FlatButton.Style.PRIMARY, () -> buy(true)).disabled(!open || p.treasury() + 1e-9 < m.price()));
        } else if (p.canUseTreasury()) {
            // The 4 px gap is split out first: rw=200 gives two buttons of 98 and 98.
            int bw = (rw - 4) / 2;
            addRenderableWidget(new FlatButton(rx, by, bw, 18, "Mon compte · " + price, FlatButton.Style.PRIMARY,
                    () -> buy(false)).disabled(!open || p.balance() + 1e-9 < m.price()));
            addRenderableWidget(FlatButton.of(rx + bw + 4, by, rw - bw - 4, 18, "Trésor national · " + price,
                    () -> buy(true)).disabled(!open || p.treasury() + 1e-9 < m.price()));
        } else {
            addRenderableWidget(new FlatButton(rx, by, rw, 18, "Acheter · " + price, FlatButton.Style.PRIMARY,
                    () -> buy(false)).disabled(!open || p.balance() + 1e-9 < m.price()));
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dims the game behind the panel, then draws the card, a 19 px header band and a one-pixel
        // separator under it.
        g.fill(0, 0, width, height, 0xB0000000);
        Theme.card(g, px, py, pw, ph);
        g.fill(px + 1, py + 1, px + pw - 1, py + 19, 0xFF0D0F11);
        g.fill(px + 1, py + 19, px + pw - 1, py + 20, 0xFF5A4C26);
        String bal = "Compte : " + Theme.num0(p.balance()) + " pax"
                + (p.canUseTreasury() ? " · Trésor : " + Theme.num0(p.treasury()) + " pax" : "");
        String title = "CONCESSION AUTOMOBILE · BELROFT MOTORS";
        // The title is shortened in two steps until it fits beside the balance text with 30 px to
        // spare.
        if (font.width(title) + font.width(bal) + 30 > pw) title = "CONCESSION AUTOMOBILE";
        if (font.width(title) + font.width(bal) + 30 > pw) title = "CONCESSION";
        g.drawString(font, title, px + 8, py + 6, 0xFFF0D68A, false);
        // The balance is right-aligned and truncated to the width left after the title.
        g.drawString(font, Theme.fit(font, bal, pw - 24 - font.width(title)),
                px + pw - 8 - Math.min(font.width(bal), pw - 24 - font.width(title)), py + 6, 0xFFA9A48C, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // The list and detail sheet are drawn after `super.render` so they lie over the panel
        // background.
        renderList(g, mouseX, mouseY);
        renderDetail(g, mouseX, mouseY);
        // A server message takes precedence over the standing warning. Both share the same 13 px
        // strip along the bottom edge.
        if (!p.message().isEmpty()) {
            g.fill(px + 1, py + ph - 14, px + pw - 1, py + ph - 1, 0xFF0D0F11);
            g.drawString(font, Theme.fit(font, p.message(), pw - 16), px + 8, py + ph - 11,
                    p.messageIsError() ? 0xFFE07A5A : 0xFFA6C98A, false);
        } else if (!p.warning().isEmpty()) {
            g.fill(px + 1, py + ph - 14, px + pw - 1, py + ph - 1, 0xFF0D0F11);
            g.drawString(font, Theme.fit(font, p.warning(), pw - 16), px + 8, py + ph - 11, 0xFFE0A46A, false);
        }
    }

    // === Liste scrollable groupée par catégorie ============================

    private int listTop() {
        return py + 26;
    }

    private int listBottom() {
        return py + ph - 18;
    }

    private void renderList(GuiGraphics g, int mouseX, int mouseY) {
        int x = px + 8, top = listTop(), bottom = listBottom();
        g.fill(x, top, x + listW, bottom, 0xFF16191C);
        rowBoxes.clear();
        rowModels.clear();
        // Rows scrolled past either edge are clipped by the scissor but still laid out, so the
        // content height below includes them.
        g.enableScissor(x, top, x + listW, bottom);
        // Rows are placed from the top minus the current scroll offset. A category header takes 14
        // px, each row 15 px (14 plus a 1 px gap), and each category ends with 4 px.
        int y = top + 3 - scroll;
        for (String cat : ConcessionCatalog.categories()) {
            // Catégorie sautée si aucun modèle n'y figure.
            boolean any = false;
            for (ConcessionCatalog.Model m : ConcessionCatalog.models()) if (m.category().equals(cat)) any = true;
            if (!any) continue;
            g.drawString(font, cat.toUpperCase(Locale.ROOT), x + 5, y + 3, 0xFFC9A64A, false);
            y += 14;
            for (ConcessionCatalog.Model m : ConcessionCatalog.models()) {
                if (!m.category().equals(cat)) continue;
                boolean open = p.lockOf(m.id()).isEmpty();
                boolean sel = m.id().equals(selected);
                // Hover requires the pointer inside the visible band, so clipped rows do not
                // highlight.
                boolean hover = mouseY >= top && mouseY < bottom && Theme.in(mouseX, mouseY, x + 2, y, listW - 4, 14);
                g.fill(x + 2, y, x + listW - 2, y + 14, sel ? 0xFF2C2A20 : hover ? 0xFF23272A : 0xFF1A1D20);
                if (sel) g.fill(x + 2, y, x + 4, y + 14, 0xFFF0D68A);
                String price = Theme.num0(m.price());
                int c = open ? 0xFFE8E2CC : 0xFF7A7A6A;
                // Locked models are greyed and prefixed with a bullet. The name is truncated to
                // leave room for the right-aligned price.
                g.drawString(font, Theme.fit(font, (open ? "" : "• ") + m.name(), listW - 18 - font.width(price)),
                        x + 8, y + 3, sel ? 0xFFF0D68A : c, false);
                g.drawString(font, price, x + listW - 6 - font.width(price), y + 3,
                        open ? 0xFFA9A48C : 0xFF6A6A5A, false);
                // Boxes are recorded for every row, including clipped ones. `mouseClicked` filters
                // clicks by the visible band.
                rowBoxes.add(new int[]{x + 2, y, listW - 4, 14});
                rowModels.add(m);
                y += 15;
            }
            y += 4;
        }
        g.disableScissor();
        // Adding `scroll` back makes `content` the full height whatever the offset.
        int content = y + scroll - top;
        maxScroll = Math.max(0, content - (bottom - top));
        if (maxScroll > 0) {   // ascenseur discret
            // The thumb height is proportional to the visible share, with a 16 px minimum. For
            // h=296 and content=600, bh=146, maxScroll=304, and scroll=152 puts the thumb 75 px
            // below the top.
            int h = bottom - top, bh = Math.max(16, h * h / content);
            int by = top + (int) ((h - bh) * ((double) scroll / maxScroll));
            g.fill(x + listW - 2, by, x + listW, by + bh, 0xFF5A4C26);
        }
    }

    // === Fiche de l'objet sélectionné ======================================

    private void renderDetail(GuiGraphics g, int mouseX, int mouseY) {
        ConcessionCatalog.Model m = model();
        int rx = px + listW + 18, rw = px + pw - 10 - rx;
        int y = py + 26;
        if (m == null) {
            g.drawString(font, "Catalogue vide.", rx, y, 0xFFA9A48C, false);
            return;
        }
        ConcessionCatalog.Variant v = m.variant(selectedSub);
        Item it = v == null ? null : ConcessionCatalog.item(v.item());

        // Vignette de l'item + titre.
        int box = Math.max(64, Math.min(128, Math.min(rw / 2, ph - 170)));
        g.fill(rx, y, rx + box, y + box, 0xFF16191C);
        Theme.outline(g, rx, y, box, box, 0xFF5A4C26);
        if (it != null) {
            g.pose().pushPose();
            g.pose().translate(rx + 4, y + 4, 0);
            // Items render at 16 px, so the scale fills the box minus a 4 px margin: a box of 128
            // gives 7.5.
            float sc = (box - 8) / 16f;
            g.pose().scale(sc, sc, 1f);
            g.renderItem(new ItemStack(it), 0, 0);
            g.pose().popPose();
        } else {
            g.drawString(font, "?", rx + box / 2 - 2, y + box / 2 - 4, 0xFF8F8A74, false);
        }

        int tx = rx + box + 10, tw = rw - box - 10;
        g.pose().pushPose();
        g.pose().translate(tx, y, 0);
        g.pose().scale(1.5f, 1.5f, 1f);
        // The name is drawn at 1.5×, so its fit width is divided by 1.5 to stay within `tw` on
        // screen.
        g.drawString(font, Theme.fit(font, m.name(), (int) (tw / 1.5f)), 0, 0, 0xFFF0D68A, false);
        g.pose().popPose();
        int ty = y + 16;
        String facts = m.category()
                + (m.seats() > 0 ? " · " + m.seats() + (m.seats() > 1 ? " places" : " place") : "")
                + (m.fuel() > 0 ? " · plein offert" : "");
        g.drawString(font, Theme.fit(font, facts, tw), tx, ty, 0xFFA9A48C, false);
        ty += 12;
        // The return value becomes the next y, so the price sits directly under however many
        // description lines were drawn.
        ty = Theme.wrap(g, font, m.description(), tx, ty, tw, 0xFFE8E2CC, 4);
        g.pose().pushPose();
        g.pose().translate(tx, ty + 3, 0);
        g.pose().scale(1.5f, 1.5f, 1f);
        g.drawString(font, Theme.num0(m.price()) + " pax", 0, 0, 0xFFF0D68A, false);
        g.pose().popPose();
        y += box + 8;

        // Coloris propres au véhicule sélectionné.
        Theme.title(g, font, "Coloris (" + m.variants().size() + ")"
                + (v != null ? " : " + v.color() : ""), rx, y);
        y += 13;
        chipBoxes.clear();
        chipSubs.clear();
        int cx = rx, maxX = rx + rw;
        int btnTop = py + ph - 40;
        for (ConcessionCatalog.Variant c : m.variants()) {
            int cw = 14;
            // Chips are 14 px wide with a 3 px gap. A chip that would pass the right edge starts a
            // new row 16 px lower.
            if (cx + cw > maxX) {
                cx = rx;
                y += 16;
            }
            // Chips stop 30 px above the button row to leave room for the purchase note. Chips not
            // drawn get no box and cannot be clicked.
            if (y + 14 > btnTop - 30) break;   // plus de place
            boolean sel = v != null && c.sub().equals(v.sub());
            boolean hover = Theme.in(mouseX, mouseY, cx, y, cw, 14);
            g.fill(cx, y, cx + cw, y + 14, sel ? 0xFFF0D68A : hover ? 0xFFA9A48C : 0xFF3A3A3A);
            // The chip shows the main tint over its whole face, and a different last tint as its
            // lower band.
            int[] cols = colors(c.sub());
            g.fill(cx + 2, y + 2, cx + cw - 2, y + 12, cols[0]);
            if (cols[1] != cols[0]) g.fill(cx + 2, y + 8, cx + cw - 2, y + 12, cols[1]);
            chipBoxes.add(new int[]{cx, y, cw, 14});
            chipSubs.add(c.sub());
            if (hover) hoverText = c.color();
            cx += cw + 3;
        }
        y += 22;

        // Mention d'achat juste au-dessus du bouton.
        String lock = p.lockOf(m.id());
        int sy = btnTop - 26;
        if (!lock.isEmpty()) {
            Theme.wrap(g, font, lock, rx, sy, rw, 0xFFE0A46A, 2);
        } else if (m.state()) {
            Theme.wrap(g, font, "Véhicule de l'État : payé par le trésor national.", rx, sy, rw,
                    0xFFA9A48C, 2);
        } else {
            Theme.wrap(g, font, "Payé avec votre compte (" + p.vatPct() + " % de TVA pour "
                    + (p.nation().isEmpty() ? "votre nation" : p.nation())
                    + "). Livré dans l'inventaire : clic droit sur le sol pour le poser.", rx, sy, rw,
                    0xFF8F8A74, 2);
        }
        // The tooltip is drawn last so it appears above everything else, then cleared.
        if (hoverText != null) {
            g.renderTooltip(font, Component.literal(hoverText), mouseX, mouseY);
            hoverText = null;
        }
    }

    /** Nuances par mot du sous-type de coloris ; les mots inconnus sont ignorés. */
    private static final Map<String, Integer> RGB = Map.ofEntries(
            Map.entry("black", 0xFF1E1E22), Map.entry("gray", 0xFF7D8186), Map.entry("blue", 0xFF2E5AAE),
            Map.entry("white", 0xFFEDEDED), Map.entry("brown", 0xFF6B4A2E), Map.entry("cherry", 0xFF8E1B2E),
            Map.entry("red", 0xFFC0282A), Map.entry("tan", 0xFFC9B48A), Map.entry("copper", 0xFFB06A3A),
            Map.entry("cyan", 0xFF2AA6B8), Map.entry("emerald", 0xFF1F8A55), Map.entry("purple", 0xFF6A3A9A),
            Map.entry("yellow", 0xFFE6C22E), Map.entry("green", 0xFF3E8A2E), Map.entry("khaki", 0xFF8C8A5A),
            Map.entry("marine", 0xFF1E2E5A), Map.entry("olive", 0xFF5E6A2E), Map.entry("orange", 0xFFE07A1E),
            Map.entry("coral", 0xFFE8735A), Map.entry("coralius", 0xFFF08A6A), Map.entry("phantom", 0xFF2A2A36),
            Map.entry("steelie", 0xFF9AA2AA), Map.entry("andesite", 0xFF8A8A8A), Map.entry("dandelion", 0xFFE8D040),
            Map.entry("morning", 0xFF7AB060), Map.entry("sea", 0xFF5AAAD0), Map.entry("sunrise", 0xFFE89A50),
            Map.entry("legacy", 0xFF3A6ACE), Map.entry("classy", 0xFF8A8E94), Map.entry("checkers", 0xFF1E1E22),
            Map.entry("sport", 0xFF2E5AAE));

    // Premier mot connu : teinte principale ; dernier mot connu : teinte du bas de la pastille.
    private static int[] colors(String sub) {
        // One leading underscore is dropped before splitting. For "_red_white", a and b both
        // become red at "red", then "white" sets only b, giving {red, white}. A sub with no known
        // word yields the default grey twice.
        String[] parts = sub.replaceFirst("^_", "").split("_");
        int a = 0xFF8A8A8A, b = -1;
        for (String s : parts) {
            Integer c = RGB.get(s);
            if (c != null) {
                // The first known word sets both tints. Each later known word replaces only the
                // lower tint.
                if (a == 0xFF8A8A8A && b == -1) {
                    a = c;
                    b = c;
                } else b = c;
            }
        }
        return new int[]{a, b == -1 ? a : b};
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Row boxes come from the last frame. Limiting the check to the list band ignores rows
        // scrolled out of view.
        if (my >= listTop() && my < listBottom()) {
            for (int i = 0; i < rowBoxes.size(); i++) {
                int[] r = rowBoxes.get(i);
                if (Theme.in(mx, my, r[0], r[1], r[2], r[3])) {
                    selected = rowModels.get(i).id();
                    selectedSub = "";          // coloris remis à zéro à chaque modèle
                    // The purchase buttons depend on the model, so they are rebuilt.
                    rebuildWidgets();
                    return true;
                }
            }
        }
        for (int i = 0; i < chipBoxes.size(); i++) {
            int[] c = chipBoxes.get(i);
            if (Theme.in(mx, my, c[0], c[1], c[2], c[3])) {
                // A chip click does not rebuild widgets. `buy` reads `selectedSub` when pressed,
                // so the chosen colour is still sent.
                selectedSub = chipSubs.get(i);
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Only scrolling over the list moves it, by 20 px per unit of wheel delta. Positive `dy`
        // scrolls toward the top, and the result is clamped to 0..`maxScroll`.
        if (mx < px + 8 + listW) {
            scroll = (int) Math.max(0, Math.min(maxScroll, scroll - dy * 20));
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in singleplayer while the screen is open.
        return false;
    }
}
