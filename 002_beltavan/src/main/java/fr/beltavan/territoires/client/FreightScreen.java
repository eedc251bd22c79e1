/*
 * Shows a freight quay's pending orders and its wagons or holds, lets the player assign orders to
 * wagons and order the delivery stops, then sends the choice to the server. The server view lives
 * in data and is replaced through setData. The player's choices live in assign (order id to wagon
 * indices) and stopOrder. Wagon fill, stop lists and drawing are all recomputed from these two on
 * each use. After every change the code calls rebuildWidgets, which reruns init, so layout and
 * syncStops run again and the buttons pick up the new state.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.Flags;
import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Items;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.fret.FreightRoute;
import fr.beltavan.territoires.network.FreightViewPayload;
import fr.beltavan.territoires.network.NationActionPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Terminal de chargement. On y montre les commandes (quoi et pour qui, avec le drapeau du client)
 *  puis les wagons ou les cales disponibles, et l'on y range les commandes. Un wagon tenu par un client
 *  ne reçoit pas les commandes d'un autre. Les arrêts s'ajoutent dans l'ordre le plus court et se
 *  réordonnent. Deux façons de partir : l'envoi automatique, ou « je conduis ». */
public class FreightScreen extends Screen {

    /**
     * Latest server view; wagons() and stopSet() read capacities, orders and destinations from it,
     * so they change as soon as setData swaps it.
     */
    private FreightViewPayload data;
    /** Sélection locale commande → wagons. */
    private final Map<String, List<Integer>> assign = new LinkedHashMap<>();
    /** Ordre des arrêts (clés), mis à jour à l'ajout, réordonnable à la main. */
    private final List<String> stopOrder = new ArrayList<>();
    /**
     * Id of the order picked in the left list, or empty for none; it may point at an unavailable
     * order so that its problem can be shown.
     */
    private String selected = "";
    /**
     * Departure mode, sent as "1" or "0" at the head of both the fret_auto and fret_valider
     * arguments; the two tab buttons toggle it.
     */
    private boolean auto = true;
    /**
     * Client-side message; when non-empty it replaces the server message and is always drawn in
     * the error colour.
     */
    private String localMsg = "";
    /**
     * Index of the first visible order row; mouseScrolled only keeps it at zero or above, and
     * renderOrders clamps the upper end.
     */
    private int scrollOrders;

    // géométrie calculée dans init
    private int leftX, leftW, rightX, rightW;
    /**
     * Set by layout() and read by both drawing and mouseClicked, so click hit-tests match what was
     * drawn only after init has run.
     */
    private int top, bottom, wagonY, wagonCardW, wagonCardH, wagonCols, stopsY;

    public FreightScreen(FreightViewPayload data) {
        super(Component.literal(L.tr("Quai de fret")));
        this.data = data;
    }

    /**
     * Quay position; send() also puts it in front of every action argument.
     */
    public long pos() { return data.pos(); }

    /** Nouvelle vue reçue du serveur : on retire du placement les commandes disparues et on reconstruit l'écran. */
    public void setData(FreightViewPayload d) {
        this.data = d;
        // Drops assignments whose order no longer exists; wagons() would already skip them, but
        // validate() would still send their ids.
        assign.keySet().removeIf(id -> d.orders().stream().noneMatch(o -> o.id().equals(id)));
        // A non-empty message without the error flag wipes the whole placement.
        if (!d.message().isEmpty() && !d.error()) assign.clear();   // message de réussite → placement effacé
        localMsg = "";
        // minecraft is only set once the screen has been opened, so before that there are no
        // widgets to rebuild.
        if (minecraft != null) rebuildWidgets();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Linear search by id that returns null when absent, so every caller checks for null.
     */
    private FreightViewPayload.OrderRow order(String id) {
        for (FreightViewPayload.OrderRow o : data.orders()) if (o.id().equals(id)) return o;
        return null;
    }

    /**
     * client is the id of the last order replayed into the wagon; used counts the slots taken.
     */
    private record WagonState(String client, int used, List<String> orders) {}

    /** État des wagons reconstitué depuis le placement : qui occupe combien, quelles commandes. */
    private List<WagonState> wagons() {
        int n = data.wagons().size();
        String[] client = new String[n];
        int[] used = new int[n];
        List<List<String>> ords = new ArrayList<>();
        for (int i = 0; i < n; i++) ords.add(new ArrayList<>());
        for (Map.Entry<String, List<Integer>> e : assign.entrySet()) {
            FreightViewPayload.OrderRow o = order(e.getKey());
            if (o == null) continue;
            int need = o.stacks();
            for (int w : e.getValue()) {
                if (w >= n || need <= 0) continue;
                int t = Math.min(need, data.wagons().get(w) - used[w]);
                // Wagon already full from earlier orders; it is not recorded for this order.
                if (t <= 0) continue;
                client[w] = o.clientId();
                used[w] += t;
                need -= t;
                ords.get(w).add(o.id());
            }
        }
        List<WagonState> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(new WagonState(client[i], used[i], ords.get(i)));
        return out;
    }

    /** Place une commande à partir d'un wagon, en sautant ceux que possède déjà un autre client. */
    private void place(String orderId, int start) {
        FreightViewPayload.OrderRow o = order(orderId);
        if (o == null) return;
        assign.remove(orderId);
        List<WagonState> ws = wagons();
        int n = ws.size();
        int need = o.stacks();
        List<Integer> chosen = new ArrayList<>();
        for (int k = 0; k < n && need > 0; k++) {
            int w = (start + k) % n;
            WagonState s = ws.get(w);
            if (s.client() != null && !s.client().equals(o.clientId())) continue;   // wagon tenu par un autre
            int free = data.wagons().get(w) - s.used();
            if (free <= 0) continue;
            chosen.add(w);
            need -= free;
        }
        if (need > 0) {
            localMsg = L.f("Pas assez de place pour « %s » (%s emplacements).", o.label(), o.stacks());
            return;
        }
        // Re-inserting moves the key to the end of the LinkedHashMap, so this order is replayed
        // last in wagons().
        assign.put(orderId, chosen);
        localMsg = "";
        syncStops();
    }

    /**
     * key is the destination written as "x,z"; orders that share coordinates share one stop.
     */
    private record Stop(String key, String clientId, String client, int color, String flag, long x, long z) {}

    private List<Stop> stopSet() {
        Map<String, Stop> m = new LinkedHashMap<>();
        for (String id : assign.keySet()) {
            FreightViewPayload.OrderRow o = order(id);
            if (o == null) continue;
            String key = o.destX() + "," + o.destZ();
            // putIfAbsent keeps the first assigned order's client for a shared destination, so
            // only that client id is sent for the stop.
            m.putIfAbsent(key, new Stop(key, o.clientId(), o.clientName(), o.clientColor(), o.clientFlag(), o.destX(), o.destZ()));
        }
        return new ArrayList<>(m.values());
    }

    /** Recalcule la tournée la plus courte quand l'ensemble des arrêts change ; sinon garde l'ordre réglé à la main. */
    private void syncStops() {
        List<Stop> set = stopSet();
        List<String> keys = set.stream().map(Stop::key).toList();
        if (stopOrder.size() == keys.size() && stopOrder.containsAll(keys)) return;
        List<long[]> pts = new ArrayList<>();
        for (Stop s : set) pts.add(new long[]{s.x(), s.z()});
        int[] best = FreightRoute.best(new long[]{data.homeX(), data.homeZ()}, pts, FreightRoute.STRAIGHT);
        stopOrder.clear();
        // best holds indices into set, so each index is turned back into that stop's key.
        for (int i : best) stopOrder.add(set.get(i).key());
    }

    /**
     * Maps stopOrder keys back to stops; a key whose stop has left the set is dropped.
     */
    private List<Stop> orderedStops() {
        List<Stop> set = stopSet();
        List<Stop> out = new ArrayList<>();
        for (String k : stopOrder) for (Stop s : set) if (s.key().equals(k)) out.add(s);
        return out;
    }

    /**
     * Swaps stop i with its neighbour (dir -1 moves up, +1 moves down); out-of-range moves are
     * ignored. The rebuild is needed because the arrow buttons captured their indices.
     */
    private void moveStop(int i, int dir) {
        int j = i + dir;
        if (i < 0 || j < 0 || i >= stopOrder.size() || j >= stopOrder.size()) return;
        String t = stopOrder.get(i);
        stopOrder.set(i, stopOrder.get(j));
        stopOrder.set(j, t);
        rebuildWidgets();
    }

    /**
     * Example at width 800: leftW is 288, rightX is 308, rightW is 482, giving 4 columns (482/110)
     * of 116 px cards. With 5 wagons there are 2 rows, so stopsY is 48 + 2*50 + 8 = 156.
     */
    private void layout() {
        top = 34;
        bottom = height - 30;
        leftX = 10;
        leftW = Math.max(170, (int) (width * 0.36));
        rightX = leftX + leftW + 10;
        rightW = width - rightX - 10;
        wagonCols = Math.max(2, Math.min(4, rightW / 110));
        wagonCardW = (rightW - (wagonCols - 1) * 6) / wagonCols;
        wagonCardH = 44;
        wagonY = top + 14;
        int rows = Math.max(1, (data.wagons().size() + wagonCols - 1) / wagonCols);
        stopsY = wagonY + rows * (wagonCardH + 6) + 8;
    }

    @Override
    protected void init() {
        // init reruns on each rebuildWidgets, so every state change also redoes the layout and
        // resyncs the stops.
        layout();
        syncStops();
        // en-tête
        int bw = 110;
        addRenderableWidget(FlatButton.of(width - 10 - bw, 8, bw, 18, "Ouvrir le stock", () -> send("fret_stock", "")));
        addRenderableWidget(FlatButton.of(width - 20 - 2 * bw, 8, bw, 18, "Actualiser", () -> send("fret_refresh", "")));
        // While a run is out, only the two header buttons exist, which matches renderBusy and the
        // busy check in mouseClicked.
        if (data.busy()) return;
        // réordonnancement des arrêts
        List<Stop> stops = orderedStops();
        for (int i = 0; i < stops.size(); i++) {
            // Same row spacing and bottom - 48 cut-off as renderStops, so the arrows sit beside
            // the drawn rows and stop where the rows stop.
            int y = stopsY + 14 + i * 13;
            if (y + 12 > bottom - 48) break;
            int k = i;
            addRenderableWidget(FlatButton.of(rightX + rightW - 30, y - 1, 14, 11, "↑", () -> moveStop(k, -1)).disabled(i == 0));
            addRenderableWidget(FlatButton.of(rightX + rightW - 14, y - 1, 14, 11, "↓", () -> moveStop(k, 1)).disabled(i == stops.size() - 1));
        }
        // bandeau de départ (bas droite)
        int by = bottom - 22;
        // Three tabs share the width with 3 px gaps; the last one takes the remainder. At rightW
        // 482, the first two are 158 wide and the third starts at offset 322 and is 160 wide.
        int half = (rightW - 6) / 3;
        // Automatic loading ignores assign and sends only the mode; it needs at least one wagon
        // and one available order.
        addRenderableWidget(new FlatButton(rightX, by - 24, rightW, 20, "Tout charger automatiquement et partir", FlatButton.Style.PRIMARY,
                () -> send("fret_auto", auto ? "1" : "0")).disabled(data.wagons().isEmpty() || data.orders().stream().noneMatch(o -> o.available())));
        addRenderableWidget(new FlatButton(rightX, by, half, 20, "Envoi automatique",
                auto ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB, () -> { auto = true; rebuildWidgets(); }));
        addRenderableWidget(new FlatButton(rightX + half + 3, by, half, 20,
                data.canDrive() ? "Je conduis" : "Je conduis (mod de trains)",
                !auto ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB, () -> { auto = false; rebuildWidgets(); }).disabled(!data.canDrive()));
        // Loading the selection needs at least one placed order and no more stops than maxStops
        // allows.
        boolean ready = !assign.isEmpty() && stops.size() <= data.maxStops();
        addRenderableWidget(new FlatButton(rightX + 2 * (half + 3), by, rightW - 2 * (half + 3), 20,
                "Charger ma sélection", FlatButton.Style.TAB, this::validate).disabled(!ready));
    }

    /** Envoie la sélection au serveur : mode, clients dans l'ordre des arrêts, puis commande:wagons. */
    private void validate() {
        // Builds "mode|clients|order:wagons;…". For example, auto mode with stops A then B and
        // assign {o1:[0,1], o2:[2]} gives "1|A,B|o1:0.1;o2:2". Clients follow the stop order, one
        // per stop.
        StringBuilder sb = new StringBuilder();
        sb.append(auto ? "1" : "0").append("|");
        List<String> clients = new ArrayList<>();
        for (Stop s : orderedStops()) clients.add(s.clientId());
        sb.append(String.join(",", clients)).append("|");
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> e : assign.entrySet()) {
            List<String> ws = new ArrayList<>();
            for (int w : e.getValue()) ws.add(String.valueOf(w));
            parts.add(e.getKey() + ":" + String.join(".", ws));
        }
        sb.append(String.join(";", parts));
        send("fret_valider", sb.toString());
    }

    private void send(String action, String arg) {
        // The argument is always "pos|arg", so an empty arg still ends with a bar.
        PacketDistributor.sendToServer(new NationActionPayload(action, data.pos() + "|" + arg, 0));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xF814171A);
        g.fill(0, 0, width, 30, 0xFF0D0F11);
        g.fill(0, 30, width, 31, 0xFF5A4C26);
        g.drawString(font, L.tr(data.title()), 10, 7, 0xFFF0D68A, false);
        String stock = L.f("Stock %s / %s emplacements%s", data.used(), data.total(),
                data.containers() > 0 ? L.f(" · %s compartiment%s de conteneur", data.containers(), data.containers() > 1 ? "s" : "") : "");
        g.drawString(font, L.tr(Theme.fit(font, stock, width - 260)), 10, 18, 0xFFA9A48C, false);

        renderOrders(g, mx, my);
        // While busy, the run list replaces the wagon and stop panels on the right.
        if (data.busy()) renderBusy(g); else { renderWagons(g, mx, my); renderStops(g); }

        String msg = !localMsg.isEmpty() ? localMsg : data.message();
        // A local message counts as an error even when the server reports success.
        boolean err = !localMsg.isEmpty() || data.error();
        if (!msg.isEmpty()) Theme.wrap(g, font, msg, 10, height - 24, width - 20, err ? 0xFFE07A5A : 0xFFA6C98A, 2);
    }

    // --- colonne gauche : les commandes ---

    /** Bas de la liste des commandes : au-dessus des tournées déjà parties, s'il y en a. */
    private int ordersBottom() {
        // Runs are listed under the orders only when not busy, because the busy view shows them on
        // the right. The space is 14 + 26 per run, capped at 90: 2 runs take 66, 4 runs take 90.
        // mouseClicked uses the same bottom so click rows match drawn rows.
        boolean showRuns = !data.runs().isEmpty() && !data.busy();
        return bottom - (showRuns ? Math.min(90, 14 + data.runs().size() * 26) : 0);
    }

    private void renderOrders(GuiGraphics g, int mx, int my) {
        int x = leftX, w = leftW, y = top;
        g.drawString(font, L.f("COMMANDES À CHARGER (%s)", data.orders().size()), x, y, 0xFFF0D68A, false);
        y += 14;
        boolean showRuns = !data.runs().isEmpty() && !data.busy();
        int listBottom = ordersBottom();
        if (data.orders().isEmpty()) {
            Theme.wrap(g, font, "Aucune commande à expédier. Les contrats signés dans l'onglet Commerce créent des commandes ici.", x, y, w, 0xFF8F8A74, 4);
        }
        int rh = 32;
        // At least one row is always counted. With 10 orders and 4 visible rows, the scroll is
        // clamped to 0..6, so the last page is full.
        int visible = Math.max(1, (listBottom - y - 4) / rh);
        scrollOrders = Math.max(0, Math.min(scrollOrders, Math.max(0, data.orders().size() - visible)));
        for (int i = scrollOrders; i < data.orders().size() && i < scrollOrders + visible; i++) {
            FreightViewPayload.OrderRow o = data.orders().get(i);
            boolean sel = o.id().equals(selected);
            boolean placed = assign.containsKey(o.id());
            boolean hover = mx >= x && mx < x + w && my >= y && my < y + rh - 2;
            // The fill prefers selection over hover, and the outline prefers selection over a
            // placed order.
            g.fill(x, y, x + w, y + rh - 2, sel ? 0xFF3A3220 : hover ? 0xFF262A2D : 0xFF1F2326);
            Theme.outline(g, x, y, w, rh - 2, sel ? 0xFFC9A64A : placed ? 0xFF3E6A48 : 0xFF2E4439);
            // icône de l'objet, drapeau et nom du client, puis quantité × objet
            Items.icon(g, o.item(), x + 4, y + 7, false);
            Flags.draw(g, o.clientFlag(), x + 24, y + 4, 15, 10, o.clientColor());
            g.drawString(font, L.tr(Theme.fit(font, o.clientName(), w - 110)), x + 43, y + 5, 0xFFE8E2CC, false);
            String q = o.qty() + " × " + Items.name(o.item());
            g.drawString(font, L.tr(Theme.fit(font, q + " · " + o.label(), w - 30)), x + 24, y + 17, 0xFFA9A48C, false);
            String st = placed ? "chargée" : o.available() ? L.f("%s empl.", o.stacks()) : "indisponible";
            int sc = placed ? 0xFFA6C98A : o.available() ? 0xFFF0D68A : 0xFFE07A5A;
            g.drawString(font, L.tr(st), x + w - 4 - font.width(L.tr(st)), y + 5, sc, false);
            y += rh;
        }
        // problème de la commande sélectionnée
        if (!selected.isEmpty() && order(selected) != null && !order(selected).available()) {
            Theme.wrap(g, font, order(selected).problem(), x, y + 2, w, 0xFFE07A5A, 2);
        }
        // tournées déjà parties
        if (showRuns) {
            int ry = listBottom + 4;
            g.drawString(font, L.tr("TOURNÉES"), x, ry, 0xFFF0D68A, false);
            ry += 12;
            for (FreightViewPayload.RunRow r : data.runs()) {
                // Each run needs 24 px; the list stops at the first one that would pass the
                // bottom.
                if (ry + 24 > bottom) break;
                g.drawString(font, L.tr(Theme.fit(font, r.title(), w)), x, ry, r.atQuay() ? 0xFFA6C98A : 0xFFE8E2CC, false);
                g.drawString(font, L.tr(Theme.fit(font, r.detail(), w)), x, ry + 10, 0xFF8F8A74, false);
                Theme.bar(g, x, ry + 20, w, 2, r.progress(), r.atQuay() ? 0xFFA6C98A : 0xFFC9A64A);
                ry += 26;
            }
        }
    }

    // --- droite : un chargement est parti ---

    private void renderBusy(GuiGraphics g) {
        int x = rightX, y = top;
        g.drawString(font, L.f("%s EN TOURNÉE", data.ship() ? "CARGO" : "TRAIN"), x, y, 0xFFF0D68A, false);
        // The y returned by Theme.wrap, plus 8, is where the first run card goes.
        y = Theme.wrap(g, font, L.f("Le %s de ce quai est parti. Vous pourrez le recharger à son retour à la gare mère ; les commandes restent en attente.", data.ship() ? "cargo" : "train"),
                x, y + 16, rightW, 0xFFA9A48C, 3) + 8;
        for (FreightViewPayload.RunRow r : data.runs()) {
            // Cards are 36 high on a 42 px step; drawing stops when the next one would not fit.
            if (y + 40 > bottom) break;
            Theme.card(g, x, y, rightW, 36);
            g.drawString(font, L.tr(Theme.fit(font, r.title(), rightW - 12)), x + 6, y + 5, r.atQuay() ? 0xFFA6C98A : 0xFFE8E2CC, false);
            g.drawString(font, L.tr(Theme.fit(font, r.detail(), rightW - 12)), x + 6, y + 16, 0xFFA9A48C, false);
            Theme.bar(g, x + 6, y + 28, rightW - 12, 3, r.progress(), r.atQuay() ? 0xFFA6C98A : 0xFFC9A64A);
            y += 42;
        }
    }

    // --- droite : les wagons ---

    private void renderWagons(GuiGraphics g, int mx, int my) {
        int x = rightX, y = top;
        String head = L.f("%s À QUAI · %s%s", data.carrier().toUpperCase(Locale.ROOT),
                data.wagons().size(), data.ship() ? " CALES" : " WAGONS");
        g.drawString(font, L.tr(head), x, y, 0xFFF0D68A, false);
        String hint = selected.isEmpty() ? "Choisissez une commande, puis cliquez un wagon" : "Cliquez un wagon pour y charger la commande";
        // The hint is right-aligned and cut to the space left after the heading plus 12 px.
        g.drawString(font, L.tr(Theme.fit(font, hint, rightW - font.width(L.tr(head)) - 12)),
                x + rightW - Math.min(font.width(L.tr(hint)), rightW - font.width(L.tr(head)) - 12), y, 0xFF8F8A74, false);

        List<WagonState> ws = wagons();
        for (int i = 0; i < ws.size(); i++) {
            // Same grid formula as the hit-test in mouseClicked; the two must stay the same.
            int cx = x + (i % wagonCols) * (wagonCardW + 6);
            int cy = wagonY + (i / wagonCols) * (wagonCardH + 6);
            WagonState s = ws.get(i);
            boolean hover = mx >= cx && mx < cx + wagonCardW && my >= cy && my < cy + wagonCardH;
            FreightViewPayload.OrderRow first = s.orders().isEmpty() ? null : order(s.orders().get(0));
            // The client colour is forced opaque by setting the alpha byte; an empty wagon uses
            // the hover or neutral colour instead.
            int border = first != null ? (0xFF000000 | Theme.lighten(first.clientColor())) : hover ? 0xFFC9A64A : 0xFF3A3F44;
            g.fill(cx, cy, cx + wagonCardW, cy + wagonCardH, hover ? 0xFF262A2D : 0xFF1F2326);
            Theme.outline(g, cx, cy, wagonCardW, wagonCardH, border);
            g.drawString(font, L.tr((data.ship() ? "Cale " : "Wagon ") + (i + 1)), cx + 4, cy + 4, 0xFFA9A48C, false);
            int cap = data.wagons().get(i);
            String fill = s.used() + "/" + cap;
            g.drawString(font, L.tr(fill), cx + wagonCardW - 4 - font.width(L.tr(fill)), cy + 4, 0xFF8F8A74, false);
            if (first != null) {
                Flags.draw(g, first.clientFlag(), cx + 4, cy + 16, 15, 10, first.clientColor());
                g.drawString(font, L.tr(Theme.fit(font, first.clientName(), wagonCardW - 26)), cx + 22, cy + 17, 0xFFE8E2CC, false);
                String what = s.orders().size() == 1 ? Items.name(first.item()) : L.f("%s commandes", s.orders().size());
                g.drawString(font, L.tr(Theme.fit(font, what, wagonCardW - 8)), cx + 4, cy + 28, 0xFF8F8A74, false);
            } else {
                g.drawString(font, L.tr("vide"), cx + 4, cy + 18, 0xFF5A5E60, false);
            }
            // A zero capacity shows an empty bar instead of dividing by zero.
            Theme.bar(g, cx + 2, cy + wagonCardH - 4, wagonCardW - 4, 2, cap == 0 ? 0 : (double) s.used() / cap,
                    first == null ? 0xFFC9A64A : (0xFF000000 | Theme.lighten(first.clientColor())));
        }
    }

    // --- droite : les arrêts ---

    private void renderStops(GuiGraphics g) {
        // Lists stops in the chosen order with the straight-line distance of each leg, starting
        // from home, then a summary with the return leg.
        int x = rightX, y = stopsY;
        List<Stop> stops = orderedStops();
        g.drawString(font, L.f("ARRÊTS (%s / %s)", stops.size(), data.maxStops()), x, y,
                stops.size() > data.maxStops() ? 0xFFE07A5A : 0xFFF0D68A, false);
        if (stops.isEmpty()) {
            Theme.wrap(g, font, "Les gares des clients s'ajoutent ici, dans l'ordre le plus court. Les flèches changent l'ordre.", x, y + 14, rightW, 0xFF8F8A74, 3);
            return;
        }
        long px = data.homeX(), pz = data.homeZ();
        double total = 0;
        int i = 0;
        for (Stop s : stops) {
            int yy = y + 14 + i * 13;
            double dist = Math.hypot(s.x() - px, s.z() - pz);
            // Every leg is summed even when its row is cut off, so the total covers all stops.
            total += dist;
            if (yy + 12 <= bottom - 48) {
                g.drawString(font, L.tr((i + 1) + "."), x, yy, 0xFFA9A48C, false);
                Flags.draw(g, s.flag(), x + 14, yy, 12, 8, s.color());
                g.drawString(font, L.tr(Theme.fit(font, s.client() + " (" + s.x() + ", " + s.z() + ")", rightW - 120)), x + 30, yy, 0xFFE8E2CC, false);
                String d = L.f("%s blocs", Math.round(dist));
                g.drawString(font, L.tr(d), x + rightW - 36 - font.width(L.tr(d)), yy, 0xFF8F8A74, false);
            }
            px = s.x();
            pz = s.z();
            i++;
        }
        total += Math.hypot(data.homeX() - px, data.homeZ() - pz);   // le retour à la gare mère
        // Distance is divided by 300 and dwell time is added per stop. For example, home (0,0)
        // with stops (300,0) and (300,400) has legs 300, 400 and 500, for 1200 blocks, which is 4
        // min plus twice dwellMin.
        double minutes = total / 300.0 + stops.size() * data.dwellMin();
        // The summary line is kept above the departure buttons even when the list is long.
        int yy = Math.min(y + 14 + stops.size() * 13 + 2, bottom - 46);
        g.drawString(font, L.tr(Theme.fit(font, L.f("Retour à la gare mère · %s blocs au total · environ %s min (dont %s min à quai)",
                Math.round(total), Math.round(minutes), Math.round(stops.size() * data.dwellMin())), rightW)), x, yy, 0xFFA9A48C, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Buttons get the click first, so the arrows and tabs take priority over the order rows
        // and wagon cards under them.
        if (super.mouseClicked(mx, my, button)) return true;
        // sélection / dé-placement des commandes
        int y = top + 14;
        int rh = 32;
        // Same row geometry as renderOrders, so the clicked row is the drawn one.
        int visible = Math.max(1, (ordersBottom() - y - 4) / rh);
        for (int i = scrollOrders; i < data.orders().size() && i < scrollOrders + visible; i++) {
            if (mx >= leftX && mx < leftX + leftW && my >= y && my < y + rh - 2) {
                FreightViewPayload.OrderRow o = data.orders().get(i);
                // Right-click only unassigns a placed order; on any other order it falls through
                // to the normal selection rules.
                if (button == 1 && assign.containsKey(o.id())) {       // clic droit : reprendre la charge
                    assign.remove(o.id());
                    syncStops();
                } else if (o.available()) {
                    // Clicking the selected available order again clears the selection.
                    selected = o.id().equals(selected) ? "" : o.id();
                } else {
                    selected = o.id();
                    localMsg = "« " + o.label() + " » : " + o.problem();
                }
                rebuildWidgets();
                return true;
            }
            y += rh;
        }
        // placement sur les wagons
        if (data.busy()) return false;
        for (int i = 0; i < data.wagons().size(); i++) {
            int cx = rightX + (i % wagonCols) * (wagonCardW + 6);
            int cy = wagonY + (i / wagonCols) * (wagonCardH + 6);
            if (mx >= cx && mx < cx + wagonCardW && my >= cy && my < cy + wagonCardH) {
                if (!selected.isEmpty() && order(selected) != null && order(selected).available()) {
                    // The placement starts at the clicked wagon; the selection is cleared only
                    // when place() left no error message.
                    place(selected, i);
                    if (localMsg.isEmpty()) selected = "";
                } else {
                    // pas de commande disponible sélectionnée : vider le wagon de toutes ses commandes
                    for (String id : new ArrayList<>(wagons().get(i).orders())) assign.remove(id);
                    syncStops();
                }
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (mx < leftX + leftW) {
            // Moves one row per scroll notch whatever the amount; scrolling up lowers the index.
            // The upper clamp waits for the next render.
            scrollOrders = Math.max(0, scrollOrders - (int) Math.signum(sy));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }
}
