/*
 * Draws a nation's focus tree as a pannable, zoomable canvas on the left and a detail panel on the
 * right, all built from the payload returned by view(). initContent picks the selection, restores
 * or centres the pan, and adds one action row whose buttons depend on the selected focus's state
 * and on whether a parliament governs. renderContent draws branch headers, links, exclusion marks
 * and nodes under a scaled pose, then the zoom strip and the panel in screen space. Pan offsets,
 * zoom, selection and the pending regime confirmation are static, so they carry over between
 * openings. The node under the mouse is recorded at the end of each frame, and the tooltip and
 * click handler read that value.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.NationViewPayload;
import fr.beltavan.territoires.network.NationViewPayload.FocusNode;
import fr.beltavan.territoires.network.NationViewPayload.ParliamentView;
import fr.beltavan.territoires.network.NationViewPayload.VoteLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Arbre de focus national : une grande toile pannable et zoomable
 * où chaque nœud est un focus, coloré selon son état, relié à ses
 * prérequis. Le panneau de droite détaille le focus sélectionné et
 * permet de le lancer (ou de voter pour lui) avec la PP.
 */
public class FocusTreeScreen extends NationScreenBase {

    // Codes d'état des focus.
    private static final int DONE = 0, CURRENT = 1, AVAILABLE = 2;
    /**
     * Each state code is also an index into STATE_LABEL, so the order of these constants must
     * match the order of the labels.
     */
    private static final int LOCKED = 3, EXCLUSIVE = 4, REGIME = 5, MEMBERS = 6,
            RESEARCH = 7, WORLD = 8;
    /**
     * There are nine labels, one for each state code from DONE (0) to WORLD (8).
     */
    private static final String[] STATE_LABEL = {
            "Terminé", "En cours", "Disponible",
            "Prérequis manquants", "Bloqué par un choix exclusif",
            "Pas disponible avec ce régime",
            "Pas assez de joueurs dans la nation",
            "Recherche requise manquante", "Condition non remplie" };

    /**
     * Clamps unexpected codes instead of throwing: -1 shows label 0 and 12 shows label 8.
     */
    private static String stateLabel(int s) {
        return STATE_LABEL[Math.max(0, Math.min(STATE_LABEL.length - 1, s))];
    }

    /**
     * Grid geometry in canvas units. The 12 unit gap between columns (STEP_X - NODE_W) is where
     * the exclusion bar is drawn.
     */
    private static final int NODE_W = 112, NODE_H = 44;
    private static final int STEP_X = 124, STEP_Y = 66;
    private static final int PANEL_W = 210;

    /**
     * NaN means no position has been saved yet. Because the field is static, the saved pan
     * outlives each screen instance.
     */
    private static double savedOx = Double.NaN, savedOy;
    private static String selectedId = "";

    /**
     * Offsets are in unscaled canvas units and are added to the grid positions of the nodes.
     * clampPan keeps ox at most 24 and oy at most 0.
     */
    private double ox, oy; // décalage de la toile
    /**
     * Zoom is static and kept between 0.35 and 1.0, so the tree can be shrunk but never enlarged.
     */
    private static double zoom = 1.0;
    private static final double ZOOM_MIN = 0.35, ZOOM_MAX = 1.0;

    /**
     * In compact mode the panel takes two fifths of the width, bounded to 150–200. For example,
     * width 400 gives 160 and width 600 gives 240, clamped to 200.
     */
    private int panelW() { return compact() ? Math.max(150, Math.min(200, width * 2 / 5)) : PANEL_W; }
    /**
     * Leaves an 8 pixel gutter between the canvas and the panel background, which starts at px -
     * 8.
     */
    private int canvasRight() { return width - panelW() - 8; }
    private boolean panning;

    /**
     * Assigned at the end of each renderContent. Read by renderOverlay and mouseClicked.
     */
    private FocusNode hovered;

    public FocusTreeScreen() { super("Focus"); }

    @Override
    public int tab() { return 1; }

    /**
     * Rebuilt on every call. The LinkedHashMap keeps payload order, so nodes and branch headers
     * are drawn in that order; a duplicate id keeps its first position but takes the later node.
     */
    private Map<String, FocusNode> byId() {
        Map<String, FocusNode> m = new LinkedHashMap<>();
        for (FocusNode f : view().focus()) m.put(f.id(), f);
        return m;
    }

    @Override
    protected void initContent() {
        NationViewPayload v = view();
        Map<String, FocusNode> nodes = byId();
        // If the remembered selection is not in the current tree, fall back to the running focus,
        // then to the first AVAILABLE one, then to the empty id.
        if (!nodes.containsKey(selectedId)) {
            selectedId = !v.currentFocus().isEmpty() ? v.currentFocus()
                    : v.focus().stream().filter(f -> f.state() == AVAILABLE)
                            .map(FocusNode::id).findFirst().orElse("");
        }
        // sel stays null when no id matched; then no action button is added.
        FocusNode sel = nodes.get(selectedId);

        // Au premier affichage, centrer la vue sur le focus sélectionné ;
        // ensuite, mémoriser la position entre deux ouvertures de l'écran.
        if (Double.isNaN(savedOx)) {
            // Centres the selected node horizontally in the visible canvas width. For example,
            // canvasRight 600, zoom 1 and x 3 give 300 - (372 + 56) = -128.
            savedOx = sel == null ? 24
                    : (canvasRight() / zoom) / 2 - (sel.x() * STEP_X + NODE_W / 2.0);
            savedOy = 0;
        }
        // Clamped after restoring because the tree or the window size may have changed since the
        // offsets were saved.
        ox = savedOx;
        oy = savedOy;
        clampPan();
        // Shadows the constant with the responsive width, so the buttons line up with renderPanel.
        int PANEL_W = panelW();
        int px = width - PANEL_W;
        int bottom = contentBottom();
        // Rank 1 and above may act; the panel hint names these as chief and ministers.
        boolean canAct = v.myRank() >= 1;

        // A running focus only offers cancellation, even when a parliament governs.
        if (sel != null && sel.state() == CURRENT) {
            addRenderableWidget(new FlatButton(px, bottom - 22, PANEL_W - 8, 18,
                    compact() ? "Annuler (rend 50 %)" : "Annuler (rend 50 % de la PP)",
                    FlatButton.Style.DANGER,
                    () -> send("focus_cancel", "")).disabled(!canAct));
        } else if (sel != null && v.parliament().governs()) {
            // Avec parlement : voter (députés) et lancer / trancher (chef seul, sans vote ou si égalité).
            ParliamentView pv = v.parliament();
            // The vote button spans the full row unless the chief's start button shares it.
            int bw = PANEL_W - 8;
            // Rank 2 gets a second button. With PANEL_W 210, each button is 99 wide, at px and at
            // px + 103.
            if (v.myRank() == 2 && chiefMayStart(v, sel)) {
                bw = (PANEL_W - 12) / 2;
                // The 1e-6 tolerance keeps a PP total that equals the cost, up to rounding,
                // counted as enough.
                boolean ok = sel.state() == AVAILABLE && v.currentFocus().isEmpty()
                        && v.pp() + 1e-6 >= sel.cost();
                // The label is "Trancher" once votes exist, because chiefMayStart then allows it
                // only for a tied leader.
                addRenderableWidget(new FlatButton(px + bw + 4, bottom - 22, bw, 18,
                        pv.focusVotes().isEmpty() ? "Lancer" : "Trancher",
                        FlatButton.Style.PRIMARY, () -> send("focus_start", sel.id())).disabled(!ok));
            }
            // Toggles the player's vote. It is disabled for non-deputies, and for a focus that is
            // not AVAILABLE unless the player already voted for it, so a vote can still be
            // withdrawn.
            addRenderableWidget(new FlatButton(px, bottom - 22, bw, 18,
                    sel.myVote() ? "Retirer mon vote" : L.f("Voter (%s)", sel.votes()),
                    sel.myVote() ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                    () -> send("focus_vote", sel.id()))
                    .disabled(!pv.amDeputy() || (sel.state() != AVAILABLE && !sel.myVote())));
        } else if (sel != null) {
            // Without a parliament, one button starts the focus when rank, state, idle slot and PP
            // all allow it.
            boolean ok = canAct && sel.state() == AVAILABLE && v.currentFocus().isEmpty()
                    && v.pp() + 1e-6 >= sel.cost();
            // Double confirmation avant un changement de régime.
            boolean regimeChange = sel.detail().contains("⚠ Votre nation deviendra");
            // confirmId is static, so the confirming state survives rebuildWidgets. The first
            // click stores the id and rebuilds, which flips the label; the second click sends the
            // start and clears the id.
            boolean confirming = regimeChange && sel.id().equals(confirmId);
            String label = confirming ? "Confirmer : changer de régime"
                    : (compact() ? "Lancer (" : "Lancer ce focus (") + sel.cost() + " PP)";
            addRenderableWidget(new FlatButton(px, bottom - 22, PANEL_W - 8, 18,
                    label,
                    confirming ? FlatButton.Style.DANGER : FlatButton.Style.PRIMARY, () -> {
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

    /** Le chef ne peut "Trancher" qu'en cas d'égalité exacte. */
    private static boolean chiefMayStart(NationViewPayload v, FocusNode f) {
        // No votes yet lets the chief start freely. Otherwise at least two leader lines (a tie)
        // are needed and this focus must be one of them. For example, leaders A and B allow A; a
        // single leader A allows nothing.
        List<VoteLine> votes = v.parliament().focusVotes();
        if (votes.isEmpty()) return true;   // pas encore de vote : le chef peut lancer
        long leaders = votes.stream().filter(VoteLine::leader).count();
        return leaders > 1 && votes.stream().anyMatch(l -> l.leader() && l.id().equals(f.id()));
    }

    @Override
    public void removed() {
        // Saves the offsets so the next instance reopens at the same place.
        savedOx = ox;
        savedOy = oy;
        super.removed();
    }

    /**
     * Node positions ignore zoom, which the pose applies. ny adds 46 + 34 so nodes sit below the
     * branch header drawn at oy + 58.
     */
    private int nx(FocusNode f) { return (int) (ox + f.x() * STEP_X); }
    private int ny(FocusNode f) { return (int) (oy + 46.0 + 34.0 + f.y() * STEP_Y); }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        NationViewPayload v = view();
        Map<String, FocusNode> nodes = byId();
        // The canvas spans from x 0 to the panel gutter, and from y 48 to the content bottom.
        int left = 0, right = canvasRight(), top = 48, bottom = contentBottom();
        g.fill(left, top, right, bottom, 0xFF121518);
        g.enableScissor(left, top, right, bottom);

        // Toute la toile est rendue à l'échelle du zoom autour du haut de la
        // zone ; géométrie et souris passent en coordonnées de la toile.
        double z = zoom;
        // Scales about y = top: translate, scale, translate back. A canvas y then lands at top +
        // (y - top) * z on screen, and x at x * z.
        g.pose().pushPose();
        g.pose().translate(0, top, 0);
        g.pose().scale((float) z, (float) z, 1f);
        g.pose().translate(0, -top, 0);
        int screenMouseX = mouseX, screenMouseY = mouseY;
        // Tested on screen coordinates before the mouse is converted.
        boolean inCanvas = mouseX < right && mouseY > top && mouseY < bottom;
        // Inverse of the pose transform. For example, z = 0.5 and mouseY 148 with top 48 give 48 +
        // 100 / 0.5 = 248 in canvas units.
        mouseX = (int) Math.floor(mouseX / z);
        mouseY = (int) Math.floor((top + (mouseY - top) / z));
        // right and bottom become canvas-space culling bounds, which grow as zoom shrinks.
        right = (int) Math.ceil(right / z);
        bottom = (int) Math.ceil(top + (bottom - top) / z);

        // En-têtes de branche : colonnes d'une famille, centrées au-dessus.
        Map<String, int[]> branches = new LinkedHashMap<>();
        // Collects the minimum and maximum column of each branch, so its header spans those
        // columns.
        for (FocusNode f : nodes.values()) {
            int[] b = branches.computeIfAbsent(f.branch(),
                    k -> new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE });
            b[0] = Math.min(b[0], f.x());
            b[1] = Math.max(b[1], f.x());
        }
        for (var e : branches.entrySet()) {
            // Nodes with an empty branch get no header.
            if (e.getKey().isEmpty()) continue;
            int x1 = (int) (ox + e.getValue()[0] * STEP_X);
            int x2 = (int) (ox + e.getValue()[1] * STEP_X) + NODE_W;
            int y = (int) (oy + 46.0 + 12.0);
            String label = L.tr(e.getKey()).toUpperCase(Locale.ROOT);
            // Centred between the left edge of the first column and the right edge of the last
            // one.
            g.drawString(font, L.tr(label), (x1 + x2 - font.width(L.tr(label))) / 2, y, 0xFFA9A48C,
                    false);
            g.fill(x1, y + 11, x2, y + 12, 0xFF3A3A2A);
        }

        // Liens : prérequis (tous) et alternatives (au moins un).
        for (FocusNode f : nodes.values()) {
            // Links for all prerequisites and for alternative prerequisites use different colours;
            // ids missing from the map are skipped by link.
            for (String r : f.requires()) {
                link(g, nodes.get(r), f, 0xFF6A6046);
            }
            for (String r : f.requiresAny()) {
                link(g, nodes.get(r), f, 0xFF4F6A8A);
            }
        }
        // Exclusions entre voisins : un trait rouge entre les deux nœuds.
        Map<String, Boolean> drawn = new HashMap<>();
        for (FocusNode f : nodes.values()) {
            for (String ex : f.exclusive()) {
                FocusNode o = nodes.get(ex);
                if (o == null) continue;
                String key = f.id().compareTo(o.id()) < 0
                        ? f.id() + o.id() : o.id() + f.id();
                // put returns the previous value, and a non-null value means the pair was already
                // seen.
                if (drawn.put(key, true) != null) continue;
                // Only neighbours in the same row and in adjacent columns get the red bar; other
                // exclusions appear only in the panel.
                if (o.y() != f.y() || Math.abs(o.x() - f.x()) != 1) continue;
                FocusNode a = f.x() < o.x() ? f : o;
                int x = nx(a) + NODE_W, y = ny(a) + NODE_H / 2;
                // Fills exactly the gap between the left node's right edge and its neighbour.
                g.fill(x, y - 1, x + (STEP_X - NODE_W), y + 1, 0xFFB5502F);
            }
        }

        // Nœuds.
        FocusNode hovered = null;
        for (FocusNode f : nodes.values()) {
            int x = nx(f), y = ny(f);
            // Culls nodes fully outside the canvas-space bounds.
            if (x > right || y > bottom || x + NODE_W < left || y + NODE_H < top) continue;
            int bg, border, text;
            switch (f.state()) {
                case DONE -> { bg = 0xFF2C3A24; border = 0xFF8FBF6A; text = 0xFFE8E2CC; }
                case CURRENT -> { bg = 0xFF3E3418; border = 0xFFF0D68A; text = 0xFFE8E2CC; }
                case AVAILABLE -> { bg = 0xFF262B2E; border = 0xFF8A8A7A; text = 0xFFE8E2CC; }
                // Bloqué par exclusivité, régime, effectif, recherche ou condition.
                case EXCLUSIVE, REGIME, MEMBERS, RESEARCH, WORLD ->
                    { bg = 0xFF221A1A; border = 0xFF5A3A32; text = 0xFF8A7A6A; }
                default -> { bg = 0xFF1A1C1E; border = 0xFF3A3A3A; text = 0xFF7A7A6A; }
            }
            boolean sel = f.id().equals(selectedId);
            // Hover is only possible while the real mouse is inside the canvas area, so nodes
            // hidden behind the panel are not hovered.
            boolean hover = inCanvas
                    && mouseX >= x && mouseX < x + NODE_W && mouseY >= y && mouseY < y + NODE_H;
            if (hover) hovered = f;
            if (sel) Theme.outline(g, x - 2, y - 2, NODE_W + 4, NODE_H + 4, 0xFFF0D68A);
            g.fill(x, y, x + NODE_W, y + NODE_H, border);
            g.fill(x + 1, y + 1, x + NODE_W - 1, y + NODE_H - 1,
                    hover ? Theme.mix(bg, 0xFFFFFF, 0.88f) : bg);
            // The name wraps to the node's inner width, and only the first two lines are shown.
            List<FormattedCharSequence> lines = font.split(Component.literal(L.tr(f.name())), NODE_W - 8);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                g.drawString(font, L.tr(lines.get(i)), x + 4, y + 4 + i * 10, text, false);
            }
            String meta = f.state() == DONE ? "Terminé"
                    : L.f("%s PP · %s", f.cost(), f.duration());
            g.drawString(font, L.tr(meta), x + 4, y + NODE_H - 12,
                    f.state() == DONE ? 0xFFA6C98A : 0xFF8F8A74, false);
            // Votes reçus (système Parlement) : visibles au coup d'œil.
            if (f.votes() > 0) {
                // The vote badge is right-aligned in the bottom corner, blue when the player voted
                // for this focus.
                String vs = f.votes() + (f.votes() > 1 ? " voix" : " voix");
                int vw = font.width(L.tr(vs)) + 6;
                g.fill(x + NODE_W - vw - 2, y + NODE_H - 13, x + NODE_W - 2, y + NODE_H - 3,
                        f.myVote() ? 0xFF2E5A8A : 0xFF3A3A50);
                g.drawString(font, L.tr(vs), x + NODE_W - vw + 1, y + NODE_H - 12, 0xFFDDE6F0, false);
            }
            // Badges : ⚑ bascule de régime, ★ conseillé, côte à côte.
            int bx = x + NODE_W - 11;
            if (f.detail().contains("⚠ Votre nation deviendra")) {
                g.fill(bx - 1, y + 2, bx + 9, y + 12, 0xFF8A2A1E);
                g.drawString(font, L.tr("⚑"), bx + 1, y + 3, 0xFFFFE08A, false);
                bx -= 12;
            }
            if (f.detail().contains("★ Conseillé")) {
                g.fill(bx - 1, y + 2, bx + 9, y + 12, 0xFF3E5A1E);
                g.drawString(font, L.tr("★"), bx + 1, y + 3, 0xFFFFE08A, false);
            }
            if (f.state() == CURRENT) {
                // total is at least 1, to avoid dividing by zero, and the ratio is clamped to
                // 0..1. For example, start 0, end 1000 and now 250 fill a quarter of the bar.
                long total = Math.max(1, v.focusEnd() - v.focusStart());
                double ratio = 1.0 - (double) (v.focusEnd() - serverNow()) / total;
                g.fill(x + 1, y + NODE_H - 3, x + 1 + (int) ((NODE_W - 2) * Math.max(0, Math.min(1, ratio))),
                        y + NODE_H - 1, 0xFFF0D68A);
            }
        }
        // Référentiel écran pour la suite : indicateur de zoom et info-bulle.
        g.pose().popPose();
        g.disableScissor();
        mouseX = screenMouseX;
        mouseY = screenMouseY;
        // Restores the screen-space bounds for the navigation strip.
        right = canvasRight();
        bottom = contentBottom();

        // Repères de navigation : zoom courant + rappel des contrôles.
        g.fill(left, bottom - 14, right, bottom, 0xFF0D0F11);
        // The zoom is shown as a percentage; for example, 0.35 gives 35.
        String zl = L.f("Zoom %s %%", Math.round(zoom * 100));
        g.drawString(font, L.tr(zl), right - 8 - font.width(L.tr(zl)), bottom - 11, 0xFFA9A48C, false);
        // The controls hint is fitted to the width left of the zoom label.
        g.drawString(font, L.tr(Theme.fit(font,
                "Glisser : déplacer · Molette : zoom · Maj + molette : défiler · Clic : détails",
                right - left - 24 - font.width(L.tr(zl)))), left + 8, bottom - 11, 0xFF8F8A74, false);

        // Panneau de détail.
        renderPanel(g, v, nodes);
        // Published only after all nodes were tested, so it holds the last hovered node, or null.
        this.hovered = hovered;
    }

    /**
     * Id of the regime-changing focus waiting for its second click; empty when none is pending.
     */
    private static String confirmId = "";

    /**
     * Draws an elbow from the bottom centre of the prerequisite to the top centre of the
     * dependant: down, across at my, then down.
     */
    private void link(GuiGraphics g, FocusNode from, FocusNode to, int color) {
        if (from == null) return;
        int x1 = nx(from) + NODE_W / 2, y1 = ny(from) + NODE_H;
        int x2 = nx(to) + NODE_W / 2, y2 = ny(to);
        // For example, y1 124 and y2 190 give my 157.
        int my = y1 + (y2 - y1) / 2; // sortie en S à mi-hauteur
        // When the dependant is not below, the horizontal leg runs 6 above both ends.
        if (y2 <= y1) my = Math.min(y1, y2) - 6;
        g.fill(x1 - 1, Math.min(y1, my), x1 + 1, Math.max(y1, my), color);
        g.fill(Math.min(x1, x2) - 1, my - 1, Math.max(x1, x2) + 1, my + 1, color);
        g.fill(x2 - 1, Math.min(my, y2), x2 + 1, Math.max(my, y2), color);
    }

    private void renderPanel(GuiGraphics g, NationViewPayload v, Map<String, FocusNode> nodes) {
        int PANEL_W = panelW();
        int px = width - PANEL_W;
        int top = 48, bottom = contentBottom();
        g.fill(px - 8, top, width, bottom, 0xFF0D0F11);
        g.fill(px - 8, top, px - 7, bottom, 0xFF5A4C26);
        // y is a running cursor. Each Theme.wrap and Theme.kv result is taken as the next y, so
        // the blocks stack.
        int x = px + 2, y = top + 8, w = PANEL_W - 10;
        // Bande d'avancement du focus national courant.
        Theme.title(g, font, "Focus en cours", x, y);
        y += 13;
        if (v.currentFocus().isEmpty()) {
            g.drawString(font, L.tr("Aucun"), x, y, 0xFFE0A46A, false);
            y += 16;
        } else {
            // A running focus missing from the tree is shown by its raw id.
            FocusNode cur = nodes.get(v.currentFocus());
            g.drawString(font, L.tr(Theme.fit(font,
                    cur == null ? v.currentFocus() : cur.name(), w)), x, y, 0xFFE8E2CC, false);
            long total = Math.max(1, v.focusEnd() - v.focusStart());
            long leftMs = v.focusEnd() - serverNow();
            Theme.bar(g, x, y + 11, w, 6, 1.0 - (double) leftMs / total, 0xFFC9A64A);
            g.drawString(font, L.tr(Theme.fit(font, L.f("Reste %s", Theme.duration(leftMs)), w)), x, y + 20,
                    0xFF8F8A74, false);
            y += 36;
        }
        g.fill(x, y, x + w, y + 1, 0xFF2E3330);
        y += 8;

        FocusNode f = nodes.get(selectedId);
        if (f == null) {
            Theme.wrap(g, font, "Cliquez sur un focus pour voir ses effets.",
                    x, y, w, 0xFF8F8A74, 0);
            return;
        }
        // Garder le pied du panneau libre pour le bouton.
        int limit = bottom - 28;
        y = Theme.wrap(g, font, f.name(), x, y, w, 0xFFF0D68A, 2) + 2;
        int sc = switch (f.state()) {
            case DONE -> 0xFFA6C98A;
            case CURRENT -> 0xFFF0D68A;
            case AVAILABLE -> 0xFF7FA6E0;
            default -> 0xFFE0A46A;
        };
        y = Theme.wrap(g, font, stateLabel(f.state()), x, y, w, sc, 2) + 2;
        // Les lignes d'avertissement passent en rouge, les conseils et
        // conditions remplies en vert.
        for (String part : L.tr(f.detail()).split(" · ")) {
            if (part.isEmpty()) continue;
            int col = part.startsWith("★") ? 0xFFA6C98A : part.startsWith("⚠") ? 0xFFE07A5A
                    : part.endsWith("✔") ? 0xFFA6C98A : 0xFFE0A46A;
            y = Theme.wrap(g, font, part, x, y, w, col, 3) + 2;
        }
        y = Theme.kv(g, font, "Coût", L.f("%s PP", f.cost()), x, y, w, 0xFFE8E2CC);
        y = Theme.kv(g, font, "Durée", f.duration(), x, y, w, 0xFFE8E2CC) + 4;
        // Avertissement d'autorité : un membre simple ne gouverne rien ici.
        // Sans parlement : le chef et les ministres lancent. Avec parlement :
        // seuls les députés votent.
        String rankHint = v.parliament().governs()
                ? (v.parliament().amDeputy()
                    ? "Parlement : votez pour le prochain focus, il sera lancé à la fin de l'actuel."
                    : "Parlement : seuls les députés votent les focus.")
                : v.myRank() < 1 ? "Seuls le chef et les ministres lancent les focus." : "";
        // Reserves the hint's wrapped height, so every block stops above it and the hint is drawn
        // at limit - rh + 2.
        int rh = rankHint.isEmpty() ? 0 : Theme.wrapHeight(font, rankHint, w, 2) + 2;
        // Chaque bloc n'est dessiné que s'il tient au-dessus de l'indication de rang.
        if (!f.description().isEmpty() && y + 10 <= limit - rh) {
            y = Theme.wrap(g, font, f.description(), x, y, w, 0xFFE8E2CC,
                    Math.min(3, (limit - rh - y) / 10)) + 6;
        }
        // Effet lisible : d'abord ce que le focus apporte, puis ce qu'il coûte en conditions.
        if (y + 20 <= limit - rh) {
            g.drawString(font, L.tr("Effets"), x, y, 0xFFC9A64A, false);
            y += 11;
            // A focus without effects shows a placeholder line.
            if (f.effects().isEmpty() && y < limit - rh) {
                y = Theme.wrap(g, font, "Ouvre de nouveaux focus", x + 4, y, w - 4, 0xFFA6C98A, 2);
            }
            for (String e : f.effects()) {
                // Remaining effects are dropped once the next line would cross the reserved hint
                // area.
                if (y + 10 > limit - rh) break;
                y = Theme.wrap(g, font, "• " + e, x + 2, y, w - 2, 0xFFA6C98A,
                        Math.min(3, (limit - rh - y) / 10)) + 1;
            }
            y += 5;
        }
        if (!f.requires().isEmpty() && y + 10 <= limit - rh) {
            y = Theme.wrap(g, font, L.f("Requiert : %s", names(f.requires(), nodes, " + ")),
                    x, y, w, 0xFFA9A48C, Math.min(3, (limit - rh - y) / 10)) + 2;
        }
        if (!f.requiresAny().isEmpty() && y + 10 <= limit - rh) {
            y = Theme.wrap(g, font, L.f("Au moins un de : %s", names(f.requiresAny(), nodes, " ou ")),
                    x, y, w, 0xFFA9A48C, Math.min(3, (limit - rh - y) / 10)) + 2;
        }
        // The last optional block, so its returned height is not kept.
        if (!f.exclusive().isEmpty() && y + 10 <= limit - rh) {
            Theme.wrap(g, font, L.f("Exclusif avec : %s", names(f.exclusive(), nodes, ", ")),
                    x, y, w, 0xFFE07A5A, Math.min(3, (limit - rh - y) / 10));
        }
        if (!rankHint.isEmpty()) {
            Theme.wrap(g, font, rankHint, x, limit - rh + 2, w, 0xFF8F8A74, 2);
        }
    }

    /**
     * Joins display names with sep; ids not found in the tree are shown raw.
     */
    private static String names(List<String> ids, Map<String, FocusNode> nodes, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) sb.append(sep);
            FocusNode n = nodes.get(id);
            sb.append(n == null ? id : n.name());
        }
        return sb.toString();
    }

    @Override
    protected void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {
        // The tooltip is hidden while panning so it does not follow the drag.
        if (hovered != null && !panning) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(L.tr(hovered.name())).withColor(0xF0D68A));
            tip.add(Component.literal(L.tr(stateLabel(hovered.state()))).withColor(0xA9A48C));
            if (!hovered.detail().isEmpty()) {
                tip.add(Component.literal(L.tr(hovered.detail())).withColor(0xE0A46A));
            }
            if (hovered.votes() > 0) {
                tip.add(Component.literal(L.f("%s voix au Parlement", hovered.votes()))
                        .withColor(0x7FA6E0));
            }
            for (String e : hovered.effects()) {
                tip.add(Component.literal(L.tr("• " + e)).withColor(0xA6C98A));
            }
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets such as the action buttons get the click first.
        if (super.mouseClicked(mx, my, button)) return true;
        // Clicks on the panel, above the canvas or below it are left to other handlers.
        if (mx >= canvasRight() || my < 46.0 || my > contentBottom()) return false;
        // A left click on a node selects it and rebuilds the widgets, so the action buttons match
        // the new selection.
        if (button == 0 && hovered != null) {
            selectedId = hovered.id();
            rebuildWidgets();
            return true;
        }
        // Any other press inside the canvas starts a pan, including a left click on empty space.
        panning = true; // autre bouton ou clic dans le vide : entamer un panoramique
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (panning) {
            // Drag deltas are screen pixels, so they are divided by zoom to keep the canvas under
            // the cursor. For example, zoom 0.5 and dx 10 move ox by 20.
            ox += dx / zoom;
            oy += dy / zoom;
            clampPan();
            // Saved on every move, not just on close.
            savedOx = ox;
            savedOy = oy;
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any release ends a pan, whatever button started it.
        panning = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (mx >= canvasRight()) return super.mouseScrolled(mx, my, sx, sy);
        // A plain vertical wheel zooms; Shift or a horizontal scroll pans instead.
        if (!hasShiftDown() && sx == 0) {
            // Zoom centré sur le curseur : le point sous la souris reste fixe.
            int top = 48;
            // Canvas point under the cursor, computed before zooming; the offsets are then solved
            // so that it maps back to the cursor. For example, zoom 1 to 1.15, mx 230 and ox 0
            // give wx 230 and a new ox of 200 - 230 = -30.
            double wx = mx / zoom - ox, wy = (top + (my - top) / zoom) - oy;
            double k = sy > 0 ? 1.15 : 1 / 1.15;
            zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom * k));
            ox = mx / zoom - wx;
            oy = (top + (my - top) / zoom) - wy;
        } else {
            // Shift with the vertical wheel pans vertically, and a horizontal wheel pans sideways,
            // 30 canvas units per notch at zoom 1.
            oy += (hasShiftDown() ? sy : 0) * 30 / zoom;
            ox += sx * 30 / zoom;
        }
        clampPan();
        savedOx = ox;
        savedOy = oy;
        return true;
    }

    /**
     * Empêche de perdre l'arbre : le décalage reste borné autour de la toile.
     * L'espace de coordonnées est celui de l'arbre, les bornes divisent la
     * largeur utile par le zoom pour rester justes à échelle réduite.
     */
    private void clampPan() {
        // Tree extent from the largest column and row.
        int maxX = 0, maxY = 0;
        for (FocusNode f : view().focus()) {
            maxX = Math.max(maxX, f.x());
            maxY = Math.max(maxY, f.y());
        }
        // For example, maxX 5 gives a tree width of 5 * 124 + 112 = 732.
        double treeW = maxX * STEP_X + NODE_W, treeH = maxY * STEP_Y + NODE_H + 40;
        double viewW = canvasRight() / zoom;
        double viewH = (contentBottom() - 46 - 2) / zoom - 32;
        // Horizontalement, marge de 24 de chaque côté ; verticalement, aucune
        // marge au-dessus de l'arbre.
        ox = Math.max(Math.min(24, viewW - treeW - 24), Math.min(24, ox));
        // oy stays between min(0, viewH - treeH) and 0, so the top of the tree is never pushed
        // down.
        oy = Math.max(Math.min(0, viewH - treeH), Math.min(0, oy));
    }
}
