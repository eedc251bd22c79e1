/*
 * Draws the parliament tab in two or three columns, depending on screen width: the chamber with
 * its seat dots and member list, the running election with its candidate list, and the focus and
 * research ballots. layout() recomputes the column geometry and runs first in both initContent and
 * renderContent, so widgets and drawing share the same coordinates. renderElection records each
 * drawn candidate row in candRows/candIds, and mouseClicked reads them. A click stores the uuid in
 * selectedCandidate and rebuilds the widgets, so initContent relabels the ballot button. Actions
 * go out through send with a command name and an argument.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** Parliament tab: the hemicycle, the current election with its live count, and
 *  the focus and research ballots. */
public class ParliamentScreen extends NationScreenBase {
    /**
     * Indexed by seat kind 0..2, in step with KIND_COLOR.
     */
    private static final String[] KIND = {"Président", "Ministre", "Député élu"};
    private static final int[] KIND_COLOR = {-993654, -8411424, -5846646};

    // The chosen candidate survives a rebuild so voting costs two clicks.
    private static String selectedCandidate = "";

    /**
     * Parallel to candIds: entry i is the {left, top, right, bottom} rectangle of the candidate
     * whose uuid is candIds[i]. Both lists are cleared and refilled on every renderElection call.
     */
    private final List<int[]> candRows = new ArrayList<>(); // hit rects, by ballot row
    private final List<String> candIds = new ArrayList<>();
    private int top, bottom, colW, col1, col2, col3;
    private boolean three;

    public ParliamentScreen() { super("Parlement"); }

    @Override public int tab() { return 6; }

    private NationViewPayload.ParliamentView pv() { return view().parliament(); }

    private void layout() {
        top = 50;
        bottom = contentBottom();
        // Below 560 px, ballots get no column of their own and are drawn under the election card
        // in column 2, which is why col3 then equals col2.
        three = width >= 560;                         // tablet/desktop: ballots get a column
        int cols = three ? 3 : 2;
        int gap = compact() ? 6 : 10;
        // Example: width 600 and a gap of 10 give three columns of (600-16-20)/3 = 188, so col1 =
        // 8, col2 = 206 and col3 = 404.
        colW = (width - 16 - gap * (cols - 1)) / cols;
        col1 = 8;
        col2 = col1 + colW + gap;
        col3 = three ? col2 + colW + gap : col2;
    }

    @Override protected void initContent() {
        layout();
        NationViewPayload.ParliamentView p = pv();
        int pad = 6, inner = colW - pad * 2, bh = 16;
        // Rank 2 gates the controls drawn at the foot of column 1.
        boolean chief = view().myRank() == 2;

        // President's controls: dissolution and calling elections.
        if (chief && p.active()) {
            // The buttons stack upward from the bottom: dissolution first, then the election
            // button bh+4 higher. That takes 6+16+4+16 = 42 px, within the 50 px renderChamber
            // holds back for the same rank-2, active case.
            int y = bottom - pad - bh;
            String dl = p.dissolved() ? "Parlement dissous"
                    : p.dissolveWait() > 0 ? L.f("Dissolution dans %s", Theme.duration(p.dissolveWait()))
                    : L.f("Dissoudre (%s PP)", p.dissolveCost());
            // The 1e-6 slack lets a PP balance that equals the cost pass despite floating-point
            // rounding.
            addRenderableWidget(new FlatButton(col1 + pad, y, inner, bh, dl, FlatButton.Style.DANGER,
                    () -> send("parl_dissolve", "")).disabled(p.dissolved() || p.dissolveWait() > 0
                    || view().pp() + 1e-6 < p.dissolveCost()));
            y -= bh + 4;
            // A positive electionEnd marks a running election, the same test renderElection uses.
            boolean running = p.electionEnd() > 0;
            String el = running ? "Élection en cours"
                    : p.electionWait() > 0 ? L.f("Élections dans %s", Theme.duration(p.electionWait()))
                    : "Convoquer des élections";
            addRenderableWidget(new FlatButton(col1 + pad, y, inner, bh, el, FlatButton.Style.PRIMARY,
                    () -> send("parl_election", "")).disabled(running || p.electionWait() > 0));
        }

        // Electing means voting: the ballot is a button on the candidate list.
        if (p.electionEnd() > 0) {
            // The ballot button sits at the foot of the election card: the full column
            // with three columns, the upper half of it otherwise.
            int end = three ? bottom : top + (bottom - top) / 2 - 2;
            // sel stays null when nothing is chosen or the stored uuid is not among the current
            // candidates. That keeps the button disabled, as it also is once the player's vote is
            // on sel.
            NationViewPayload.Candidate sel = p.candidates().stream()
                    .filter(c -> c.uuid().equals(selectedCandidate)).findFirst().orElse(null);
            String label = sel == null ? "Choisissez un candidat"
                    : sel.mine() ? L.f("Vote déposé : %s", sel.name()) : L.f("Voter pour %s", sel.name());
            // The button's y lines up with the election card end computed in renderElection. The
            // candidate list stops at end-28, above this button's top at end-22.
            addRenderableWidget(new FlatButton(col2 + pad, end - pad - bh, inner, bh, label,
                    FlatButton.Style.PRIMARY, () -> send("parl_ballot", selectedCandidate))
                    .disabled(sel == null || sel.mine()));
        }
    }

    @Override protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Geometry is recomputed here because the width may change between widget building and
        // drawing.
        layout();
        renderChamber(g);
        renderElection(g, mouseX, mouseY);
        if (three) renderBallots(g, col3);
    }

    private void renderChamber(GuiGraphics g) {
        NationViewPayload.ParliamentView p = pv();
        int x = col1, w = colW, pad = 8, inner = w - pad * 2;
        Theme.card(g, x, top, w, bottom - top);
        int y = top + 8;
        Theme.title(g, font, "Hémicycle", x + pad, y);

        // Status line: whether this chamber deliberates at all and what it officially is.
        String status = !p.active() ? "Ne siège pas (régime non démocratique)"
                : p.dissolved() ? "Dissous : le président gouverne par décret"
                : "En session";
        y = Theme.wrap(g, font, status, x + pad, y + 12, inner,
                p.active() && !p.dissolved() ? -5846646 : -2055062, 2) + 4;

        // Semicircular hemicycle, drawn from dots so any seat count reads naturally.
        int total = Math.max(1, p.seatCount());
        // Example: colW 188 gives inner 172, so r = min(76, 80) = 76. The outline below is drawn
        // at r+8.
        int cx = x + w / 2, r = Math.min(inner / 2 - 10, 80);
        int cy = y + r + 6;
        // Larger chambers use more rows and smaller dots: 7 seats fit one row of 5 px dots, while
        // 30 seats take 3 rows of 3 px dots.
        int rows = total <= 7 ? 1 : total <= 16 ? 2 : total <= 36 ? 3 : 4;
        int dot = total <= 7 ? 5 : total <= 16 ? 4 : 3;
        g.fill(cx - 14, cy + 2, cx + 14, cy + 6, -10859482);               // rostrum, central
        for (int k = 0; k <= 60; k++) {                                    // hemicycle outline
            double a = Math.PI * k / 60.0;
            int ax = (int) Math.round(cx - Math.cos(a) * (r + 8));
            int ay = (int) Math.round(cy - Math.sin(a) * (r + 8));
            g.fill(ax, ay, ax + 1, ay + 1, -12961232);
        }
        // Seat positions: seats are shared among concentric rows in proportion to their length.
        java.util.List<int[]> spots = new java.util.ArrayList<>();
        double[] lens = new double[rows];
        double sum = 0;
        // Row radii run from 0.45r toward r. With rows = 3 and r = 76, the radii are about 48.1,
        // 62.1 and 76, summing to 186.2.
        for (int i = 0; i < rows; i++) { lens[i] = r * (0.45 + 0.55 * (i + 1) / rows); sum += lens[i]; }
        int placed = 0;
        for (int i = 0; i < rows; i++) {
            // With 30 seats and those radii, row 0 gets round(7.75) = 8 and row 1 gets round(10.0)
            // = 10, and the outer row takes the remaining 12. The clamp gives each row at least
            // one seat and never more than remain, and the break stops once all are placed.
            int n = i == rows - 1 ? total - placed : (int) Math.round(total * lens[i] / sum);
            n = Math.max(1, Math.min(n, total - placed));
            for (int k = 0; k < n; k++) {
                // Angles span 0.06π to 0.94π, so the end seats stay off the baseline; a single
                // seat sits at the top centre.
                double a = n == 1 ? Math.PI / 2 : Math.PI * (0.06 + 0.88 * k / (n - 1));
                spots.add(new int[] { (int) Math.round(cx - Math.cos(a) * lens[i]),
                        (int) Math.round(cy - Math.sin(a) * lens[i]) });
            }
            placed += n;
            if (placed >= total) break;
        }
        // Fill the arc from one side to the other, so seats appear in the order they sit.
        spots.sort((s1, s2) -> Double.compare(
                Math.atan2(cy - s2[1], s2[0] - cx), Math.atan2(cy - s1[1], s1[0] - cx)));
        for (int i = 0; i < spots.size(); i++) {
            int[] s = spots.get(i);
            int col = i < p.seats().size() ? KIND_COLOR[p.seats().get(i).kind()] : -12961222;
            // A dark square one pixel larger is drawn first, so each dot gets an outline.
            g.fill(s[0] - dot - 1, s[1] - dot - 1, s[0] + dot + 1, s[1] + dot + 1, -15921391);
            g.fill(s[0] - dot, s[1] - dot, s[0] + dot, s[1] + dot, col);
        }
        y = cy + 12;

        y = Theme.kv(g, font, "Sièges", L.f("%s occupés / %s",
                p.seats().size(), p.seatCount()), x + pad, y, inner, -1514804);
        y = Theme.kv(g, font, "Élus", L.f("%s sièges (le reste d'office)", p.electedSeats()),
                x + pad, y, inner, -5659508);
        if (p.ppBonus() > 0)
            y = Theme.kv(g, font, "Bonus", L.f("+%s PP/h", Theme.num(p.ppBonus())), x + pad, y, inner, -5846646);
        y += 4;

        // The seated MPs.
        int limit = bottom - (view().myRank() == 2 && p.active() ? 50 : 8);
        for (NationViewPayload.Seat s : p.seats()) {
            // If the next 11 px row would pass the limit, an ellipsis replaces the rest of the
            // list.
            if (y + 10 > limit) { g.drawString(font, L.tr("…"), x + pad, y, -7370124, false); break; }
            g.fill(x + pad, y + 2, x + pad + 5, y + 7, s.online() ? -9446289 : -11908534);
            // The kind is clamped to 0..2 for the label lookup.
            String k = KIND[Math.max(0, Math.min(2, s.kind()))];
            // The name is fitted to the width left after the 9 px status square and the
            // right-aligned kind label.
            g.drawString(font, L.tr(Theme.fit(font, s.name(), inner - 14 - font.width(L.tr(k)))),
                    x + pad + 9, y, -1514804, false);
            g.drawString(font, L.tr(k), x + pad + inner - font.width(L.tr(k)), y,
                    KIND_COLOR[s.kind()], false);
            y += 11;
        }
        if (p.seats().isEmpty() && y + 10 <= limit)
            Theme.wrap(g, font, p.dissolved() ? "Aucun député : les élections rempliront les sièges."
                    : "Les sièges seront pourvus à la fin de l'élection.", x + pad, y, inner, -7370124, 3);
    }

    private void renderElection(GuiGraphics g, int mouseX, int mouseY) {
        NationViewPayload.ParliamentView p = pv();
        int x = col2, w = colW, pad = 8, inner = w - pad * 2;
        // In two-column mode the election card takes the upper half and the ballots the lower
        // half, with 2 px on each side of the midpoint. This matches the end used for the button
        // in initContent.
        int ballotsTop = three ? top : top + (bottom - top) / 2 + 2;
        int end = three ? bottom : ballotsTop - 4;
        Theme.card(g, x, top, w, end - top);
        candRows.clear();
        candIds.clear();
        int y = top + 8;
        Theme.title(g, font, "Élection parlementaire", x + pad, y);
        y += 13;

        if (p.electionEnd() > 0) {
            // total is clamped to 1 so the division cannot be by zero. Example: start 0, end 600,
            // server time 450 gives left = 150 and a bar fill of 1 - 150/600 = 0.75.
            long left = p.electionEnd() - serverNow();
            long total = Math.max(1, p.electionEnd() - p.electionStart());
            g.drawString(font, L.tr(Theme.fit(font, L.f("Fin dans %s", Theme.duration(left)), inner)),
                    x + pad, y, -993654, false);
            Theme.bar(g, x + pad, y + 11, inner, 5, 1 - (double) left / total, -3561910);
            y += 22;
            g.drawString(font, L.tr(Theme.fit(font, L.f("%s sièges à pourvoir · cliquez sur un candidat",
                    p.electedSeats()), inner)), x + pad, y, -7370124, false);
            y += 13;

            // Candidates in the server's order; the first ones with votes fill the elected seats.
            int max = 1;
            for (NationViewPayload.Candidate c : p.candidates()) max = Math.max(max, c.votes());
            // The 28 px held back leave room for the ballot button at end-22..end-6.
            int listEnd = end - 28;
            for (int i = 0; i < p.candidates().size(); i++) {
                NationViewPayload.Candidate c = p.candidates().get(i);
                if (y + 12 > listEnd) break;
                boolean sel = c.uuid().equals(selectedCandidate);
                boolean hover = Theme.in(mouseX, mouseY, x + 3, y - 2, w - 6, 13);
                // Marks as elected the first electedSeats candidates that have at least one vote.
                // The marking depends on the server sending candidates in ranking order.
                boolean elected = i < p.electedSeats() && c.votes() > 0;
                if (sel) g.fill(x + 3, y - 2, x + w - 3, y + 11, -13882848);
                else if (hover) g.fill(x + 3, y - 2, x + w - 3, y + 11, -14473430);
                String right = c.votes() + (c.votes() > 1 ? " voix" : " voix");
                // Bars reach at most 30% of inner, scaled to the top score: 5 votes against a
                // maximum of 10 with inner 172 gives 25 px.
                int bw = Math.max(0, (int) (inner * 0.30 * c.votes() / max));
                g.fill(x + pad + inner - font.width(L.tr(right)) - 6 - bw, y + 3,
                        x + pad + inner - font.width(L.tr(right)) - 6, y + 7,
                        elected ? -7356566 : -11572598);
                String name = (c.mine() ? "✔ " : "") + c.name();
                g.drawString(font, L.tr(Theme.fit(font, name, (int) (inner * 0.65) - 4)), x + pad, y,
                        c.mine() ? -5846646 : -1514804, false);
                g.drawString(font, L.tr(right), x + pad + inner - font.width(L.tr(right)), y,
                        elected ? -5846646 : -5659508, false);
                // Only rows actually drawn get a hit rectangle, so candidates cut off by listEnd
                // cannot be clicked.
                candRows.add(new int[] { x + 3, y - 2, x + w - 3, y + 11 });
                candIds.add(c.uuid());
                y += 13;
            }
            if (p.candidates().isEmpty())
                Theme.wrap(g, font, "Aucun candidat : tous les membres siègent déjà d'office.",
                        x + pad, y, inner, -7370124, 3);
        } else {
            y = Theme.wrap(g, font, "Aucune élection en cours.", x + pad, y, inner, -5659508, 2) + 4;
            String info = L.f("Le président convoque les élections. Tous les membres votent pour "
                    + "un candidat ; les plus votés occupent les %s sièges élus. Le président et "
                    + "les ministres siègent d'office.", p.electedSeats());
            // The info text gets as many 10 px lines as fit above end-8, with at least one.
            Theme.wrap(g, font, info, x + pad, y, inner, -7370124, Math.max(1, (end - 8 - y) / 10));
        }
        // Without a third column, the ballots card fills the lower half of column 2.
        if (!three) renderBallots(g, ballotsTop);
    }

    /** The parliamentary ballots: the votes on the next focus and the next research. */
    private void renderBallots(GuiGraphics g, int at) {
        NationViewPayload.ParliamentView p = pv();
        boolean side = three;
        // In three-column mode at is the x of column 3 and the card spans the full height.
        // Otherwise at is the card's top y in column 2.
        int x = side ? at : col2, y0 = side ? top : at, w = colW, pad = 8, inner = w - pad * 2;
        Theme.card(g, x, y0, w, bottom - y0);
        int y = y0 + 8;
        Theme.title(g, font, "Scrutins", x + pad, y);
        y += 13;

        String hint = !p.governs() ? "Pas de vote : le président décide."
                : p.amDeputy() ? "Votez depuis les onglets Focus et Recherche : le choix en tête "
                + "est lancé dès que la place se libère."
                : "Seuls les députés votent.";
        y = Theme.wrap(g, font, hint, x + pad, y, inner, -7370124, 3) + 6;

        // The focus list gets the first half of the space left under the hint. The research list
        // starts where the focus list ended and may run to the card's foot.
        int half = (bottom - y) / 2;
        y = list(g, "Prochain focus", p.focusVotes(), x + pad, y, inner, y + half - 4);
        list(g, "Prochaines recherches", p.researchVotes(), x + pad, y + 6, inner, bottom - 6);
    }

    private int list(GuiGraphics g, String title, List<NationViewPayload.VoteLine> lines,
                     int x, int y, int w, int limit) {
        g.drawString(font, L.tr(title), x, y, -3561910, false);
        y += 11;
        if (lines.isEmpty()) {
            g.drawString(font, L.tr(Theme.fit(font, "Aucun vote", w)), x + 2, y, -7370124, false);
            return y + 11;
        }
        // More than one leader means a tie. Leaders are then drawn in the warning colour and the
        // tie note is added under the list.
        long leaders = lines.stream().filter(NationViewPayload.VoteLine::leader).count();
        for (NationViewPayload.VoteLine l : lines) {
            if (y + 10 > limit) break;
            String right = L.f("%s voix", l.votes());
            int col = l.leader() ? (leaders > 1 ? -2055062 : -5846646) : -1514804;
            g.drawString(font, L.tr(Theme.fit(font, (l.mine() ? "✔ " : "") + l.name(),
                    w - font.width(L.tr(right)) - 6)), x + 2, y, col, false);
            g.drawString(font, L.tr(right), x + w - font.width(L.tr(right)), y, -5659508, false);
            y += 11;
        }
        // A tie is decided by the president: say so under the list.
        if (leaders > 1 && y + 10 <= limit) {
            g.drawString(font, L.tr(Theme.fit(font, "Égalité : le président tranche", w)),
                    x + 2, y, -2055062, false);
            y += 11;
        }
        return y;
    }

    // --- interaction --------------------------------------------------------

    @Override public boolean mouseClicked(double mx, double my, int button) {
        // Widgets take the click first; only an unhandled click is tested against the candidate
        // rows. The test is half-open on each rectangle.
        if (super.mouseClicked(mx, my, button)) return true;
        for (int i = 0; i < candRows.size(); i++) {
            int[] r = candRows.get(i);
            if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                selectedCandidate = candIds.get(i);
                // Rebuilding reruns initContent, so the ballot button picks up the new candidate's
                // name and enabled state.
                rebuildWidgets();
                return true;
            }
        }
        // The rectangles come from the last rendered frame, so a click is matched against what was
        // on screen.
        return false;
    }
}
