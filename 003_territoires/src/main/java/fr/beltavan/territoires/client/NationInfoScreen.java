/*
 * Draws the Nation tab from the NationViewPayload returned by view(). A player with a nation gets
 * an identity and treasury card, a state card (political power, focus, ideas) and a member list
 * with rank actions. A player without one gets a grid of countries and a side panel to pick a
 * regime, then found the country or join by invitation. layout() runs at the start of both
 * initContent and renderContent, so buttons and drawings share one column geometry. The render
 * methods record click rectangles (memberRows, countryCells) that mouseClicked tests, so clicks
 * match the last frame drawn. renderMembers also reads memberButtonsY, which initContent sets.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.Flags;
import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;

/** Onglet Nation : identité + trésor + membres si l'on a un pays, choix du pays et du régime sinon. */
public class NationInfoScreen extends NationScreenBase {

    /**
     * Indexed by rank 0 to 2. Every use clamps the rank into that range first, so a rank below 0
     * shows as Citoyen and one above 2 as Chef.
     */
    private static final String[] RANKS = {"Citoyen", "Ministre", "Chef"};
    /**
     * Static, so the chosen half survives widget rebuilds and new screen instances. It only
     * matters when the width is under 600 and three is false.
     */
    private static boolean showMembers; // sous 600 px : la 2e colonne montre les membres au lieu de l'état

    /**
     * UUID of the highlighted member, with the empty string meaning no selection. If that member
     * is no longer in the list, selected() simply finds nothing.
     */
    private String selectedMember = "";
    static String selectedCountry = "";
    /**
     * These two lists run in parallel: the rectangle {x1, y1, x2, y2} at index i belongs to the
     * UUID at index i. renderMembers refills both every frame and mouseClicked reads them.
     */
    private final List<int[]> memberRows = new ArrayList<>();
    private final List<String> memberIds = new ArrayList<>();
    /**
     * Same pairing for the country grid. Each cell carries a fifth value that must be 0 for
     * mouseClicked to accept it, and renderFoundation always writes 0.
     */
    private final List<int[]> countryCells = new ArrayList<>();
    private final List<String> countryIds = new ArrayList<>();
    /**
     * The geometry fields are all rewritten by layout(). memberScroll is clamped to the list size
     * during rendering.
     */
    private int memberScroll, top, bottom, colW, col1, col2, col3;
    private boolean three;
    /**
     * Y of the topmost rank-action button, set in initContent. The member list and its hint must
     * end above it.
     */
    private int memberButtonsY;

    public NationInfoScreen() {
        super("Nation");
    }

    @Override
    public int tab() {
        return 0;
    }

    /**
     * Example at width 800, not compact: three columns with gap 10, so colW = (800 - 16 - 20) / 3
     * = 254, col1 = 8, col2 = 272 and col3 = 536. With two columns col3 equals col2, so the member
     * card takes the state card's slot.
     */
    private void layout() {
        top = 50;
        bottom = contentBottom();
        three = width >= 600;
        int cols = three ? 3 : 2;
        int gap = compact() ? 6 : 10;
        colW = (width - 16 - gap * (cols - 1)) / cols;
        col1 = 8;
        col2 = col1 + colW + gap;
        col3 = three ? col2 + colW + gap : col2;
    }

    /**
     * With three columns both cards show. Otherwise showMembers picks exactly one of them, which
     * is what stateVisible mirrors.
     */
    private boolean membersVisible() {
        return three || showMembers;
    }

    private boolean stateVisible() {
        return three || !showMembers;
    }

    @Override
    protected void initContent() {
        layout();
        NationViewPayload v = view();
        // Without a nation only the foundation widgets are built. None of the tab, withdraw or
        // rank buttons exist.
        if (!v.hasNation()) {
            initFoundation(v);
            return;
        }
        // bascule État / Citoyens au-dessous de 600 px
        if (!three) {
            // Two half-width tabs that together fill the column with a 2 px gap. For example, colW
            // 392 gives hw 195, and the second tab starts at col2 + 197.
            int hw = (colW - 2) / 2;
            addRenderableWidget(new FlatButton(col2, top, hw, 15, "État",
                    showMembers ? FlatButton.Style.TAB : FlatButton.Style.TAB_SELECTED,
                    () -> {
                        showMembers = false;
                        rebuildWidgets();
                    }));
            addRenderableWidget(new FlatButton(col2 + colW - hw, top, hw, 15, "Citoyens (" + v.members().size() + ")",
                    showMembers ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                    () -> {
                        showMembers = true;
                        rebuildWidgets();
                    }));
        }
        // 3 Retraits rapides (gouvernement) : bouton désactivé si le coffre ne suffit pas
        if (v.hasBank() && v.myRank() >= 1) {
            // Three equal buttons across the inner width (colW - 16) with two 4 px gaps. For
            // example, colW 254 gives (254 - 24) / 3 = 76 px each.
            int bwT = (colW - 16 - 8) / 3;
            // Sits 22 px above the territory block. renderIdentity keeps this band free by
            // stopping its text 26 px above that block.
            int yT = terrTop(v) - 22;
            int[] amounts = {100, 1000, 10000};
            for (int i2 = 0; i2 < 3; i2++) {
                int a = amounts[i2];
                // The label shortens thousands: 100 gives "Retirer 100", 1000 gives "Retirer 1 k"
                // and 10000 gives "Retirer 10 k". The disabled state compares against the treasury
                // read when the widgets are built.
                addRenderableWidget(FlatButton.of(col1 + 8 + i2 * (bwT + 4), yT, bwT, 16,
                                "Retirer " + (a >= 1000 ? (a / 1000) + " k" : String.valueOf(a)),
                                () -> send("bank_withdraw", String.valueOf(a)))
                        .disabled(v.treasury() < a));
            }
        }
        if (!membersVisible()) {
            return;
        }
        int pad = 6;
        int inner = colW - pad * 2;
        int bw = (inner - 4) / 2;
        int bh = 16;
        // actions de rang en bas, au-dessus du bouton Quitter
        int y = bottom - pad - bh;
        addRenderableWidget(new FlatButton(col3 + pad, y, inner, bh, "Quitter la nation",
                FlatButton.Style.DANGER, () -> send("leave", "")));
        memberButtonsY = y;
        NationViewPayload.MemberEntry sel = selected(v);
        // Only the chief (rank 2) gets these actions, and not on a member who is also rank 2.
        if (v.myRank() == 2 && sel != null && sel.rank() != 2) {
            y -= bh + 4;
            // A selected minister gets a demote button; a citizen gets a promote button instead.
            boolean minister = sel.rank() == 1;
            addRenderableWidget(FlatButton.of(col3 + pad, y, bw, bh, minister ? "Rétrograder" : "Nommer ministre",
                    () -> send(minister ? "demote" : "promote", sel.uuid())));
            addRenderableWidget(FlatButton.of(col3 + pad + bw + 4, y, bw, bh, "Nommer chef",
                    () -> send("leader", sel.uuid())));
            y -= bh + 4;
            addRenderableWidget(new FlatButton(col3 + pad, y, inner, bh,
                    "Exclure " + sel.name(), FlatButton.Style.DANGER, () -> send("kick", sel.uuid())));
            // Moved up to the kick button so the list stops above all three rows.
            memberButtonsY = y;
        }
    }

    /** Haut du bloc « Territoire + barre des étrangers » (sert aussi aux boutons Retirer). */
    private int terrTop(NationViewPayload v) {
        int inner = colW - 16;
        String terr = v.claims() + (v.claims() > 1 ? " États" : " État")
                + " · étrangers " + v.foreignStates() + "/" + v.cap();
        return bottom - 8 - 7 - 3 - Theme.kvHeight(font, "Territoire", terr, inner);
    }

    /**
     * Linear scan over the members. Returns null when no UUID equals selectedMember, which
     * includes an empty selection.
     */
    private NationViewPayload.MemberEntry selected(NationViewPayload v) {
        for (NationViewPayload.MemberEntry m : v.members()) {
            if (m.uuid().equals(selectedMember)) return m;
        }
        return null;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        NationViewPayload v = view();
        // Recomputed each frame so the drawing follows the current width, as initContent does for
        // the widgets.
        layout();
        if (!v.hasNation()) {
            renderFoundation(g, v, mouseX, mouseY);
            return;
        }
        renderIdentity(g, v);
        // In two-column mode the cards start 18 px lower, below the 15 px État/Citoyens tabs.
        int colTop = three ? top : top + 18;
        if (stateVisible()) renderState(g, v, col2, colTop);
        if (membersVisible()) renderMembers(g, v, col3, colTop, mouseX, mouseY);
    }

    private void renderIdentity(GuiGraphics g, NationViewPayload v) {
        int x = col1;
        int w = colW;
        int pad = 8;
        int inner = w - pad * 2;
        Theme.card(g, x, top, w, bottom - top);
        int bandH = compact() ? 34 : 46;
        // The band colour blends the nation colour toward a dark base at 0.55. OR-ing 0xFF000000
        // forces it fully opaque.
        g.fill(x + 1, top + 1, x + w - 1, top + bandH, 0xFF000000 | Theme.mix(v.color(), 0x101214, 0.55f));
        g.fill(x + 1, top + bandH, x + w - 1, top + bandH + 2, 0xFF5A4C26);
        int fh = bandH - 10;
        // The flag keeps a 3:2 ratio; for example, bandH 46 gives fh 36 and fw 54.
        int fw = fh * 3 / 2;
        Flags.draw(g, v.flag(), x + pad, top + 5, fw, fh, v.color());
        String big = v.countryName().toUpperCase(Locale.ROOT);
        int tx = x + pad + fw + 8;
        int room = (x + w - pad) - tx;
        // Scaled text takes twice its normal width. For example, a 60 px name needs 120 px of
        // room, and a 150 px room lets it show at double size.
        if (font.width(big) * 2 <= room) {
            // nom en double taille s'il tient, sinon réduit à la largeur disponible
            g.pose().pushPose();
            // Translating before scaling makes the scaled string's origin land at tx. Lifting it 8
            // px centres the doubled text on the band. The push/pop pair keeps the transform from
            // leaking into later drawing.
            g.pose().translate(tx, top + bandH / 2f - 8, 0);
            g.pose().scale(2f, 2f, 1f);
            g.drawString(font, big, 0, 0, 0xFFFFFFFF, true);
            g.pose().popPose();
        } else {
            g.drawString(font, Theme.fit(font, big, room), tx, top + bandH / 2 - 4, 0xFFFFFFFF, true);
        }
        // pied : territoire (texte + barre = occupation du quota d'États étrangers)
        String terr = v.claims() + (v.claims() > 1 ? " États" : " État")
                + " · étrangers " + v.foreignStates() + "/" + v.cap();
        // Example: 3 claims, 2 foreign states and cap 5 give "3 États · étrangers 2/5" and a bar
        // filled to 0.4. A cap of 0 draws an empty bar instead of dividing by zero.
        int terrH = Theme.kvHeight(font, "Territoire", terr, inner);
        int terrY = bottom - 8 - 7 - 3 - terrH;
        Theme.kv(g, font, "Territoire", terr, x + pad, terrY, inner, 0xFFE8E2CC);
        Theme.bar(g, x + pad, terrY + terrH + 2, inner, 7,
                v.cap() == 0 ? 0 : (double) v.foreignStates() / v.cap(), 0xFF6F8FC0);
        // haut : nom officiel + infos
        int y = Theme.wrap(g, font, v.officialName(), x + pad, top + bandH + 8, inner, 0xFFF0D68A, 2) + 5;
        String[][] rows = {
                {"Régime", v.regime()},
                {"Chef", v.leaderName()},
                {"Votre rang", RANKS[Math.max(0, Math.min(2, v.myRank()))]},
                {"Capitale", v.capitalText()}
        };
        for (String[] r : rows) {
            // Info rows are drawn only while they stay 4 px clear of the territory block. The
            // first one that would overlap stops all remaining rows.
            if (y + Theme.kvHeight(font, r[0], r[1], inner) > terrY - 4) break;
            y = Theme.kv(g, font, r[0], r[1], x + pad, y, inner, 0xFFE8E2CC);
        }
        // milieu : trésor
        int limit = terrY - (v.hasBank() && v.myRank() >= 1 ? 26 : 4);
        // The treasury section is skipped entirely unless at least 40 px remain above the limit.
        if (y + 40 < limit) {
            y += 8;
            Theme.title(g, font, "Trésor", x + pad, y);
            // A negative balance is shown as a minus sign and its absolute value, in red. For
            // example, -1500 is formatted from 1500.
            String bal = (v.treasury() < 0 ? "−" + Theme.num0(-v.treasury()) : Theme.num0(v.treasury())) + " pax";
            g.drawString(font, bal, x + pad + inner - font.width(bal), y,
                    v.treasury() < 0 ? 0xFFE07A5A : 0xFFF0D68A, false);
            y += 12;
            // bilan horaire du trésor
            String rate = (v.moneyRate() >= 0 ? "+" : "") + Theme.num(v.moneyRate()) + " pax par heure, même hors ligne";
            y = Theme.wrap(g, font, rate, x + pad, y, inner,
                    v.moneyRate() < 0 ? 0xFFE07A5A : 0xFF8F8A74, 2) + 2;
            // détail ligne par ligne, dettes mises en évidence
            for (String line : v.moneyDetail().split("\n")) {
                if (line.isEmpty() || y + 10 > limit) continue;
                y = Theme.wrap(g, font, line, x + pad, y, inner,
                        line.startsWith("En dette") ? 0xFFE07A5A : 0xFFA9A48C,
                        Math.min(4, (limit - y) / 10)) + 2;
            }
            // salaires payés par l'État
            NationViewPayload.EconomyView eco = v.economy();
            // The cap is clamped to 1..2 lines from the space left before the limit.
            if (y + 10 <= limit) {
                y = Theme.wrap(g, font, "Salaires payés par l'État · surplus du trésor : "
                        + eco.payroll() + " pax/h au plus (onglet Décisions).", x + pad, y, inner,
                        0xFFA9A48C, Math.min(2, Math.max(1, (limit - y) / 10))) + 2;
            }
            // This hint appears only while the nation has no bank and 20 px remain.
            if (!v.hasBank() && y + 20 < limit) {
                y = Theme.wrap(g, font, "Banque nationale : focus « Banque nationale » (branche Économie), "
                        + "qui offre aussi 2 distributeurs.", x + pad, y + 2, inner, 0xFF8F8A74, 2) + 2;
            }
            // compte du joueur et salaire
            if (y + 24 < limit) {
                y += 6;
                Theme.title(g, font, "Votre compte", x + pad, y);
                String acc = Theme.num0(eco.account()) + " pax";
                g.drawString(font, acc, x + pad + inner - font.width(acc), y, 0xFFF0D68A, false);
                y += 12;
                // The pay countdown is appended only when nextPayIn is positive.
                Theme.wrap(g, font, "Salaire " + eco.mySalary() + " pax par heure de jeu"
                                + (eco.nextPayIn() > 0 ? " · paie dans " + Theme.duration(eco.nextPayIn()) : "")
                                + ". Retraits, dépôts et virements à un Distributeur.",
                        x + pad, y, inner, 0xFF8F8A74, Math.min(2, Math.max(1, (limit - y) / 10)));
            }
        }
    }

    private void renderState(GuiGraphics g, NationViewPayload v, int x, int colTop) {
        int w = colW;
        int pad = 8;
        int inner = w - pad * 2;
        Theme.card(g, x, colTop, w, bottom - colTop);
        int y = colTop + 8;
        Theme.title(g, font, "Puissance politique", x + pad, y);
        // valeur sous le titre quand les deux ne tiennent pas sur une ligne
        String pp = (int) v.pp() + " / " + v.ppMax();
        // The width is measured on the upper-case form of the title. If title and value fit
        // together, the value is right-aligned on the same row; otherwise it drops to its own
        // line, costing 21 px instead of 12.
        if (font.width("PUISSANCE POLITIQUE") + 8 + font.width(pp) <= inner) {
            g.drawString(font, pp, x + pad + inner - font.width(pp), y, 0xFFF0D68A, false);
            y += 12;
        } else {
            y += 10;
            g.drawString(font, pp, x + pad, y, 0xFFF0D68A, false);
            y += 11;
        }
        // The maximum is floored at 1 so a zero maximum cannot divide by zero.
        Theme.bar(g, x + pad, y, inner, 7, v.pp() / Math.max(1, v.ppMax()), 0xFFC9A64A);
        y += 10;
        y = Theme.wrap(g, font, "+" + Theme.num(v.ppRate()) + " par heure, même hors ligne",
                x + pad, y, inner, 0xFF8F8A74, 2) + 2;
        // détail : une ligne par composante
        for (String line : v.ppDetail().split("\n")) {
            // Blank lines from the split are skipped. Lines starting with "Coûts" use the dimmer
            // colour.
            if (line.isEmpty()) continue;
            y = Theme.wrap(g, font, line, x + pad, y, inner,
                    line.startsWith("Coûts") ? 0xFF8F8A74 : 0xFFA9A48C, 3) + 1;
        }
        y += 5;
        Theme.title(g, font, "Focus en cours", x + pad, y);
        y += 12;
        if (v.currentFocus().isEmpty()) {
            y = Theme.wrap(g, font, "Aucun. Choisissez-en un dans l'onglet Focus.",
                    x + pad, y, inner, 0xFFE0A46A, 2) + 6;
        } else {
            // The focus name comes from the focus tree. If the current id is not found there, the
            // raw id is shown instead.
            String name = v.focus().stream().filter(f -> f.id().equals(v.currentFocus()))
                    .map(NationViewPayload.FocusNode::name).findFirst().orElse(v.currentFocus());
            g.drawString(font, Theme.fit(font, name, inner), x + pad, y, 0xFFE8E2CC, false);
            // Progress is 1 - left / total, with total floored at 1. For example, start 0, end
            // 1000 and server time 250 give left 750 and a bar at 0.25.
            long total = Math.max(1, v.focusEnd() - v.focusStart());
            long left = v.focusEnd() - serverNow();
            Theme.bar(g, x + pad, y + 11, inner, 7, 1.0 - (double) left / total, 0xFFC9A64A);
            g.drawString(font, Theme.fit(font, "Reste " + Theme.duration(left), inner),
                    x + pad, y + 21, 0xFF8F8A74, false);
            y += 36;
        }
        // Stops if the ideas header and at least one line would pass the card's bottom.
        if (y + 22 > bottom) return;
        Theme.title(g, font, "Idées nationales (" + v.ideas().size() + ")", x + pad, y);
        y += 12;
        if (v.ideas().isEmpty()) {
            Theme.wrap(g, font, "Les focus terminés ajoutent ici des idées et des déblocages.",
                    x + pad, y, inner, 0xFF8F8A74, Math.max(1, (bottom - 6 - y) / 10));
            return;
        }
        int shown = 0;
        for (NationViewPayload.IdeaEntry idea : v.ideas()) {
            int need = 10 + Theme.wrapHeight(font, idea.text(), inner - 4, 2) + 3;
            // Each idea needs a 10 px name row, up to two wrapped lines and 3 px. When one would
            // cross bottom - 14 and more than one idea remains, a summary replaces the rest; the
            // final idea is drawn regardless. For example, with 5 ideas and 2 shown, the summary
            // reads "+ 3 autre(s)".
            if (y + need > bottom - 14 && shown < v.ideas().size() - 1) {
                g.drawString(font, "+ " + (v.ideas().size() - shown) + " autre(s) · détail dans l'onglet Focus",
                        x + pad, y, 0xFF8F8A74, false);
                break;
            }
            g.drawString(font, Theme.fit(font, idea.name(), inner), x + pad, y, 0xFFE8E2CC, false);
            y = Theme.wrap(g, font, idea.text(), x + pad + 4, y + 10, inner - 4, 0xFFA6C98A, 2) + 3;
            shown++;
        }
    }

    private void renderMembers(GuiGraphics g, NationViewPayload v, int x, int colTop, int mouseX, int mouseY) {
        int w = colW;
        int pad = 8;
        int inner = w - pad * 2;
        Theme.card(g, x, colTop, w, bottom - colTop);
        int y = colTop + 8;
        if (three) {
            Theme.title(g, font, "Citoyens (" + v.members().size() + ")", x + pad, y);
            y += 14;
        }
        // Cleared each frame so the click rectangles always match the rows on screen.
        memberRows.clear();
        memberIds.clear();
        // A chief with no selection gets a prompt, and a chief with a selection gets no hint.
        // Anyone below chief is told that only the chief manages ranks.
        String hint = v.myRank() == 2
                ? (selected(v) == null ? "Cliquez sur un membre pour gérer son rang." : "")
                : "Seul le chef gère les rangs.";
        // la liste s'arrête avant le « hint » (si présent) et les boutons, calculés à la taille réelle du texte
        int hintH = hint.isEmpty() ? 0 : Theme.wrapHeight(font, hint, inner, 2) + 4;
        // Depends on memberButtonsY from initContent, so the list ends 4 px above the buttons and
        // any hint.
        int listEnd = memberButtonsY - 4 - hintH;
        int rowH = 13;
        int visible = Math.max(1, (listEnd - y) / rowH);
        // Clamped so the last page stays full. For example, 20 members with 8 visible allow a
        // scroll of 0 to 12. With fewer members than rows, the negative upper bound collapses to
        // 0.
        memberScroll = Math.max(0, Math.min(memberScroll, v.members().size() - visible));
        for (int i = memberScroll; i < v.members().size() && i < memberScroll + visible; i++) {
            NationViewPayload.MemberEntry m = v.members().get(i);
            boolean sel = m.uuid().equals(selectedMember);
            boolean hover = Theme.in(mouseX, mouseY, x + 3, y - 2, w - 6, rowH);
            if (sel) g.fill(x + 3, y - 2, x + w - 3, y + rowH - 2, 0xFF2C2A20);
            else if (hover) g.fill(x + 3, y - 2, x + w - 3, y + rowH - 2, 0xFF23272A);
            // A 5 px square before the name: green when online, grey when not.
            g.fill(x + pad, y + 2, x + pad + 5, y + 7, m.online() ? 0xFF6FDC6F : 0xFF4A4A4A);
            String r = RANKS[Math.max(0, Math.min(2, m.rank()))];
            int rw = font.width(r);
            // The name is fitted to the width left after the 10 px dot column, the rank text and a
            // 6 px gap.
            g.drawString(font, Theme.fit(font, m.name(), inner - 10 - rw - 6), x + pad + 10, y, 0xFFE8E2CC, false);
            g.drawString(font, r, x + pad + inner - rw, y,
                    m.rank() == 2 ? 0xFFF0D68A : m.rank() == 1 ? 0xFF7FA6E0 : 0xFFA9A48C, false);
            // Stores the same rectangle as the highlight fill, so a click anywhere on the row
            // selects it.
            memberRows.add(new int[]{x + 3, y - 2, x + w - 3, y + rowH - 2});
            memberIds.add(m.uuid());
            y += rowH;
        }
        // Shown only when the list overflows. For example, scroll 12, 8 visible and 20 members
        // read "13–20 / 20".
        if (v.members().size() > visible) {
            g.drawString(font,
                    (memberScroll + 1) + "–" + Math.min(v.members().size(), memberScroll + visible)
                            + " / " + v.members().size() + "  (molette)", x + pad, listEnd - 10, 0xFF8F8A74, false);
        }
        if (!hint.isEmpty()) {
            // juste au-dessus des boutons, sur 2 lignes au plus
            Theme.wrap(g, font, hint, x + pad, memberButtonsY - hintH, inner, 0xFF8F8A74, 2);
        }
    }

    // --- fondation de nation (sans nation) -----------------------------------

    private static final String[] REGIMES = {"Démocratie", "Communisme", "Monarchie", "Empire"};
    /**
     * Parallel to REGIMES. These ids go into the create command and into the flag key of the
     * preview.
     */
    private static final String[] REGIME_IDS = {"democratie", "communisme", "monarchie", "empire"};
    /**
     * -1 means no regime chosen yet. It is static, like selectedCountry, so the choice persists
     * across rebuilds.
     */
    static int selectedRegime = -1;
    private int countryScroll;

    /** Haut de la colonne droite : sous le bandeau d'invitation s'il y en a une. */
    private int foundTop() {
        // 48 px with an invitation banner (drawn from y 24 to 44), otherwise 28 px.
        // renderFoundation uses the same two values.
        return view() != null && !view().invites().isEmpty() ? 48 : 28;
    }

    private int panelW() {
        return compact() ? 168 : 220;
    }

    /**
     * Returns null when no country's id equals selectedCountry.
     */
    private NationViewPayload.CountryChoice chosen(NationViewPayload v) {
        return v.choices().stream().filter(x -> x.id().equals(selectedCountry)).findFirst().orElse(null);
    }

    private void initFoundation(NationViewPayload v) {
        // A local copy shadows the field because layout() is not what this path relies on.
        int bottom = contentBottom();
        // bandeau d'invitation (si présent) : rejoindre le pays invitant
        if (!v.invites().isEmpty()) {
            // Only the first invitation gets a join button and a banner.
            NationViewPayload.InviteEntry inv = v.invites().get(0);
            int iw = Math.min(110, width / 4);
            addRenderableWidget(new FlatButton(width - 8 - iw, 26, iw, 16, "Rejoindre", FlatButton.Style.PRIMARY,
                    () -> send("join", inv.countryId())));
        }
        NationViewPayload.CountryChoice c = chosen(v);
        int pw = panelW();
        int px = width - 8 - pw;
        // régimes : boutons 2×2, grisés si le pays n'a pas ce régime
        if (c != null && !c.taken()) {
            // Falls back to the country's default regime when none is chosen or the chosen one is
            // unavailable (empty name).
            if (selectedRegime < 0 || c.regimeNames().get(selectedRegime).isEmpty()) {
                selectedRegime = c.defaultRegime();
            }
            int bw = (pw - 16 - 4) / 2;
            // Starts below the country banner and its 32 px label. The regime text in
            // renderFoundation begins 36 + 6 px below this, under the two button rows.
            int by = foundTop() + (compact() ? 34 : 46) + 32; // sous la bannière du pays + libellé
            for (int i = 0; i < 4; i++) {
                int r = i;
                // i % 2 picks the column and i / 2 the row; for example, i = 3 lands bottom-right.
                addRenderableWidget(new FlatButton(px + 8 + (i % 2) * (bw + 4), by + (i / 2) * 18, bw, 16,
                        REGIMES[i], selectedRegime == i ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                        () -> {
                            selectedRegime = r;
                            rebuildWidgets();
                        }).disabled(c.regimeNames().get(i).isEmpty()));
            }
        }
        // bouton principal : fonder (pays libre), désactivé pour un pays occupé
        String label = c == null ? "Choisissez un pays"
                : c.taken() ? "Demandez une invitation à " + c.leader()
                : "Fonder : " + c.name();
        addRenderableWidget(new FlatButton(px + 8, bottom - 22, pw - 16, 18, label,
                FlatButton.Style.PRIMARY,
                () -> send("create", selectedCountry + "|" + REGIME_IDS[Math.max(0, selectedRegime)]))
                .disabled(c == null || c.taken()));
    }

    private void renderFoundation(GuiGraphics g, NationViewPayload v, int mouseX, int mouseY) {
        // Moves to 48 below the invitation banner when one exists.
        int y = 28;
        if (!v.invites().isEmpty()) {
            NationViewPayload.InviteEntry inv = v.invites().get(0);
            int iw = Math.min(110, width / 4);
            g.fill(0, 24, width, 44, 0xFF2C2A20);
            Flags.draw(g, inv.flag(), 8, 28, 18, 12, inv.color());
            g.drawString(font, Theme.fit(font, "Invitation : " + inv.name(), width - 50 - iw),
                    32, 30, 0xFFF0D68A, false);
            y = 48;
        }
        int pw = panelW();
        int px = width - 8 - pw;
        // The country grid fills the space left of the side panel, minus a 6 px gap.
        int gridW = px - 6 - 8;
        g.drawString(font, "Fonder une nation", 8, y, 0xFFF0D68A, false);
        g.drawString(font, Theme.fit(font, "Choisissez un pays libre et son régime. "
                        + "Vous apparaîtrez à sa capitale.", gridW),
                8, y + 11, 0xFFA9A48C, false);
        y += 24;
        // liste des pays : grille de cartes bannière, molette si ça déborde
        int cols = Math.max(1, Math.min(4, gridW / 104));
        int gap = 4;
        int cw = (gridW - (cols - 1) * gap) / cols;
        int ch = compact() ? 22 : 28;
        int maxY = contentBottom() - 12;
        int visibleRows = Math.max(1, (maxY - y) / (ch + gap));
        // Ceiling division: 10 countries in 3 columns take 4 rows.
        int totalRows = (v.choices().size() + cols - 1) / cols;
        // Scrolling is counted in whole rows and clamped so the last page is full.
        countryScroll = Math.max(0, Math.min(countryScroll, totalRows - visibleRows));
        countryCells.clear();
        countryIds.clear();
        // Starts at the first country of the first visible row. row is relative to that row, and
        // drawing stops once it reaches visibleRows.
        for (int i = countryScroll * cols; i < v.choices().size(); i++) {
            int row = i / cols - countryScroll;
            if (row >= visibleRows) break;
            NationViewPayload.CountryChoice c = v.choices().get(i);
            int x = 8 + (i % cols) * (cw + gap);
            int cy = y + row * (ch + gap);
            boolean sel = c.id().equals(selectedCountry);
            boolean hover = Theme.in(mouseX, mouseY, x, cy, cw, ch);
            // The outer fill is the border colour (selected, hovered or default), and the inset
            // fill darkens taken countries.
            g.fill(x, cy, x + cw, cy + ch, sel ? 0xFFC9A64A : hover ? 0xFF8A7234 : 0xFF4A4128);
            g.fill(x + 1, cy + 1, x + cw - 1, cy + ch - 1,
                    c.taken() ? 0xFF16181A : sel ? 0xFF2C2A20 : 0xFF1F2326);
            int fh = ch - 10;
            int fw = fh * 3 / 2;
            // A taken country shows its current nation's flag and colour; a free one shows its
            // own.
            if (c.taken()) Flags.draw(g, c.nationFlag(), x + 5, cy + 5, fw, fh, c.nationColor());
            else Flags.draw(g, c.flag(), x + 5, cy + 5, fw, fh, c.color());
            int tx = x + 5 + fw + 5;
            g.drawString(font, Theme.fit(font, c.name(), x + cw - 4 - tx), tx, cy + ch / 2 - 9,
                    c.taken() ? 0xFFA9A48C : 0xFFE8E2CC, false);
            String sub = c.taken()
                    ? (c.players() + (c.players() > 1 ? " joueurs" : " joueur") + " · " + c.regimeLabel())
                    : "libre";
            g.drawString(font, Theme.fit(font, sub, x + cw - 4 - tx), tx, cy + ch / 2 + 1,
                    c.taken() ? 0xFFE0A46A : 0xFFA6C98A, false);
            // The trailing 0 marks the cell as clickable for mouseClicked.
            countryCells.add(new int[]{x, cy, x + cw, cy + ch, 0});
            countryIds.add(c.id());
        }
        // The page counter runs over scroll positions. For example, 6 rows with 4 visible at
        // scroll 1 read "2/3".
        if (totalRows > visibleRows) {
            g.drawString(font, Theme.fit(font, "Molette : " + v.choices().size() + " pays ("
                            + (countryScroll + 1) + "/" + (totalRows - visibleRows + 1) + ")", gridW),
                    8, maxY + 2, 0xFF8F8A74, false);
        }
        // panneau fiche du pays choisi
        int top = foundTop();
        Theme.card(g, px, top, pw, contentBottom() - top);
        NationViewPayload.CountryChoice c = chosen(v);
        int x = px + 8;
        int w = pw - 16;
        int py = top + 8;
        // With no country chosen the panel shows only a prompt.
        if (c == null) {
            Theme.wrap(g, font, "Cliquez sur un pays pour voir ses régimes et sa capitale.",
                    x, py, w, 0xFF8F8A74, 0);
            return;
        }
        // A taken country gets read-only details from its nation, with no regime choice.
        if (c.taken()) {
            int fh = compact() ? 34 : 46;
            int fw = fh * 3 / 2;
            Flags.draw(g, c.nationFlag(), x, py, fw, fh, c.nationColor());
            int tx = x + fw + 6;
            Theme.wrap(g, font, c.nationName(), tx, py + 2, w - fw - 6, 0xFFF0D68A, 3);
            py += fh + 10;
            py = Theme.kv(g, font, "Chef", c.leader(), x, py, w, 0xFFE8E2CC);
            py = Theme.kv(g, font, "Joueurs", String.valueOf(c.players()), x, py, w, 0xFFE8E2CC);
            py = Theme.kv(g, font, "Régime", c.regimeLabel(), x, py, w, 0xFFE8E2CC);
            if (!c.capital().isEmpty()) {
                py = Theme.kv(g, font, "Capitale", c.capital(), x, py, w, 0xFFE8E2CC);
            }
            py += 6;
            Theme.wrap(g, font, "Ce pays est déjà joué. Pour le rejoindre, demandez une invitation "
                    + "à " + c.leader() + " (ou à un ministre) ; elle apparaîtra en haut de cet écran.",
                    x, py, w, 0xFF8F8A74, 6);
            return;
        }
        // en-bannière = le pays en couleurs du régime sélectionné (aperçu dynamique)
        int r = Math.max(0, selectedRegime);
        int fh = compact() ? 34 : 46;
        int fw = fh * 3 / 2;
        Flags.draw(g, c.id() + "_" + REGIME_IDS[r], x, py, fw, fh, c.regimeColors().get(r));
        int tx = x + fw + 6;
        g.drawString(font, Theme.fit(font, c.name(), w - fw - 6), tx, py + 2, 0xFFF0D68A, false);
        if (!c.capital().isEmpty()) {
            g.drawString(font, Theme.fit(font, "Capitale", w - fw - 6), tx, py + 14, 0xFFA9A48C, false);
            g.drawString(font, Theme.fit(font, c.capital(), w - fw - 6), tx, py + 24, 0xFFE8E2CC, false);
        }
        py += fh + 6;
        g.drawString(font, "Régime de départ", x, py + 6, 0xFFA9A48C, false);
        // Computed from top, not py, so the regime name falls under the four buttons placed by
        // initContent.
        int ry = top + fh + 32 + 36 + 6; // sous la rangée de 4 boutons
        ry = Theme.wrap(g, font, c.regimeNames().get(r), x, ry, w, 0xFFF0D68A, 2) + 4;
        // An empty name at index 3 means Empire is unavailable, so the note explains why that
        // button is greyed.
        if (c.regimeNames().get(3).isEmpty()) {
            ry = Theme.wrap(g, font, "Empire grisé : ce pays devient un empire plus tard, en monarchie, "
                            + "avec 30 États conquis hors de ses frontières (onglet Décisions).",
                    x, ry, w, 0xFFA9A48C, 5) + 4;
        }
        // A capital starting with "Le " is contracted: "Le Mans" becomes "au Mans", while other
        // names use "à".
        String info = c.capital().isEmpty()
                ? "Revendiquez votre capitale depuis l'onglet Carte."
                : "Vous apparaîtrez " + (c.capital().startsWith("Le ") ? "au " + c.capital().substring(3)
                : "à " + c.capital()) + " avec un territoire de départ autour de la capitale. "
                + "Le régime pourra changer par les focus.";
        // Lines are 10 px each, and 26 px at the bottom are kept for the found button, which sits
        // 22 px up and is 18 px tall.
        int lines = (contentBottom() - 26 - ry) / 10;
        if (lines > 0) Theme.wrap(g, font, info, x, ry, w, 0xFF8F8A74, lines);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Without a nation the wheel scrolls the country grid by one row per event, whatever the
        // delta's size. Clamping happens at the next render.
        if (!view().hasNation()) {
            countryScroll -= (int) Math.signum(sy);
            return true;
        }
        // Member scrolling applies only when rows were drawn and the pointer is within col3's
        // horizontal span, which is col2 in two-column mode.
        if (!memberRows.isEmpty() && mx >= col3 && mx < col3 + colW) {
            memberScroll -= (int) Math.signum(sy);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets are tried first, so a button overlapping a row takes the click.
        if (super.mouseClicked(mx, my, button)) return true;
        for (int i = 0; i < memberRows.size(); i++) {
            int[] r = memberRows.get(i);
            if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                // Clicking the selected member again clears the selection. The rebuild adds or
                // removes the rank buttons to match.
                selectedMember = memberIds.get(i).equals(selectedMember) ? "" : memberIds.get(i);
                rebuildWidgets();
                return true;
            }
        }
        for (int i = 0; i < countryCells.size(); i++) {
            int[] r = countryCells.get(i);
            if (r[4] == 0 && mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                // Switching to another country resets the regime to -1 so initFoundation applies
                // that country's default.
                if (!countryIds.get(i).equals(selectedCountry)) selectedRegime = -1; // nouveau pays → défaut
                selectedCountry = countryIds.get(i);
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }
}
