/*
 * Draws a national focus tree from the payload's focus list on a pannable, zoomable canvas on the
 * left, with a detail panel on the right for the selected node. Selection, pan offset, zoom and
 * the pending regime confirmation are static fields, so they survive closing and reopening;
 * `removed()` and every drag or scroll write the offset back. `initContent` restores the view and
 * builds the one button group that fits the selected node's state and the nation's government.
 * `renderContent` draws under a scissor and zoom transform and records the hovered node. That node
 * is then used by `renderOverlay` for the tooltip and by `mouseClicked` for selection.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Arbre de focus nationaux. Le canvas occupe la gauche de l'écran : glisser
 * pour déplacer, Maj+molette ou molette latérale pour défiler, molette seule
 * pour zoomer. Le panneau de droite donne le détail du focus sélectionné et,
 * selon le cas, les boutons « Annuler », « Voter », « Lancer » ou
 * « Confirmer : changer de régime ». Un focus qui change de régime se lance
 * en deux clics.
 */
public class FocusTreeScreen extends NationScreenBase {

    /** États des nœuds, dans l'ordre de STATE_LABEL. */
    private static final int DONE = 0;
    private static final int CURRENT = 1;
    private static final int AVAILABLE = 2;
    private static final int LOCKED = 3;
    /**
     * The four states from EXCLUSIVE to RESEARCH share one greyed red style in rendering, while
     * LOCKED falls into the default grey case.
     */
    private static final int EXCLUSIVE = 4;
    private static final int REGIME = 5;
    private static final int MEMBERS = 6;
    private static final int RESEARCH = 7;
    private static final String[] STATE_LABEL = {"Terminé", "En cours", "Disponible",
            "Prérequis manquants", "Bloqué par un choix exclusif",
            "Pas disponible avec ce régime", "Pas assez de joueurs dans la nation",
            "Recherche requise manquante"};

    /**
     * Clamps the index so an unexpected state from the server still gets a label: -1 shows the
     * first label and 9 shows the last one.
     */
    private static String stateLabel(int s) {
        return STATE_LABEL[Math.max(0, Math.min(STATE_LABEL.length - 1, s))];
    }

    /**
     * Node size and grid pitch are in canvas units before zoom; the 124 − 112 = 12 unit gap
     * between adjacent columns is where exclusivity stripes are drawn.
     */
    private static final int NODE_W = 112;
    private static final int NODE_H = 44;
    private static final int STEP_X = 124;
    private static final int STEP_Y = 66;

    /** Vue mémorisée entre deux ouvertures. */
    private static double savedOx = Double.NaN;
    /**
     * NaN in savedOx marks a view that has never been positioned; savedOy is only read once
     * savedOx holds a real value.
     */
    private static double savedOy;
    /**
     * Empty means no selection; the value is kept across openings and checked again against the
     * current node list in initContent.
     */
    private static String selectedId = "";

    private double ox, oy; // origine des nœuds, en unités du canvas avant zoom
    /**
     * Static, so the zoom level also survives reopening; ZOOM_MAX of 1.0 means the tree can only
     * shrink, never magnify.
     */
    private static double zoom = 1.0;
    private static final double ZOOM_MIN = 0.35;
    private static final double ZOOM_MAX = 1.0;
    private boolean panning;
    /**
     * Set at the end of each renderContent, so clicks and the tooltip act on the node under the
     * cursor in the last drawn frame.
     */
    private NationViewPayload.FocusNode hovered;

    public FocusTreeScreen() {
        super("Focus");
    }

    @Override
    public int tab() {
        return 1;
    }

    /** Largeur du panneau de détail, adaptée à l'écran (min ~150 px). */
    private int panelW() {
        // In compact mode the width is two fifths of the screen clamped to 150–200: width 400
        // gives 160 and width 600 gives 200; otherwise it is a fixed 210.
        return compact() ? Math.max(150, Math.min(200, width * 2 / 5)) : 210;
    }

    /** Bord droit du canvas (le panneau de détail commence juste après). */
    private int canvasRight() {
        // The 8 px gap is covered by the panel background, which renderPanel starts at px − 8,
        // exactly this value.
        return width - panelW() - 8;
    }

    private Map<String, NationViewPayload.FocusNode> byId() {
        // LinkedHashMap keeps the payload order, which sets drawing order, hover priority and
        // branch banner order; a repeated id replaces the value but keeps its first position.
        Map<String, NationViewPayload.FocusNode> m = new LinkedHashMap<>();
        for (NationViewPayload.FocusNode f : view().focus()) m.put(f.id(), f);
        return m;
    }

    @Override
    protected void initContent() {
        NationViewPayload v = view();
        Map<String, NationViewPayload.FocusNode> nodes = byId();
        // A stale or empty selection falls back to the running focus, then to the first AVAILABLE
        // node, and finally to "" when neither exists.
        if (!nodes.containsKey(selectedId)) {
            selectedId = !v.currentFocus().isEmpty() ? v.currentFocus()
                    : v.focus().stream().filter(f -> f.state() == AVAILABLE)
                    .map(NationViewPayload.FocusNode::id).findFirst().orElse("");
        }
        NationViewPayload.FocusNode sel = nodes.get(selectedId);
        // Runs only on the first opening: it centres the selected node horizontally. With
        // canvasRight 400, zoom 1 and sel.x 3, it gives 200 − (372 + 56) = −228. Without a
        // selection it uses a 24 unit margin.
        if (Double.isNaN(savedOx)) {
            savedOx = sel == null ? 24 : canvasRight() / zoom / 2 - (sel.x() * STEP_X + NODE_W / 2.0);
            savedOy = 0;
        }
        ox = savedOx;
        oy = savedOy;
        // Clamped after restoring because the tree or the screen size may have changed since the
        // offset was saved.
        clampPan();

        int PANEL_W = panelW();
        int px = width - PANEL_W;
        int bottom = contentBottom();
        // Rank 0 members still see the buttons, but they are disabled.
        boolean canAct = v.myRank() >= 1;
        // Only one branch applies, tested in order: cancel for the running focus, then
        // parliamentary voting, then a plain start.
        if (sel != null && sel.state() == CURRENT) {
            addRenderableWidget(new FlatButton(px, bottom - 22, PANEL_W - 8, 18,
                    compact() ? "Annuler (rend 50 %)" : "Annuler (rend 50 % de la PP)",
                    FlatButton.Style.DANGER, () -> send("focus_cancel", "")).disabled(!canAct));
        } else if (sel != null && v.parliament().governs()) {
            // Nation parlementaire : les focus ne se lancent plus, ils se votent.
            // Le chef peut lancer s'il n'y a aucun vote, ou trancher quand le
            // nœud est à égalité en tête du scrutin.
            var pv = v.parliament();
            // The vote button spans the panel unless the chief's button is added. Then both take
            // (PANEL_W − 12) / 2 with a 4 px gap: for 210 each is 99 wide and the second starts at
            // px + 103.
            int bw = PANEL_W - 8;
            if (v.myRank() == 2 && chiefMayStart(v, sel)) {
                bw = (PANEL_W - 12) / 2;
                // The 1e-6 tolerance keeps rounding in pp from disabling a focus whose cost
                // exactly matches the available points.
                boolean ok = sel.state() == AVAILABLE && v.currentFocus().isEmpty()
                        && v.pp() + 1e-6 >= sel.cost();
                addRenderableWidget(new FlatButton(px + bw + 4, bottom - 22, bw, 18,
                        pv.focusVotes().isEmpty() ? "Lancer" : "Trancher",
                        FlatButton.Style.PRIMARY, () -> send("focus_start", sel.id()))
                        .disabled(!ok));
            }
            // Only deputies can use it, and on a node that is not AVAILABLE the button stays
            // usable only to withdraw an existing vote.
            addRenderableWidget(new FlatButton(px, bottom - 22, bw, 18,
                    sel.myVote() ? "Retirer mon vote" : "Voter (" + sel.votes() + ")",
                    sel.myVote() ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                    () -> send("focus_vote", sel.id()))
                    .disabled(!pv.amDeputy() || (sel.state() != AVAILABLE && !sel.myVote())));
        } else if (sel != null) {
            boolean ok = canAct && sel.state() == AVAILABLE
                    && v.currentFocus().isEmpty() && v.pp() + 1e-6 >= sel.cost();
            // Un focus qui change de régime demande une confirmation : deux
            // clics.
            boolean regimeChange = sel.detail().contains("⚠ Votre nation deviendra");
            // The pending confirmation only applies when confirmId matches this node, so selecting
            // another node shows the normal start label again.
            boolean confirming = regimeChange && sel.id().equals(confirmId);
            String label = confirming ? "Confirmer : changer de régime"
                    : (compact() ? "Lancer (" : "Lancer ce focus (") + sel.cost() + " PP)";
            addRenderableWidget(new FlatButton(px, bottom - 22, PANEL_W - 8, 18, label,
                    confirming ? FlatButton.Style.DANGER : FlatButton.Style.PRIMARY, () -> {
                // The lambda captures regimeChange and confirming as they were when the button was
                // built. The first click therefore stores confirmId and rebuilds the widgets so
                // the button returns in its confirm style. The second click clears confirmId and
                // sends the start.
                if (regimeChange && !confirming) {
                    confirmId = sel.id();
                    rebuildWidgets();
                } else {
                    confirmId = "";
                    send("focus_start", sel.id());
                }
            }).disabled(!ok));
        }
    }

    /** Le chef peut lancer sans vote, ou trancher quand le nœud est à égalité en tête du scrutin. */
    private static boolean chiefMayStart(NationViewPayload v,
                                         NationViewPayload.FocusNode f) {
        // With no votes the chief may always start. Otherwise more than one leading line is needed
        // and this node must be among them. With A and B leading, the chief may decide on A or B;
        // if only A leads, the result is false even for A.
        java.util.List<NationViewPayload.VoteLine> votes =
                v.parliament().focusVotes();
        if (votes.isEmpty()) return true;
        long leaders = votes.stream()
                .filter(NationViewPayload.VoteLine::leader).count();
        return leaders > 1 && votes.stream().anyMatch(
                l -> l.leader() && l.id().equals(f.id()));
    }

    @Override
    public void removed() {
        // Drags and scrolls already save the offset; this also keeps any correction made by
        // clampPan during initContent.
        savedOx = ox; // mémorisé entre deux ouvertures du même écran
        savedOy = oy;
        super.removed();
    }

    private int nx(NationViewPayload.FocusNode f) {
        // Canvas x of the node's left edge before zoom; the int cast truncates fractional pan
        // offsets.
        return (int) (ox + f.x() * STEP_X);
    }

    private int ny(NationViewPayload.FocusNode f) {
        // The fixed 80 unit offset (46 + 34) puts the nodes below the branch banner, which
        // renderContent draws at oy + 58.
        return (int) (oy + 46 + 34 + f.y() * STEP_Y);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        NationViewPayload v = view();
        Map<String, NationViewPayload.FocusNode> nodes = byId();
        int left = 0, right = canvasRight(), top = 48, bottom = contentBottom();
        // Background and scissor use screen coordinates, set before the zoom transform is pushed.
        g.fill(left, top, right, bottom, 0xFF121518);
        g.enableScissor(left, top, right, bottom);
        // Zoom : les coordonnées souris et les bornes de culling sont ramenées
        // dans l'espace zoomé.
        double z = zoom;
        g.pose().pushPose();
        // Translate, scale and translate back scales around y = top: screen y = top + (y − top)·z
        // and screen x = x·z. The mouse lines below apply the inverse; with z 0.5 and top 48,
        // mouseY 100 becomes 48 + 52 / 0.5 = 152.
        g.pose().translate(0, top, 0);
        g.pose().scale((float) z, (float) z, 1);
        g.pose().translate(0, -top, 0);
        final int screenMouseX = mouseX, screenMouseY = mouseY;
        // Computed from screen coordinates before the mouse is converted; no left test is needed
        // because the canvas starts at x 0.
        boolean inCanvas = mouseX < right && mouseY > top && mouseY < bottom;
        mouseX = (int) Math.floor(mouseX / z);
        mouseY = (int) Math.floor(top + (mouseY - top) / z);
        // Right and bottom become culling bounds in canvas units; left and top need no change
        // because x scales around 0 and y around top.
        right = (int) Math.ceil(right / z);
        bottom = (int) Math.ceil(top + (bottom - top) / z);

        // Bandeaux de branches en fond
        Map<String, int[]> branches = new LinkedHashMap<>();
        for (NationViewPayload.FocusNode f : nodes.values()) {
            // Records, for each branch, the smallest and largest column its nodes use.
            int[] b = branches.computeIfAbsent(f.branch(), k -> new int[]{Integer.MAX_VALUE, Integer.MIN_VALUE});
            b[0] = Math.min(b[0], f.x());
            b[1] = Math.max(b[1], f.x());
        }
        for (var e : branches.entrySet()) {
            // Nodes with an empty branch get no banner.
            if (e.getKey().isEmpty()) continue;
            // The banner runs from the left edge of the leftmost node to the right edge of the
            // rightmost one: with columns 2–4 and ox 24 it spans x 272 to 632.
            int x1 = (int) (ox + e.getValue()[0] * STEP_X), x2 = (int) (ox + e.getValue()[1] * STEP_X) + NODE_W;
            int y = (int) (oy + 46 + 12);
            String label = e.getKey().toUpperCase(java.util.Locale.ROOT);
            g.drawString(font, label, (x1 + x2 - font.width(label)) / 2, y, 0xFFA9A48C, false);
            g.fill(x1, y + 11, x2, y + 12, 0xFF3A3A2A);
        }

        // Liens prérequis (avant les nœuds)
        for (NationViewPayload.FocusNode f : nodes.values()) {
            // Required links use the brown colour and "any of" links the blue one; ids missing
            // from the map reach link as null and are skipped there.
            for (String r : f.requires()) link(g, nodes.get(r), f, 0xFF6A6046);
            for (String r : f.requiresAny()) link(g, nodes.get(r), f, 0xFF4F6A8A);
        }
        // Exclusivités : rayure entre les deux nœuds adjacents
        Map<String, Boolean> drawn = new java.util.HashMap<>();
        for (NationViewPayload.FocusNode f : nodes.values()) {
            for (String ex : f.exclusive()) {
                NationViewPayload.FocusNode o = nodes.get(ex);
                if (o == null) continue;
                // The two ids are ordered so the pair builds the same key from either side and is
                // drawn once.
                String key = f.id().compareTo(o.id()) < 0 ? f.id() + o.id() : o.id() + f.id();
                // Map.put returns the previous value, so the second visit of a pair stops here;
                // the key is stored before the adjacency test.
                if (drawn.put(key, true) != null) continue;
                // Only neighbours in the same row and adjacent columns get a stripe; other
                // exclusive pairs appear only in the panel text.
                if (o.y() != f.y() || Math.abs(o.x() - f.x()) != 1) continue;
                NationViewPayload.FocusNode a = f.x() < o.x() ? f : o;
                int x = nx(a) + NODE_W, y = ny(a) + NODE_H / 2;
                // Fills the 12 unit gap between the two boxes with a 2 unit high bar at
                // mid-height.
                g.fill(x, y - 1, x + STEP_X - NODE_W, y + 1, 0xFFB5502F);
            }
        }

        // Nœuds ; l'info-bulle est dessinée plus tard, au-dessus du panel.
        NationViewPayload.FocusNode hovered = null;
        for (NationViewPayload.FocusNode f : nodes.values()) {
            int x = nx(f), y = ny(f);
            // Culls in canvas units against the converted bounds, so off-screen nodes cost
            // nothing.
            if (x > right || y > bottom || x + NODE_W < left || y + NODE_H < top) continue;
            int bg, border, text = 0xFFE8E2CC;
            // LOCKED and any unknown state use the default grey.
            switch (f.state()) {
                case DONE -> { bg = 0xFF2C3A24; border = 0xFF8FBF6A; }
                case CURRENT -> { bg = 0xFF3E3418; border = 0xFFF0D68A; }
                case AVAILABLE -> { bg = 0xFF262B2E; border = 0xFF8A8A7A; }
                case EXCLUSIVE, REGIME, MEMBERS, RESEARCH -> { bg = 0xFF221A1A; border = 0xFF5A3A32; text = 0xFF8A7A6A; }
                default -> { bg = 0xFF1A1C1E; border = 0xFF3A3A3A; text = 0xFF7A7A6A; }
            }
            boolean sel = f.id().equals(selectedId);
            // The hit test runs in zoomed coordinates; if boxes overlap, the last matching node in
            // map order becomes hovered.
            boolean hover = inCanvas && mouseX >= x && mouseX < x + NODE_W && mouseY >= y && mouseY < y + NODE_H;
            if (hover) hovered = f;
            if (sel) Theme.outline(g, x - 2, y - 2, NODE_W + 4, NODE_H + 4, 0xFFF0D68A);
            g.fill(x, y, x + NODE_W, y + NODE_H, border);
            // Hovered nodes get a lighter background, mixed toward white.
            g.fill(x + 1, y + 1, x + NODE_W - 1, y + NODE_H - 1, hover ? Theme.mix(bg, 0xFFFFFF, 0.88f) : bg);
            var lines = font.split(Component.literal(f.name()), NODE_W - 8);
            // At most two wrapped lines of the name fit above the cost line.
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                g.drawString(font, lines.get(i), x + 4, y + 4 + i * 10, text, false);
            }
            String meta = f.state() == DONE ? "Terminé" : f.cost() + " PP · " + f.duration();
            g.drawString(font, meta, x + 4, y + NODE_H - 12,
                    f.state() == DONE ? 0xFFA6C98A : 0xFF8F8A74, false);
            if (f.votes() > 0) {
                String vs = f.votes() + (f.votes() > 1 ? " voix" : " voix");
                // The vote badge is right-aligned in the bottom corner, 6 px wider than its text,
                // and blue when the player voted for this node.
                int vw = font.width(vs) + 6;
                g.fill(x + NODE_W - vw - 2, y + NODE_H - 13, x + NODE_W - 2, y + NODE_H - 3,
                        f.myVote() ? 0xFF2E5A8A : 0xFF3A3A50);
                g.drawString(font, vs, x + NODE_W - vw + 1, y + NODE_H - 12, 0xFFDDE6F0, false);
            }
            // Badges are placed right to left from the top-right corner: the regime flag takes the
            // corner and moves the star 12 px left.
            int bx = x + NODE_W - 11;
            if (f.detail().contains("⚠ Votre nation deviendra")) {
                g.fill(bx - 1, y + 2, bx + 9, y + 12, 0xFF8A2A1E);
                g.drawString(font, "⚑", bx + 1, y + 3, 0xFFFFE08A, false);
                bx -= 12;
            }
            if (f.detail().contains("★ Conseillé")) {
                // Badge des focus conseillés.
                g.fill(bx - 1, y + 2, bx + 9, y + 12, 0xFF3E5A1E);
                g.drawString(font, "★", bx + 1, y + 3, 0xFFFFE08A, false);
            }
            if (f.state() == CURRENT) {
                // Progress is elapsed time over total time, with the total forced to at least 1
                // ms. With start 0, end 60000 and now 15000, the ratio is 0.25 and the bar fills
                // 27 of 110 px; the ratio is clamped to 0–1.
                long total = Math.max(1, v.focusEnd() - v.focusStart());
                double ratio = 1.0 - (double) (v.focusEnd() - serverNow()) / total;
                g.fill(x + 1, y + NODE_H - 3, x + 1 + (int) ((NODE_W - 2) * Math.max(0, Math.min(1, ratio))),
                        y + NODE_H - 1, 0xFFF0D68A);
            }
        }
        // Popping the pose and the scissor returns to screen space for the bottom bar and the
        // panel.
        g.pose().popPose();
        g.disableScissor();

        // ---- hors scissor : barre du canvas ----
        mouseX = screenMouseX;
        mouseY = screenMouseY;
        right = canvasRight();
        bottom = contentBottom();
        g.fill(left, bottom - 14, right, bottom, 0xFF0D0F11);
        String zl = "Zoom " + Math.round(zoom * 100) + " %";
        g.drawString(font, zl, right - 8 - font.width(zl), bottom - 11, 0xFFA9A48C, false);
        // The help text is cut to the width left of the zoom label, so the two never overlap.
        g.drawString(font, Theme.fit(font,
                "Glisser : déplacer · Molette : zoom · Maj + molette : défiler · Clic : détails",
                right - 24 - font.width(zl)), left + 8, bottom - 11, 0xFF8F8A74, false);

        renderPanel(g, v, nodes);

        // L'info-bulle est rendue par renderOverlay, au-dessus du panneau de
        // détail.
        this.hovered = hovered;
    }

    /** Focus dont le changement de régime attend une confirmation. */
    private static String confirmId = "";

    /** Lien en escalier (vertical, horizontal, vertical) entre un prérequis et le focus qui en dépend. */
    private void link(GuiGraphics g, NationViewPayload.FocusNode from, NationViewPayload.FocusNode to, int color) {
        // A prerequisite id missing from the tree draws nothing.
        if (from == null) return;
        int x1 = nx(from) + NODE_W / 2, y1 = ny(from) + NODE_H;
        int x2 = nx(to) + NODE_W / 2, y2 = ny(to);
        // The horizontal segment sits halfway between the two nodes. When the dependant is not
        // below the prerequisite, it goes 6 units above the higher point instead: with y1 124 and
        // y2 80, my is 74.
        int my = y1 + (y2 - y1) / 2;
        if (y2 <= y1) my = Math.min(y1, y2) - 6;
        // Each fill takes min and max of its ends, so the segments draw the same way whichever
        // direction the link goes.
        g.fill(x1 - 1, Math.min(y1, my), x1 + 1, Math.max(y1, my), color);
        g.fill(Math.min(x1, x2) - 1, my - 1, Math.max(x1, x2) + 1, my + 1, color);
        g.fill(x2 - 1, Math.min(my, y2), x2 + 1, Math.max(my, y2), color);
    }

    private void renderPanel(GuiGraphics g, NationViewPayload v,
                             Map<String, NationViewPayload.FocusNode> nodes) {
        int PANEL_W = panelW();
        int px = width - PANEL_W;
        int top = 48, bottom = contentBottom();
        // The panel background starts 8 px left of px, covering the gap after the canvas, with a 1
        // px gold separator line.
        g.fill(px - 8, top, width, bottom, 0xFF0D0F11);
        g.fill(px - 8, top, px - 7, bottom, 0xFF5A4C26);
        int x = px + 2, y = top + 8, w = PANEL_W - 10;

        Theme.title(g, font, "Focus en cours", x, y);
        y += 13;
        if (v.currentFocus().isEmpty()) {
            g.drawString(font, "Aucun", x, y, 0xFFE0A46A, false);
            y += 16;
        } else {
            // The running focus may be absent from the list; its raw id is then shown as the name.
            NationViewPayload.FocusNode cur = nodes.get(v.currentFocus());
            g.drawString(font, Theme.fit(font, cur == null ? v.currentFocus() : cur.name(), w), x, y, 0xFFE8E2CC, false);
            long total = Math.max(1, v.focusEnd() - v.focusStart());
            long leftMs = v.focusEnd() - serverNow();
            Theme.bar(g, x, y + 11, w, 6, 1.0 - (double) leftMs / total, 0xFFC9A64A);
            g.drawString(font, Theme.fit(font, "Reste " + Theme.duration(leftMs), w), x, y + 20, 0xFF8F8A74, false);
            y += 36;
        }
        g.fill(x, y, x + w, y + 1, 0xFF2E3330);
        y += 8;

        // selectedId can be "" or stale, which leaves only the prompt text.
        NationViewPayload.FocusNode f = nodes.get(selectedId);
        if (f == null) {
            Theme.wrap(g, font, "Cliquez sur un focus pour voir ses effets.", x, y, w, 0xFF8F8A74, 0);
            return;
        }
        y = Theme.wrap(g, font, f.name(), x, y, w, 0xFFF0D68A, 2) + 2;
        int sc = switch (f.state()) {
            case DONE -> 0xFFA6C98A;
            case CURRENT -> 0xFFF0D68A;
            case AVAILABLE -> 0xFF7FA6E0;
            default -> 0xFFE0A46A;
        };
        y = Theme.wrap(g, font, stateLabel(f.state()), x, y, w, sc, 2) + 2;
        // Le détail est découpé sur " · " : chaque partie est colorée selon
        // son préfixe ou son suffixe.
        for (String part : f.detail().split(" · ")) {
            if (part.isEmpty()) continue;
            int col = part.startsWith("★") ? 0xFFA6C98A
                    : part.startsWith("⚠") ? 0xFFE07A5A
                    : part.endsWith("✔") ? 0xFFA6C98A : 0xFFE0A46A;
            y = Theme.wrap(g, font, part, x, y, w, col, 3) + 2;
        }
        y = Theme.kv(g, font, "Coût", f.cost() + " PP", x, y, w, 0xFFE8E2CC);
        y = Theme.kv(g, font, "Durée", f.duration(), x, y, w, 0xFFE8E2CC) + 4;
        String rankHint = v.parliament().governs()
                ? (v.parliament().amDeputy()
                ? "Parlement : votez pour le prochain focus, il sera lancé à la fin de l'actuel."
                : "Parlement : seuls les députés votent les focus.")
                : v.myRank() < 1 ? "Seuls le chef et les ministres lancent les focus." : "";
        // The limit keeps 28 px at the bottom for the action button, placed at bottom − 22 with
        // height 18, plus the height of the rank hint if there is one.
        int limit = bottom - 28 - (rankHint.isEmpty() ? 0
                : Theme.wrapHeight(font, rankHint, w, 2) + 2);
        // Each later section is drawn only if at least one 10 px line still fits, and gets min(3,
        // (limit − y) / 10) lines: with 25 px left, that is 2 lines.
        if (!f.description().isEmpty() && y + 10 <= limit) {
            y = Theme.wrap(g, font, f.description(), x, y, w, 0xFFE8E2CC,
                    Math.min(3, (limit - y) / 10)) + 6;
        }
        // The effects section needs 20 px: 11 for its header and room for one line.
        if (y + 20 <= limit) {
            g.drawString(font, "Effets", x, y, 0xFFC9A64A, false);
            y += 11;
            if (f.effects().isEmpty() && y < limit) {
                // Focus sans effet propre : il sert à débloquer la suite.
                y = Theme.wrap(g, font, "Ouvre de nouveaux focus",
                        x + 4, y, w - 4, 0xFFA6C98A, 2);
            }
            for (String e : f.effects()) {
                if (y + 10 > limit) break;
                y = Theme.wrap(g, font, "• " + e, x + 2, y, w - 2, 0xFFA6C98A,
                        Math.min(3, (limit - y) / 10)) + 1;
            }
            y += 5;
        }
        if (!f.requires().isEmpty() && y + 10 <= limit) {
            y = Theme.wrap(g, font, "Requiert : " + names(f.requires(), nodes, " + "), x, y, w, 0xFFA9A48C,
                    Math.min(3, (limit - y) / 10)) + 2;
        }
        if (!f.requiresAny().isEmpty() && y + 10 <= limit) {
            y = Theme.wrap(g, font, "Au moins un de : " + names(f.requiresAny(), nodes, " ou "), x, y, w, 0xFFA9A48C,
                    Math.min(3, (limit - y) / 10)) + 2;
        }
        if (!f.exclusive().isEmpty() && y + 10 <= limit) {
            Theme.wrap(g, font, "Exclusif avec : " + names(f.exclusive(), nodes, ", "),
                    x, y, w, 0xFFE07A5A, Math.min(3, (limit - y) / 10));
        }
        if (!rankHint.isEmpty()) {
            // The hint goes just below the limit, between the detail text and the action button.
            Theme.wrap(g, font, rankHint, x, limit + 2, w, 0xFF8F8A74, 2);
        }
    }

    /**
     * Joins display names with the separator; ids not found in the tree are shown as they are.
     */
    private static String names(java.util.List<String> ids,
                                Map<String, NationViewPayload.FocusNode> nodes, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) sb.append(sep);
            NationViewPayload.FocusNode n = nodes.get(id);
            sb.append(n == null ? id : n.name());
        }
        return sb.toString();
    }

    @Override
    protected void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {
        // No tooltip is drawn while the view is being dragged.
        if (hovered != null && !panning) {
            java.util.List<Component> tip = new java.util.ArrayList<>();
            // withColor takes a plain RGB value, without the alpha byte the fills use.
            tip.add(Component.literal(hovered.name()).withColor(0xF0D68A));
            tip.add(Component.literal(stateLabel(hovered.state())).withColor(0xA9A48C));
            if (!hovered.detail().isEmpty())
                tip.add(Component.literal(hovered.detail()).withColor(0xE0A46A));
            if (hovered.votes() > 0)
                tip.add(Component.literal(hovered.votes() + " voix au Parlement").withColor(0x7FA6E0));
            for (String e : hovered.effects())
                tip.add(Component.literal("• " + e).withColor(0xA6C98A));
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    // ---- Navigation : glisser déplace, molette zoome, Maj+molette défile ----

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so panel buttons take precedence over the canvas.
        if (super.mouseClicked(mx, my, button)) return true;
        // Clicks on the panel, above y 46 or below the content area are left unhandled.
        if (mx >= canvasRight() || my < 46 || my > contentBottom()) return false;
        // Only a left click on a hovered node selects it. Any other click on the canvas starts
        // panning until mouseReleased.
        if (button == 0 && hovered != null) {
            selectedId = hovered.id();
            rebuildWidgets();
            return true;
        }
        panning = true;
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (panning) {
            // Drag deltas are in screen pixels and are divided by zoom, so the tree follows the
            // cursor: at zoom 0.5 a 10 px drag moves 20 units.
            ox += dx / zoom;
            oy += dy / zoom;
            clampPan();
            savedOx = ox;
            savedOy = oy;
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        panning = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (mx < canvasRight()) {
            if (!hasShiftDown() && sx == 0) {
                // Zoom centré sur le curseur : le point sous la souris reste fixe.
                int top = 48;
                // Takes the canvas point under the cursor before zooming, then solves for the new
                // origin that keeps it there. With zoom 1, mx 200 and ox 0, wx is 200; after
                // zooming out to about 0.8696, ox = 230 − 200 = 30, unless clampPan moves it
                // afterwards.
                double wx = mx / zoom - ox;
                double wy = (top + (my - top) / zoom) - oy;
                // Each wheel notch multiplies or divides the zoom by 1.15 using only the sign of
                // sy, clamped between 0.35 and 1.
                zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX,
                        zoom * (sy > 0 ? 1.15 : 1 / 1.15)));
                ox = mx / zoom - wx;
                oy = (top + (my - top) / zoom) - wy;
            } else {
                // Shift + wheel scrolls vertically by 30 units per notch, and a horizontal wheel
                // moves x. Without Shift, a vertical amount moves nothing here.
                oy += ((hasShiftDown() ? sy : 0.0) * 30 / zoom);
                ox += sx * 30 / zoom;
            }
            clampPan();
            savedOx = ox;
            savedOy = oy;
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /** Garde une partie de l'arbre toujours à portée : on ne peut pas le perdre. */
    private void clampPan() {
        // The tree extent comes from the largest column and row; both start at 0, so the tree is
        // measured from the origin.
        int maxX = 0, maxY = 0;
        for (NationViewPayload.FocusNode f : view().focus()) {
            maxX = Math.max(maxX, f.x());
            maxY = Math.max(maxY, f.y());
        }
        double treeW = maxX * STEP_X + NODE_W;
        double treeH = maxY * STEP_Y + NODE_H + 40; // marge bandeau + bas
        double viewW = canvasRight() / zoom;
        // Visible canvas height below y 46, in canvas units, minus 32 units.
        double viewH = (contentBottom() - 46 - 2) / zoom - 32;
        // Keeps ox between min(24, viewW − treeW − 24) and 24. With viewW 400 and treeW 608, ox
        // ranges from −232 to 24, so the right edge can stop 24 units inside the view. A tree
        // narrower than the view by 48 or more stays pinned at 24.
        ox = Math.max(Math.min(24, viewW - treeW - 24), Math.min(24, ox));
        // oy stays between min(0, viewH − treeH) and 0, so a tree that fits vertically stays
        // pinned at 0.
        oy = Math.max(Math.min(0, viewH - treeH), Math.min(0, oy));
    }
}
