/*
 * Draws the research tree as a grid, with one row per line and one column per generation from 1 to
 * 4, and a right panel listing the research slots and the details of the selected tech. All data
 * comes from the research part of the nation view. Each frame, renderContent rebuilds the hover
 * target and the parallel cell lists through drawCell. mouseClicked hit-tests those cells to
 * change the static selection, then rebuilds widgets so that initContent creates the action
 * buttons matching the new tech's state, the viewer's rank and the parliament status.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Arbre de technologies : une rangée par ligne, une colonne par génération, et à droite
 * les recherches en cours puis la fiche de la technologie sélectionnée.
 */
public class ResearchScreen extends NationScreenBase {

    /**
     * These codes are compared with TechNode.state() and also index STATE, so the two must stay in
     * the same order.
     */
    private static final int DONE = 0, ACTIVE = 1, AVAILABLE = 2, LOCKED = 3;
    private static final String[] STATE = {"Recherchée", "En cours", "Disponible", "Prérequis manquant"};
    /**
     * Indexed directly by generation 1 to 4, so index 0 is only a placeholder.
     */
    private static final String[] GEN = {"", "Gén. I", "Gén. II", "Gén. III", "Gén. IV"};

    /**
     * Static, so the selection survives closing the screen and rebuilding its widgets.
     */
    private static String selectedId = "";
    /**
     * Reset at the start of each render, set by drawCell when the mouse is over a cell, and read
     * by renderOverlay in the same frame.
     */
    private NationViewPayload.TechNode hovered;
    /**
     * Parallel to cellTechs: entry i holds the {x1, y1, x2, y2} rectangle of tech i, refilled each
     * frame for click hit-testing.
     */
    private final List<int[]> cells = new ArrayList<>();
    private final List<NationViewPayload.TechNode> cellTechs = new ArrayList<>();
    /**
     * All recomputed by layout(); gridR is the x where the grid ends and the right panel begins.
     */
    private int top, bottom, panelW, gridR, labelW;

    public ResearchScreen() { super("Recherche"); }

    @Override
    public int tab() { return 3; }

    private NationViewPayload.ResearchView rv() { return view().research(); }

    /**
     * Linear search that returns null when no tech has this id, which is how a stale selection is
     * detected.
     */
    private NationViewPayload.TechNode tech(String id) {
        for (NationViewPayload.TechNode t : rv().techs()) {
            if (t.id().equals(id)) return t;
        }
        return null;
    }

    /**
     * Keeps payload order, so the slot list and the default selection both start with the same
     * tech.
     */
    private List<NationViewPayload.TechNode> active() {
        List<NationViewPayload.TechNode> l = new ArrayList<>();
        for (NationViewPayload.TechNode t : rv().techs()) {
            if (t.state() == ACTIVE) l.add(t);
        }
        return l;
    }

    private void layout() {
        top = 50;
        bottom = contentBottom();
        // In compact mode the panel is 2/5 of the width clamped to 160..200 (width 450 gives 180);
        // otherwise it is a third of the width capped at 240 (width 900 gives 240).
        panelW = compact() ? Math.max(160, Math.min(200, width * 2 / 5)) : Math.min(240, width / 3);
        gridR = width - panelW - 8;
        labelW = compact() ? 66 : 90;
    }

    @Override
    protected void initContent() {
        // Must run first, because the buttons below are placed from gridR and bottom.
        layout();
        // If the selection no longer matches a tech, fall back to the first active tech, then the
        // first available one, then no selection.
        if (tech(selectedId) == null) {
            List<NationViewPayload.TechNode> act = active();
            selectedId = !act.isEmpty() ? act.get(0).id()
                    : rv().techs().stream().filter(t -> t.state() == AVAILABLE)
                            .map(NationViewPayload.TechNode::id).findFirst().orElse("");
        }
        NationViewPayload.TechNode t = tech(selectedId);
        // With nothing to select, no action button is created.
        if (t == null) return;

        // Rank 1 or higher may act directly; rank 2 may also start a tech while parliament
        // governs.
        boolean canAct = view().myRank() >= 1;
        int px = gridR + 6;
        int bw = width - 8 - px;
        // Active techs get a pause button, available techs get vote or start buttons, and done or
        // locked techs get none.
        if (t.state() == ACTIVE) {
            addRenderableWidget(FlatButton.of(px, bottom - 20, bw, 18, "Mettre en pause",
                    () -> send("research_stop", t.id())).disabled(!canAct));
        } else if (t.state() == AVAILABLE && view().parliament().governs()) {
            NationViewPayload.ParliamentView pv = view().parliament();
            boolean full = active().size() >= rv().slots();
            int half = (bw - 4) / 2;
            int vw = bw;
            // When rank 2 may start, the vote button shrinks to the left half and a start button
            // fills the rest. With bw 180, half is 88 and the start button sits at px+92 with
            // width 88.
            if (view().myRank() == 2 && chiefMayStart(t)) {
                vw = half;
                // Labelled as a plain launch when there are no votes, otherwise as a ruling
                // between tied choices; disabled once every slot is taken.
                addRenderableWidget(new FlatButton(px + half + 4, bottom - 20, bw - half - 4, 18,
                        pv.researchVotes().isEmpty() ? "Lancer" : "Trancher", FlatButton.Style.PRIMARY,
                        () -> send("research_start", t.id())).disabled(full));
            }
            // Toggles this member's vote; only deputies can press it.
            addRenderableWidget(new FlatButton(px, bottom - 20, vw, 18,
                    t.myVote() ? "Retirer mon vote" : L.f("Voter (%s)", t.votes()),
                    t.myVote() ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                    () -> send("research_vote", t.id())).disabled(!pv.amDeputy()));
        } else if (t.state() == AVAILABLE) {
            // Full once the active count reaches the slot count. An early tech shows its opening
            // day instead and stays disabled.
            boolean full = active().size() >= rv().slots();
            addRenderableWidget(new FlatButton(px, bottom - 20, bw, 18,
                    t.early() ? L.f("Ouvre au jour %s", dayOf(rv(), t.gen()))
                            : full ? "Emplacements pleins" : "Lancer la recherche",
                    FlatButton.Style.PRIMARY, () -> send("research_start", t.id()))
                    .disabled(!canAct || full || t.early()));
        }
    }

    /**
     * Starting is allowed when no votes exist; otherwise only when more than one vote line is a
     * leader and this tech is among them. Two leaders including this tech gives true; a single
     * leader gives false.
     */
    private boolean chiefMayStart(NationViewPayload.TechNode t) {
        List<NationViewPayload.VoteLine> votes = view().parliament().researchVotes();
        if (votes.isEmpty()) return true;
        long leaders = votes.stream().filter(NationViewPayload.VoteLine::leader).count();
        return leaders > 1 && votes.stream().anyMatch(l -> l.leader() && l.id().equals(t.id()));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Recomputed so drawing uses the same geometry as the buttons built in initContent.
        layout();
        NationViewPayload.ResearchView r = rv();
        // Cleared so that no hover or hit rectangle from the previous frame survives.
        hovered = null;
        cells.clear();
        cellTechs.clear();

        int x0 = 8, y = top;
        // The season day can be fractional, so it is floored for display.
        int day = (int) Math.floor(r.seasonDay());
        String season = L.f("Jour %s de la saison", day);
        String gens = L.f("Gén. II : jour %s · III : %s · IV : %s",
                r.genDay2(), r.genDay3(), r.genDay4());
        g.drawString(font, L.tr(season), x0, y + 2, 0xFFF0D68A, false);
        int gx = x0 + font.width(L.tr(season)) + 10;
        // The generation-day summary is drawn only if it fits left of the panel with 4 pixels to
        // spare.
        if (gx + font.width(L.tr(gens)) <= gridR - 4) {
            g.drawString(font, L.tr(gens), gx, y + 2, 0xFF8F8A74, false);
        }
        y += 14;

        int gridTop = y;
        int gridBottom = bottom - 12;
        int cols = 4, gap = 3;
        // Width left after the label column and one gap per column, split into 4. With gridR 600
        // and labelW 90: (600-8-90-12)/4 = 122.
        int cw = (gridR - x0 - labelW - gap * cols) / cols;
        int lines = Math.max(1, r.lines().size());
        // The remaining height, minus 12 for the header, is shared among lines and capped at 22 or
        // 30. max(1, …) avoids dividing by zero when there are no lines.
        int ch = Math.min(compact() ? 22 : 30, (gridBottom - gridTop - 12) / lines - gap);

        // En-têtes des générations, teintés quand la génération est ouverte
        for (int gen = 1; gen <= 4; gen++) {
            int cx = x0 + labelW + gap + (gen - 1) * (cw + gap);
            // dayOf gives 0 for generation 1, so that header counts as open once seasonDay reaches
            // 0.
            boolean open = r.seasonDay() >= dayOf(r, gen);
            String h = Theme.fit(font, GEN[gen], cw);
            g.drawString(font, L.tr(h), cx + (cw - font.width(L.tr(h))) / 2, gridTop,
                    open ? 0xFFA9A48C : 0xFFE0A46A, false);
        }
        int ry = gridTop + 11;
        for (NationViewPayload.Line l : r.lines()) {
            // A translated name containing a newline is split into two label lines, 5 pixels above
            // and below the row centre.
            String[] ln = L.tr(l.name()).split("\n", 2);
            if (ln.length > 1) {
                g.drawString(font, L.tr(Theme.fit(font, ln[0], labelW - 4)),
                        x0, ry + (ch - 8) / 2 - 5, 0xFFE8E2CC, false);
                g.drawString(font, L.tr(Theme.fit(font, ln[1], labelW - 4)),
                        x0, ry + (ch - 8) / 2 + 5, 0xFFF0D68A, false);
            } else {
                g.drawString(font, L.tr(Theme.fit(font, l.name(), labelW - 4)),
                        x0, ry + (ch - 8) / 2, 0xFFE8E2CC, false);
            }
            for (NationViewPayload.TechNode t : r.techs()) {
                // Only techs of this line with a generation from 1 to 4 get a cell, so any others
                // cannot be drawn or clicked.
                if (!t.line().equals(l.id()) || t.gen() < 1 || t.gen() > 4) continue;
                int cx = x0 + labelW + gap + (t.gen() - 1) * (cw + gap);
                drawCell(g, t, cx, ry, cw, ch, mouseX, mouseY);
            }
            ry += ch + gap;
        }
        String foot = L.f("Calculateurs : %s · %s points/jour par emplacement",
                r.calculators(), r.pointsPerDay());
        g.drawString(font, L.tr(Theme.fit(font, foot, gridR - x0)), x0, bottom - 9,
                0xFF8F8A74, false);

        // Drawn after the grid, with its own background covering the area from gridR to the screen
        // edge.
        renderPanel(g, r);
    }

    /**
     * Generation 1 and any value outside 2–4 map to day 0.
     */
    private static int dayOf(NationViewPayload.ResearchView r, int gen) {
        return switch (gen) { case 2 -> r.genDay2(); case 3 -> r.genDay3(); case 4 -> r.genDay4(); default -> 0; };
    }

    private void drawCell(GuiGraphics g, NationViewPayload.TechNode t, int x, int y, int w, int h,
                          int mouseX, int mouseY) {
        int bg, border, text = 0xFFE8E2CC;
        // The default branch covers LOCKED and any other state value.
        switch (t.state()) {
            case DONE -> { bg = 0xFF2C3A24; border = 0xFF8FBF6A; }
            case ACTIVE -> { bg = 0xFF3E3418; border = 0xFFF0D68A; }
            case AVAILABLE -> { bg = 0xFF262B2E; border = t.early() ? 0xFF9A6A3A : 0xFF8A8A7A; }
            default -> { bg = 0xFF1A1C1E; border = 0xFF3A3A3A; text = 0xFF7A7A6A; }
        }
        boolean sel = t.id().equals(selectedId);
        boolean hover = Theme.in(mouseX, mouseY, x, y, w, h);
        // Cells do not overlap, so at most one cell sets this per frame.
        if (hover) hovered = t;

        // The outer fill becomes the border once the inner fill is inset by 1 pixel; a selected
        // cell always gets the gold border.
        g.fill(x, y, x + w, y + h, sel ? 0xFFF0D68A : border);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, hover ? Theme.mix(bg, 0xFFFFFF, 0.88f) : bg);
        // Cells at least 18 tall wrap the name onto up to two lines. Shorter cells use one fitted
        // line, raised 2 pixels on active techs to clear the progress bar.
        if (h >= 18) {
            String[] two = twoLines(t.name(), w - 5);
            int n = two[1].isEmpty() ? 1 : 2;
            int step = h >= 26 ? 10 : 9;
            // Centres n lines of the given step. With h 30, step 10 and n 2: ty = y + (30-19)/2 =
            // y+5.
            int ty = y + (h - (n * step - 1)) / 2;
            for (int i = 0; i < n; i++) {
                g.drawString(font, L.tr(two[i]), x + 3, ty + i * step, text, false);
            }
        } else {
            g.drawString(font, L.tr(Theme.fit(font, t.name(), w - 6)),
                    x + 3, y + (h - 8) / 2 - (t.state() == ACTIVE ? 2 : 0), text, false);
        }
        // Votes en attente
        if (t.votes() > 0) {
            String vs = String.valueOf(t.votes());
            // The badge is text width plus 4, anchored to the top-right corner inside the border.
            int vw = font.width(L.tr(vs)) + 4;
            g.fill(x + w - vw - 1, y + 1, x + w - 1, y + 10,
                    t.myVote() ? 0xFF2E5A8A : 0xFF3A3A50);
            g.drawString(font, L.tr(vs), x + w - vw + 1, y + 2, 0xFFDDE6F0, false);
        }
        // Progression sur les nœuds actifs
        if (t.state() == ACTIVE) {
            // The bar length is proportional to progress. With w 122 at 50 %, it fills
            // (120*50/100) = 60 pixels.
            g.fill(x + 1, y + h - 3, x + 1 + (int) ((w - 2) * t.progressPct() / 100.0), y + h - 1,
                    0xFFF0D68A);
            // A small corner square marks a tech with a bonus.
            if (t.bonus() > 0) g.fill(x + w - 4, y + 1, x + w - 1, y + 4, 0xFF7FD0E0);
        }
        // Added in the same order as cellTechs, so an index into one list is valid in the other.
        cells.add(new int[] {x, y, x + w, y + h});
        cellTechs.add(t);
    }

    /** Découpe le nom sur deux lignes au besoin, en remplissant d'abord la première. */
    private String[] twoLines(String name, int w) {
        // Translated once; every width check below measures translated text.
        name = L.tr(name);
        if (font.width(name) <= w) return new String[] {name, ""};
        String[] words = name.split(" ");
        StringBuilder l1 = new StringBuilder();
        int i = 0;
        // Greedily adds words while the first line fits; i stops at the first word that overflows.
        for (; i < words.length; i++) {
            String cand = l1.length() == 0 ? words[i] : l1 + " " + words[i];
            if (font.width(L.tr(cand)) > w) break;
            l1.setLength(0);
            l1.append(cand);
        }
        if (l1.length() == 0) return new String[] {Theme.fit(font, words[0], w),
                i + 1 < words.length ? Theme.fit(font, String.join(" ",
                        Arrays.copyOfRange(words, 1, words.length)), w) : ""};
        // Otherwise every word from i onward is joined and fitted to the width on the second line.
        return new String[] {l1.toString(),
                Theme.fit(font, String.join(" ", Arrays.copyOfRange(words, i, words.length)), w)};
    }

    /** Panneau de droite : recherches en cours, puis fiche de la technologie sélectionnée. */
    private void renderPanel(GuiGraphics g, NationViewPayload.ResearchView r) {
        int px = gridR + 6, w = width - 8 - px;
        g.fill(gridR, top, width, bottom, 0xFF0D0F11);
        g.fill(gridR, top, gridR + 1, bottom, 0xFF5A4C26);
        int x = px, y = top + 6;

        // Emplacements de recherche
        List<NationViewPayload.TechNode> act = active();
        Theme.title(g, font, L.f("En cours %s/%s", act.size(), r.slots()), x, y);
        y += 12;
        // One row per slot: active techs fill the slots in order, and unused slots are shown as
        // free.
        for (int i = 0; i < r.slots(); i++) {
            if (i < act.size()) {
                NationViewPayload.TechNode t = act.get(i);
                String right = t.progressPct() + " %";
                g.drawString(font, L.tr(Theme.fit(font, t.name(), w - font.width(L.tr(right)) - 6)),
                        x, y, 0xFFE8E2CC, false);
                g.drawString(font, L.tr(right), x + w - font.width(L.tr(right)), y, 0xFFF0D68A, false);
                Theme.bar(g, x, y + 10, w, 5, t.progressPct() / 100.0, 0xFFC9A64A);
                String sub = L.f("Reste %s%s", t.remaining(),
                        t.bonus() > 0 ? L.f(" · puces +%s %%", t.bonus()) : "");
                g.drawString(font, L.tr(Theme.fit(font, sub, w)), x, y + 17,
                        t.bonus() > 0 ? 0xFF7FD0E0 : 0xFF8F8A74, false);
                // An active row needs 29 pixels (name, bar at +10, subtitle at +17); a free row
                // needs 12.
                y += 29;
            } else {
                g.drawString(font, L.tr("Emplacement libre"), x, y, 0xFFE0A46A, false);
                y += 12;
            }
        }
        g.fill(x, y, x + w, y + 1, 0xFF2E3330);
        y += 6;

        NationViewPayload.TechNode t = tech(selectedId);
        if (t == null) {
            Theme.wrap(g, font, "Cliquez sur une technologie pour voir ses effets.", x, y, w, 0xFF8F8A74, 0);
            return;
        }
        // Text in the details stops above this limit, keeping room at the bottom for the action
        // buttons.
        int limit = bottom - 26;
        y = Theme.wrap(g, font, t.name(), x, y, w, 0xFFF0D68A, 2) + 1;
        int sc = switch (t.state()) {
            case ACTIVE -> 0xFFF0D68A; case AVAILABLE -> 0xFF7FA6E0; case DONE -> 0xFFA6C98A; default -> 0xFFE0A46A;
        };
        // Generation and state are clamped so out-of-range values still index GEN and STATE.
        String st = GEN[Math.max(1, Math.min(4, t.gen()))] + " · " + STATE[Math.max(0, Math.min(3, t.state()))];
        g.drawString(font, L.tr(Theme.fit(font, st, w)), x, y, sc, false);
        y += 11;
        if (t.state() != DONE) {
            y = Theme.kv(g, font, "Coût", L.f("%s points", t.cost()), x, y, w, 0xFFE8E2CC);
            if (!t.remaining().isEmpty()) {
                y = Theme.kv(g, font, t.state() == ACTIVE ? "Temps restant" : "Durée", t.remaining(), x, y, w, 0xFFF0D68A);
            }
            List<String> mods = new ArrayList<>();
            if (t.early()) mods.add(L.f("s'ouvre au jour %s de la saison", dayOf(r, t.gen())));
            if (t.known()) mods.add("déjà connue ailleurs −20 %");
            if (t.ally()) mods.add("un allié la connaît −15 %");
            // Each block is drawn only if at least one 10-pixel line fits, with at most (limit -
            // y)/10 lines. A gap of 25 pixels allows 2 lines.
            if (!mods.isEmpty() && y + 10 <= limit) {
                y = Theme.wrap(g, font, String.join(" · ", mods), x, y, w,
                        t.early() ? 0xFFE0A46A : 0xFFA6C98A, Math.min(3, (limit - y) / 10)) + 2;
            }
        }
        if (!t.description().isEmpty() && y + 10 <= limit) {
            y = Theme.wrap(g, font, t.description(), x, y, w, 0xFFE8E2CC, Math.min(3, (limit - y) / 10)) + 3;
        }
        // The effects header needs room for itself plus one effect line.
        if (y + 20 <= limit) {
            g.drawString(font, L.tr("Effets"), x, y, 0xFFC9A64A, false);
            y += 10;
            for (String e : t.effects()) {
                if (y + 10 > limit) break;
                y = Theme.wrap(g, font, "• " + e, x + 2, y, w - 2, 0xFFA6C98A,
                        Math.min(2, (limit - y) / 10)) + 1;
            }
            y += 3;
        }
        if (!t.requires().isEmpty() && y + 10 <= limit) {
            Theme.wrap(g, font, L.f("Requiert : %s", String.join(", ", t.requires())), x, y, w,
                    0xFFA9A48C, Math.min(2, (limit - y) / 10));
        }
        // Status hint just above the buttons: the parliament message takes priority over the rank
        // requirement.
        if (view().parliament().governs() && t.state() == AVAILABLE) {
            g.drawString(font, L.tr(Theme.fit(font, view().parliament().amDeputy()
                    ? "Parlement : votez pour la suite" : "Parlement : vote des députés", w)),
                    x, bottom - 30, 0xFF7FA6E0, false);
        } else if (view().myRank() < 1 && t.state() != DONE) {
            g.drawString(font, L.tr(Theme.fit(font, "Chef ou ministre requis", w)),
                    x, bottom - 30, 0xFF8F8A74, false);
        }
    }

    @Override
    protected void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {
        if (hovered == null) return;
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(L.tr(hovered.name())).withColor(0xF0D68A));
        // The state is clamped for indexing; progress is added only for active techs and cost only
        // for techs not yet researched.
        tip.add(Component.literal(L.tr(STATE[Math.max(0, Math.min(3, hovered.state()))]
                + (hovered.state() == ACTIVE ? " · " + hovered.progressPct() + " %" : "")
                + (hovered.state() != DONE ? L.f(" · %s points", hovered.cost()) : "")))
                .withColor(0xA9A48C));
        if (hovered.state() != DONE && !hovered.remaining().isEmpty()) {
            tip.add(Component.literal(L.f(hovered.state() == ACTIVE ? "Temps restant : %s" : "Durée : %s",
                    hovered.remaining())).withColor(0xF0D68A));
        }
        for (String e : hovered.effects()) {
            tip.add(Component.literal(L.tr("• " + e)).withColor(0xA6C98A));
        }
        if (hovered.early() && hovered.state() != DONE) {
            tip.add(Component.literal(L.f("Pas encore ouverte : jour %s de la saison",
                    dayOf(view().research(), hovered.gen()))).withColor(0xE0A46A));
        }
        g.renderComponentTooltip(font, tip, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so pressing a button never changes the selection.
        if (super.mouseClicked(mx, my, button)) return true;
        for (int i = 0; i < cells.size(); i++) {
            int[] c = cells.get(i);
            if (mx >= c[0] && mx < c[2] && my >= c[1] && my < c[3]) {
                selectedId = cellTechs.get(i).id();
                // Rebuilding reruns initContent so that the buttons match the newly selected tech.
                rebuildWidgets();
                return true;
            }
        }
        // A click outside every cell is left unconsumed.
        return false;
    }
}
