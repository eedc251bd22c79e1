/*
 * Draws the diplomacy tab: a scrollable list of the other nations on the left, and a card for the
 * selected nation on the right showing its facts, any pending proposal, action buttons and an info
 * note. layout() computes the shared geometry: the list width, the card position, where the facts
 * end and how tall the proposal box is. Both initContent, which places the buttons, and
 * renderContent, which draws the text, call it, so the two stay aligned. renderContent records
 * each visible row's rectangle and id, and mouseClicked reads them to change the selection and
 * rebuild the widgets. Each action button sends a command name together with the other nation's
 * uuid.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.Flags;
import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Diplomatie : liste des autres nations a gauche, fiche de la nation choisie
 * a droite avec la proposition en cours et les actions du chef. Une alliance
 * se conclut en jeu sur un traite a signer ; le pacte s'accepte depuis cet
 * ecran. Le chef peut aussi declarer rival, proposer la paix, ou decreter un
 * embargo.
 */
public class DiplomacyScreen extends NationScreenBase {

    /**
     * Relation codes are used as indexes into REL, REL_SHORT and REL_COLOR. Those arrays also have
     * a seventh entry, "Paix" at index 6, which has no named constant here.
     */
    private static final int NEUTRE = 0, ALLIANCE = 1, PACTE = 2, RIVAL = 3, HOSTILE = 4, GUERRE = 5;
    private static final String[] REL = {"Neutre", "Alliance", "Pacte de non-agression",
            "Rival", "Hostile envers vous", "En guerre", "Paix"};
    private static final String[] REL_SHORT = {"Neutre", "Alliance", "Pacte", "Rival", "Hostile", "Guerre", "Paix"};
    private static final int[] REL_COLOR = {0xFFA9A48C, 0xFF7FA6E0, 0xFFA6C98A, 0xFFE0A46A, 0xFFE07A5A, 0xFFFF5A3A, 0xFFA6C98A};
    /**
     * Indexed by the incoming()/outgoing() codes: 1 is an alliance, 2 a pact and 3 peace. Index 0
     * is never shown, because every caller first checks that the code is non-zero.
     */
    private static final String[] PROPOSAL = {"", "une alliance", "un pacte de non-agression", "la paix"};

    /**
     * Holds the uuid of the chosen nation. It is static, so it is shared by every instance of this
     * screen. When it matches no entry, initContent falls back to the first nation.
     */
    static String selected = "";
    /**
     * Hit rectangles {x1, y1, x2, y2} of the rows drawn in the last frame. They are parallel to
     * rowIds, index for index.
     */
    private final List<int[]> rows = new ArrayList<>();
    private final List<String> rowIds = new ArrayList<>();
    private int scroll;
    /**
     * Geometry written by layout() and initContent. buttonsTop is the y where the action buttons
     * start, and renderContent uses it to cap the info text.
     */
    private int top, bottom, listW, px, pw, pad = 8, infoEnd, proposalY, proposalH, buttonsTop;

    public DiplomacyScreen() { super("Diplomatie"); }

    @Override public int tab() { return 2; }

    /**
     * Linear search by uuid. It returns null when the list is empty or the selected nation is no
     * longer in the view.
     */
    private NationViewPayload.DiploEntry sel() {
        for (NationViewPayload.DiploEntry d : view().diplomacy())
            if (d.uuid().equals(selected)) return d;
        return null;
    }

    /**
     * Example: width 422 gives listW = max(150, 400*2/5) = 160, px = 174 and pw = 240. With no
     * selection it returns before updating infoEnd, proposalY or proposalH, so those keep their
     * old values.
     */
    private void layout() {
        top = 50; bottom = contentBottom();
        listW = Math.max(150, (width - 22) * 2 / 5);
        px = 8 + listW + 6;
        pw = width - px - 8;
        NationViewPayload.DiploEntry d = sel();
        if (d == null) return;
        int inner = pw - pad * 2;
        int fh = compact() ? 16 : 22;
        // This must mirror renderContent: the header is the taller of the flag and the name
        // wrapped beside it (up to two lines), followed by a 5 px gap.
        int y = top + pad + Math.max(fh, Theme.wrapHeight(font, d.name(), inner - fh * 3 / 2 - 6, 2)) + 5;
        for (String[] r : facts(d)) y += Theme.kvHeight(font, r[0], r[1], inner);
        infoEnd = y + 2;
        proposalY = infoEnd + 2;
        proposalH = 0;
        // An incoming proposal needs inset text (inner - 8), 6 px of padding and 20 px for the
        // button row. An outgoing one reserves 20 px only for an alliance, which gets the reprint
        // button.
        if (d.incoming() != 0)
            proposalH = Theme.wrapHeight(font, proposalText(d), inner - 8, 4) + 6 + 20;
        else if (d.outgoing() != 0)
            proposalH = Theme.wrapHeight(font, proposalText(d), inner, 4) + 4 + (d.outgoing() == 1 ? 20 : 0);
    }

    /**
     * The order matters: renderContent colours index 4 (relation) and index 5 (trade) specially.
     */
    private String[][] facts(NationViewPayload.DiploEntry d) {
        return new String[][]{
                {"Régime", d.regime()},
                {"Chef", d.leader()},
                {"Citoyens", String.valueOf(d.members())},
                {"Territoire", d.claims() + " État" + (d.claims() > 1 ? "s" : "")},
                {"Relation", d.relation() == GUERRE && d.warStartsIn() > 0
                        ? "Guerre déclarée : combats dans " + Theme.duration(d.warStartsIn())
                        : REL[d.relation()]},
                {"Commerce", d.embargoOut() ? "Embargo décrété" : d.embargoIn() ? "Embargo contre vous" : "Ouvert"},
        };
    }

    /**
     * Alliance proposals get their own wording because they are concluded on an in-game treaty.
     * Otherwise an incoming proposal takes priority over an outgoing one.
     */
    private static String proposalText(NationViewPayload.DiploEntry d) {
        if (d.incoming() == 1) return d.name() + " vous propose une alliance. Elle se conclut en signant le traité en jeu : chef ou ministre de chaque pays, clic droit sur le document.";
        if (d.outgoing() == 1) return "Alliance proposée : signez le traité (clic droit) et remettez-le au chef ou à un ministre de " + d.name() + ".";
        return d.incoming() != 0 ? d.name() + " vous propose " + PROPOSAL[d.incoming()] + "."
                : "Vous avez proposé " + PROPOSAL[d.outgoing()] + ". En attente de réponse.";
    }

    @Override
    protected void initContent() {
        NationViewPayload v = view();
        if (sel() == null && !v.diplomacy().isEmpty()) selected = v.diplomacy().get(0).uuid();
        layout();
        NationViewPayload.DiploEntry d = sel();
        // With no buttons the info text may use the whole remaining height down to the card
        // bottom.
        buttonsTop = bottom;
        if (d == null) return;
        // Only rank 2 gets action buttons. renderContent prefixes the info note for every other
        // rank.
        if (v.myRank() != 2) return;
        int x = px + pad, inner = pw - pad * 2, bh = 16;
        String id = d.uuid();
        if (d.incoming() != 0) {
            // The box text is inset by 4 on each side, leaving a 4 px gap between the two buttons.
            // Example: inner 224 gives half = (224 - 12) / 2 = 106.
            int half = (inner - 8 - 4) / 2;
            // The bottom 20 px of the box are reserved by layout() for this row.
            int by = proposalY + proposalH - 20;
            if (d.incoming() == 1)
                addRenderableWidget(new FlatButton(x + 4, by, half, bh, "Imprimer le traité",
                        FlatButton.Style.PRIMARY, () -> send("diplo_treaty", id)));
            else
                addRenderableWidget(new FlatButton(x + 4, by, half, bh, "Accepter",
                        FlatButton.Style.PRIMARY, () -> send("diplo_accept", id)));
            addRenderableWidget(new FlatButton(x + 4 + half + 4, by, half, bh, "Refuser",
                    FlatButton.Style.DANGER, () -> send("diplo_decline", id)));
        }
        if (d.outgoing() == 1)
            addRenderableWidget(FlatButton.of(x, proposalY + proposalH - 18, Math.min(inner, 160), bh,
                    "Réimprimer le traité", () -> send("diplo_treaty", id)));

        // Boutons d'action selon la relation, places en bas du panneau et
        // regroupes en 2 colonnes si la place manque.
        boolean pending = d.incoming() != 0 || d.outgoing() != 0;
        // Buttons are built at position 0,0 with width 0, then placed below once their count is
        // known.
        java.util.List<FlatButton> buttons = new java.util.ArrayList<>();
        switch (d.relation()) {
            // A neutral nation can be offered an alliance or a pact. A hostile one can only be
            // declared rival in return.
            case NEUTRE, HOSTILE -> {
                if (d.relation() == NEUTRE) {
                    buttons.add(new FlatButton(0, 0, 0, bh,
                            (compact() ? "Alliance (" : "Proposer une alliance (") + v.allianceCost() + " PP)",
                            FlatButton.Style.PRIMARY, () -> send("diplo_alliance", id))
                            .disabled(pending || v.pp() < v.allianceCost()));
                    buttons.add(FlatButton.of(0, 0, 0,
                            bh, (compact() ? "Pacte (" : "Proposer un pacte (") + v.pactCost() + " PP)", () -> send("diplo_pact", id))
                            .disabled(pending || v.pp() < v.pactCost()));
                }
                buttons.add(new FlatButton(0, 0, 0, bh,
                        d.relation() == HOSTILE ? "Déclarer rival en retour" : "Déclarer rival",
                        FlatButton.Style.DANGER, () -> send("diplo_rival", id)));
            }
            case ALLIANCE -> buttons.add(new FlatButton(0, 0, 0, bh, "Rompre l'alliance",
                    FlatButton.Style.DANGER, () -> send("diplo_break", id)));
            case PACTE -> {
                buttons.add(new FlatButton(0, 0, 0, bh,
                        (compact() ? "Alliance (" : "Proposer une alliance (") + v.allianceCost() + " PP)",
                        FlatButton.Style.PRIMARY, () -> send("diplo_alliance", id))
                        .disabled(pending || v.pp() < v.allianceCost()));
                buttons.add(FlatButton.of(0, 0, 0, bh, "Rompre le pacte", () -> send("diplo_break", id)));
                buttons.add(new FlatButton(0, 0, 0, bh, "Déclarer rival",
                        FlatButton.Style.DANGER, () -> send("diplo_rival", id)));
            }
            case RIVAL -> {
                // Rivale : on peut lui déclarer la guerre ; un coût négatif
                // signifie que la guerre n'est pas encore disponible.
                if (d.warCost() < 0)
                    buttons.add(FlatButton.of(0, 0, 0, bh, "Déclarer la guerre (arrive bientôt)", () -> {}).disabled(true));
                else
                    buttons.add(new FlatButton(0, 0, 0, bh, "Déclarer la guerre (" + d.warCost() + " PP)",
                            FlatButton.Style.DANGER, () -> send("diplo_war", id))
                            .disabled(pending || v.pp() < d.warCost()));
                buttons.add(FlatButton.of(0, 0, 0, bh, "Revenir à la neutralité", () -> send("diplo_neutral", id)));
            }
            case GUERRE -> buttons.add(new FlatButton(0, 0, 0, bh, "Proposer la paix",
                    FlatButton.Style.PRIMARY, () -> send("diplo_peace", id))
                    .disabled(d.outgoing() == 3));
            default -> {}
        }
        if (!d.cessions().isEmpty()) {
            // Counts cession rows whose first column is "2". That count sets the label and whether
            // the button is styled PRIMARY.
            long offers = d.cessionRows().stream().filter(r -> r[0].equals("2")).count();
            buttons.add(new FlatButton(0, 0, 0, bh,
                    offers > 0 ? "Rachat d'États (" + offers + " offre" + (offers > 1 ? "s" : "") + ")" : "Rachat d'États…",
                    offers > 0 ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL,
                    () -> minecraft.setScreen(new CessionScreen(id))));
        }
        buttons.add(new FlatButton(0, 0, 0, bh,
                d.embargoOut() ? "Lever l'embargo" : "Décréter un embargo",
                d.embargoOut() ? FlatButton.Style.NORMAL : FlatButton.Style.DANGER,
                () -> send("embargo", id)));

        // The free space runs from 4 px below the proposal box to pad above the card bottom. Each
        // row costs bh + 3 = 19 px. Example: 5 buttons need 95 px; with free = 80 the layout
        // switches to two columns of 3 rows.
        int free = bottom - pad - (proposalY + proposalH + 4);
        boolean twoCols = buttons.size() * (bh + 3) > free;
        int rowsNeeded = twoCols ? (buttons.size() + 1) / 2 : buttons.size();
        // The buttons are anchored to the bottom of the card. The +3 removes the gap after the
        // last row, e.g. y = bottom - 8 - 57 + 3 for 3 rows.
        int y = bottom - pad - rowsNeeded * (bh + 3) + 3;
        buttonsTop = y;
        int half = (inner - 4) / 2;
        for (int i = 0; i < buttons.size(); i++) {
            FlatButton b = buttons.get(i);
            if (twoCols) {
                b.setX(x + (i % 2) * (half + 4));
                b.setY(y + (i / 2) * (bh + 3));
                // With an odd count in two columns, the last button sits alone in column 0 and
                // spans the full width.
                b.setWidth(i == buttons.size() - 1 && i % 2 == 0 ? inner : half);
            } else {
                b.setX(x);
                b.setY(y + i * (bh + 3));
                b.setWidth(inner);
            }
            addRenderableWidget(b);
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        NationViewPayload v = view();
        // Recomputed every frame from the current view, so the drawn text matches the geometry
        // initContent used.
        layout();

        Theme.card(g, 8, top, listW, bottom - top);
        int y = top + 8;
        Theme.title(g, font, "Nations (" + v.diplomacy().size() + ")", 8 + pad, y);
        y += 13;
        // Cleared every frame, so only the rows drawn now are clickable.
        rows.clear(); rowIds.clear();
        if (v.diplomacy().isEmpty())
            Theme.wrap(g, font, "Aucune autre nation pour l'instant. Elles apparaîtront ici dès leur fondation.",
                    8 + pad, y, listW - pad * 2, 0xFF8F8A74, 0);
        int rowH = 24;
        // At least one row is always counted as visible. scroll is clamped to [0, size - visible];
        // e.g. 10 nations with 6 visible allow scroll 0 to 4. When size < visible, the min is
        // negative and the max restores 0.
        int visible = Math.max(1, (bottom - 4 - y) / rowH);
        scroll = Math.max(0, Math.min(scroll, v.diplomacy().size() - visible));
        for (int i = scroll; i < v.diplomacy().size() && i < scroll + visible; i++) {
            NationViewPayload.DiploEntry d = v.diplomacy().get(i);
            boolean isSel = d.uuid().equals(selected);
            boolean hover = Theme.in(mouseX, mouseY, 10, y, listW - 4, rowH - 2);
            if (isSel) {
                g.fill(10, y, 8 + listW - 2, y + rowH - 2, 0xFF2C2A20);
                g.fill(10, y, 12, y + rowH - 2, 0xFFC9A64A);
            } else if (hover) g.fill(10, y, 8 + listW - 2, y + rowH - 2, 0xFF23272A);
            Flags.draw(g, d.flag(), 16, y + 4, 21, 14, d.color());
            boolean ces = d.cessionRows().stream().anyMatch(r -> r[0].equals("2"));
            // Label priority: incoming proposal, then cession offer, then outgoing proposal, then
            // the relation.
            String rel = d.incoming() != 0 ? "Proposition !" : ces ? "Offre de rachat"
                    : d.outgoing() != 0 ? "En attente" : REL_SHORT[d.relation()];
            // An embargo in either direction replaces every label except an incoming proposal.
            if (d.embargoOut() || d.embargoIn()) rel = d.incoming() != 0 ? rel : "Embargo";
            int relColor = d.incoming() != 0 || ces ? 0xFFF0D68A
                    : d.outgoing() != 0 ? 0xFFE0A46A
                    : d.embargoOut() || d.embargoIn() ? 0xFFE07A5A : REL_COLOR[d.relation()];
            // room is the width from the text start to the card's inner right edge. The name is
            // fitted into room minus the relation label's width and a 6 px gap.
            int tx = 42, room = 8 + listW - pad - tx;
            int relW = font.width(rel);
            g.drawString(font, Theme.fit(font, d.name(), room - relW - 6), tx, y + 2, 0xFFE8E2CC, false);
            g.drawString(font, rel, 8 + listW - pad - relW, y + 2, relColor, false);
            g.drawString(font, Theme.fit(font,
                    d.regime() + " · " + d.members() + " citoyen" + (d.members() > 1 ? "s" : "")
                    + " · " + d.claims() + " État" + (d.claims() > 1 ? "s" : ""), room),
                    tx, y + 12, 0xFF8F8A74, false);
            // The stored rectangle is the same one used for the selection and hover fill.
            rows.add(new int[]{10, y, 8 + listW - 2, y + rowH - 2});
            rowIds.add(d.uuid());
            y += rowH;
        }

        Theme.card(g, px, top, pw, bottom - top);
        NationViewPayload.DiploEntry d = sel();
        if (d == null) return;
        int x = px + pad, inner = pw - pad * 2;
        int fh = compact() ? 16 : 22, fw = fh * 3 / 2;
        Flags.draw(g, d.flag(), x, top + pad, fw, fh, d.color());
        int ny = Theme.wrap(g, font, d.name(), x + fw + 6, top + pad + (fh > 20 ? 2 : 0),
                inner - fw - 6, 0xFFF0D68A, 2);
        // This uses the same header rule as layout(), so the facts start where proposalY assumes
        // they do.
        y = Math.max(ny, top + pad + fh) + 5;
        String[][] facts = facts(d);
        for (int i = 0; i < facts.length; i++) {
            int c = 0xFFE8E2CC;
            // These indexes depend on the row order in facts().
            if (i == 4) c = REL_COLOR[d.relation()];
            if (i == 5) c = d.embargoOut() || d.embargoIn() ? 0xFFE07A5A : 0xFFA6C98A;
            y = Theme.kv(g, font, facts[i][0], facts[i][1], x, y, inner, c);
        }

        // An incoming proposal is drawn in a filled, outlined box with its text inset by 4. An
        // outgoing one is plain text at the box position.
        if (d.incoming() != 0) {
            g.fill(x, proposalY, x + inner, proposalY + proposalH, 0xFF2C2A20);
            Theme.outline(g, x, proposalY, inner, proposalH, 0xFF5A4C26);
            Theme.wrap(g, font, proposalText(d), x + 4, proposalY + 4, inner - 8, 0xFFF0D68A, 4);
        } else if (d.outgoing() != 0) {
            Theme.wrap(g, font, proposalText(d), x, proposalY, inner, 0xFFE0A46A, 4);
        }

        String info = switch (d.relation()) {
            case ALLIANCE -> "Alliés : affiché à l'entrée de leur territoire et sur la carte. La recherche est moins chère si un allié la connaît.";
            case PACTE -> "Pacte de non-agression : aucune déclaration de guerre possible entre vous tant qu'il dure.";
            case RIVAL -> "Vous avez déclaré cette nation rivale. Toute proposition est bloquée. Une rivale pourra recevoir une déclaration de guerre (système de guerre bientôt).";
            case HOSTILE -> "Cette nation vous a déclaré rival.";
            case GUERRE -> d.warStartsIn() > 0
                    ? "Préavis de guerre : hors guerre effective, armes et véhicules ne cassent aucun bloc de vos territoires. La guerre se termine par un traité de paix."
                    : "En guerre : les armes, explosifs et véhicules de chaque camp peuvent détruire les blocs des États de l'autre. La guerre se termine par un traité de paix.";
            default -> "Une alliance se signe en jeu sur un traité (chef ou ministre de chaque pays) ; un pacte s'accepte depuis cet écran.";
        };
        if (v.myRank() != 2) info = "Seul le chef mène la diplomatie. " + info;
        int infoTop = proposalY + proposalH + 6;
        // Lines are counted at 10 px each. The note is drawn only if it fits completely; otherwise
        // it is left out.
        int lines = (buttonsTop - 4 - infoTop) / 10;
        if (lines >= Theme.lines(font, info, inner))
            Theme.wrap(g, font, info, x, infoTop, inner, 0xFF8F8A74, 0);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Any wheel movement over the list area scrolls exactly one row per event, whatever its
        // size. The bounds are clamped on the next render.
        if (mx < 8 + listW) { scroll -= (int) Math.signum(sy); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so pressing a button never changes the selection.
        if (super.mouseClicked(mx, my, button)) return true;
        for (int i = 0; i < rows.size(); i++) {
            int[] r = rows.get(i);
            if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                selected = rowIds.get(i);
                // Rebuilds the widgets so the action buttons follow the newly selected nation.
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }
}
