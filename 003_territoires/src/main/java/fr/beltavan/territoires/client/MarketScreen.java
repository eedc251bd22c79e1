/*
 * Shows the world-market tab: a table of products the server buys back, with price, remaining
 * shared demand and held amounts, plus sell buttons. The first initContent call asks the server
 * for a view with send("market_view"). The reply reaches onView, which stores it in the static
 * market field and rebuilds an open MarketScreen. initContent and renderContent both place rows
 * through shown() and buttonsX(), so buttons line up with drawn rows. Sell buttons send
 * "market_sell" with "id|count|source", where count 0 means everything.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.MarketViewPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Onglet Marché mondial : le reste du monde rachète des produits ; sa demande, commune au serveur, se recharge en 24 h. */
public class MarketScreen extends NationScreenBase {
    /**
     * Static, so the last view received outlives the screen; while null, no buttons are built and
     * only "Chargement…" is drawn.
     */
    private static MarketViewPayload market;
    /**
     * Per instance: each new MarketScreen asks for data once, and later rebuilds from scrolling or
     * updates do not ask again.
     */
    private boolean requested;
    /** Texte d'introduction affiché en tête du tableau. */
    private static final String INTRO =
            "Le reste du monde rachète ces produits. Sa demande est commune à tout le serveur : "
            + "chaque vente la réduit et fait baisser le prix ; elle se recharge en 24 h. Vente "
            + "seulement.";
    /**
     * Index of the first shown row, also static; it is clamped in shown() rather than where it
     * changes.
     */
    private static int scroll;

    public MarketScreen() {
        super("Marché mondial");
    }

    @Override
    public int tab() {
        // Matches the "Marché" entry of TAB_IDS and case 9 of forTab.
        return 9;
    }

    /**
     * The view is always stored, but widgets are rebuilt only when the current screen is a
     * MarketScreen.
     */
    public static void onView(MarketViewPayload p) {
        market = p;
        if (Minecraft.getInstance().screen instanceof MarketScreen s) s.rebuildWidgets();
    }

    private int rowH() {
        return compact() ? 20 : 26;
    }

    /** Lignes que l'introduction occupe, trois au plus. */
    private int introLines() {
        // renderContent wraps the intro at w - 16 with w = width - 16, that is width - 32, capped
        // at three lines, so the table top uses the same width and cap.
        return Math.min(3, Theme.lines(font, INTRO, width - 32));
    }

    /** Haut du tableau, sous l'introduction. */
    private int tableTop() {
        // Each intro line takes 10 px plus a 6 px margin; two lines give 69 + 20 + 6 = 95, where
        // the headers sit, with rows starting 12 px lower.
        return 69 + introLines() * 10 + 6;
    }

    /** Produits visibles d'un coup ; le reste défile à la molette. */
    private int visibleRows() {
        // Example: contentBottom 294, tableTop 95, row height 26 gives (294 - 14 - 107) / 26 = 6
        // rows.
        return Math.max(1, (contentBottom() - 14 - (tableTop() + 12)) / rowH());
    }

    private List<MarketViewPayload.Row> shown() {
        List<MarketViewPayload.Row> all = market.rows();
        int vis = visibleRows();
        // Keeps scroll within 0..size - vis; with 10 rows and 6 visible it stays in 0..4, and it
        // drops to 0 when everything fits, such as after a resize.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, all.size() - vis)));
        return all.subList(scroll, Math.min(all.size(), scroll + vis));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Without data, or when every row fits, the wheel goes to the base screen.
        if (market == null || market.rows().size() <= visibleRows()) return super.mouseScrolled(mx, my, sx, sy);
        // One row per notch; a positive sy moves toward the first row, and overshoot is clamped by
        // shown() during the rebuild.
        scroll -= (int) Math.signum(sy);
        // Rebuilding moves the buttons with the scrolled rows.
        rebuildWidgets();
        return true;
    }

    @Override
    protected void initContent() {
        if (!requested) {
            requested = true;
            send("market_view", ""); // données fraîches en arrivant
        }
        if (market == null) return;
        int x = 8;
        int w = width - 16;
        int y = tableTop() + 12;
        int rh = rowH();
        boolean stock = market.canUseStock();
        int bw = bw();
        int gap = 3;
        int bx = buttonsX(x, w);
        for (MarketViewPayload.Row r : shown()) {
            // The 16 px buttons are centred vertically in the row, as the drawn icon is.
            int by = y + (rh - 16) / 2;
            // A product with no demand left gets all its buttons disabled.
            boolean open = r.demand() > 0;
            // Vente depuis l'inventaire.
            addRenderableWidget(FlatButton.of(bx, by, bw, 16, "64", () -> send("market_sell", r.id() + "|64|inv"))
                    .disabled(!open || r.inInventory() <= 0));
            addRenderableWidget(new FlatButton(bx + bw + gap, by, bw, 16, "Tout", FlatButton.Style.PRIMARY,
                    () -> send("market_sell", r.id() + "|0|inv")).disabled(!open || r.inInventory() <= 0));
            // The warehouse pair starts after the inventory pair plus 6 extra pixels, the same
            // offset renderContent uses for the "Entrepôts" header.
            if (stock) {
                int sx = bx + 2 * (bw + gap) + 6;
                addRenderableWidget(FlatButton.of(sx, by, bw, 16, "64", () -> send("market_sell", r.id() + "|64|stock"))
                        .disabled(!open || r.inStock() <= 0));
                addRenderableWidget(new FlatButton(sx + bw + gap, by, bw, 16, "Tout", FlatButton.Style.PRIMARY,
                        () -> send("market_sell", r.id() + "|0|stock")).disabled(!open || r.inStock() <= 0));
            }
            // Same step as the row loop in renderContent, keeping buttons level with their rows.
            y += rh;
        }
    }

    private int bw() {
        return compact() ? 34 : 44;
    }

    private int buttonsX(int x, int w) {
        int n = market != null && market.canUseStock() ? 4 : 2;
        // Right-aligns n buttons with a 6 px margin, 3 px gaps and 6 more px between pairs; at
        // width 640 with four 44 px buttons: 8 + 624 - 6 - 176 - 9 - 6 = 435.
        return x + w - 6 - n * bw() - (n - 1) * 3 - (n == 4 ? 6 : 0);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = 8;
        int w = width - 16;
        int top = TOP + 4;
        Theme.card(g, x, top, w, contentBottom() - top);
        Theme.title(g, font, "Marché mondial", x + 8, top + 7);
        Theme.wrap(g, font, INTRO, x + 8, top + 19, w - 16, -7370124, 3);
        if (market == null) {
            g.drawString(font, "Chargement…", x + 8, tableTop() + 14, -5659508, false);
            return;
        }
        boolean stock = market.canUseStock();
        int bw = bw();
        int gap = 3;
        int bx = buttonsX(x, w);
        int cName = x + 30;
        int cPrice = x + (compact() ? 120 : 170);
        int cBar = cPrice + (compact() ? 70 : 92);
        // La demande mondiale prend la largeur que les boutons et la détention laissent.
        int barW = Math.max(40, bx - 8 - cBar - (compact() ? 40 : stock ? 150 : 110));
        int cHeld = cBar + barW + 8;
        int y = tableTop();
        g.drawString(font, "Produit", cName, y, -5659508, false);
        g.drawString(font, "Prix", cPrice, y, -5659508, false);
        g.drawString(font, "Demande mondiale", cBar, y, -5659508, false);
        // In compact mode the held column is neither headed nor filled.
        if (!compact()) g.drawString(font, "Sur vous", cHeld, y, -5659508, false);
        String hInv = "Vendre";
        String hSt = "Entrepôts";
        int invW = 2 * bw + gap;
        g.drawString(font, Theme.fit(font, hInv, invW + 4), bx, y, -5659508, false);
        if (stock) g.drawString(font, Theme.fit(font, hSt, invW + 4), bx + 2 * (bw + gap) + 6, y, -3561910, false);
        y += 12;
        int rh = rowH();
        List<MarketViewPayload.Row> rows = shown();
        // The range hint appears only when some rows are hidden.
        if (rows.size() < market.rows().size()) {
            // Plage affichée et total des produits.
            String more = "Molette : autres produits (" + (scroll + 1) + "–" + (scroll + rows.size())
                    + " sur " + market.rows().size() + ")";
            // Ne pas chevaucher l'en-tête « Demande mondiale » : forme courte, sinon rien.
            int free = cBar + font.width("Demande mondiale") + 10;
            // The long hint is replaced by the short one if it would start left of the header's
            // end plus 10 px; if even that overlaps, nothing is drawn.
            if (x + w - 8 - font.width(more) < free) {
                more = "▼ " + (scroll + 1) + "–" + (scroll + rows.size()) + "/" + market.rows().size();
            }
            if (x + w - 8 - font.width(more) >= free) {
                g.drawString(font, more, x + w - 8 - font.width(more), tableTop(), -7370124, false);
            }
        }
        for (MarketViewPayload.Row r : rows) {
            boolean hover = Theme.in(mouseX, mouseY, x + 4, y, w - 8, rh - 1);
            g.fill(x + 4, y, x + w - 4, y + rh - 1, hover ? -14473430 : -15065824);
            // tryParse gives null on a malformed id, and then no icon is drawn.
            ResourceLocation rl = ResourceLocation.tryParse(r.item());
            if (rl != null) g.renderItem(new ItemStack(BuiltInRegistries.ITEM.get(rl)), x + 8, y + (rh - 16) / 2);
            int ty = y + (rh - 8) / 2;
            g.drawString(font, Theme.fit(font, r.name(), cPrice - cName - 6), cName, ty, -1514804, false);
            // Base price is floored at 0.01 against division by zero; price 6 on base 10 gives
            // 0.6, not above 0.6, so the third colour.
            double ratio = r.price() / Math.max(0.01, r.basePrice());
            int pc = ratio > 0.85 ? -5846646 : ratio > 0.6 ? -993654 : -2055062;
            // Below 10 the price keeps one decimal with a French comma, 4.5 becoming "4,5".
            String price = (r.price() < 10 ? String.format(Locale.FRANCE, "%.1f", r.price()) : Theme.num0(r.price())) + " pax";
            g.drawString(font, price, cPrice, ty, pc, false);
            // Barre de demande restante.
            int bh = 11;
            int byy = y + (rh - bh) / 2;
            Theme.bar(g, cBar, byy, barW, bh,
                    (double) r.demand() / Math.max(1, r.quota()), r.demand() > 0 ? -7705046 : -10868192);
            String dem = r.demand() <= 0 ? "épuisée" : Theme.num0(r.demand()) + " / " + Theme.num0(r.quota());
            // When "demand / quota" is wider than the bar, only the demand, or "0", is shown.
            if (font.width(dem) > barW - 4) dem = r.demand() <= 0 ? "0" : Theme.num0(r.demand());
            g.drawString(font, dem, cBar + (barW - font.width(dem)) / 2, byy + 2, -1514804, true);
            if (!compact()) {
                String held = Theme.num0(r.inInventory())
                        + (market.canUseStock() ? " · entrepôts " + Theme.num0(r.inStock()) : "");
                // Held text is cut to end 6 px before the buttons.
                g.drawString(font, Theme.fit(font, held, bx - 6 - cHeld), cHeld, ty,
                        r.inInventory() <= 0 && r.inStock() <= 0 ? -7370124 : -1514804,
                        false);
            }
            if (hover) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.literal(r.name()));
                tip.add(Component.literal("Prix de base " + Theme.num0(r.basePrice()) + " pax · actuel "
                        + Math.round(ratio * 100) + " %"));
                tip.add(Component.literal("Le monde en rachète encore " + Theme.num0(r.demand())
                        + " sur " + Theme.num0(r.quota()) + " par jour"));
                // The refill time is listed only when refillIn is above 60 000.
                if (r.refillIn() > 60_000) tip.add(Component.literal("Demande pleine dans " + Theme.duration(r.refillIn())));
                tip.add(Component.literal("Vendu ces dernières 24 h : " + Theme.num0(r.sold24h())));
                // No tooltip while the pointer is over the button area, right of bx.
                if (mouseX < bx) g.renderComponentTooltip(font, tip, mouseX, mouseY);
            }
            y += rh;
        }
        String foot = "Compte : " + Theme.num0(market.account()) + " pax (impôt sur le revenu "
                + market.incomeTax() + " %)"
                + (market.canUseStock() ? " · Trésor : " + Theme.num0(market.treasury()) + " pax (ventes depuis les Entrepôts)"
                                        : " · Le stock des Entrepôts est vendu par le chef ou un ministre");
        // A market message takes the footer's place at contentBottom() - 11, above the base
        // screen's own message band.
        if (!market.message().isEmpty())
            g.drawString(font, Theme.fit(font, market.message(), w - 16), x + 8, contentBottom() - 11,
                    market.messageIsError() ? -2065830 : -5846646, false);
        else
            g.drawString(font, Theme.fit(font, foot, w - 16), x + 8, contentBottom() - 11, -7370124, false);
    }
}
