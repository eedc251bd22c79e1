/*
 * A client screen for the world market, with two views. The sell view is a scrollable list of
 * products with sell buttons for the inventory and, when allowed, for the warehouses. The buy view
 * is a filterable grid of cards with quantity buttons and a bar for buying an exact quantity.
 * Static fields hold the last payload and the view state, so they outlive each screen instance and
 * each widget rebuild. Actions send text commands of the form "id|quantity[|source]" and then wait
 * for a new payload. The payload reaches onView, which records purchase totals and rebuilds the
 * open screen.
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
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Le marché mondial, deux vues : « Vendre » (le reste du monde RACHÈTE vos produits)
 *  et « Acheter » (il VEND des produits courants, contre votre compte personnel). */
public class MarketScreen extends NationScreenBase {
    /**
     * Shared by all instances and null until the first payload arrives. onView replaces it as a
     * whole, so each rebuild reads fresh supply, prices and balance.
     */
    private static MarketViewPayload market;
    /**
     * Set per instance, so each opening of the screen asks for the market once, even though
     * initContent runs again on every rebuild.
     */
    private boolean requested;

    /** Catégories de la vue « Acheter ». */
    static final String[] CATS = {"Tout", "Nourriture", "Graines", "Bois", "Terre cuite", "Teintures", "Divers"};
    /**
     * Static, so the category, search text, selected product id and typed quantity survive
     * rebuilds and reopening; the quantity text starts at "64".
     */
    private static String cat = "Tout", search = "", selected, qtyText = "64";
    /**
     * Counted in grid rows, not items: the first visible card index is gridScroll * cols().
     */
    private static int gridScroll;
    /** Session d'achat (remise à zéro à la fermeture). */
    private static int sessionQty;
    /**
     * Together with sessionQty, summed from each payload's boughtQty/boughtCost in onView and
     * cleared in removed().
     */
    private static double sessionCost;
    /**
     * The Shift state at the last build; tick compares it with the live key state to notice a
     * change.
     */
    private boolean shift;
    /** Reconstruction différée au prochain tick (Maj pressée/relâchée, recherche modifiée). */
    private boolean pendingRebuild;
    /**
     * Set to null at the start of every buy-view build and recreated only when that view needs
     * them; rebuildKeepFocus and the buy bar null-check them.
     */
    private EditBox searchBox, qtyBox;
    /**
     * Exists only while a product is selected; renderBuy toggles its active flag every frame.
     */
    private FlatButton buyBtn;
    /** Défilement de la liste « Vendre ». */
    private static int scroll;
    /** Vue « Acheter » active. */
    static boolean buying;

    public MarketScreen() { super("Marché mondial"); }
    @Override public int tab() { return 9; }

    /**
     * Adds the payload's purchase to the session totals only when it reports a positive quantity.
     * Then it rebuilds the screen if a MarketScreen is the one on display, keeping the focused
     * text box, so new supply, prices and caps appear at once.
     */
    public static void onView(MarketViewPayload p) {
        market = p;
        if (p.boughtQty() > 0) { sessionQty += p.boughtQty(); sessionCost += p.boughtCost(); }
        if (Minecraft.getInstance().screen instanceof MarketScreen s) s.rebuildKeepFocus();
    }

    /** Catégorie d'un produit, déduite de son id. */
    static String category(String id) {
        if (id.startsWith("terre_cuite")) return "Terre cuite";
        if (id.startsWith("teinture")) return "Teintures";
        if (id.startsWith("graine_")) return "Graines";
        if (id.equals("pain") || id.equals("pomme") || id.equals("cacao")) return "Nourriture";
        if (id.equals("acajou") || id.equals("cerisier") || id.equals("paletuvier") || id.equals("bambou")
                || id.startsWith("pousse_") || id.equals("propagule")) return "Bois";
        return "Divers";
    }

    /**
     * Keeps the payload's order. A row passes if its category matches (any row under "Tout") and,
     * for a non-empty query, if the translated or the raw name contains it, ignoring case under
     * Locale.ROOT. This needs market to be non-null.
     */
    private List<MarketViewPayload.BuyRow> filtered() {
        List<MarketViewPayload.BuyRow> out = new ArrayList<>();
        String q = search.trim().toLowerCase(Locale.ROOT);
        for (MarketViewPayload.BuyRow r : market.buys()) {
            if (!cat.equals("Tout") && !category(r.id()).equals(cat)) continue;
            if (!q.isEmpty() && !L.tr(r.name()).toLowerCase(Locale.ROOT).contains(q)
                    && !r.name().toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(r);
        }
        return out;
    }

    /**
     * An id that cannot be parsed gives AIR, which room() then treats as no space at all.
     */
    private static Item itemOf(MarketViewPayload.BuyRow r) {
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(r.item());
        return rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
    }

    /** Coût total d'un lot : le prix monte quand l'offre restante baisse (jusqu'à ×2),
     *  évalué au milieu du lot. */
    private static long cost(MarketViewPayload.BuyRow r, int q) {
        // s is the supply still left at the middle of the lot, clamped to [0, quota]. The unit
        // price is then base × (2 − s/quota), from ×1 when the stock is full to ×2 when it is
        // empty. Example: base 1, quota 100, supply 100, q 64 gives s 68, a factor of 1.32 and
        // ceil(84.48) = 85.
        double s = Math.max(0, Math.min((double) r.quota(), r.supply() - q / 2.0));
        // Math.max(1, quota) prevents a division by zero when the quota is 0.
        return (long) Math.ceil(r.basePrice() * (2 - s / Math.max(1, r.quota())) * q);
    }

    /** Place libre pour cet objet dans l'inventaire du joueur. */
    private static int room(MarketViewPayload.BuyRow r) {
        LocalPlayer pl = Minecraft.getInstance().player;
        // With no player there is nothing to fill, so nothing is buyable.
        if (pl == null) return 0;
        ItemStack ref = new ItemStack(itemOf(r));
        if (ref.isEmpty()) return 0;
        int max = ref.getMaxStackSize(), n = 0;
        // Each empty main-inventory slot counts as a full stack. A slot holding the same item with
        // the same components counts its missing part. Example, with a stack size of 64: two empty
        // slots and one slot of 10 give 64 + 64 + 54 = 182.
        for (ItemStack st : pl.getInventory().items) {
            if (st.isEmpty()) n += max;
            else if (ItemStack.isSameItemSameComponents(st, ref)) n += Math.max(0, max - st.getCount());
        }
        return n;
    }

    /** Quantité réellement achetable sur celle demandée (offre restante, place dans
     *  l'inventaire et compte). Le coût croît avec la quantité : recherche dichotomique. */
    private static int cap(MarketViewPayload.BuyRow r, int want) {
        // The first cap is the lowest of the request, the remaining supply and the inventory
        // space; zero or less means nothing can be bought.
        int q = Math.min(want, Math.min(r.supply(), room(r)));
        if (q <= 0) return 0;
        // The tiny epsilon lets a cost exactly equal to the balance pass despite floating-point
        // rounding.
        double bal = market.account() + 1e-9;
        if (cost(r, q) <= bal) return q;
        int lo = 0, hi = q;
        // A binary search for the largest affordable q, which relies on cost() rising with q. The
        // upper midpoint keeps lo = mid moving so the loop ends. Example: base 1, quota 100,
        // supply 100, balance 50, request 64 gives 41, since cost(41) = 50 and cost(42) = 51.
        while (lo < hi) { int mid = (lo + hi + 1) / 2; if (cost(r, mid) <= bal) lo = mid; else hi = mid - 1; }
        return lo;
    }

    /** Ce qui limite l'achat d'un lot trop gourmand (« offre mondiale / place dans
     *  l'inventaire / votre compte »). */
    private static String limitReason(MarketViewPayload.BuyRow r, int want) {
        // Supply is blamed when it is short and no larger than the space. A tie where supply
        // equals space and both are below the request gives "offre mondiale". The account is the
        // fallback when neither supply nor space is the limit.
        if (r.supply() < want && r.supply() <= room(r)) return "offre mondiale";
        if (room(r) < want && room(r) <= r.supply()) return "place dans l'inventaire";
        return "votre compte";
    }

    private void rebuildKeepFocus() {
        // Records which box had focus before rebuildWidgets replaces the boxes through initBuy;
        // otherwise each rebuild would drop the typing focus.
        boolean sf = searchBox != null && searchBox.isFocused(), qf = qtyBox != null && qtyBox.isFocused();
        rebuildWidgets();
        // Focus goes to the new box instance, because the old one is no longer on screen.
        if (sf && searchBox != null) { setFocused(searchBox); searchBox.setFocused(true); }
        else if (qf && qtyBox != null) { setFocused(qtyBox); qtyBox.setFocused(true); }
    }

    /** Maj maintenue = quantités ×4 ; la reconstruction est différée (voir pendingRebuild). */
    @Override public void tick() {
        super.tick();
        // Shift only matters in the buy view, where it swaps the 16/64 buttons for 64/256. A
        // change flags a rebuild instead of rebuilding right away.
        if (buyMode() && hasShiftDown() != shift) { shift = hasShiftDown(); pendingRebuild = true; }
        // Rebuilds here run outside the search box's responder, which only sets the flag, so the
        // box is not replaced while it is still handling its own edit.
        if (pendingRebuild) { pendingRebuild = false; rebuildKeepFocus(); }
    }

    /**
     * Only the purchase session is reset; the category, search, selection and scroll positions
     * stay for the next opening.
     */
    @Override public void removed() { super.removed(); sessionQty = 0; sessionCost = 0; }

    private int catY() { return 72; }
    private int gridTop() { return catY() + 20; }
    /**
     * Leaves 40 px under the grid for the buy bar when a product is selected, and 16 px for the
     * footer otherwise.
     */
    private int gridBottom() { return contentBottom() - (selectedRow() != null ? 40 : 16); }
    /**
     * The number of cards of 160 px (125 px compact) plus the gap that fit in width − 32, at least
     * one. Example: width 500 gives (468 + 4) / 164 = 2 columns.
     */
    private int cols() { return Math.max(1, (width - 32 + GAP) / ((compact() ? 125 : 160) + GAP)); }
    /**
     * Shares the width among the columns after the gaps. Example: width 500 with 2 columns gives
     * (468 − 4) / 2 = 232 px.
     */
    private int cardW() { int c = cols(); return (width - 32 - (c - 1) * GAP) / c; }
    /**
     * The grid rows that fit between gridTop and gridBottom, at least one.
     */
    private int visibleGridRows() { return Math.max(1, (gridBottom() - gridTop() + GAP) / (CH + GAP)); }
    /**
     * CH is the card height and GAP the space between cards, both in pixels.
     */
    private static final int CH = 46, GAP = 4;

    /** Largeur d'un bouton de quantité selon son libellé (« 64 » ou « Max N »). */
    private int qBtnW(String label) { return Math.max(26, font.width(L.tr(label)) + 8); }

    /**
     * Shows "Max N" only when the cap is positive and below the request. At a cap of 0 it shows
     * the plain request, and initBuy disables the button.
     */
    private String qLabel(MarketViewPayload.BuyRow r, int want) {
        int eff = cap(r, want);
        return eff < want && eff > 0 ? L.f("Max %s", eff) : String.valueOf(want);
    }

    /**
     * The total width of the two quantity buttons plus their 3 px gap. It must match the layout in
     * initBuy, because renderBuy uses it to reserve text space and to mark the button area that
     * gets no card tooltip.
     */
    private int qBtnsW(MarketViewPayload.BuyRow r) {
        int[] qs = shift ? new int[]{64, 256} : new int[]{16, 64};
        return qBtnW(qLabel(r, qs[0])) + 3 + qBtnW(qLabel(r, qs[1]));
    }

    /** Hauteur d'une ligne de la vue « Vendre », réduite en mode compact. */
    private int rowH() { return compact() ? 20 : 26; }

    /**
     * The flag alone is not enough: an empty buy list, or no payload yet, falls back to the sell
     * view.
     */
    private boolean buyMode() { return buying && market != null && !market.buys().isEmpty(); }
    /**
     * Always used to measure the header height through introLines, but drawn only in the sell
     * view.
     */
    private String intro() {
        return buyMode()
                ? "Le reste du monde vend ces produits courants, payés avec votre compte personnel. "
                + "Son offre est commune à tout le serveur : chaque achat la réduit et fait monter le prix "
                + "(jusqu'à ×2) ; elle se recharge en 24 h."
                : "Le reste du monde rachète ces produits. Sa demande est commune à tout le serveur : "
                + "chaque vente la réduit et fait baisser le prix ; elle se recharge en 24 h.";
    }

    /**
     * Capped at 3 lines to match the 3-line wrap limit used when drawing.
     */
    private int introLines() { return Math.min(3, Theme.lines(font, intro(), width - 32)); }
    /**
     * The header row sits 10 px lower for each intro line. Example: 2 lines give 69 + 20 + 6 = 95.
     */
    private int tableTop() { return 69 + introLines() * 10 + 6; }
    private int visibleRows() {
        // The rows between the header row (tableTop + 12) and the footer 14 px above the bottom,
        // at least one.
        return Math.max(1, (contentBottom() - 14 - (tableTop() + 12)) / rowH());
    }
    /** Défilement de la liste : nombre de lignes et première ligne affichée. */
    private int rowCount() { return buyMode() ? market.buys().size() : market.rows().size(); }
    /**
     * Clamps the static scroll into [0, rowCount − visibleRows] and writes it back.
     */
    private int firstShown() { scroll = Math.max(0, Math.min(scroll, Math.max(0, rowCount() - visibleRows()))); return scroll; }
    /**
     * The buy rows from the clamped scroll, at most one screen of them; this is a subList view of
     * the payload's list.
     */
    private List<MarketViewPayload.BuyRow> shownBuys() {
        List<MarketViewPayload.BuyRow> all = market.buys();
        int from = firstShown();
        return all.subList(from, Math.min(all.size(), from + visibleRows()));
    }
    private List<MarketViewPayload.Row> shown() {
        List<MarketViewPayload.Row> all = market.rows();
        int vis = visibleRows();
        // Writes the clamped value back, correcting any over-scroll left by mouseScrolled in the
        // sell view.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, all.size() - vis)));
        return all.subList(scroll, Math.min(all.size(), scroll + vis));
    }

    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (buyMode()) {
            // The grid rows needed, rounded up. Example: 7 cards in 3 columns give 3 rows.
            int total = (filtered().size() + cols() - 1) / cols();
            if (total > visibleGridRows()) {
                // Moves one row per wheel step; a positive sy (wheel up) moves back toward the
                // top, clamped to the last full page.
                gridScroll = Math.max(0, Math.min(total - visibleGridRows(), gridScroll - (int) Math.signum(sy)));
                rebuildKeepFocus();
                return true;
            }
            // When the grid fits on one page, the wheel is left to the base handling.
            return super.mouseScrolled(mx, my, sx, sy);
        }
        if (market != null && rowCount() > visibleRows()) {
            // Left unclamped here; shown() clamps it again during the rebuild.
            scroll -= (int) Math.signum(sy);
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override protected void initContent() {
        // With no payload yet, the method returns with no content widgets; onView rebuilds once
        // the data comes.
        if (!requested) { requested = true; send("market_view", ""); }
        if (market == null) return;
        int x = 8, w = width - 16, y = tableTop() + 12, rh = rowH();
        // The Vendre/Acheter tabs appear only when there is something to buy; both reset the list
        // scroll.
        if (!market.buys().isEmpty()) {
            int tw = compact() ? 56 : 70, ty = 54;
            addRenderableWidget(new FlatButton(x + w - 8 - 2 * tw - 3, ty, tw, 14, "Vendre",
                    buying ? FlatButton.Style.TAB : FlatButton.Style.TAB_SELECTED,
                    () -> { buying = false; scroll = 0; rebuildWidgets(); }));
            addRenderableWidget(new FlatButton(x + w - 8 - tw, ty, tw, 14, "Acheter",
                    buying ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                    () -> { buying = true; scroll = 0; rebuildWidgets(); }));
        }
        if (buyMode()) { initBuy(x, w); return; }
        boolean stock = market.canUseStock();
        int bw = bw(), gap = 3, bx = buttonsX(x, w);
        // One row of buttons per visible product, in the order drawn by renderContent. "Tout"
        // sends 0 as the quantity, and the source is "inv" or "stock".
        for (MarketViewPayload.Row r : shown()) {
            // Centers the 16 px button in the row height.
            int by = y + (rh - 16) / 2;
            boolean open = r.demand() > 0;
            addRenderableWidget(FlatButton.of(bx, by, bw, 16, "64",
                    () -> send("market_sell", r.id() + "|64|inv")).disabled(!open || r.inInventory() <= 0));
            addRenderableWidget(new FlatButton(bx + bw + gap, by, bw, 16, "Tout", FlatButton.Style.PRIMARY,
                    () -> send("market_sell", r.id() + "|0|inv")).disabled(!open || r.inInventory() <= 0));
            // The warehouse pair comes only with stock rights and sits 6 px further right,
            // matching the four-button width in buttonsX.
            if (stock) {
                int sx = bx + 2 * (bw + gap) + 6;
                addRenderableWidget(FlatButton.of(sx, by, bw, 16, "64",
                        () -> send("market_sell", r.id() + "|64|stock")).disabled(!open || r.inStock() <= 0));
                addRenderableWidget(new FlatButton(sx + bw + gap, by, bw, 16, "Tout", FlatButton.Style.PRIMARY,
                        () -> send("market_sell", r.id() + "|0|stock")).disabled(!open || r.inStock() <= 0));
            }
            y += rh;
        }
    }

    /** Vue « Acheter » : catégories et recherche, grille de cartes avec deux boutons de
     *  quantité (libellé « Max N » si le lot est limité, grisé à 0), et barre d'achat
     *  du produit choisi par un clic sur sa carte. */
    private void initBuy(int x, int w) {
        // Clears the old widget references so rebuildKeepFocus and renderBuy never act on widgets
        // from the previous build.
        searchBox = null; qtyBox = null; buyBtn = null;
        shift = hasShiftDown();
        // Catégories sur une ligne ; largeurs égales réduites s'il n'y a pas la place.
        int cy = catY();
        // The natural width of the category row: each translated label plus 12 px of padding and a
        // 3 px gap.
        int natural = 0; for (String c : CATS) natural += font.width(L.tr(c)) + 12 + 3;
        // The search box takes whatever the natural row leaves, kept between 50 and 90 px (120 px
        // when not compact).
        int sw = Math.max(50, Math.min(compact() ? 90 : 120, w - 16 - 6 - natural));
        int avail = w - 16 - sw - 6, cx = x + 8;
        for (String c : CATS) {
            // Labels get their own width if the whole row fits; otherwise every tab gets an equal
            // share of avail.
            int cw = natural <= avail ? font.width(L.tr(c)) + 12 : avail / CATS.length - 3;
            addRenderableWidget(new FlatButton(cx, cy, cw, 14, c,
                    c.equals(cat) ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                    () -> { cat = c; gridScroll = 0; rebuildKeepFocus(); }));
            cx += cw + 3;
        }
        searchBox = new EditBox(font, x + w - 8 - sw, cy, sw, 14, Component.literal(L.tr("Rechercher")));
        searchBox.setHint(Component.literal(L.tr("Chercher…")));
        searchBox.setMaxLength(30);
        searchBox.setValue(search);
        // Reconstruction différée au prochain tick.
        searchBox.setResponder(v -> { if (!v.equals(search)) { search = v; gridScroll = 0; pendingRebuild = true; } });
        addRenderableWidget(searchBox);

        List<MarketViewPayload.BuyRow> rows = filtered();
        int cols = cols(), cw = cardW(), vis = visibleGridRows();
        int maxScroll = Math.max(0, (rows.size() + cols - 1) / cols - vis);
        // Clamped on each build, so narrowing the filter never leaves an empty page. Example: 7
        // results in 3 columns with 2 visible rows give a maximum scroll of 1.
        gridScroll = Math.max(0, Math.min(gridScroll, maxScroll));
        // Covers the cards from gridScroll × cols up to one page further. Example: 3 columns,
        // scroll 2 and 2 rows give indices 6 to 11.
        for (int i = gridScroll * cols; i < rows.size() && i < (gridScroll + vis) * cols; i++) {
            MarketViewPayload.BuyRow r = rows.get(i);
            // k is the position on the visible page; k % cols is the column and k / cols is the
            // row.
            int k = i - gridScroll * cols;
            int bx = x + 8 + (k % cols) * (cw + GAP), by = gridTop() + (k / cols) * (CH + GAP);
            // Boutons de quantité en bas de la carte, alignés à droite.
            int[] qs = shift ? new int[]{64, 256} : new int[]{16, 64};
            // Starts the pair so that it ends 5 px from the card's right edge.
            int px = bx + cw - 5 - qBtnsW(r);
            for (int j = 0; j < 2; j++) {
                // The cap is computed at build time and captured by the button, so a click sends
                // the capped amount. The next payload triggers a rebuild that computes the cap
                // again.
                int want = qs[j], eff = cap(r, want);
                String label = qLabel(r, want);
                int bw = qBtnW(label);
                FlatButton b = new FlatButton(px, by + CH - 17, bw, 13, label,
                        j == 1 ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL,
                        () -> send("market_buy", r.id() + "|" + eff));
                b.disabled(eff <= 0);
                // At a cap of 0, the tooltip shows either sold out or why even a single item can't
                // be bought. Otherwise it shows the real count and cost, then the limit if capped,
                // then the Shift hint while Shift is not held.
                String tip = eff <= 0
                        ? (r.supply() <= 0 ? L.tr("Offre épuisée")
                        : L.f("Impossible : %s", L.tr(limitReason(r, 1))))
                        : L.f("%s × %s : %s pax", eff, L.tr(r.name()), Theme.num0(cost(r, eff)))
                        + (eff < want ? "\n" + L.f("Limité par : %s", L.tr(limitReason(r, want))) : "")
                        + (shift ? "" : "\n" + L.tr("Maj : quantités ×4"));
                b.describe(tip);
                addRenderableWidget(b);
                px += bw + 3;
            }
        }

        MarketViewPayload.BuyRow sel = selectedRow();
        if (sel != null) {
            int y = contentBottom() - 34, rx = x + w - 8;
            int abw = Math.max(60, font.width(L.tr("Acheter")) + 16);
            // The cap is computed again at click time from the current typed quantity, which can
            // change without a rebuild.
            buyBtn = new FlatButton(rx - abw, y, abw, 16, "Acheter", FlatButton.Style.PRIMARY, () -> {
                int effx = cap(sel, qty());
                if (effx > 0) send("market_buy", sel.id() + "|" + effx);
            });
            addRenderableWidget(buyBtn);
            int mw = font.width(L.tr("Max")) + 12, qx = qtyX(x);
            addRenderableWidget(FlatButton.of(qx + 54, y, mw, 16, "Max", () -> {
                // Asks for 256 × 9 = 2304, the same ceiling qty() applies, which also fits the
                // box's 4-digit limit. The rebuild puts the new text into a fresh box.
                qtyText = String.valueOf(Math.max(0, cap(sel, 256 * 9)));
                rebuildKeepFocus();
            }));
            qtyBox = new EditBox(font, qx, y + 1, 50, 14, Component.literal(L.tr("Quantité")));
            qtyBox.setMaxLength(4);
            // Digits only, so qty() mostly sees an empty string (treated as 0) rather than
            // malformed text.
            qtyBox.setFilter(v -> v.matches("\\d*"));
            qtyBox.setValue(qtyText);
            // Stored in the static text so the typed value survives rebuilds.
            qtyBox.setResponder(v -> qtyText = v);
            addRenderableWidget(qtyBox);
        }
    }

    /**
     * The x after the icon (20 px), the name column (70 or 140 px) and the "Quantité" label plus 6
     * px; it must match where renderBuy draws that label.
     */
    private int qtyX(int x) { return x + 8 + 20 + (compact() ? 70 : 140) + font.width(L.tr("Quantité")) + 6; }
    /**
     * Clamps to [0, 2304]; empty or unparsable text gives 0.
     */
    private int qty() { try { return Math.max(0, Math.min(256 * 9, Integer.parseInt(qtyText))); } catch (NumberFormatException e) { return 0; } }
    private MarketViewPayload.BuyRow selectedRow() {
        if (selected == null || market == null) return null;
        // Looked up by id in the current payload each time, so a product that is no longer listed
        // leaves no selection bar.
        for (MarketViewPayload.BuyRow r : market.buys()) if (r.id().equals(selected)) return r;
        return null;
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so quantity buttons don't also select their card.
        if (super.mouseClicked(mx, my, button)) return true;
        if (!buyMode() || button != 0) return false;
        List<MarketViewPayload.BuyRow> rows = filtered();
        int x = 8, cols = cols(), cw = cardW(), vis = visibleGridRows();
        // Hit-tests the cards with the same page slice and geometry as initBuy and renderBuy.
        for (int i = gridScroll * cols; i < rows.size() && i < (gridScroll + vis) * cols; i++) {
            int k = i - gridScroll * cols;
            int bx = x + 8 + (k % cols) * (cw + GAP), by = gridTop() + (k / cols) * (CH + GAP);
            if (Theme.in(mx, my, bx, by, cw, CH)) {
                selected = rows.get(i).id();
                rebuildKeepFocus();
                // Set after the rebuild, so it overrides the focus that rebuildKeepFocus just
                // restored.
                if (qtyBox != null) { setFocused(qtyBox); qtyBox.setFocused(true); }
                return true;
            }
        }
        return false;
    }

    /** Boutons de vente : 4 avec les Entrepôts, 2 sinon, alignés à droite. */
    private int bw() { return compact() ? 34 : 44; }
    private int buttonsX(int x, int w) {
        int n = market != null && market.canUseStock() ? 4 : 2;
        // Right-aligns n buttons with a 6 px margin, 3 px gaps and an extra 6 px gap before the
        // warehouse pair. Example, not compact: x + w − 6 − 176 − 9 − 6.
        return x + w - 6 - n * bw() - (n - 1) * 3 - (n == 4 ? 6 : 0);
    }

    private void renderBuy(GuiGraphics g, int mouseX, int mouseY, int x, int w) {
        List<MarketViewPayload.BuyRow> rows = filtered();
        int cols = cols(), cw = cardW(), vis = visibleGridRows();
        // The same page slice as initBuy, clamped to the list end.
        int from = gridScroll * cols, to = Math.min(rows.size(), (gridScroll + vis) * cols);
        for (int i = from; i < to; i++) {
            MarketViewPayload.BuyRow r = rows.get(i);
            int k = i - from, bx = x + 8 + (k % cols) * (cw + GAP), by = gridTop() + (k / cols) * (CH + GAP);
            boolean hover = Theme.in(mouseX, mouseY, bx, by, cw, CH), sel = r.id().equals(selected);
            g.fill(bx, by, bx + cw, by + CH, sel ? 0xFF2C2A20 : hover ? 0xFF23272A : 0xFF1A1D20);
            Theme.outline(g, bx, by, cw, CH, sel ? 0xFFC9A64A : 0xFF3A3D33);
            g.renderItem(new ItemStack(itemOf(r)), bx + 5, by + 5);
            g.drawString(font, L.tr(Theme.fit(font, L.tr(r.name()), cw - 30)), bx + 25, by + 5,
                    sel ? 0xFFF0D68A : 0xFFE8E2CC, false);
            // The base price is floored at 0.01 to avoid dividing by zero. Buying turns green
            // under ×1.15, yellow under ×1.5 and orange above, since buy prices only rise.
            double ratio = r.price() / Math.max(0.01, r.basePrice());
            int pc = ratio < 1.15 ? 0xFFA6C98A : ratio < 1.5 ? 0xFFF0D68A : 0xFFE0A46A;
            // Prices below 10 keep one decimal with a French comma.
            String price = L.f("%s pax", r.price() < 10 ? String.format(Locale.FRANCE, "%.1f", r.price()) : Theme.num0(r.price()));
            g.drawString(font, price, bx + 25, by + 15, pc, false);
            // Quantité détenue à droite du prix, seulement si elle tient.
            String held = L.f("sur vous %s", Theme.num0(r.inInventory()));
            int hx = bx + cw - 5 - font.width(held);
            // The held count is drawn only if it leaves at least 6 px after the price.
            if (hx > bx + 25 + font.width(price) + 6)
                g.drawString(font, held, hx, by + 15, r.inInventory() > 0 ? 0xFFA9A48C : 0xFF8F8A74, false);
            Theme.bar(g, bx + 5, by + 25, cw - 10, 3, (double) r.supply() / Math.max(1, r.quota()),
                    r.supply() > 0 ? 0xFF2A6E8A : 0xFF5A2A20);
            // Offre restante sur le quota journalier.
            String sup = r.supply() <= 0 ? L.tr("épuisée") : Theme.num0(r.supply()) + "/" + Theme.num0(r.quota());
            // The supply text must fit to the left of the quantity buttons. It falls back to the
            // bare supply, and is skipped if even that does not fit.
            int bw2 = qBtnsW(r), room = cw - 10 - bw2 - 4;
            if (font.width(sup) > room) sup = r.supply() <= 0 ? "0" : Theme.num0(r.supply());
            if (font.width(sup) <= room)
                g.drawString(font, sup, bx + 5, by + CH - 14, r.supply() > 0 ? 0xFF8F8A74 : 0xFFE07A5A, false);
            // No card tooltip over the quantity buttons, so their own descriptions show there.
            if (hover && !Theme.in(mouseX, mouseY, bx + cw - 5 - bw2, by + CH - 17, bw2, 13)) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.literal(L.tr(r.name())));
                tip.add(Component.literal(L.f("Prix de base %s pax · actuel %s %%", Theme.num0(r.basePrice()), Math.round(ratio * 100))));
                tip.add(Component.literal(L.f("Le monde en vend encore %s sur %s par jour (offre commune à tout le serveur)",
                        Theme.num0(r.supply()), Theme.num0(r.quota()))));
                // Short remaining refill times are not shown.
                if (r.refillIn() > 60_000) tip.add(Component.literal(L.f("Offre pleine dans %s", Theme.duration(r.refillIn()))));
                tip.add(Component.literal(L.tr("Clic : choisir une quantité précise")));
                g.renderComponentTooltip(font, tip, mouseX, mouseY);
            }
        }
        if (rows.isEmpty())
            g.drawString(font, L.tr("Aucun produit ne correspond."), x + 8, gridTop() + 4, 0xFFA9A48C, false);
        int totalRows = (rows.size() + cols - 1) / cols;
        // A page indicator with the first and last visible row over the total. Example: scroll 1,
        // 3 visible rows and 5 rows give "▼ 2–4/5".
        String plusBuy = totalRows > vis
                ? "▼ " + (gridScroll + 1) + "–" + Math.min(totalRows, gridScroll + vis) + "/" + totalRows + "  " : "";

        // Barre d'achat, fixe sous la grille.
        int y = contentBottom() - 34;
        MarketViewPayload.BuyRow selx = selectedRow();
        // The divider sits above the buy bar when a product is selected, and above the footer
        // otherwise.
        g.fill(x + 6, selx == null ? contentBottom() - 15 : y - 3, x + w - 6,
                selx == null ? contentBottom() - 14 : y - 2, 0xFF3A3D33);
        if (selx != null) {
            g.renderItem(new ItemStack(itemOf(selx)), x + 8, y);
            int nameW = compact() ? 70 : 140;
            g.drawString(font, Theme.fit(font, L.tr(selx.name()), nameW - 4), x + 28, y + 4, 0xFFF0D68A, false);
            g.drawString(font, L.tr("Quantité"), x + 28 + nameW, y + 4, 0xFFA9A48C, false);
            // Estimation du coût entre la quantité et le bouton Acheter, tronquée à la place disponible.
            int want = qty(), eff = cap(selx, want);
            // The estimate starts after the 50 px box, its 4 px gap, the Max button and 8 px.
            int tx = qtyX(x) + 54 + font.width(L.tr("Max")) + 12 + 8;
            int abw = Math.max(60, font.width(L.tr("Acheter")) + 16);
            // Empty for a quantity of 0. Otherwise it is the reason for a cap of 0, a partial
            // amount with its limit, or the full cost.
            String total = want <= 0 ? ""
                    : eff <= 0 ? L.f("Impossible : %s", L.tr(limitReason(selx, Math.max(1, want))))
                    : eff < want ? L.f("%s seulement : %s pax (limité par : %s)",
                            eff, Theme.num0(cost(selx, eff)), L.tr(limitReason(selx, want)))
                    : L.f("= %s pax", Theme.num0(cost(selx, eff)));
            g.drawString(font, Theme.fit(font, total, x + w - 8 - abw - 6 - tx), tx, y + 4,
                    eff <= 0 ? 0xFFE07A5A : eff < want ? 0xFFE0A46A : 0xFFE8E2CC, false);
            // Refreshed every frame because typing changes the quantity without a rebuild.
            if (buyBtn != null) buyBtn.active = eff > 0;
        }
        // The right side shows what was bought since opening, or the balance when nothing was
        // bought.
        String recap = sessionQty > 0
                ? L.f("Acheté : %s objets · %s pax", Theme.num0(sessionQty), Theme.num0(sessionCost))
                : L.f("Compte : %s pax", Theme.num0(market.account()));
        int rw = font.width(recap);
        g.drawString(font, recap, x + w - 8 - rw, contentBottom() - 11, sessionQty > 0 ? 0xFFF0D68A : 0xFF8F8A74, false);
        // A server message takes priority. While session totals fill the right side, the balance
        // moves here; otherwise a usage hint is shown.
        String left = !market.message().isEmpty() ? L.tr(market.message())
                : sessionQty > 0 ? L.f("Compte : %s pax", Theme.num0(market.account()))
                : L.tr("Clic sur un produit : quantité précise · Maj : quantités ×4 · offre commune à tout le serveur, rechargée en 24 h");
        g.drawString(font, Theme.fit(font, plusBuy + left, w - 16 - rw - 10), x + 8, contentBottom() - 11,
                market.message().isEmpty() ? 0xFF8F8A74 : market.messageIsError() ? 0xFFE07A5A : 0xFFA6C98A, false);
    }

    @Override protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The fixed panel origin; initContent uses the same x = 8 and w = width − 16.
        int x = 8, w = width - 16, top = 50;
        Theme.card(g, x, top, w, contentBottom() - top);
        Theme.title(g, font, "Marché mondial", x + 8, top + 7);
        // The intro is drawn in the sell view only; the buy grid uses that space for its
        // categories.
        if (!buyMode()) {
            Theme.wrap(g, font, intro(), x + 8, top + 19, w - 16, 0xFF8F8A74, 3);
        }
        if (market == null) {
            g.drawString(font, L.tr("Chargement…"), x + 8, tableTop() + 14, 0xFFA9A48C, false);
            return;
        }
        if (buyMode()) { renderBuy(g, mouseX, mouseY, x, w); return; }
        boolean stock = market.canUseStock();
        int bw = bw(), gap = 3, bx = buttonsX(x, w);
        // Colonnes bornées à gauche du panneau de boutons.
        int cName = x + 30, cPrice = x + (compact() ? 120 : 170);
        int cBar = cPrice + (compact() ? 70 : 92);
        // The demand bar takes the space left before the buttons, less room for the held column,
        // with a minimum of 40 px.
        int barW = Math.max(40, bx - 8 - cBar - (compact() ? 40 : stock ? 150 : 110));
        int cHeld = cBar + barW + 8, y = tableTop();
        g.drawString(font, L.tr("Produit"), cName, y, 0xFFA9A48C, false);
        g.drawString(font, L.tr("Prix"), cPrice, y, 0xFFA9A48C, false);
        g.drawString(font, L.tr("Demande mondiale"), cBar, y, 0xFFA9A48C, false);
        if (!compact()) g.drawString(font, L.tr("Sur vous"), cHeld, y, 0xFFA9A48C, false);
        String hInv = "Vendre", hSt = "Entrepôts";
        int invW = 2 * bw + gap;
        g.drawString(font, L.tr(Theme.fit(font, hInv, invW + 4)), bx, y, 0xFFA9A48C, false);
        if (stock) g.drawString(font, L.tr(Theme.fit(font, hSt, invW + 4)), bx + 2 * (bw + gap) + 6, y, 0xFFC9A64A, false);
        y += 12;
        int rh = rowH();
        List<MarketViewPayload.Row> rows = shown();
        // The range hint appears only when some rows are hidden.
        if (rows.size() < market.rows().size()) {
            String more = L.f("Molette : autres produits (%s–%s sur %s)", scroll + 1, scroll + rows.size(), market.rows().size());
            // Version courte si la longue mord sur les en-têtes de colonnes.
            int free = (compact() ? cBar + font.width(L.tr("Demande mondiale")) : cHeld + font.width(L.tr("Sur vous"))) + 10;
            int right = bx - 8;  // bord droit du texte, avant les boutons
            if (right - font.width(L.tr(more)) < free)
                more = "▼ " + (scroll + 1) + "–" + (scroll + rows.size()) + "/" + market.rows().size();
            if (right - font.width(L.tr(more)) >= free)
                g.drawString(font, L.tr(more), right - font.width(L.tr(more)), tableTop(), 0xFF8F8A74, false);
        }
        for (MarketViewPayload.Row r : rows) {
            boolean hover = Theme.in(mouseX, mouseY, x + 4, y, w - 8, rh - 1);
            g.fill(x + 4, y, x + w - 4, y + rh - 1, hover ? 0xFF23272A : 0xFF1A1D20);
            net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(r.item());
            if (rl != null) g.renderItem(new ItemStack(BuiltInRegistries.ITEM.get(rl)), x + 8, y + (rh - 16) / 2);
            int ty = y + (rh - 8) / 2;
            g.drawString(font, L.tr(Theme.fit(font, r.name(), cPrice - cName - 6)), cName, ty, 0xFFE8E2CC, false);
            // Couleur du prix selon son rapport au prix de base.
            double ratio = r.price() / Math.max(0.01, r.basePrice());
            // Selling prices only fall, so the thresholds go the other way: green above 85 % of
            // the base price, yellow above 60 %, orange below.
            int pc = ratio > 0.85 ? 0xFFA6C98A : ratio > 0.6 ? 0xFFF0D68A : 0xFFE0A46A;
            String price = L.f("%s pax", r.price() < 10 ? String.format(Locale.FRANCE, "%.1f", r.price()) : Theme.num0(r.price()));
            g.drawString(font, L.tr(price), cPrice, ty, pc, false);
            int bh = 11, byy = y + (rh - bh) / 2;
            Theme.bar(g, cBar, byy, barW, bh, (double) r.demand() / Math.max(1, r.quota()),
                    r.demand() > 0 ? 0xFF8A6E2A : 0xFF5A2A20);
            // The text becomes the bare demand when it is wider than the bar; the full figure is
            // in the tooltip.
            String dem = r.demand() <= 0 ? "épuisée" : Theme.num0(r.demand()) + " / " + Theme.num0(r.quota());
            // Version courte si le texte ne tient pas dans la barre ; l'exact est au survol.
            if (font.width(L.tr(dem)) > barW - 4)
                dem = r.demand() <= 0 ? "0" : Theme.num0(r.demand());
            // Centered in the bar and drawn with a shadow so it reads over the fill.
            g.drawString(font, L.tr(dem), cBar + (barW - font.width(L.tr(dem))) / 2, byy + 2, 0xFFE8E2CC, true);
            if (!compact()) {
                // Warehouse counts are added only for players allowed to sell from them.
                String held = Theme.num0(r.inInventory())
                        + (market.canUseStock() ? L.f(" · entrepôts %s", Theme.num0(r.inStock())) : "");
                g.drawString(font, L.tr(Theme.fit(font, held, bx - 6 - cHeld)), cHeld, ty,
                        r.inInventory() <= 0 && r.inStock() <= 0 ? 0xFF8F8A74 : 0xFFE8E2CC, false);
            }
            if (hover) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.literal(L.tr(r.name())));
                tip.add(Component.literal(L.f("Prix de base %s pax · actuel %s %%", Theme.num0(r.basePrice()), Math.round(ratio * 100))));
                tip.add(Component.literal(L.f("Le monde en rachète encore %s sur %s par jour", Theme.num0(r.demand()), Theme.num0(r.quota()))));
                if (r.refillIn() > 60_000) tip.add(Component.literal(L.f("Demande pleine dans %s", Theme.duration(r.refillIn()))));
                tip.add(Component.literal(L.f("Vendu ces dernières 24 h : %s", Theme.num0(r.sold24h()))));
                // Pas d'infobulle par-dessus les boutons.
                if (mouseX < bx) g.renderComponentTooltip(font, tip, mouseX, mouseY);
            }
            y += rh;
        }
        // The footer shows the balance and income tax, then the treasury for stock-rights holders,
        // or a note on who can sell stock.
        String foot = L.f("Compte : %s pax (impôt sur le revenu %s %%)%s", Theme.num0(market.account()), market.incomeTax(),
                market.canUseStock()
                        ? L.f(" · Trésor : %s pax (ventes depuis les Entrepôts)", Theme.num0(market.treasury()))
                        : " · Le stock des Entrepôts est vendu par le chef ou un ministre");
        // A server message replaces the footer until a payload arrives with an empty message.
        if (!market.message().isEmpty())
            g.drawString(font, L.tr(Theme.fit(font, market.message(), w - 16)), x + 8, contentBottom() - 11,
                    market.messageIsError() ? 0xFFE07A5A : 0xFFA6C98A, false);
        else
            g.drawString(font, L.tr(Theme.fit(font, foot, w - 16)), x + 8, contentBottom() - 11, 0xFF8F8A74, false);
    }
}
