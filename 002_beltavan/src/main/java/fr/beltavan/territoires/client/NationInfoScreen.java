/*
 * Draws the nation tab of the client screen. When the player has a nation, it shows an identity
 * and treasury column, a state column and a members column. Below 600 pixels wide it shows two
 * columns, and a tab pair switches the second column between state and members. Without a nation
 * it shows a country grid and a foundation panel instead. initContent builds the buttons from
 * view() and sets memberButtonsY, which renderMembers reads as the lower limit of the member list.
 * Rendering records the member rows and country cells that mouseClicked and mouseScrolled
 * hit-test. Actions go out through send as a command name plus a string argument. Selection
 * changes call rebuildWidgets so the buttons follow the new state.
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

/** Nation du joueur, en colonnes : identité + trésor à gauche, état au milieu,
 *  citoyens à droite (onglets État / Citoyens si l'écran est étroit). */
public class NationInfoScreen extends NationScreenBase {

    /**
     * Labels indexed by rank 0 to 2; every caller clamps the rank into that range before indexing.
     */
    private static final String[] RANKS = {"Citoyen", "Ministre", "Chef"};
    private static boolean showMembers; // statique: conservé d'une ouverture de l'écran à l'autre
    /**
     * UUID of the member clicked in the list, or empty for none; selected() resolves it against
     * the current member list.
     */
    private String selectedMember = "";
    /**
     * Static like showMembers, so the country picked in the foundation grid survives reopening the
     * screen.
     */
    static String selectedCountry = "";

    /**
     * Rectangles of the member rows drawn in the last frame, kept index-aligned with memberIds so
     * mouseClicked can map a hit to a UUID.
     */
    private final List<int[]> memberRows = new ArrayList<>();   // x0,y0,x1,y1
    private final List<String> memberIds = new ArrayList<>();
    /**
     * Index of the first visible member; renderMembers clamps it each frame, so over-scrolling is
     * undone on the next draw.
     */
    private int memberScroll;

    /**
     * Geometry recomputed by layout() from the current width; top is fixed at 50.
     */
    private int top, bottom, colW, col1, col2, col3;
    private boolean three; // écran assez large pour 3 colonnes

    public NationInfoScreen() {
        super("Nation");
    }

    @Override
    public int tab() {
        return 0;
    }

    private void layout() {
        top = 50;
        bottom = contentBottom();
        // At 600 or more, three columns; otherwise col3 equals col2, so state and members share
        // the second column.
        three = width >= 600;
        int cols = three ? 3 : 2;
        int gap = compact() ? 6 : 10;
        // Example at width 800, non-compact: gap 10, colW = (800 - 16 - 20) / 3 = 254, col2 = 8 +
        // 254 + 10 = 272, col3 = 272 + 254 + 10 = 536.
        colW = (width - 16 - gap * (cols - 1)) / cols;
        col1 = 8;
        col2 = col1 + colW + gap;
        col3 = three ? col2 + colW + gap : col2;
    }

    /**
     * In three-column mode both columns show; otherwise exactly one of these two returns true,
     * chosen by showMembers.
     */
    private boolean membersVisible() {
        return three || showMembers;
    }

    private boolean stateVisible() {
        return three || !showMembers;
    }

    @Override
    protected void initContent() {
        // Layout must run first because every widget position below depends on colW and the column
        // x values.
        layout();
        NationViewPayload v = view();
        // A player without a nation only gets the foundation widgets; nothing below applies.
        if (!v.hasNation()) {
            initFoundation(v);
            return;
        }
        if (!three) {
            // Two tabs share col2 with a 2 px gap; the second is right-aligned at col2 + colW -
            // hw. Each click flips the static flag and rebuilds so the tab styles and member
            // buttons follow.
            int hw = (colW - 2) / 2;
            addRenderableWidget(new FlatButton(col2, top, hw, 15, "État",
                    showMembers ? FlatButton.Style.TAB : FlatButton.Style.TAB_SELECTED,
                    () -> { showMembers = false; rebuildWidgets(); }));
            addRenderableWidget(new FlatButton(col2 + colW - hw, top, hw, 15,
                    L.f("Citoyens (%s)", v.members().size()),
                    showMembers ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                    () -> { showMembers = true; rebuildWidgets(); }));
        }
        // boutons de retrait du trésor, juste au-dessus du bloc territoire de col1
        if (v.hasBank() && v.myRank() >= 1) {
            // Withdrawals need a bank and rank 1 or more. Three equal buttons fill colW - 16 with
            // two 4 px gaps, e.g. colW 254 gives (254 - 24) / 3 = 76 px each.
            int bwT = (colW - 16 - 8) / 3;
            // le montant est affiché sur chaque bouton
            int yT = terrTop(v) - 22;
            int[] amounts = {100, 1000, 10000};
            for (int i = 0; i < 3; i++) {
                int a = amounts[i];
                // Amounts of 1000 and up are labelled in thousands, so 10000 shows as "10 k". A
                // button is disabled while the treasury is below its amount, and the amount is
                // sent as a decimal string.
                addRenderableWidget(FlatButton.of(
                        col1 + 8 + i * (bwT + 4), yT, bwT, 16,
                        L.f("Retirer %s", a >= 1000 ? (a / 1000) + " k" : String.valueOf(a)),
                        () -> send("bank_withdraw", String.valueOf(a)))
                        .disabled(v.treasury() < a));
            }
        }
        // Everything below builds the members column, which is hidden when the two-column layout
        // shows the state tab.
        if (!membersVisible()) {
            return;
        }
        // inner spans the column minus 6 px padding on each side; bw is half of it for the paired
        // buttons, which sit 4 px apart.
        int pad = 6, inner = colW - pad * 2, bw = (inner - 4) / 2, bh = 16;
        // Buttons stack upward from the column bottom, each row bh + 4 above the previous one.
        int y = bottom - pad - bh;
        // boutons en bas de la colonne des citoyens, empilés vers le haut
        addRenderableWidget(new FlatButton(col3 + pad, y, inner, bh,
                "Quitter la nation", FlatButton.Style.DANGER, () -> send("leave", "")));
        // memberButtonsY follows the highest button row so renderMembers ends the list just above
        // it.
        memberButtonsY = y;
        // TNT dans le territoire: réglable par les ministres et le chef
        if (v.myRank() >= 1) {
            y -= bh + 4;
            // The label shows the current allowTnt state; the command carries no argument, so the
            // server decides the new value.
            FlatButton tnt = FlatButton.of(col3 + pad, y, inner, bh,
                    v.allowTnt() ? "TNT dans le territoire : autorisée" : "TNT dans le territoire : interdite",
                    () -> send("tnt", ""));
            tnt.describe(L.tr("Autorisée : la TNT qui explose dans votre territoire y casse les blocs (jamais dans les parcelles des citoyens ni chez une autre nation). Interdite : le territoire est protégé. Clic pour changer."));
            addRenderableWidget(tnt);
            memberButtonsY = y;
        }
        NationViewPayload.MemberEntry sel = selected(v);
        // Only the leader (rank 2) manages the selected member, and never another leader. The
        // lower row promotes or demotes and hands over leadership; the row above kicks.
        if (v.myRank() == 2 && sel != null && sel.rank() != 2) {
            y -= bh + 4;
            // Rank 1 is a minister, so the left button demotes; any lower rank gets promotion.
            boolean minister = sel.rank() == 1;
            addRenderableWidget(FlatButton.of(col3 + pad, y, bw,
                    bh, minister ? "Rétrograder" : "Nommer ministre",
                    () -> send(minister ? "demote" : "promote", sel.uuid())));
            addRenderableWidget(FlatButton.of(col3 + pad + bw + 4, y,
                    bw, bh, "Nommer chef", () -> send("leader", sel.uuid())));
            y -= bh + 4;
            addRenderableWidget(new FlatButton(col3 + pad, y, inner, bh,
                    L.f("Exclure %s", sel.name()), FlatButton.Style.DANGER,
                    () -> send("kick", sel.uuid())));
            memberButtonsY = y;
        }
    }

    /**
     * Mirrors the territory placement in renderIdentity: same string, same 8 + 7 + 3 offsets for
     * padding, bar and gap. The withdrawal buttons need this to land directly above that block.
     */
    private int terrTop(NationViewPayload v) {
        int inner = colW - 16;
        // The singular or plural label is chosen from claims: 1 gives " État", 2 or more gives "
        // États".
        String terr = L.f("%s%s · étrangers %s/%s", v.claims(),
                v.claims() > 1 ? " États" : " État", v.foreignStates(), v.cap());
        return bottom - 8 - 7 - 3 - Theme.kvHeight(font, "Territoire", terr, inner);
    }

    /**
     * Linear search by UUID; returns null when nothing is selected or the selected member is no
     * longer in the list.
     */
    private NationViewPayload.MemberEntry selected(NationViewPayload v) {
        for (NationViewPayload.MemberEntry m : v.members()) {
            if (m.uuid().equals(selectedMember)) {
                return m;
            }
        }
        return null;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        NationViewPayload v = view();
        // Recomputed every frame so the columns follow the current width.
        layout();
        if (!v.hasNation()) {
            renderFoundation(g, v, mouseX, mouseY);
            return;
        }
        renderIdentity(g, v);
        // In two-column mode the columns start 18 px lower to clear the 15 px tabs drawn at top.
        int colTop = three ? top : top + 18;
        if (stateVisible()) {
            renderState(g, v, col2, colTop);
        }
        if (membersVisible()) {
            renderMembers(g, v, col3, colTop, mouseX, mouseY);
        }
    }

    /** Colonne identité (gauche, figée): drapeau, nom, lignes-clé, trésor et territoire. */
    private void renderIdentity(GuiGraphics g, NationViewPayload v) {
        int x = col1, w = colW, pad = 8, inner = w - pad * 2;
        Theme.card(g, x, top, w, bottom - top);
        // bandeau plus bas en mode compact
        int bandH = compact() ? 34 : 46;
        // The band colour mixes the nation colour into a dark base at 0.55, then forces full
        // alpha.
        g.fill(x + 1, top + 1, x + w - 1, top + bandH, 0xFF000000 | Theme.mix(v.color(), 0x101214, 0.55f));
        g.fill(x + 1, top + bandH, x + w - 1, top + bandH + 2, 0xFF5A4C26);
        // The flag is 3:2 and 10 px shorter than the band: 46 gives 36 by 54, and compact 34 gives
        // 24 by 36.
        int fh = bandH - 10;
        int fw = fh * 3 / 2;
        Flags.draw(g, v.flag(), x + pad, top + 5, fw, fh, v.color());
        // nom du pays: en police 2x sur la bande si la place suffit, sinon taille normale et coupé
        String big = L.tr(v.countryName()).toUpperCase(Locale.ROOT);
        int tx = x + pad + fw + 8;
        // room is the band width left between the flag and the right padding.
        int room = x + w - pad - tx;
        // The name is drawn at double scale only if twice its width fits in room; otherwise it is
        // drawn at normal size and cut to fit. The -8 and -4 offsets centre each size on the band.
        if (font.width(L.tr(big)) * 2 <= room) {
            // push and pop keep the translate and scale from leaking into later drawing.
            g.pose().pushPose();
            g.pose().translate(tx, top + bandH / 2f - 8, 0);
            g.pose().scale(2f, 2f, 1f);
            g.drawString(font, L.tr(big), 0, 0, 0xFFFFFFFF, true);
            g.pose().popPose();
        } else {
            g.drawString(font, L.tr(Theme.fit(font, big, room)), tx, top + bandH / 2 - 4, 0xFFFFFFFF, true);
        }
        // bas de colonne: territoire et barre des États étrangers (hauteur des lignes mesurée)
        String terr = L.f("%s%s · étrangers %s/%s", v.claims(),
                v.claims() > 1 ? " États" : " État", v.foreignStates(), v.cap());
        // The height is measured rather than fixed, so a wrapped territory value still ends above
        // the bar.
        int terrH = Theme.kvHeight(font, "Territoire", terr, inner);
        int terrY = bottom - 8 - 7 - 3 - terrH;
        Theme.kv(g, font, "Territoire", terr, x + pad, terrY, inner, 0xFFE8E2CC);
        // A cap of 0 draws an empty bar instead of dividing by zero; 3 foreign states out of a cap
        // of 4 fill it to 0.75.
        Theme.bar(g, x + pad, terrY + terrH + 2, inner, 7,
                v.cap() == 0 ? 0 : (double) v.foreignStates() / v.cap(), 0xFF6F8FC0);
        // lignes d'identité, s'arrêtent au-dessus du territoire — l'économie va dans la zone libre
        int y = Theme.wrap(g, font, v.officialName(), x + pad, top + bandH + 8, inner, 0xFFF0D68A, 2) + 5;
        String[][] rows = {
            {"Régime", v.regime()},
            {"Chef", v.leaderName()},
            {"Votre rang", RANKS[Math.max(0, Math.min(2, v.myRank()))]},
            {"Capitale", v.capitalText()},
            {"Note des admins", ClientRatings.line(v.extra() == null ? null : v.extra().self())},
        };
        for (String[] r : rows) {
            // A null value skips its row. The first row that would cross terrY - 4 ends the loop,
            // so all later rows are dropped too.
            if (r[1] == null) {
                continue;
            }
            if (y + Theme.kvHeight(font, r[0], r[1], inner) > terrY - 4) {
                break;
            }
            y = Theme.kv(g, font, r[0], r[1], x + pad, y, inner, 0xFFE8E2CC);
        }
        // trésor de la nation puis votre compte, dans la place restante
        int limit = terrY - (v.hasBank() && v.myRank() >= 1 ? 26 : 4);
        // The whole treasury section is drawn only if more than 40 px remain.
        if (y + 40 < limit) {
            y += 8;
            Theme.title(g, font, "Trésor", x + pad, y);
            // A negative treasury is shown as a minus sign followed by its absolute value, so num0
            // only formats non-negative numbers.
            String bal = L.f("%s pax", v.treasury() < 0 ? "−" + Theme.num0(-v.treasury()) : Theme.num0(v.treasury()));
            // The balance is right-aligned on the title row.
            g.drawString(font, L.tr(bal), x + pad + inner - font.width(L.tr(bal)), y,
                    v.treasury() < 0 ? 0xFFE07A5A : 0xFFF0D68A, false);
            y += 12;
            String rate = L.f("%s%s pax par heure, même hors ligne",
                    v.moneyRate() >= 0 ? "+" : "", Theme.num(v.moneyRate()));
            y = Theme.wrap(g, font, rate, x + pad, y, inner,
                    v.moneyRate() < 0 ? 0xFFE07A5A : 0xFF8F8A74, 2) + 2;
            // détail du solde, ligne par ligne
            for (String line : L.tr(v.moneyDetail()).split("\n")) {
                if (!line.isEmpty() && y + 10 <= limit) {
                    y = Theme.wrap(g, font, line, x + pad, y, inner,
                            line.startsWith("En dette") || line.startsWith("In debt") ? 0xFFE07A5A : 0xFFA9A48C,
                            Math.min(4, (limit - y) / 10)) + 2;
                }
            }
            NationViewPayload.EconomyView eco = v.economy();
            if (y + 10 <= limit) {
                // The line budget is clamped to 1 or 2 from the space left.
                y = Theme.wrap(g, font, L.f("Salaires payés par l'État · surplus du trésor : %s pax/h au plus (onglet Décisions).",
                        eco.payroll()), x + pad, y, inner, 0xFFA9A48C, Math.min(2, Math.max(1, (limit - y) / 10))) + 2;
            }
            // sans banque nationale: indique comment l'obtenir
            if (!v.hasBank() && y + 20 < limit) {
                y = Theme.wrap(g, font, "Banque nationale : focus « Banque nationale » (branche Économie), qui offre aussi 2 distributeurs.",
                        x + pad, y + 2, inner, 0xFF8F8A74, 2) + 2;
            }
            // votre compte personnel
            if (y + 24 < limit) {
                y += 6;
                Theme.title(g, font, "Votre compte", x + pad, y);
                String acc = L.f("%s pax", Theme.num0(eco.account()));
                g.drawString(font, L.tr(acc), x + pad + inner - font.width(L.tr(acc)), y, 0xFFF0D68A, false);
                y += 12;
                Theme.wrap(g, font, L.f("Salaire %s pax par heure de jeu%s. Retraits, dépôts et virements à un Distributeur.",
                        eco.mySalary(), eco.nextPayIn() > 0 ? L.f(" · paie dans %s", Theme.duration(eco.nextPayIn())) : ""),
                        x + pad, y, inner, 0xFF8F8A74, Math.min(2, Math.max(1, (limit - y) / 10)));
            }
        }
    }

    /** Colonne État (milieu): puissance politique, focus en cours, idées. */
    private void renderState(GuiGraphics g, NationViewPayload v, int x, int colTop) {
        int w = colW, pad = 8, inner = w - pad * 2;
        Theme.card(g, x, colTop, w, bottom - colTop);
        int y = colTop + 8;
        Theme.title(g, font, "Puissance politique", x + pad, y);
        // Current power is truncated to an int before the maximum is appended.
        String pp = (int) v.pp() + " / " + v.ppMax();
        // The value goes on the title row, right-aligned, only if the title, an 8 px gap and the
        // value fit within inner; otherwise it takes its own line.
        if (font.width(L.tr("PUISSANCE POLITIQUE")) + 8 + font.width(L.tr(pp)) <= inner) {
            g.drawString(font, L.tr(pp), x + pad + inner - font.width(L.tr(pp)), y, 0xFFF0D68A, false);
            y += 12;
        } else {
            y += 10; // trop large pour tenir à côté du titre: ligne dédiée (évite les collisions)
            g.drawString(font, L.tr(pp), x + pad, y, 0xFFF0D68A, false);
            y += 11;
        }
        // Dividing by at least 1 keeps a zero maximum from breaking the fill ratio.
        Theme.bar(g, x + pad, y, inner, 7, v.pp() / Math.max(1, v.ppMax()), 0xFFC9A64A);
        y += 10;
        // ligne de taux puis détail, ligne par ligne
        y = Theme.wrap(g, font, L.f("+%s par heure, même hors ligne", Theme.num(v.ppRate())),
                x + pad, y, inner, 0xFF8F8A74, 2) + 2;
        // Each detail line wraps to 3 lines at most; lines opening with the cost wording in either
        // language get the muted colour.
        for (String line : L.tr(v.ppDetail()).split("\n")) {
            if (!line.isEmpty()) {
                y = Theme.wrap(g, font, line, x + pad, y, inner,
                        line.startsWith("Coûts") || line.startsWith("Costs") ? 0xFF8F8A74 : 0xFFA9A48C, 3) + 1;
            }
        }
        y += 5;
        Theme.title(g, font, "Focus en cours", x + pad, y);
        y += 12;
        if (v.currentFocus().isEmpty()) {
            y = Theme.wrap(g, font, "Aucun. Choisissez-en un dans l'onglet Focus.",
                    x + pad, y, inner, 0xFFE0A46A, 2) + 6;
        } else {
            // The focus name is found by id; the raw id is shown if no node matches.
            String name = v.focus().stream().filter(f -> f.id().equals(v.currentFocus()))
                    .map(NationViewPayload.FocusNode::name).findFirst().orElse(v.currentFocus());
            g.drawString(font, L.tr(Theme.fit(font, name, inner)), x + pad, y, 0xFFE8E2CC, false);
            // total is at least 1 so progress never divides by zero. Example: start 0, end 1000,
            // now 250 gives left 750 and a bar filled to 1 - 0.75 = 0.25.
            long total = Math.max(1, v.focusEnd() - v.focusStart());
            long left = v.focusEnd() - serverNow();
            Theme.bar(g, x + pad, y + 11, inner, 7, 1 - (double) left / total, 0xFFC9A64A);
            g.drawString(font, L.tr(Theme.fit(font, L.f("Reste %s", Theme.duration(left)), inner)),
                    x + pad, y + 21, 0xFF8F8A74, false);
            y += 36;
        }
        // idées: texte limité à 2 lignes, les suivantes sont résumées en une ligne
        if (y + 22 > bottom) {
            return;
        }
        Theme.title(g, font, L.f("Idées nationales (%s)", v.ideas().size()), x + pad, y);
        y += 12;
        if (v.ideas().isEmpty()) {
            Theme.wrap(g, font, "Les focus terminés ajoutent ici des idées et des déblocages.",
                    x + pad, y, inner, 0xFF8F8A74, Math.max(1, (bottom - 6 - y) / 10));
            return;
        }
        int shown = 0;
        for (NationViewPayload.IdeaEntry idea : v.ideas()) {
            // Space for one idea: a 10 px name row, its text wrapped to 2 lines at most, and 3 px.
            int need = 10 + Theme.wrapHeight(font, idea.text(), inner - 4, 2) + 3;
            // When an idea would cross bottom - 14, a summary replaces the rest unless only the
            // last idea remains, which is drawn anyway. Example: 5 ideas, 2 drawn, the third does
            // not fit, so "+ 3 autre(s)" is shown.
            if (y + need > bottom - 14 && shown < v.ideas().size() - 1) {
                g.drawString(font, L.f("+ %s autre(s) · détail dans l'onglet Focus",
                        v.ideas().size() - shown), x + pad, y, 0xFF8F8A74, false);
                break;
            }
            g.drawString(font, L.tr(Theme.fit(font, idea.name(), inner)), x + pad, y, 0xFFE8E2CC, false);
            y = Theme.wrap(g, font, idea.text(), x + pad + 4, y + 10,
                    inner - 4, 0xFFA6C98A, 2) + 3;
            shown++;
        }
    }

    /**
     * Set by initContent; renderMembers depends on it, so widgets must be built before the first
     * members render.
     */
    private int memberButtonsY;

    /** Colonne citoyens (droite): liste scrollable + gestion de rang. */
    private void renderMembers(GuiGraphics g, NationViewPayload v, int x, int colTop, int mouseX, int mouseY) {
        int w = colW, pad = 8, inner = w - pad * 2;
        Theme.card(g, x, colTop, w, bottom - colTop);
        int y = colTop + 8;
        // Only the three-column layout draws a title here; in two-column mode the tab label
        // already shows the count.
        if (three) {
            Theme.title(g, font, L.f("Citoyens (%s)", v.members().size()), x + pad, y);
            y += 14;
        }
        // Both lists are rebuilt every frame, so hit-testing always matches what was last drawn.
        memberRows.clear();
        memberIds.clear();
        // The leader gets instructions until someone is selected, then no hint; other ranks always
        // see who manages ranks.
        String hint = v.myRank() == 2 ? (selected(v) == null ? "Cliquez sur un membre pour gérer son rang." : "")
                : "Seul le chef gère les rangs.";
        int hintH = hint.isEmpty() ? 0 : Theme.wrapHeight(font, hint, inner, 2) + 4;
        // The list ends 4 px above the hint, which sits directly above the buttons.
        int listEnd = memberButtonsY - 4 - hintH;
        int rowH = 13;
        // At least one row is shown even if space is negative. Example: y 80 and listEnd 210 give
        // 130 / 13 = 10 rows.
        int visible = Math.max(1, (listEnd - y) / rowH);
        // With 25 members and 10 visible, scroll stays within 0 to 15; with fewer members than
        // rows, the negative bound collapses to 0.
        memberScroll = Math.max(0, Math.min(memberScroll, v.members().size() - visible));
        for (int i = memberScroll; i < v.members().size() && i < memberScroll + visible; i++) {
            NationViewPayload.MemberEntry m = v.members().get(i);
            boolean sel = m.uuid().equals(selectedMember);
            boolean hover = Theme.in(mouseX, mouseY, x + 3, y - 2, w - 6, rowH);
            if (sel) {
                g.fill(x + 3, y - 2, x + w - 3, y + rowH - 2, 0xFF2C2A20);
            } else if (hover) {
                g.fill(x + 3, y - 2, x + w - 3, y + rowH - 2, 0xFF23272A);
            }
            // pastille en ligne: vert = connecté
            g.fill(x + pad, y + 2, x + pad + 5, y + 7, m.online() ? 0xFF6FDC6F : 0xFF4A4A4A);
            String r = RANKS[Math.max(0, Math.min(2, m.rank()))];
            // largeur du rang: le nom est coupé pour lui laisser la place
            int rw = font.width(L.tr(r));
            // The name is cut to leave 10 px for the status dot, the rank width, and a 6 px gap.
            g.drawString(font, L.tr(Theme.fit(font, m.name(), inner - 10 - rw - 6)),
                    x + pad + 10, y, 0xFFE8E2CC, false);
            // The rank is right-aligned and coloured by rank.
            g.drawString(font, L.tr(r), x + pad + inner - rw, y,
                    m.rank() == 2 ? 0xFFF0D68A : m.rank() == 1 ? 0xFF7FA6E0 : 0xFFA9A48C, false);
            // The recorded rectangle matches the highlight, so clicks and hovers agree.
            memberRows.add(new int[]{x + 3, y - 2, x + w - 3, y + rowH - 2});
            memberIds.add(m.uuid());
            y += rowH;
        }
        // A 1-based range is shown when rows overflow. Example: scroll 15, 10 visible, 25 members
        // gives "16–25 / 25".
        if (v.members().size() > visible) {
            g.drawString(font, L.f("%s–%s / %s  (molette)", memberScroll + 1,
                    Math.min(v.members().size(), memberScroll + visible), v.members().size()),
                    x + pad, listEnd - 10, 0xFF8F8A74, false);
        }
        if (!hint.isEmpty()) {
            Theme.wrap(g, font, hint, x + pad, memberButtonsY - hintH, inner, 0xFF8F8A74, 2);
        }
    }

    /** Fondation: choisir un pays libre, son régime et sa capitale, fonder. */
    private static final String[] REGIMES = {"Démocratie", "Communisme", "Monarchie", "Empire"};
    /**
     * Index-aligned with REGIMES; the id goes into the create command and into the flag key.
     */
    private static final String[] REGIME_IDS = {"democratie", "communisme", "monarchie", "empire"};
    /**
     * -1 means no choice yet; initFoundation replaces it with the country's default.
     */
    static int selectedRegime = -1;
    private int countryScroll;
    /**
     * Cell rectangles plus a fifth flag value, index-aligned with countryIds; mouseClicked only
     * accepts cells whose flag is 0.
     */
    private final List<int[]> countryCells = new ArrayList<>();
    private final List<String> countryIds = new ArrayList<>();

    private int foundTop() {
        // Content moves down 20 px when the invite banner is shown.
        return view() != null && !view().invites().isEmpty() ? 48 : 28;
    }

    private int panelW() {
        return compact() ? 168 : 220;
    }

    private NationViewPayload.CountryChoice chosen(NationViewPayload v) {
        // Returns null when nothing is selected or the selected id is not among the current
        // choices.
        return v.choices().stream().filter(x -> x.id().equals(selectedCountry)).findFirst().orElse(null);
    }

    private void initFoundation(NationViewPayload v) {
        int bottomY = contentBottom();
        // Only the first invite gets a join button.
        if (!v.invites().isEmpty()) {
            NationViewPayload.InviteEntry inv = v.invites().get(0);
            int iw = Math.min(110, width / 4);
            addRenderableWidget(new FlatButton(width - 8 - iw, 26, iw, 16,
                    "Rejoindre", FlatButton.Style.PRIMARY, () -> send("join", inv.countryId())));
        }
        NationViewPayload.CountryChoice c = chosen(v);
        int pw = panelW();
        int px = width - 8 - pw;
        // Regime buttons exist only for a free country.
        if (c != null && !c.taken()) {
            // Falls back to the country's default when nothing is picked or the picked regime has
            // an empty name, meaning it is unavailable for this country.
            if (selectedRegime < 0 || c.regimeNames().get(selectedRegime).isEmpty()) {
                selectedRegime = c.defaultRegime();
            }
            int bw = (pw - 16 - 4) / 2;
            // Placed under the panel flag (34 or 46 px) plus 32, which renderFoundation repeats
            // when it places the regime text.
            int by = foundTop() + (compact() ? 34 : 46) + 32;
            for (int i = 0; i < 4; i++) {
                final int r = i;
                // A 2 by 2 grid: column i % 2, row i / 2, rows 18 px apart; a regime with an empty
                // name is disabled.
                addRenderableWidget(new FlatButton(px + 8 + (i % 2) * (bw + 4), by + (i / 2) * 18, bw, 16,
                        REGIMES[i], selectedRegime == i ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                        () -> { selectedRegime = r; rebuildWidgets(); })
                        .disabled(c.regimeNames().get(i).isEmpty()));
            }
        }
        String label = c == null ? "Choisissez un pays" : c.taken() ? L.f("Demandez une invitation à %s", c.leader())
                : L.f("Fonder : %s", c.name());
        // Sends "countryId|regimeId"; Math.max maps an unset -1 to the first id. Disabled with no
        // country or a taken one.
        addRenderableWidget(new FlatButton(px + 8, bottomY - 22, pw - 16, 18, label, FlatButton.Style.PRIMARY,
                () -> send("create", selectedCountry + "|" + REGIME_IDS[Math.max(0, selectedRegime)]))
                .disabled(c == null || c.taken()));
    }

    private void renderFoundation(GuiGraphics g, NationViewPayload v, int mouseX, int mouseY) {
        int y = 28;
        if (!v.invites().isEmpty()) {
            NationViewPayload.InviteEntry inv = v.invites().get(0);
            int iw = Math.min(110, width / 4);
            // The invite banner covers y 24 to 44, which is why y jumps to 48 below.
            g.fill(0, 24, width, 44, 0xFF2C2A20);
            Flags.draw(g, inv.flag(), 8, 28, 18, 12, inv.color());
            g.drawString(font, L.tr(Theme.fit(font, L.f("Invitation : %s", inv.name()), width - 50 - iw)),
                    32, 30, 0xFFF0D68A, false);
            y = 48;
        }
        // grille des pays à gauche, panneau du pays sélectionné à droite
        int pw = panelW();
        int px = width - 8 - pw;
        // The grid runs from the left margin to 6 px before the panel.
        int gridW = px - 6 - 8;
        g.drawString(font, L.tr("Fonder une nation"), 8, y, 0xFFF0D68A, false);
        g.drawString(font, L.tr(Theme.fit(font, "Choisissez un pays libre et son régime. Vous apparaîtrez à sa capitale.", gridW)),
                8, y + 11, 0xFFA9A48C, false);
        y += 24;
        // Roughly 104 px per cell, clamped to 1 to 4 columns. Example: gridW 500 gives 4 columns,
        // cw = (500 - 12) / 4 = 122.
        int cols = Math.max(1, Math.min(4, gridW / 104));
        int gap = 4;
        int cw = (gridW - (cols - 1) * gap) / cols;
        int ch = compact() ? 22 : 28;
        int maxY = contentBottom() - 12;
        int visibleRows = Math.max(1, (maxY - y) / (ch + gap));
        // Ceiling division: 9 choices in 4 columns gives 3 rows.
        int totalRows = (v.choices().size() + cols - 1) / cols;
        // Scrolling is counted in rows; it is clamped so the last page stays full and never goes
        // negative.
        countryScroll = Math.max(0, Math.min(countryScroll, totalRows - visibleRows));
        countryCells.clear();
        countryIds.clear();
        // Starts at the first item of the top visible row and stops at the first row past the
        // visible ones.
        for (int i = countryScroll * cols; i < v.choices().size(); i++) {
            int row = i / cols - countryScroll;
            if (row >= visibleRows) {
                break;
            }
            NationViewPayload.CountryChoice c = v.choices().get(i);
            int x = 8 + (i % cols) * (cw + gap);
            int cy = y + row * (ch + gap);
            boolean sel = c.id().equals(selectedCountry);
            boolean hover = Theme.in(mouseX, mouseY, x, cy, cw, ch);
            // sélection et survol: couleur de la bordure
            g.fill(x, cy, x + cw, cy + ch, sel ? 0xFFC9A64A : hover ? 0xFF8A7234 : 0xFF4A4128);
            g.fill(x + 1, cy + 1, x + cw - 1, cy + ch - 1,
                    c.taken() ? 0xFF16181A : sel ? 0xFF2C2A20 : 0xFF1F2326);
            // pays pris: drapeau de la nation; pays libre: drapeau du pays
            int fh = ch - 10;
            int fw = fh * 3 / 2;
            if (c.taken()) {
                Flags.draw(g, c.nationFlag(), x + 5, cy + 5, fw, fh, c.nationColor());
            } else {
                Flags.draw(g, c.flag(), x + 5, cy + 5, fw, fh, c.color());
            }
            int tx = x + 5 + fw + 5;
            g.drawString(font, L.tr(Theme.fit(font, c.name(), x + cw - 4 - tx)),
                    tx, cy + ch / 2 - 9, c.taken() ? 0xFFA9A48C : 0xFFE8E2CC, false);
            String sub = c.taken()
                    ? c.players() + (c.players() > 1 ? " joueurs · " : " joueur · ") + c.regimeLabel()
                    : "libre";
            g.drawString(font, L.tr(Theme.fit(font, sub, x + cw - 4 - tx)),
                    tx, cy + ch / 2 + 1, c.taken() ? 0xFFE0A46A : 0xFFA6C98A, false);
            // The fifth value is always 0 here, so every drawn cell is clickable.
            countryCells.add(new int[]{x, cy, x + cw, cy + ch, 0});
            countryIds.add(c.id());
        }
        // Shows the scroll position out of totalRows - visibleRows + 1 possible positions.
        if (totalRows > visibleRows) {
            g.drawString(font, L.tr(Theme.fit(font, L.f("Molette : %s pays (%s/%s)",
                    v.choices().size(), countryScroll + 1, totalRows - visibleRows + 1), gridW)),
                    8, maxY + 2, 0xFF8F8A74, false);
        }

        // panneau du pays sélectionné
        int top = foundTop();
        Theme.card(g, px, top, pw, contentBottom() - top);
        NationViewPayload.CountryChoice c = chosen(v);
        int x = px + 8, w = pw - 16, py = top + 8;
        if (c == null) {
            Theme.wrap(g, font, "Cliquez sur un pays pour voir ses régimes et sa capitale.", x, py, w, 0xFF8F8A74, 0);
            return;
        }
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
            Theme.wrap(g, font, L.f("Ce pays est déjà joué. Pour le rejoindre, demandez une invitation à %s "
                    + "(ou à un ministre) ; elle apparaîtra en haut de cet écran.", c.leader()), x, py, w, 0xFF8F8A74, 6);
            return;
        }
        // pays libre: drapeau du régime sélectionné + capitale, puis texte explicatif
        int r = Math.max(0, selectedRegime);
        int fh = compact() ? 34 : 46;
        int fw = fh * 3 / 2;
        // The flag key joins the country id and the regime id, and the colour comes from
        // regimeColors at the same index.
        Flags.draw(g, c.id() + "_" + REGIME_IDS[r], x, py, fw, fh, c.regimeColors().get(r));
        int tx = x + fw + 6;
        g.drawString(font, L.tr(Theme.fit(font, c.name(), w - fw - 6)),
                tx, py + 2, 0xFFF0D68A, false);
        if (!c.capital().isEmpty()) {
            g.drawString(font, L.tr(Theme.fit(font, "Capitale", w - fw - 6)),
                    tx, py + 14, 0xFFA9A48C, false);
            g.drawString(font, L.tr(Theme.fit(font, c.capital(), w - fw - 6)),
                    tx, py + 24, 0xFFE8E2CC, false);
        }
        py += fh + 6; // sous le drapeau
        g.drawString(font, L.tr("Régime de départ"), x, py + 6, 0xFFA9A48C, false);
        // Fixed from the panel top so the text lands below the regime buttons: the same top + fh +
        // 32 as in initFoundation, plus two 18 px button rows and a 6 px gap.
        int ry = top + fh + 32 + 36 + 6; // après le bloc boutons (grille 2x2)
        ry = Theme.wrap(g, font, c.regimeNames().get(r), x, ry, w, 0xFFF0D68A, 2) + 4;
        // A capital starting with "Le " uses the contracted "au": "Le Havre" becomes "au Havre".
        String info = c.capital().isEmpty()
                ? "Revendiquez votre capitale depuis l'onglet Carte."
                : L.f("Vous apparaîtrez %s avec un territoire de départ autour de la capitale. "
                        + "Le régime pourra changer par les focus.",
                        c.capital().startsWith("Le ") ? L.f("au %s", c.capital().substring(3))
                                : "à " + c.capital());
        // start "-" means every state is taken; any other non-empty value names the free state
        // used instead of the capital.
        boolean startWarn = !c.start().isEmpty();
        if (c.start().equals("-")) {
            info = "Tous les États de ce pays sont déjà pris : fondation impossible pour l'instant.";
        } else if (startWarn) {
            info = L.f("%s est déjà prise : vous partirez de %s, un autre État libre du pays.",
                    c.capital(), c.start());
        }
        // textes affichés à la suite, chacun avec sa couleur, tant qu'il reste de la place
        List<Object[]> texts = new ArrayList<>();
        if (startWarn) {
            texts.add(new Object[]{info, 0xFFE0A46A});
        }
        if (!c.note().isEmpty()) {
            texts.add(new Object[]{c.note(), 0xFFF0D68A});
        }
        // When the Empire regime has no name, it cannot be chosen at founding, so the text
        // explains how to reach it; a shorter version is used when a note is already shown.
        if (c.regimeNames().get(3).isEmpty()) {
            texts.add(new Object[]{c.note().isEmpty()
                    ? "Pour devenir un EMPIRE, il faut être en MONARCHIE : fondez en monarchie "
                    + "(ou passez-y plus tard par le focus de restauration), conquérez assez "
                    + "d'États hors de vos frontières, puis proclamez l'Empire (onglet Décisions). "
                    + "Le communisme vient par le focus « Révolution », définitif : plus jamais de "
                    + "monarchie ni d'empire ensuite."
                    : "Empire : seulement depuis la monarchie, avec assez d'États conquis "
                    + "(onglet Décisions). Communisme : focus « Révolution » (définitif).", 0xFFA9A48C});
        }
        if (!startWarn) { // sinon déjà affiché en tête
            texts.add(new Object[]{info, 0xFF8F8A74});
        }
        for (Object[] t : texts) {
            // The line budget is recomputed for each text, against 26 px above the content bottom
            // where the found button sits; once no line fits, the remaining texts are skipped.
            int lines = (contentBottom() - 26 - ry) / 10;
            if (lines <= 0) {
                break;
            }
            ry = Theme.wrap(g, font, (String) t[0], x, ry, w, (int) t[1], lines) + 4;
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Without a nation the wheel scrolls the country grid one row per notch wherever the
        // pointer is; renderFoundation clamps the result.
        if (!view().hasNation()) {
            countryScroll -= (int) Math.signum(sy);
            return true;
        }
        // The member list scrolls only when rows were drawn and the pointer is within the members
        // column horizontally.
        if (!memberRows.isEmpty() && mx >= col3 && mx < col3 + colW) {
            memberScroll -= (int) Math.signum(sy);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so buttons overlapping a row take priority.
        if (super.mouseClicked(mx, my, button)) {
            return true;
        }
        for (int i = 0; i < memberRows.size(); i++) {
            int[] r = memberRows.get(i);
            if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                // Clicking the selected member clears the selection; the rebuild adds or removes
                // the leader's management buttons.
                selectedMember = memberIds.get(i).equals(selectedMember) ? "" : memberIds.get(i);
                rebuildWidgets();
                return true;
            }
        }
        for (int i = 0; i < countryCells.size(); i++) {
            int[] r = countryCells.get(i);
            if (r[4] == 0 && mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                // Switching country resets the regime so initFoundation picks the new country's
                // default.
                if (!countryIds.get(i).equals(selectedCountry)) {
                    selectedRegime = -1; // propose le régime du nouveau pays
                }
                selectedCountry = countryIds.get(i);
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }
}
