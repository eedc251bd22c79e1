/*
 * Lets a leader trade States with one other nation. Each cession row in that nation's diplomacy
 * entry gets buttons that send offer, cancel, accept or refuse actions, with prices read from a
 * digits-only box. The entry is looked up again on every init and render; when the nation is
 * absent, only an empty card and the back button remain. The mouse wheel pages through rows, and
 * each scroll rebuilds the widgets so the buttons line up with the visible rows. init keeps the
 * typed price across rebuilds.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Cessions et rachats d'États entre deux nations : proposer, retirer,
 *  accepter ou refuser une offre, à un prix en pax (0 = don). */
public class CessionScreen extends NationScreenBase {

    /**
     * UUID of the other nation, matched against each diplomacy entry and handed back to
     * DiplomacyScreen on return.
     */
    private final String nation;
    private EditBox priceBox;
    private String priceText = "";
    /**
     * Index of the first visible row; mouseScrolled may push it out of range, and initContent
     * clamps it.
     */
    private int scroll;

    public CessionScreen(String nationUuid) {
        super("Cession d'États");
        this.nation = nationUuid;
    }

    @Override
    public int tab() { return 2; }

    /**
     * Returns null when the current view no longer lists this nation.
     */
    private NationViewPayload.DiploEntry entry() {
        for (NationViewPayload.DiploEntry d : view().diplomacy()) {
            if (d.uuid().equals(nation)) return d;
        }
        return null;
    }

    /**
     * Before the box exists, the saved text is parsed. Empty text gives 0, which means a gift; the
     * 10-digit limit always fits in a long.
     */
    private long price() {
        try { return Long.parseLong(priceBox == null ? priceText : priceBox.getValue()); }
        catch (NumberFormatException e) { return 0; }
    }

    private int rowsVisible() {
        // Reserves 150 pixels for the header and footer, with 20 per row and at least one row;
        // e.g. a content bottom of 400 gives 12 rows.
        return Math.max(1, (contentBottom() - 120 - 30) / 20);
    }

    @Override
    protected void initContent() {
        NationViewPayload.DiploEntry d = entry();
        int x = 16;
        int w = width - 32;
        int top = 50;

        addRenderableWidget(FlatButton.of(x, contentBottom() - 22, 90, 16, "← Diplomatie",
                () -> {
                    // Preselects this nation so the diplomacy screen reopens on it.
                    DiplomacyScreen.selected = nation;
                    minecraft.setScreen(new DiplomacyScreen());
                }));
        // The back button is added first so it stays even when the entry is missing.
        if (d == null) return;

        if (priceBox != null) priceText = priceBox.getValue();
        priceBox = new EditBox(font, x + 110, top + 44, 90, 16, Component.literal(L.tr("Prix")));
        priceBox.setMaxLength(10);
        priceBox.setFilter(s -> s.matches("\\d*"));
        priceBox.setValue(priceText);
        addRenderableWidget(priceBox);

        List<String[]> rows = d.cessionRows();
        int vis = rowsVisible();
        // Example: 15 rows with 12 visible allows scroll 0 to 3; with fewer rows than visible
        // slots, size minus vis is negative and the floor of 0 wins.
        scroll = Math.max(0, Math.min(scroll, rows.size() - vis));
        int y = top + 70;
        for (int i = scroll; i < rows.size() && i < scroll + vis; i++) {
            String[] r = rows.get(i);
            // Rows are {code, state id, name, optional price}; actions receive "nation|state", and
            // offers append ":price".
            String arg = nation + "|" + r[1];
            int bx = x + w - 8;
            switch (r[0]) {
                case "5" -> { // elle propose de me céder → accepter / refuser
                    addRenderableWidget(new FlatButton(bx - 170, y, 80, 16, "Accepter",
                            FlatButton.Style.PRIMARY, () -> send("diplo_cede_accept", arg)));
                    addRenderableWidget(new FlatButton(bx - 85, y, 85, 16, "Refuser",
                            FlatButton.Style.DANGER, () -> send("diplo_cede_refuse", arg)));
                }
                // price() is read when the button is clicked, so it uses whatever is typed at that
                // moment.
                case "3" -> // mon État → proposer de le lui céder
                    addRenderableWidget(new FlatButton(bx - 110, y, 110, 16, "Proposer de céder",
                            FlatButton.Style.PRIMARY, () -> send("diplo_cede_offer", arg + ":" + price()))
                            .describe(L.tr("Cède cet État à cette nation au prix indiqué (0 ou vide = don). Elle accepte ou refuse.")));
                case "4" -> // proposé par moi → retirer
                    addRenderableWidget(FlatButton.of(bx - 110, y, 110, 16, "Retirer",
                            () -> send("diplo_cede_cancel", arg)));
                case "0" -> // lui à racheter → proposer mon prix
                    addRenderableWidget(new FlatButton(bx - 110, y, 110, 16, "Proposer ce prix",
                            FlatButton.Style.PRIMARY, () -> send("diplo_cession_offer", arg + ":" + price())));
                case "1" -> // mon offre → retirer
                    addRenderableWidget(FlatButton.of(bx - 110, y, 110, 16, "Retirer l'offre",
                            () -> send("diplo_cession_cancel", arg)));
                // Every code not matched above gets the cede and refuse buttons.
                default -> { // 2 : ils offrent un prix pour mon État → céder / refuser
                    addRenderableWidget(new FlatButton(bx - 170, y, 80, 16, "Céder",
                            FlatButton.Style.PRIMARY, () -> send("diplo_cession_accept", arg)));
                    addRenderableWidget(new FlatButton(bx - 85, y, 85, 16, "Refuser",
                            FlatButton.Style.DANGER, () -> send("diplo_cession_refuse", arg)));
                }
            }
            y += 20;
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        NationViewPayload.DiploEntry d = entry();
        int x = 16;
        int w = width - 32;
        int top = 50;
        Theme.card(g, 8, top, width - 16, contentBottom() - top - 26);
        if (d == null) return;
        Theme.title(g, font, L.f("Cession d'États — %s", Theme.fit(font, d.name(), w - 140)), x, top + 8);
        Theme.wrap(g, font, "Cédez un de vos États à cette nation (gratuitement ou contre des pax), "
                + "ou rachetez-en un que vous revendiquez. L'autre chef accepte ou refuse. Capitale non cessible.",
                x, top + 20, w, 0xFF8F8A74, 2);

        g.drawString(font, L.tr("Prix :"), x, top + 48, 0xFFE8E2CC, false);
        g.drawString(font, L.tr("pax (trésor national ; 0 = don)"), x + 206, top + 48, 0xFF8F8A74, false);

        List<String[]> rows = d.cessionRows();
        int y = top + 70;
        if (rows.isEmpty()) {
            Theme.wrap(g, font, "Rien à céder ni à racheter avec cette nation (seul le chef cède des États ; pas avec un ennemi ou un rival).",
                    x, y + 4, w, 0xFF8F8A74, 3);
        }
        int vis = rowsVisible();
        for (int i = scroll; i < rows.size() && i < scroll + vis; i++) {
            String[] r = rows.get(i);
            // A row without a fourth field is shown with price 0.
            long p = r.length > 3 ? Long.parseLong(r[3]) : 0L;
            String status = switch (r[0]) {
                case "3" -> L.tr("votre État");
                case "1" -> L.f("votre offre : %s pax", Theme.num0(p));
                case "0" -> L.tr("rachetable");
                case "4" -> p > 0 ? L.f("cession proposée : %s pax", Theme.num0(p)) : L.tr("cession proposée (don)");
                case "5" -> p > 0 ? L.f("ils vous le cèdent pour %s pax", Theme.num0(p)) : L.tr("ils vous le cèdent (don)");
                default -> L.f("ils offrent %s pax", Theme.num0(p));
            };
            // Incoming rows (codes 2 and 5) are highlighted and keep 190 pixels for their two
            // buttons; the others keep 130.
            boolean in = r[0].equals("2") || r[0].equals("5");
            int c = in ? 0xFFF0D68A
                    : (r[0].equals("1") || r[0].equals("4")) ? 0xFFE0A46A : 0xFFE8E2CC;
            if (in) g.fill(x - 2, y - 2, x + w - 4, y + 18, 0xFF2C2A20);
            int room = w - (in ? 190 : 130);
            g.drawString(font, Theme.fit(font, r[2], room), x + 2, y - 1, c, false);
            g.drawString(font, L.tr(Theme.fit(font, status, room)), x + 2, y + 9, 0xFF8F8A74, false);
            y += 20;
        }
        // The footer shows a one-based range, e.g. "4–15 / 15".
        if (rows.size() > vis) {
            g.drawString(font, L.f("%s–%s / %s (molette)", scroll + 1, Math.min(rows.size(), scroll + vis), rows.size()),
                    x + 100, contentBottom() - 18, 0xFF8F8A74, false);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Wheel up (positive sy) moves toward the first row; the rebuild clamps the new value and
        // repositions the buttons.
        scroll -= (int) Math.signum(sy);
        rebuildWidgets();
        return true;
    }
}
