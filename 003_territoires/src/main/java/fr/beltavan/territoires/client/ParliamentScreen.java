/*
 * Draws the nation's parliament tab from the parliament part of the nation view. It shows a
 * chamber column with a seat arc and member roles, an election column with a clickable candidate
 * list, and a ballots column for focus and research votes. layout() recomputes the column geometry
 * from the screen width before widgets are built and before every render, so buttons and drawings
 * line up. At 560 pixels or wider the three columns sit side by side; otherwise the ballots fill
 * the lower half of the second column. renderElection records a hit box and an id for each drawn
 * candidate row, and mouseClicked reads them to change the selection and rebuild the vote button.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** L'onglet du parlement : l'hémicycle, l'élection parlementaire et les
 *  scrutins, en colonnes côte à côte sur les écrans larges. */
public class ParliamentScreen extends NationScreenBase {

    /**
     * Seat labels and colours are indexed by seat kind, 0 to 2, and the two arrays run in
     * parallel.
     */
    private static final String[] KIND = {"Président", "Ministre", "Député élu"};
    private static final int[] KIND_COLOR = {0xFFF0D68A, 0xFF7FA6E0, 0xFFA6C98A};

    public ParliamentScreen() { super("Parlement"); }
    @Override public int tab() { return 6; }

    private NationViewPayload.ParliamentView pv() { return view().parliament(); }

    /**
     * Geometry shared by widget creation and drawing, filled in only by layout().
     */
    private int top, bottom, colW, col1, col2, col3;
    private boolean three;

    private void layout() {
        top = 50; bottom = contentBottom();
        three = width >= 560;
        int gap = compact() ? 6 : 10;
        int cols = three ? 3 : 2;
        // Example at width 600, not compact: the gap is 10 with three columns, so colW = (600 - 16
        // - 20) / 3 = 188, col1 = 8, col2 = 206 and col3 = 404. With two columns col3 equals col2.
        colW = (width - 16 - gap * (cols - 1)) / cols;
        col1 = 8; col2 = col1 + colW + gap; col3 = three ? col2 + colW + gap : col2;
    }

    @Override protected void initContent() {
        layout();
        var p = pv();
        int pad = 6, w = colW - pad * 2, bh = 16;
        // Only rank 2 in an active parliament gets the dissolve and election buttons.
        boolean chief = view().myRank() == 2;
        if (chief && p.active()) {
            // Buttons stack upward from the bottom of column 1, dissolve lowest and election 20
            // pixels above it. Together they span bottom-42 to bottom-6, which is the space
            // renderChamber keeps free through its 50 pixel limit.
            int by = bottom - pad - bh;
            String dl = p.dissolved() ? "Parlement dissous"
                    : p.dissolveWait() > 0 ? "Dissolution dans " + Theme.duration(p.dissolveWait())
                    : "Dissoudre (" + p.dissolveCost() + " PP)";
            // The 1e-6 margin keeps a balance that equals the cost from being refused by floating
            // point rounding.
            addRenderableWidget(new FlatButton(col1 + pad, by, w, bh,
                    dl, FlatButton.Style.DANGER,
                    () -> send("parl_dissolve", "")).disabled(p.dissolved() || p.dissolveWait() > 0
                    || view().pp() + 1e-6 < p.dissolveCost()));
            by -= bh + 4;
            // A positive electionEnd marks a running election, the same test used for the vote
            // button and in renderElection.
            boolean running = p.electionEnd() > 0;
            String el = running ? "Élection en cours"
                    : p.electionWait() > 0 ? "Élections dans " + Theme.duration(p.electionWait())
                    : "Convoquer des élections";
            addRenderableWidget(new FlatButton(col1 + pad, by, w, bh,
                    el, FlatButton.Style.PRIMARY,
                    () -> send("parl_election", ""))
                    .disabled(running || p.electionWait() > 0));
        }
        // Bouton de vote sous la liste des candidats de la colonne centrale
        if (p.electionEnd() > 0) {
            // The vote button sits at the foot of column 2, or at the foot of its upper half in
            // two-column mode. This matches the card end that renderElection computes,
            // bottom-middle minus 2.
            int cy = three ? bottom : top + (bottom - top) / 2 - 2;
            // If the stored id no longer matches any candidate, sel is null and the button stays
            // disabled with a prompt.
            NationViewPayload.Candidate sel = p.candidates().stream()
                    .filter(c -> c.uuid().equals(selectedCandidate)).findFirst().orElse(null);
            String label = sel == null ? "Choisissez un candidat"
                    : sel.mine() ? "Vote déposé : " + sel.name() : "Voter pour " + sel.name();
            addRenderableWidget(new FlatButton(col2 + pad, cy - pad - bh, w, bh,
                    label, FlatButton.Style.PRIMARY,
                    () -> send("parl_ballot", selectedCandidate))
                    .disabled(sel == null || sel.mine()));
        }
    }

    /**
     * Static, so the choice survives rebuildWidgets and a reopened screen.
     */
    private static String selectedCandidate = "";
    /**
     * Rectangles {x1, y1, x2, y2}, parallel to candIds, rebuilt by every renderElection call.
     */
    private final List<int[]> candRows = new ArrayList<>();
    private final List<String> candIds = new ArrayList<>();

    @Override protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        layout();
        renderChamber(g);
        renderElection(g, mouseX, mouseY);
        if (three) renderBallots(g, col3);
    }

    // --- Colonne 1 : l'hémicycle ---
    private void renderChamber(GuiGraphics g) {
        var p = pv();
        int x = col1, w = colW, pad = 8, iw = w - pad * 2;
        Theme.card(g, x, top, w, bottom - top);
        int y = top + pad;
        Theme.title(g, font, "Hémicycle", x + pad, y);
        y += 12;
        String status = !p.active() ? "Ne siège pas (régime non démocratique)"
                : p.dissolved() ? "Dissous : le président gouverne par décret" : "En session";
        y = Theme.wrap(g, font, status, x + pad, y, iw,
                p.active() && !p.dissolved() ? 0xFFA6C98A : 0xFFE0A46A, 2) + 4;

        // L'arc de l'assemblée : rangées d'hémicycle, un point par siège
        int total = Math.max(1, p.seatCount());
        int cx = x + w / 2;
        // The radius is at most 80 and leaves 10 pixels of margin inside the card; the outline arc
        // is drawn 8 pixels outside it.
        int r = Math.min(iw / 2 - 10, 80);
        int cy = y + r + 6; // le centre sous l'arc
        // Fewer, larger dots for small chambers. For example, 30 seats give 3 rows of 6 by 6 dots
        // (dot 3).
        int rows = total <= 7 ? 1 : total <= 16 ? 2 : total <= 36 ? 3 : 4;
        int dot = total <= 7 ? 5 : total <= 16 ? 4 : 3;
        g.fill(cx - 14, cy + 2, cx + 14, cy + 6, 0xFF5A4C26); // le pupitre
        // Sixty-one single pixels along a half circle of radius r+8, from the left end (angle 0)
        // over the top to the right end.
        for (int k = 0; k <= 60; k++) { // l'amorce de l'hémicycle
            double a = Math.PI * k / 60.0;
            int ax = (int) Math.round(cx - Math.cos(a) * (r + 8));
            int ay = (int) Math.round(cy - Math.sin(a) * (r + 8));
            g.fill(ax, ay, ax + 1, ay + 1, 0xFF3A3A30);
        }
        // Placement radial : le nombre de sièges d'une rangée suit son rayon
        List<int[]> spots = new ArrayList<>();
        double[] lens = new double[rows];
        double sum = 0;
        // Row radii grow from near 0.45r to r. For rows=3 and r=80 they are about 50.7, 65.3 and
        // 80, summing to 196.
        for (int i = 0; i < rows; i++) { lens[i] = r * (0.45 + 0.55 * (i + 1) / rows); sum += lens[i]; }
        int placed = 0;
        for (int i = 0; i < rows; i++) {
            // Each row gets a share of seats in proportion to its radius, and the last row takes
            // the remainder. For 30 seats that is round(7.76)=8, round(10)=10, and then 12.
            int n = i == rows - 1 ? total - placed
                    : (int) Math.round(total * lens[i] / sum);
            // A row holds at least one seat and never more than remain. If earlier rows use up all
            // seats, the loop breaks before the last row.
            n = Math.max(1, Math.min(n, total - placed));
            for (int k = 0; k < n; k++) {
                // Angles run from 0.06π to 0.94π. Because x is cx minus the cosine, the first seat
                // is on the left and the last on the right; a lone seat goes straight up.
                double a = n == 1 ? Math.PI / 2 : Math.PI * (0.06 + 0.88 * k / (n - 1)); // 9h à 3h
                spots.add(new int[]{(int) Math.round(cx - Math.cos(a) * lens[i]),
                        (int) Math.round(cy - Math.sin(a) * lens[i])});
            }
            placed += n;
            if (placed >= total) break;
        }
        // Sorting by polar angle in descending order lists spots from left to right across all
        // rows. Seat i of p.seats() colours the i-th spot, and spots past the occupied seats stay
        // grey.
        spots.sort((a, b) -> Double.compare(Math.atan2(cy - b[1], b[0] - cx),
                Math.atan2(cy - a[1], a[0] - cx)));
        for (int i = 0; i < spots.size(); i++) {
            int[] s = spots.get(i);
            int col = i < p.seats().size() ? KIND_COLOR[p.seats().get(i).kind()] : 0xFF3A3A3A;
            g.fill(s[0] - dot - 1, s[1] - dot - 1, s[0] + dot + 1, s[1] + dot + 1, 0xFF0D0F11);
            g.fill(s[0] - dot, s[1] - dot, s[0] + dot, s[1] + dot, col);
        }

        y = cy + 12;
        y = Theme.kv(g, font, "Sièges", p.seats().size() + " occupés / " + p.seatCount(), x + pad, y, iw, 0xFFE8E2CC);
        y = Theme.kv(g, font, "Élus", p.electedSeats() + " sièges (le reste d'office)", x + pad, y, iw, 0xFFA9A48C);
        if (p.ppBonus() > 0) y = Theme.kv(g, font, "Bonus", "+" + Theme.num(p.ppBonus()) + " PP/h", x + pad, y, iw, 0xFFA6C98A);
        y += 4;
        // Rôle de chacun
        int limit = bottom - (view().myRank() == 2 && p.active() ? 50 : 8);
        for (var s : p.seats()) {
            // When the next 10-pixel line would pass the limit, an ellipsis is drawn and the rest
            // of the list is dropped.
            if (y + 10 > limit) { g.drawString(font, "…", x + pad, y, 0xFF8F8A74, false); break; }
            g.fill(x + pad, y + 2, x + pad + 5, y + 7, s.online() ? 0xFF6FDC6F : 0xFF4A4A4A);
            // The kind is clamped into 0..2 for the label lookup.
            String k = KIND[Math.max(0, Math.min(2, s.kind()))];
            g.drawString(font, Theme.fit(font, s.name(), iw - 14 - font.width(k)), x + pad + 9, y, 0xFFE8E2CC, false);
            g.drawString(font, k, x + pad + iw - font.width(k), y, KIND_COLOR[s.kind()], false);
            y += 11;
        }
        // The empty-chamber note is drawn only if a line still fits above the limit.
        if (p.seats().isEmpty() && y + 10 <= limit)
            Theme.wrap(g, font, p.dissolved() ? "Aucun député : les élections rempliront les sièges."
                    : "Les sièges seront pourvus à la fin de l'élection.", x + pad, y, iw, 0xFF8F8A74, 3);
    }

    // --- Colonne 2 : élection en cours ---
    private void renderElection(GuiGraphics g, int mouseX, int mouseY) {
        var p = pv();
        int x = col2, w = colW, pad = 8, iw = w - pad * 2;
        // In two-column mode the election card takes the upper half, and the ballots start 2
        // pixels below the middle.
        int ballotsTop = three ? top : top + (bottom - top) / 2 + 2;
        int end = three ? bottom : ballotsTop - 4;
        Theme.card(g, x, top, w, end - top);
        // Cleared every frame, so clicks only hit rows drawn in the last frame.
        candRows.clear(); candIds.clear();
        int y = top + pad;
        Theme.title(g, font, "Élection parlementaire", x + pad, y);
        y += 13;
        if (p.electionEnd() > 0) {
            // Progress is elapsed over total time, with total at least 1. For example, start 0,
            // end 100 and server time 25 give left 75 and a bar filled to 0.25.
            long left = p.electionEnd() - serverNow();
            long total = Math.max(1, p.electionEnd() - p.electionStart());
            g.drawString(font, Theme.fit(font, "Fin dans " + Theme.duration(left), iw), x + pad, y, 0xFFF0D68A, false);
            Theme.bar(g, x + pad, y + 11, iw, 5, 1.0 - (double) left / total, 0xFFC9A64A);
            y += 22;
            g.drawString(font, Theme.fit(font, p.electedSeats() + " sièges à pourvoir · cliquez sur un candidat", iw),
                    x + pad, y, 0xFF8F8A74, false);
            y += 13;
            // Starting at 1 keeps the bar scaling defined when every candidate has zero votes.
            int max = 1;
            for (var c : p.candidates()) max = Math.max(max, c.votes());
            // The list stops 28 pixels above the card end, leaving room for the 16-pixel vote
            // button and its 6-pixel padding placed by initContent.
            int listEnd = end - 28;
            for (int i = 0; i < p.candidates().size(); i++) {
                var c = p.candidates().get(i);
                if (y + 12 > listEnd) break;
                boolean sel = c.uuid().equals(selectedCandidate);
                boolean hover = Theme.in(mouseX, mouseY, x + 3, y - 2, w - 6, 13);
                // Green marks the first electedSeats entries of the list, in payload order, that
                // have at least one vote.
                boolean elected = i < p.electedSeats() && c.votes() > 0;
                if (sel) g.fill(x + 3, y - 2, x + w - 3, y + 11, 0xFF2C2A20);
                else if (hover) g.fill(x + 3, y - 2, x + w - 3, y + 11, 0xFF23272A);
                String right = c.votes() + (c.votes() > 1 ? " voix" : " voix");
                // A vote bar is at most 30% of the inner width, scaled to the top score. For
                // example, iw 172 with 3 of 6 votes gives 172 * 0.3 * 3 / 6 = 25 pixels.
                int bw = Math.max(0, (int) (iw * 0.30 * c.votes() / max));
                g.fill(x + pad + iw - font.width(right) - 6 - bw, y + 3,
                        x + pad + iw - font.width(right) - 6, y + 7,
                        elected ? 0xFF8FBF6A : 0xFF4F6A8A);
                String name = (c.mine() ? "✔ " : "") + c.name();
                g.drawString(font, Theme.fit(font, name, (int) (iw * 0.65) - 4), x + pad, y,
                        c.mine() ? 0xFFA6C98A : 0xFFE8E2CC, false);
                g.drawString(font, right, x + pad + iw - font.width(right), y,
                        elected ? 0xFFA6C98A : 0xFFA9A48C, false);
                // The hit box is the same rectangle as the selection and hover highlight.
                candRows.add(new int[]{x + 3, y - 2, x + w - 3, y + 11});
                candIds.add(c.uuid());
                y += 13;
            }
            if (p.candidates().isEmpty())
                Theme.wrap(g, font, "Aucun candidat : tous les membres siègent déjà d'office.",
                        x + pad, y, iw, 0xFF8F8A74, 3);
        } else {
            y = Theme.wrap(g, font, "Aucune élection en cours.", x + pad, y, iw, 0xFFA9A48C, 2) + 4;
            String info = "Le président convoque les élections. Tous les membres votent pour un candidat ;"
                    + " les plus votés occupent les " + p.electedSeats()
                    + " sièges élus. Le président et les ministres siègent d'office.";
            // The allowed line count comes from the height left at 10 pixels per line, with at
            // least one line.
            Theme.wrap(g, font, info, x + pad, y, iw, 0xFF8F8A74, Math.max(1, (end - pad - y) / 10));
        }
        // In two-column mode the ballots are drawn here, below the election card, because
        // renderContent draws them only in three-column mode.
        if (!three) renderBallots(g, ballotsTop);
    }

    // --- Colonne 3 (ou 2e bande) : les scrutins ---
    private void renderBallots(GuiGraphics g, int at) {
        var p = pv();
        boolean side = three;
        // Beside the others, the card starts at top in column at; stacked, it starts at y=at in
        // column 2.
        int x = side ? at : col2, y0 = side ? top : at;
        int w = colW, pad = 8, iw = w - pad * 2;
        Theme.card(g, x, y0, w, bottom - y0);
        int y = y0 + pad;
        Theme.title(g, font, "Scrutins", x + pad, y);
        y += 13;
        String hint = !p.governs() ? "Pas de vote : le président décide."
                : p.amDeputy() ? "Votez depuis les onglets Focus et Recherche : le choix en tête est lancé dès que la place se libère."
                : "Seuls les députés votent.";
        y = Theme.wrap(g, font, hint, x + pad, y, iw, 0xFF8F8A74, 3) + 6;
        // The remaining height is split in two, and the focus list may use at most the upper half.
        int half = (bottom - y) / 2;
        y = list(g, "Prochain focus", p.focusVotes(), x + pad, y, iw, y + half - 4);
        list(g, "Prochaines recherches", p.researchVotes(), x + pad, y + 6, iw, bottom - 6);
    }

    /**
     * Draws a title and one line per vote until the next line would pass limit, then returns the y
     * where drawing can continue.
     */
    private int list(GuiGraphics g, String title, List<NationViewPayload.VoteLine> lines,
                     int x, int y, int w, int limit) {
        g.drawString(font, title, x, y, 0xFFC9A64A, false);
        y += 11;
        if (lines.isEmpty()) {
            g.drawString(font, Theme.fit(font, "Aucun vote", w), x + 2, y, 0xFF8F8A74, false);
            return y + 11;
        }
        // More than one leader means a tie: leaders turn orange and a note is added if it fits.
        long leaders = lines.stream().filter(NationViewPayload.VoteLine::leader).count();
        for (var l : lines) {
            if (y + 10 > limit) break;
            String right = l.votes() + " voix";
            int col = l.leader() ? (leaders > 1 ? 0xFFE0A46A : 0xFFA6C98A) : 0xFFE8E2CC;
            g.drawString(font, Theme.fit(font, (l.mine() ? "✔ " : "") + l.name(), w - font.width(right) - 6),
                    x + 2, y, col, false);
            g.drawString(font, right, x + w - font.width(right), y, 0xFFA9A48C, false);
            y += 11;
        }
        if (leaders > 1 && y + 10 <= limit) {
            g.drawString(font, Theme.fit(font, "Égalité : le président tranche", w), x + 2, y, 0xFFE0A46A, false);
            y += 11;
        }
        return y;
    }

    /**
     * Widgets get the click first. A click on a candidate row then stores its id, and
     * rebuildWidgets reruns initContent so the vote button label follows the choice.
     */
    @Override public boolean mouseClicked(double mx, double my, int button) {
        if (super.mouseClicked(mx, my, button)) return true;
        for (int i = 0; i < candRows.size(); i++) {
            int[] r = candRows.get(i);
            if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                selectedCandidate = candIds.get(i);
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }
}
