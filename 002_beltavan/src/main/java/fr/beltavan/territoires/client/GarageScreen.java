/*
 * Draws a garage terminal window with two columns: vehicles found near the garage pads on the
 * left, each with a store button, and stored vehicles on the right, each with a take-out button.
 * When selling is allowed, stored rows also get a sell button that swaps the right column for a
 * sale panel. All displayed data comes from one GarageViewPayload. onView either swaps that
 * payload into the open screen or opens a new one. Every button sends a NationActionPayload text
 * action whose argument starts with the terminal position and a vertical bar. Scroll offsets and
 * sale state live in fields, so they survive each rebuildWidgets, which reruns init.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.GarageViewPayload;
import fr.beltavan.territoires.network.NationActionPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Garage : ranger les véhicules proches des plateformes et les sortir.
 *  Protocole texte pos|vehicleId. */
public class GarageScreen extends Screen {

    /**
     * Latest server snapshot; onView replaces it in place, so init and rendering always read the
     * newest lists.
     */
    private GarageViewPayload p;
    private int px;
    private int py;
    private int pw;
    private int ph;
    private int colW; // largeur d'une colonne

    private int scroll; // défilement des stockés (droite)
    /**
     * When non-null, both init and renderBackground show the sale panel instead of the stored
     * list.
     */
    private GarageViewPayload.Row selling; // véhicule en cours de vente
    /**
     * Index into p.nations() that the arrows may push below zero or past the end; it is normalised
     * with floorMod, so -1 with 3 nations becomes 2.
     */
    private int nationIdx;
    /**
     * Price typed so far, copied back into the freshly built price box on each rebuild.
     */
    private String priceText = "0";
    private EditBox priceBox;

    /**
     * Row height in pixels: buttons sit 5 px below the row top, and row backgrounds are ROW - 2
     * tall, leaving a 2 px gap between rows.
     */
    private static final int ROW = 26;

    public GarageScreen(GarageViewPayload p) {
        super(Component.literal(L.tr("Garage")));
        this.p = p;
    }

    /**
     * A payload for the garage already on screen refreshes it in place; otherwise a screen opens
     * only when the payload's open flag is set, so other updates are dropped.
     */
    public static void onView(GarageViewPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof GarageScreen s && s.p.pos() == p.pos()) {
            s.p = p;
            // A non-empty success message ends the sale panel, while an error keeps it open so the
            // player can correct the price or nation.
            if (!p.message().isEmpty() && !p.messageIsError()) {
                s.selling = null; // vente terminée : on revient à la liste
            }
            s.rebuildWidgets();
        } else if (p.open()) {
            mc.setScreen(new GarageScreen(p));
        }
    }

    /**
     * Builds the argument pos|vehicleId with a fixed 0 as third field; for garage_sell the
     * vehicleId part already holds id|nation|price, giving pos|id|nation|price.
     */
    private void send(String action, String vehicleId) {
        PacketDistributor.sendToServer(
                new NationActionPayload(action, p.pos() + "|" + vehicleId, 0));
    }

    private int listTop() {
        // 38 px below the panel top, under the header line and the column titles drawn at py + 24.
        return py + 38;
    }

    private int visible() {
        // Rows that fit between listTop and 30 px above the panel bottom, at least 1; with ph =
        // 300 that is (300 - 30 - 38) / 26 = 8 rows.
        return Math.max(1, (py + ph - 30 - listTop()) / ROW);
    }

    /**
     * Scroll offset of the left column, kept separate from the right column's scroll.
     */
    private int leftScroll;

    @Override
    protected void init() {
        // The panel is at most 520 by 300 and keeps an 8 px margin on small windows; colW keeps 10
        // px of left margin, gap and right margin, so pw = 520 gives colW = 245.
        pw = Math.min(520, width - 16);
        ph = Math.min(300, height - 16);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        colW = (pw - 30) / 2;
        int bw = 62;

        // Gauche : véhicules sur les plateformes → bouton « Ranger »
        int x = px + 10;
        int y = listTop();
        // Clamps the offset to 0..size - visible, so a list that shrank on refresh never leaves an
        // empty page; 10 vehicles with 8 visible allows offsets 0 to 2.
        leftScroll = Math.max(0, Math.min(leftScroll,
                Math.max(0, p.onPads().size() - visible())));
        for (int i = 0; leftScroll + i < p.onPads().size() && i < visible(); i++) {
            GarageViewPayload.Row r = p.onPads().get(leftScroll + i);
            // Row buttons are disabled when the server marks the row as not ok.
            addRenderableWidget(new FlatButton(x + colW - bw, y + i * ROW + 5, bw, 15,
                    "Ranger", FlatButton.Style.PRIMARY,
                    () -> send("garage_store", r.id())).disabled(!r.ok()));
        }

        // Droite : véhicules stockés (ou panneau de vente)
        int rx = px + 20 + colW;
        if (selling != null) {
            initSell(rx, y);
        } else {
            List<GarageViewPayload.Row> st = p.stored();
            scroll = Math.max(0, Math.min(scroll, Math.max(0, st.size() - visible())));
            // With selling allowed, the take button shrinks to 56 px and a 48 px sell button (sw -
            // 4) sits to its left; otherwise the take button is 62 px wide.
            int sw = p.canSell() ? 52 : 0;
            int tw = p.canSell() ? 56 : bw;
            for (int i = 0; i < visible() && scroll + i < st.size(); i++) {
                GarageViewPayload.Row r = st.get(scroll + i);
                addRenderableWidget(new FlatButton(rx + colW - tw, y + i * ROW + 5, tw, 15,
                        "Sortir", FlatButton.Style.PRIMARY,
                        () -> send("garage_take", r.id())).disabled(!r.ok()));
                if (p.canSell()) {
                    addRenderableWidget(FlatButton.of(rx + colW - tw - sw, y + i * ROW + 5, sw - 4, 15,
                            "Vendre", () -> {
                                // Starting a sale resets the nation and price; clearing priceBox
                                // stops initSell from copying the previous sale's input over the
                                // fresh "0".
                                selling = r;
                                nationIdx = 0;
                                priceText = "0";
                                priceBox = null; // nouvelle vente : pas de reprise de l'ancienne saisie
                                rebuildWidgets();
                            }).disabled(p.nations().isEmpty()));
                }
            }
        }

        // Fermer
        addRenderableWidget(FlatButton.of(px + pw - 22, py + 4, 16, 14, "×", this::onClose));
    }

    /**
     * Opens the sale panel for stored row i without the sell button, so the current nation index
     * and price input are kept.
     */
    void sellForTest(int i) {
        if (i < p.stored().size()) {
            selling = p.stored().get(i);
            rebuildWidgets();
        }
    }

    private void initSell(int rx, int y) {
        List<GarageViewPayload.Row> ns = p.nations();
        // Without any nation there is nothing to sell to, so sale mode is left.
        if (ns.isEmpty()) {
            selling = null;
            return;
        }
        nationIdx = Math.floorMod(nationIdx, ns.size());
        addRenderableWidget(FlatButton.of(rx, y + 30, 18, 16, "◀", () -> {
            nationIdx--;
            rebuildWidgets();
        }));
        addRenderableWidget(FlatButton.of(rx + colW - 18, y + 30, 18, 16, "▶", () -> {
            nationIdx++;
            rebuildWidgets();
        }));
        // rebuildWidgets discards the old box, so its text is saved first; the typed price
        // therefore survives arrow clicks and server refreshes.
        if (priceBox != null) {
            priceText = priceBox.getValue(); // conserve la saisie à travers les rebuild
        }
        priceBox = new EditBox(font, rx + 70, y + 56, 70, 16, Component.literal(L.tr("Prix")));
        priceBox.setMaxLength(10);
        // Only digits are accepted, with the empty string allowed, up to 10 characters.
        priceBox.setFilter(t -> t.matches("\\d*"));
        priceBox.setValue(priceText);
        addRenderableWidget(priceBox);
        // The target is resolved at build time; each arrow click rebuilds, so the Propose lambda
        // always captures the nation being displayed.
        GarageViewPayload.Row target = ns.get(nationIdx);
        addRenderableWidget(new FlatButton(rx, y + 84, colW / 2 - 2, 16,
                "Proposer", FlatButton.Style.PRIMARY,
                () -> send("garage_sell", selling.id() + "|" + target.id() + "|" + priceBox.getValue()))
                .disabled(!target.ok()));
        addRenderableWidget(FlatButton.of(rx + colW / 2 + 2, y + 84, colW / 2 - 2, 16,
                "Annuler", () -> {
                    selling = null;
                    rebuildWidgets();
                }));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        Theme.card(g, px, py, pw, ph);
        int x = px + 10;
        int rx = px + 20 + colW;
        int y = listTop();

        // En-tête
        g.drawString(font, L.tr(Theme.fit(font, p.title(), pw - 40)), px + 8, py + 7, 0xFFF0D68A, false);
        // Pluralises both counts, e.g. 3 pads with 1 free gives "3 plateformes · 1 libre".
        String pads = p.pads() == 0 ? "aucune plateforme"
                : L.f("%s plateforme%s · %s libre%s",
                p.pads(), p.pads() > 1 ? "s" : "", p.freePads(), p.freePads() > 1 ? "s" : "");
        // Titres de colonne tronqués pour ne JAMAIS se marcher dessus
        g.drawString(font, L.tr("PRÈS DES PLATEFORMES"), x, py + 24, 0xFFC9A64A, false);
        // Width left after the left column title; the pad status is fitted into it and
        // right-aligned, with min keeping truncated text ending at the column edge.
        int room = colW - font.width(L.tr("PRÈS DES PLATEFORMES")) - 8;
        g.drawString(font, L.tr(Theme.fit(font, pads, room)),
                x + colW - Math.min(font.width(L.tr(pads)), room), py + 24, 0xFF8F8A74, false);
        String n = L.f("AU GARAGE (%s)", p.stored().size());
        g.drawString(font, L.tr(n), rx, py + 24, 0xFFC9A64A, false);
        // Vertical divider at px + 15 + colW, the same x that mouseScrolled uses to choose which
        // column to scroll.
        g.fill(px + 15 + colW, py + 22, px + 16 + colW, py + ph - 26, 0xFF4A4128);

        // Gauche : véhicules détectés près des plateformes
        if (p.onPads().isEmpty()) {
            Theme.wrap(g, font, p.pads() == 0
                            ? "Posez des Plateformes de garage près de la borne."
                            : "Aucun véhicule près des plateformes. Amenez-en un à moins "
                            + "de 10 blocs d'une plateforme pour le ranger.",
                    x, y + 4, colW, 0xFF8F8A74, 4);
        }
        for (int i = 0; leftScroll + i < p.onPads().size() && i < visible(); i++) {
            row(g, p.onPads().get(leftScroll + i), x, y + i * ROW);
        }
        if (p.onPads().size() > visible()) {
            // Range indicator, e.g. leftScroll 2, 8 visible and 10 vehicles gives "3–10 / 10".
            g.drawString(font, L.tr((leftScroll + 1) + "–" + Math.min(p.onPads().size(),
                            leftScroll + visible()) + " / " + p.onPads().size()),
                    x, py + ph - 38, 0xFF8F8A74, false);
        }

        // Droite : liste des stockés OU panneau de vente
        if (selling != null && !p.nations().isEmpty()) {
            // Uses the same floorMod normalisation as initSell, so the name shown matches the
            // nation the Propose button sends.
            var target = p.nations().get(Math.floorMod(nationIdx, p.nations().size()));
            g.drawString(font, L.tr(Theme.fit(font, L.f("Vendre ou donner : %s", selling.name()), colW)),
                    rx, y + 2, 0xFFF0D68A, false);
            g.drawString(font, L.tr("Nation acheteuse"), rx, y + 18, 0xFFA9A48C, false);
            String tn = L.tr(Theme.fit(font, target.name(), colW - 44));
            g.drawString(font, tn, rx + (colW - font.width(tn)) / 2, y + 34,
                    target.ok() ? 0xFFE8E2CC : 0xFFE07A5A, false);
            g.drawString(font, L.tr("Prix (pax)"), rx, y + 60, 0xFFA9A48C, false);
            g.drawString(font, L.tr("0 = don"), rx + 146, y + 60, 0xFF8F8A74, false);
            Theme.wrap(g, font, "Une fois le contrat accepté (onglet Commerce), sortez le "
                            + "véhicule et garez-le près d'un Entrepôt de l'acheteur, puis « Livrer ». "
                            + "Il passe à sa nation, avec son entretien.",
                    rx, y + 106, colW, 0xFF8F8A74, 6);
            return;
        }
        List<GarageViewPayload.Row> st = p.stored();
        if (st.isEmpty()) {
            Theme.wrap(g, font, "Aucun véhicule rangé.", rx, y + 4, colW, 0xFF8F8A74, 2);
        }
        for (int i = 0; i < visible() && scroll + i < st.size(); i++) {
            row(g, st.get(scroll + i), rx, y + i * ROW);
        }
        if (st.size() > visible()) {
            g.drawString(font, L.tr((scroll + 1) + "–" + Math.min(st.size(),
                            scroll + visible()) + " / " + st.size()),
                    rx, py + ph - 38, 0xFF8F8A74, false);
        }
    }

    private void row(GuiGraphics g, GarageViewPayload.Row r, int x, int y) {
        g.fill(x, y, x + colW, y + ROW - 2, 0xFF1A1D20);
        // Name and info are cut to colW - 70 px so they never run under the row's buttons; the
        // info line turns orange when the row is not ok.
        int room = colW - 70; // les boutons d'action occupent le côté droit
        g.drawString(font, L.tr(Theme.fit(font, r.name(), room)), x + 5, y + 4, 0xFFE8E2CC, false);
        g.drawString(font, L.tr(Theme.fit(font, r.info(), room)), x + 5, y + 14, r.ok() ? 0xFF8F8A74 : 0xFFE0A46A, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // A server message takes precedence over the note: red for errors, green for success, grey
        // for the note.
        String msg = !p.message().isEmpty() ? p.message() : p.note();
        int c = !p.message().isEmpty() ? (p.messageIsError() ? 0xFFE07A5A : 0xFFA6C98A) : 0xFFA9A48C;
        Theme.wrap(g, font, msg, px + 8, py + ph - 22, pw - 16, c, 2);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The pointer's side of the divider picks the column; each notch moves one row whatever
        // its magnitude, scrolling up lowers the offset, and init clamps the result during
        // rebuildWidgets.
        if (mx < px + 15 + colW) {
            leftScroll -= (int) Math.signum(sy);
        } else {
            scroll -= (int) Math.signum(sy);
        }
        rebuildWidgets();
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the garage is open.
        return false;
    }
}
