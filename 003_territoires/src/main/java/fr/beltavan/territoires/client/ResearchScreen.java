/*
 * Research tab: draws a grid of tech nodes, with generations I–IV as columns and research lines as
 * rows, beside a panel that lists the research slots and the selected tech's sheet above action
 * buttons. All data is read from view().research() and view().parliament(). Each renderContent
 * pass recomputes layout and refills the hovered node and the hit lists cells/cellTechs.
 * mouseClicked reads those lists to change the selection, then rebuilds widgets so initContent
 * creates the buttons for the new tech. The selection is static, so it carries over to later
 * instances of the screen.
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

/** Planches techniques : grille générations × lignes + panneau de détail et d'actions. */
public class ResearchScreen extends NationScreenBase {
    /**
     * State codes as sent in TechNode.state(); they index STATE, and any value not 0–2 falls to
     * the locked styling in the switches.
     */
    private static final int DONE = 0, ACTIVE = 1, AVAILABLE = 2, LOCKED = 3;
    private static final String[] STATE = {"Recherchée", "En cours", "Disponible", "Prérequis manquant"};
    /**
     * Index 0 is empty so a generation number 1–4 indexes the label directly.
     */
    private static final String[] GEN = {"", "Gén. I", "Gén. II", "Gén. III", "Gén. IV"};

    /**
     * Static and shared by every instance; an id matching no tech, including "", counts as no
     * selection.
     */
    private static String selectedId = "";
    private NationViewPayload.TechNode hovered;
    /**
     * Parallel to cellTechs: entry i holds x1, y1, x2, y2 of the cell drawn for cellTechs.get(i).
     */
    private final List<int[]> cells = new ArrayList<>();
    private final List<NationViewPayload.TechNode> cellTechs = new ArrayList<>();
    private int top, bottom, panelW, gridR, labelW;

    public ResearchScreen() {
        super("Recherche");
    }

    @Override
    public int tab() {
        return 3;
    }

    private NationViewPayload.ResearchView rv() {
        return view().research();
    }

    private NationViewPayload.TechNode tech(String id) {
        // Linear scan; returns null when no tech has this id.
        for (var t : rv().techs()) if (t.id().equals(id)) return t;
        return null;
    }

    private List<NationViewPayload.TechNode> active() {
        List<NationViewPayload.TechNode> l = new ArrayList<>();
        for (var t : rv().techs()) if (t.state() == ACTIVE) l.add(t);
        return l;
    }

    private void layout() {
        top = 50;
        bottom = contentBottom();
        // Example: a compact screen 400 wide gives 400*2/5 = 160, kept within 160–200; a normal
        // one 900 wide gives min(240, 300) = 240, so gridR = 900 - 240 - 8 = 652.
        panelW = compact() ? Math.max(160, Math.min(200, width * 2 / 5)) : Math.min(240, width / 3);
        gridR = width - panelW - 8;
        labelW = compact() ? 66 : 90;
    }

    @Override
    protected void initContent() {
        layout();
        // When the stored id is stale or empty, the selection falls back to the first active tech,
        // then the first available one, else "".
        if (tech(selectedId) == null) {
            var act = active();
            selectedId = !act.isEmpty() ? act.get(0).id()
                    : rv().techs().stream().filter(t -> t.state() == AVAILABLE)
                    .map(NationViewPayload.TechNode::id).findFirst().orElse("");
        }
        var t = tech(selectedId);
        if (t == null) return;
        // Rank 1 or more may act directly; the panel hint names this requirement as chief or
        // minister.
        boolean canAct = view().myRank() >= 1;
        int px = gridR + 6;
        int bw = width - 8 - px;
        // One button row at the panel foot: pause for an active tech, vote (plus an optional
        // start) under parliament, or a plain start button otherwise; done and locked techs get
        // none.
        if (t.state() == ACTIVE) {
            addRenderableWidget(FlatButton.of(px, bottom - 20, bw, 18, "Mettre en pause",
                    () -> send("research_stop", t.id())).disabled(!canAct));
        } else if (t.state() == AVAILABLE && view().parliament().governs()) {
            // Under a governing parliament the vote button takes the full width unless rank 2 may
            // also start, in which case it is split. Example: bw = 200 gives half = 98, so vote is
            // 98 wide at px and start is 98 wide at px + 102.
            var pv = view().parliament();
            // Slots are full once the active count reaches rv().slots(); starting is then
            // disabled.
            boolean full = active().size() >= rv().slots();
            int half = (bw - 4) / 2;
            int vw = bw;
            if (view().myRank() == 2 && chiefMayStart(t)) {
                vw = half;
                // With no vote lines the label offers a plain start; otherwise it offers to settle
                // the tie that chiefMayStart detected.
                addRenderableWidget(new FlatButton(px + half + 4, bottom - 20, bw - half - 4, 18,
                        pv.researchVotes().isEmpty() ? "Lancer" : "Trancher", FlatButton.Style.PRIMARY,
                        () -> send("research_start", t.id())).disabled(full));
            }
            // Only deputies can press it; the label and style toggle on whether this player
            // already voted.
            addRenderableWidget(new FlatButton(px, bottom - 20, vw, 18,
                    t.myVote() ? "Retirer mon vote" : "Voter (" + t.votes() + ")",
                    t.myVote() ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                    () -> send("research_vote", t.id())).disabled(!pv.amDeputy()));
        } else if (t.state() == AVAILABLE) {
            // Without parliament: a single start button, disabled for rank below 1, full slots or
            // a tech not yet open. The label shows the opening day first, then full slots.
            boolean full = active().size() >= rv().slots();
            addRenderableWidget(new FlatButton(px, bottom - 20, bw, 18,
                    t.early() ? "Ouvre au jour " + dayOf(rv(), t.gen())
                            : full ? "Emplacements pleins" : "Lancer la recherche",
                    FlatButton.Style.PRIMARY, () -> send("research_start", t.id())).disabled(!canAct || full || t.early()));
        }
    }

    /** Le chef lance librement sans vote en cours ; sinon il ne tranche qu'une égalité entre technos en tête. */
    private boolean chiefMayStart(NationViewPayload.TechNode t) {
        var votes = view().parliament().researchVotes();
        if (votes.isEmpty()) return true;
        // Example: leaders A and B with t = A gives true; a single leader gives false even when it
        // is t.
        long leaders = votes.stream().filter(NationViewPayload.VoteLine::leader).count();
        return leaders > 1 && votes.stream().anyMatch(l -> l.leader() && l.id().equals(t.id()));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        layout();
        var r = rv();
        hovered = null;
        cells.clear();
        cellTechs.clear();
        int x0 = 8, y = top;

        // Bandeau saison + jalons d'ouverture
        int day = (int) Math.floor(r.seasonDay());
        String season = "Jour " + day + " de la saison";
        String gens = "Gén. II : jour " + r.genDay2() + " · III : " + r.genDay3() + " · IV : " + r.genDay4();
        g.drawString(font, season, x0, y + 2, -993654, false);
        int gx = x0 + font.width(season) + 10;
        // The generation dates are drawn only if they fit before the panel edge; otherwise they
        // are omitted.
        if (gx + font.width(gens) <= gridR - 4)
            g.drawString(font, gens, gx, y + 2, -7370124, false);
        y += 14;

        int gridTop = y;
        int gridBottom = bottom - 12;
        int cols = 4, gap = 3;
        // Example: gridR = 652 and labelW = 90 give (652 - 8 - 90 - 12) / 4 = 135 px per column.
        int cw = (gridR - x0 - labelW - gap * cols) / cols;
        // At least 1 so the row-height division never divides by zero when there are no lines.
        int lines = Math.max(1, r.lines().size());
        // Row height shares the grid height among lines, capped at 22 (compact) or 30. Example:
        // 200 px and 5 lines give (200 - 12) / 5 - 3 = 34, capped to 30.
        int ch = Math.min(compact() ? 22 : 30, (gridBottom - gridTop - 12) / lines - gap);

        // En-têtes de génération
        for (int gen = 1; gen <= 4; gen++) {
            int cx = x0 + labelW + gap + (gen - 1) * (cw + gap);
            // dayOf returns 0 for generation I, so its header counts as open from day 0.
            boolean open = r.seasonDay() >= dayOf(r, gen);
            String h = Theme.fit(font, GEN[gen], cw);
            g.drawString(font, h, cx + (cw - font.width(h)) / 2, gridTop,
                    open ? -5659508 : -2055062, false);
        }
        int ry = gridTop + 11;
        for (var l : r.lines()) {
            // A line name may hold one newline; the two parts are drawn 5 px above and below the
            // row centre in different colours.
            String[] ln = l.name().split("\n", 2);
            if (ln.length > 1) {
                g.drawString(font, Theme.fit(font, ln[0], labelW - 4), x0, ry + (ch - 8) / 2 - 5, -1514804, false);
                g.drawString(font, Theme.fit(font, ln[1], labelW - 4), x0, ry + (ch - 8) / 2 + 5, -993654, false);
            } else
                g.drawString(font, Theme.fit(font, l.name(), labelW - 4), x0, ry + (ch - 8) / 2, -1514804, false);
            for (var t : r.techs()) {
                // Each row scans every tech and keeps those on this line with a generation of 1–4;
                // others are never drawn or clickable.
                if (!t.line().equals(l.id()) || t.gen() < 1 || t.gen() > 4) continue;
                int cx = x0 + labelW + gap + (t.gen() - 1) * (cw + gap);
                drawCell(g, t, cx, ry, cw, ch, mouseX, mouseY);
            }
            ry += ch + gap;
        }

        // Pied : rappel mécanique
        String foot = "Calculateurs : " + r.calculators() + " · "
                + r.pointsPerDay() + " points/jour par emplacement";
        g.drawString(font, Theme.fit(font, foot, gridR - x0), x0, bottom - 9, -7370124, false);

        // Drawn after the grid, so the panel background covers anything past gridR.
        renderPanel(g, r);
    }

    private static int dayOf(NationViewPayload.ResearchView r, int gen) {
        return switch (gen) {
            case 2 -> r.genDay2();
            case 3 -> r.genDay3();
            case 4 -> r.genDay4();
            default -> 0;
        };
    }

    private void drawCell(GuiGraphics g, NationViewPayload.TechNode t, int x, int y, int w, int h,
                          int mouseX, int mouseY) {
        // Text colour defaults to light and is only dimmed for the locked state.
        int bg, border, text = -1514804;
        switch (t.state()) {
            case DONE -> {
                bg = -13878748;
                border = -7356566;
            }
            case ACTIVE -> {
                bg = -12700648;
                border = -993654;
            }
            case AVAILABLE -> {
                bg = -14275794;
                // An available tech that is not yet open gets its own border colour.
                border = t.early() ? -6657478 : -7697798;
            }
            default -> {
                bg = -15066082;
                border = -12961222;
                text = -8750486;
            }
        }
        boolean sel = t.id().equals(selectedId);
        boolean hover = Theme.in(mouseX, mouseY, x, y, w, h);
        if (hover) hovered = t;
        // The outer fill shows only as a 1 px frame because the inner fill is inset by 1; the
        // selection colour replaces the state border.
        g.fill(x, y, x + w, y + h, sel ? -993654 : border);
        // Hover blends the background with white through Theme.mix.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, hover ? Theme.mix(bg, 0xFFFFFF, 0.88f) : bg);
        // Cells at least 18 px tall wrap the name on two lines; shorter ones draw one fitted line,
        // raised 2 px when active to clear the progress bar.
        if (h >= 18) {
            String[] two = twoLines(t.name(), w - 5);
            int n = two[1].isEmpty() ? 1 : 2;
            int step = h >= 26 ? 10 : 9;
            // Centres the text block. Example: h = 30, two lines, step 10 gives ty = y + (30 - 19)
            // / 2 = y + 5.
            int ty = y + (h - (n * step - 1)) / 2;
            for (int i = 0; i < n; i++) g.drawString(font, two[i], x + 3, ty + i * step, text, false);
        } else
            g.drawString(font, Theme.fit(font, t.name(), w - 6), x + 3,
                    y + (h - 8) / 2 - (t.state() == ACTIVE ? 2 : 0), text, false);
        // Pastille du nombre de votes, teinte différente si j'ai voté
        if (t.votes() > 0) {
            String vs = String.valueOf(t.votes());
            // The vote badge sits in the top-right corner, 4 px wider than the number.
            int vw = font.width(vs) + 4;
            g.fill(x + w - vw - 1, y + 1, x + w - 1, y + 10,
                    t.myVote() ? -13739382 : -12961200);
            g.drawString(font, vs, x + w - vw + 1, y + 2, -2234640, false);
        }
        // Barre d'avancement (en cours) + pastille de bonus
        if (t.state() == ACTIVE) {
            // Bar width scales with percent. Example: w = 135 at 50 % gives (133 * 50 / 100) = 66
            // px.
            g.fill(x + 1, y + h - 3, x + 1 + (int) ((w - 2) * t.progressPct() / 100.0), y + h - 1, -993654);
            if (t.bonus() > 0) g.fill(x + w - 4, y + 1, x + w - 1, y + 4, -8400672);
        }
        // Recorded while drawing, so clicks hit exactly what the last frame showed.
        cells.add(new int[]{x, y, x + w, y + h});
        cellTechs.add(t);
    }

    /** Découpe un nom en 2 lignes au mot dans une largeur donnée. */
    private String[] twoLines(String name, int w) {
        // A name that fits returns an empty second line, which the caller reads as one line.
        if (font.width(name) <= w) return new String[]{name, ""};
        String[] words = name.split(" ");
        StringBuilder l1 = new StringBuilder();
        int i = 0;
        while (i < words.length) {
            String cand = l1.length() == 0 ? words[i] : l1 + " " + words[i];
            if (font.width(cand) > w) break;
            l1.setLength(0);
            l1.append(cand);
            i++;
        }
        if (l1.length() == 0)
            return new String[]{Theme.fit(font, words[0], w),
                    i + 1 < words.length ? Theme.fit(font,
                            String.join(" ", Arrays.copyOfRange(words, 1, words.length)), w) : ""};
        // The remaining words are joined and fitted, so a long tail is cut to the width.
        return new String[]{l1.toString(),
                Theme.fit(font, String.join(" ", Arrays.copyOfRange(words, i, words.length)), w)};
    }

    private void renderPanel(GuiGraphics g, NationViewPayload.ResearchView r) {
        int px = gridR + 6, w = width - 8 - px;
        // Panel background from gridR to the screen edge, with a 1 px divider on its left.
        g.fill(gridR, top, width, bottom, -15921391);
        g.fill(gridR, top, gridR + 1, bottom, -10859482);
        int x = px;
        int y = top + 6;

        // Recherches en cours
        var act = active();
        Theme.title(g, font, "En cours " + act.size() + "/" + r.slots(), x, y);
        y += 12;
        // One row per slot: an active tech takes 29 px (name, percent, bar, remaining), a free
        // slot takes 12 px.
        for (int i = 0; i < r.slots(); i++) {
            if (i < act.size()) {
                var t = act.get(i);
                String right = t.progressPct() + " %";
                g.drawString(font, Theme.fit(font, t.name(), w - font.width(right) - 6), x, y, -1514804, false);
                g.drawString(font, right, x + w - font.width(right), y, -993654, false);
                Theme.bar(g, x, y + 10, w, 5, t.progressPct() / 100.0, -3561910);
                String sub = "Reste " + t.remaining()
                        + (t.bonus() > 0 ? " · puces +" + t.bonus() + " %" : "");
                g.drawString(font, Theme.fit(font, sub, w), x, y + 17,
                        t.bonus() > 0 ? -8400672 : -7370124, false);
                y += 29;
            } else {
                g.drawString(font, "Emplacement libre", x, y, -2055062, false);
                y += 12;
            }
        }
        g.fill(x, y, x + w, y + 1, -13749456);
        y += 6;

        // Fiche de la techno sélectionnée
        var t = tech(selectedId);
        if (t == null) {
            Theme.wrap(g, font, "Cliquez sur une technologie pour voir ses effets.", x, y, w, -7370124, 0);
            return;
        }
        // Sheet sections stop at limit; each section checks the room left, and its line allowance
        // is (limit - y) / 10, i.e. one line per 10 px.
        int limit = bottom - 26; // zone desc/effets, on se réserve le pied pour les actions
        y = Theme.wrap(g, font, t.name(), x, y, w, -993654, 2) + 1;
        int sc = switch (t.state()) {
            case DONE -> -5846646;
            case ACTIVE -> -993654;
            case AVAILABLE -> -8411424;
            default -> -2055062;
        };
        // Generation and state are clamped into array bounds so unexpected values still produce a
        // label.
        String st = GEN[Math.max(1, Math.min(4, t.gen()))] + " · "
                + STATE[Math.max(0, Math.min(3, t.state()))];
        g.drawString(font, Theme.fit(font, st, w), x, y, sc, false);
        y += 11;
        // Cost and its modifiers are shown only for techs not yet researched.
        if (t.state() != DONE) {
            y = Theme.kv(g, font, "Coût", t.cost() + " points", x, y, w, -1514804);
            // Les modificateurs qui jouent sur ce coût, en clair
            List<String> mods = new ArrayList<>();
            if (t.early()) mods.add("s'ouvre au jour " + dayOf(r, t.gen()) + " de la saison");
            if (t.known()) mods.add("déjà connue ailleurs −20 %");
            if (t.ally()) mods.add("un allié la connaît −15 %");
            // Example: limit - y = 25 allows min(3, 2) = 2 lines of modifiers.
            if (!mods.isEmpty() && y + 10 <= limit)
                y = Theme.wrap(g, font, String.join(" · ", mods), x, y, w,
                        t.early() ? -2055062 : -5846646, Math.min(3, (limit - y) / 10)) + 2;
        }
        if (!t.description().isEmpty() && y + 10 <= limit)
            y = Theme.wrap(g, font, t.description(), x, y, w, -1514804, Math.min(3, (limit - y) / 10)) + 3;
        // Effects need 20 px: 10 for the heading and at least one bullet line.
        if (y + 20 <= limit) {
            g.drawString(font, "Effets", x, y, -3561910, false);
            y += 10;
            for (String e : t.effects()) {
                if (y + 10 > limit) break;
                y = Theme.wrap(g, font, "• " + e, x + 2, y, w - 2, -5846646,
                        Math.min(2, (limit - y) / 10)) + 1;
            }
            y += 3;
        }
        if (!t.requires().isEmpty() && y + 10 <= limit)
            Theme.wrap(g, font, "Requiert : " + String.join(", ", t.requires()), x, y, w,
                    -5659508, Math.min(2, (limit - y) / 10));
        // Indices d'action au-dessus des boutons
        if (view().parliament().governs() && t.state() == AVAILABLE) {
            g.drawString(font, Theme.fit(font,
                    view().parliament().amDeputy() ? "Parlement : votez pour la suite"
                            : "Parlement : vote des députés", w), x, bottom - 30, -8411424, false);
        } else if (view().myRank() < 1 && t.state() != DONE) {
            g.drawString(font, Theme.fit(font, "Chef ou ministre requis", w), x, bottom - 30, -7370124, false);
        }
    }

    @Override
    protected void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {
        // hovered was set during the last renderContent, so a tooltip shows only over a drawn
        // cell.
        if (hovered == null) return;
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(hovered.name()).withColor(0xF0D68A));
        tip.add(Component.literal(STATE[Math.max(0, Math.min(3, hovered.state()))]
                + (hovered.state() == ACTIVE ? " · " + hovered.progressPct() + " %" : "")
                + (hovered.state() != DONE ? " · " + hovered.cost() + " points" : ""))
                .withColor(0xA9A48C));
        for (String e : hovered.effects())
            tip.add(Component.literal("• " + e).withColor(0xA6C98A));
        if (hovered.early() && hovered.state() != DONE)
            tip.add(Component.literal("Pas encore ouverte : jour " + dayOf(view().research(),
                    hovered.gen()) + " de la saison").withColor(0xE0A46A));
        g.renderComponentTooltip(font, tip, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so buttons win over grid cells.
        if (super.mouseClicked(mx, my, button)) return true;
        for (int i = 0; i < cells.size(); i++) {
            int[] c = cells.get(i);
            // Half-open test matching the stored x2/y2, so adjacent cells never both match.
            if (mx >= c[0] && mx < c[2] && my >= c[1] && my < c[3]) {
                selectedId = cellTechs.get(i).id();
                // Rebuilding calls initContent again, which creates the buttons for the newly
                // selected tech.
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }
}
