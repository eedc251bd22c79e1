/*
 * Shows a server-sent garage view with two columns: vehicles on nearby pads, each with a "Ranger"
 * button, and stored vehicles, each with a "Sortir" button, scrolled by the mouse wheel. Each
 * button sends a NationActionPayload whose target joins the payload position and the row id. init
 * works out the layout and builds the buttons. renderBackground draws the rows beneath them from
 * the same fields (px, py, colW, scroll), so any change to scroll must go through rebuildWidgets
 * to keep buttons and rows in step.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.GarageViewPayload;
import fr.beltavan.territoires.network.NationActionPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Panneau « Garage » — liste les véhicules des plateformes près de la borne et
 *  permet de les ranger / de les faire sortir. */
public class GarageScreen extends Screen {

    private GarageViewPayload payload;

    private int px, py, pw, ph;
    private int colW;                       // largeur d'une colonne placés/rangés
    private int scroll;                     // défilement de la colonne « au garage »

    public GarageScreen(GarageViewPayload payload) {
        super(Component.literal("Garage"));
        this.payload = payload;
    }

    public static void onView(GarageViewPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // An update for the screen already open at the same position replaces its data and
        // rebuilds the buttons while keeping the scroll offset. Any other update opens a new
        // screen only when it asks to open, and is otherwise ignored.
        if (mc.screen instanceof GarageScreen s && s.payload.pos() == payload.pos()) {
            s.payload = payload;
            s.rebuildWidgets();
        } else if (payload.open()) {
            mc.setScreen(new GarageScreen(payload));
        }
    }

    private void send(String action, String id) {
        // cible envoyée sous la forme « pos|id »
        PacketDistributor.sendToServer(new NationActionPayload(action,
                payload.pos() + "|" + id, 0));
    }

    /** Y du premier rang des listes. */
    private int listTop() { return py + 38; }

    /**
     * Rows that fit between the list top and 30 px above the panel bottom, never less than one;
     * for example, ph=300 gives (300-30-38)/26 = 8 rows.
     */
    private int visible() { return Math.max(1, (py + ph - 30 - listTop()) / ROW); }
    private static final int ROW = 26;

    @Override protected void init() {
        // The panel is capped at 520x300, keeps an 8 px margin from the window edges and is
        // centred. The two columns share pw minus 30 px of margins and gap, so pw=520 gives
        // colW=245.
        pw = Math.min(520, width - 16);
        ph = Math.min(300, height - 16);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        colW = (pw - 30) / 2;

        int bw = 62;                                // bouton action de ligne
        int x = px + 10, y = listTop();

        // Colonne gauche : véhicules sur plateformes → « Ranger »
        for (int i = 0; i < payload.onPads().size() && i < visible(); i++) {
            GarageViewPayload.Row r = payload.onPads().get(i);
            // Each lambda captures its own row, so a click always acts on the vehicle drawn under
            // it. Rows that are not ok keep a disabled button.
            addRenderableWidget(new FlatButton(x + colW - bw, y + i * ROW + 5, bw, 15, "Ranger",
                            FlatButton.Style.PRIMARY, () -> send("garage_store", r.id()))
                    .disabled(!r.ok()));
        }

        // Colonne droite : véhicules rangés → « Sortir » (scrollable)
        int rx = px + 20 + colW;
        List<GarageViewPayload.Row> st = payload.stored();
        // Clamps scroll to 0..size-visible, since mouseScrolled may push it out of range; 10
        // stored with 8 visible allows 0 to 2. This must run before the loop below.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, st.size() - visible())));
        for (int i = 0; i < visible() && scroll + i < st.size(); i++) {
            GarageViewPayload.Row r = st.get(scroll + i);
            addRenderableWidget(new FlatButton(rx + colW - bw, y + i * ROW + 5, bw, 15, "Sortir",
                            FlatButton.Style.PRIMARY, () -> send("garage_take", r.id()))
                    .disabled(!r.ok()));
        }
        addRenderableWidget(FlatButton.of(px + pw - 22, py + 4, 16, 14, "×", this::onClose));
    }

    /**
     * Rows are drawn here so that super.render paints the buttons on top of them.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        Theme.card(g, px, py, pw, ph);
        g.drawString(font, Theme.fit(font, payload.title(), pw - 40), px + 8, py + 7, 0xFFF0D68A, false);

        String pads = payload.pads() == 0 ? "aucune plateforme"
                : payload.pads() + " plateforme" + (payload.pads() > 1 ? "s" : "")
                + " · " + payload.freePads() + " libre" + (payload.freePads() > 1 ? "s" : "");
        int x = px + 10, rx = px + 20 + colW, y = listTop();

        // `pads` est aligné à droite de la colonne et tronqué à la place laissée par le libellé
        g.drawString(font, "SUR LES PLATEFORMES", x, py + 24, 0xFFC9A64A, false);
        // The label text is cut to the space left after the heading and right-aligned at the
        // column edge, using its real width when that is smaller.
        int room = colW - font.width("SUR LES PLATEFORMES") - 8;
        g.drawString(font, Theme.fit(font, pads, room),
                x + colW - Math.min(font.width(pads), room), py + 24, 0xFF8F8A74, false);
        String n = "AU GARAGE (" + payload.stored().size() + ")";
        g.drawString(font, n, rx, py + 24, 0xFFC9A64A, false);
        g.fill(px + 15 + colW, py + 22, px + 16 + colW, py + ph - 26, 0xFF4A4128);  // séparateur

        // Colonne gauche
        if (payload.onPads().isEmpty()) {
            // With no pads the hint asks to place pads; otherwise it asks to park a vehicle.
            Theme.wrap(g, font, payload.pads() == 0
                            ? "Posez des Plateformes de garage près de la borne."
                            : "Aucun véhicule sur les plateformes. Garez-en un sur une plateforme pour le ranger.",
                    x, y + 4, colW, 0xFF8F8A74, 4);
        }
        for (int i = 0; i < payload.onPads().size() && i < visible(); i++)
            row(g, payload.onPads().get(i), x, y + i * ROW);

        // Colonne droite
        List<GarageViewPayload.Row> st = payload.stored();
        if (st.isEmpty()) Theme.wrap(g, font, "Aucun véhicule rangé.", rx, y + 4, colW, 0xFF8F8A74, 2);
        for (int i = 0; i < visible() && scroll + i < st.size(); i++)
            row(g, st.get(scroll + i), rx, y + i * ROW);
        // Shows the visible range, e.g. scroll 2 of 10 with 8 visible gives "3–10 / 10".
        if (st.size() > visible())
            g.drawString(font, (scroll + 1) + "–" + Math.min(st.size(), scroll + visible())
                    + " / " + st.size(), rx, py + ph - 38, 0xFF8F8A74, false);
    }

    /** Une ligne de véhicule : nom + état (bouton d'action posé dessus à droite). */
    private void row(GuiGraphics g, GarageViewPayload.Row r, int x, int y) {
        g.fill(x, y, x + colW, y + ROW - 2, 0xFF1A1D20);
        // Name and info stop 70 px short of the row end, leaving room for the action button.
        int room = colW - 70;   // bouton 62 px + marge
        g.drawString(font, Theme.fit(font, r.name(), room), x + 5, y + 4, 0xFFE8E2CC, false);
        // Rows that are not ok show their info in orange instead of grey.
        g.drawString(font, Theme.fit(font, r.info(), room), x + 5, y + 14,
                r.ok() ? 0xFF8F8A74 : 0xFFE0A46A, false);
    }

    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // A non-empty message takes priority over the note: red for errors, green otherwise, and
        // neutral grey for the note.
        String msg = !payload.message().isEmpty() ? payload.message() : payload.note();
        int c = !payload.message().isEmpty()
                ? (payload.messageIsError() ? 0xFFE07A5A : 0xFFA6C98A) : 0xFFA9A48C;
        Theme.wrap(g, font, msg, px + 8, py + ph - 22, pw - 16, c, 2);
    }

    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Wheel up (sy>0) moves the list up one row. Clamping happens in init via rebuildWidgets,
        // and the event is always consumed.
        scroll -= (int) Math.signum(sy);
        rebuildWidgets();
        return true;
    }

    /**
     * The game keeps running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
