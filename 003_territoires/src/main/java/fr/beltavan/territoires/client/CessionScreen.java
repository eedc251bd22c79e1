/*
 * Shows one nation's state-cession rows from the shared nation view and turns each row into
 * buttons that send cession commands with a "nationUuid|rowId" argument. initContent builds the
 * price box and the row buttons from the current entry and scroll offset. renderContent draws the
 * matching labels over the same visible slice, so both must use the same scroll and rowsVisible
 * values. Scrolling changes the offset and calls rebuildWidgets, which runs initContent again; the
 * typed price survives because its text is copied from the old box before a new one is made. If
 * the nation is missing from the view, only the back button is built.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Marché diplomatique des Cessions d'États — dans l'onglet Diplomatie.
 * Une offre en {@code pax} du trésor ; le chef de la nation visée cède ou refuse.
 * Capitale non cessible.
 */
public class CessionScreen extends NationScreenBase {
    /**
     * UUID string of the targeted nation, matched against each diplomacy entry's uuid.
     */
    private final String nation;
    private EditBox priceBox;
    /**
     * Keeps the typed price between widget rebuilds, since each rebuild replaces priceBox with a
     * new EditBox.
     */
    private String priceText = "";
    /**
     * Index of the first visible row; it is clamped in initContent, not where it is changed in
     * mouseScrolled.
     */
    private int scroll;

    public CessionScreen(String nationUuid) { super("Rachat d'États"); this.nation = nationUuid; }

    @Override public int tab() { return 2; } // Diplomatie

    /**
     * Linear search of the latest view, so it returns null as soon as the nation is no longer
     * listed.
     */
    private NationViewPayload.DiploEntry entry() {
        for (var d : view().diplomacy()) if (d.uuid().equals(nation)) return d;
        return null;
    }

    /**
     * An empty box throws NumberFormatException and so yields a price of 0; the digits-only filter
     * and 10-character limit keep any other value within long range.
     */
    private long price() { try { return Long.parseLong(priceBox == null ? priceText : priceBox.getValue()); } catch (NumberFormatException e) { return 0; } }

    /**
     * Rows are 20 px tall in the space between the list start and the footer, with at least one
     * row shown; for example, contentBottom 300 gives (300 - 140) / 20 = 8 rows.
     */
    private int rowsVisible() { return Math.max(1, (contentBottom() - 110 - 30) / 20); }

    @Override
    protected void initContent() {
        var d = entry();
        int x = 16, w = width - 32, top = 50;
        addRenderableWidget(FlatButton.of(x, contentBottom() - 22, 90, 16, "← Diplomatie",
                () -> { DiplomacyScreen.selected = nation; minecraft.setScreen(new DiplomacyScreen()); }));
        if (d == null) return;
        // This copy must happen before priceBox is reassigned, or the typed price would be lost on
        // every rebuild.
        if (priceBox != null) priceText = priceBox.getValue();
        priceBox = new EditBox(font, x + 110, top + 34, 90, 16, Component.literal("Prix"));
        priceBox.setMaxLength(10); priceBox.setFilter(s -> s.matches("\\d*")); priceBox.setValue(priceText);
        addRenderableWidget(priceBox);
        List<String[]> rows = d.cessionRows(); int vis = rowsVisible();
        // Keeps the last page full: with 12 rows and 8 visible, scroll stays within 0 to 4; with
        // fewer rows than vis the upper bound is negative and max resets it to 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - vis));
        int y = top + 60;
        for (int i = scroll; i < rows.size() && i < scroll + vis; i++, y += 20) {
            var r = rows.get(i);
            String arg = nation + "|" + r[1];
            int bx = x + w - 8;
            // Row code "0" means no offer yet, "1" a pending offer of our own, and any other code
            // an offer received.
            switch (r[0]) {
                // price() runs when the button is clicked, so the offer uses the box value at that
                // moment, not at build time.
                case "0" -> addRenderableWidget(new FlatButton(bx - 110, y, 110, 16, "Proposer ce prix", FlatButton.Style.PRIMARY,
                        () -> send("diplo_cession_offer", arg + ":" + price())));
                case "1" -> addRenderableWidget(FlatButton.of(bx - 110, y, 110, 16, "Retirer l'offre", () -> send("diplo_cession_cancel", arg)));
                default -> { // REÇUE
                    addRenderableWidget(new FlatButton(bx - 170, y, 80, 16, "Céder", FlatButton.Style.PRIMARY, () -> send("diplo_cession_accept", arg)));
                    addRenderableWidget(new FlatButton(bx - 85, y, 85, 16, "Refuser", FlatButton.Style.DANGER, () -> send("diplo_cession_refuse", arg)));
                }
            }
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        var d = entry();
        int x = 16, w = width - 32, top = 50;
        Theme.card(g, 8, top, width - 16, contentBottom() - top - 26);
        if (d == null) return;
        Theme.title(g, font, "Rachat d'États — " + Theme.fit(font, d.name(), w - 140), x, top + 8);
        Theme.wrap(g, font, "Proposez un prix au trésor de cette nation pour un État que vous revendiquez ; son chef "
                + "cède ou refuse. Les offres expirent au bout de quelques jours. Capitale non cessible.", x, top + 20, w, 0xFF8F8A74, 1);
        g.drawString(font, "Prix proposé :", x, top + 38, 0xFFE8E2CC, false);
        g.drawString(font, "pax (trésor national)", x + 206, top + 38, 0xFF8F8A74, false);
        List<String[]> rows = d.cessionRows();
        int y = top + 60;
        if (rows.isEmpty()) Theme.wrap(g, font, "Aucun État rachetable : il faut un droit de revendication (focus) et le "
                + "déblocage « Rachat d'États ».", x, y + 4, w, 0xFF8F8A74, 3);
        int vis = rowsVisible();
        for (int i = scroll; i < rows.size() && i < scroll + vis; i++, y += 20) {
            var r = rows.get(i);
            // The fourth column carries the offered amount; rows without it show 0.
            long p = r.length > 3 ? Long.parseLong(r[3]) : 0L;
            String s = switch (r[0]) {
                case "0" -> r[2];
                case "1" -> r[2] + " — votre offre : " + Theme.num0(p) + " pax";
                default -> r[2] + " — ils offrent " + Theme.num0(p) + " pax";
            };
            // Received offers get gold text on a highlighted band, and our own offers get orange
            // text.
            int c = r[0].equals("2") ? 0xFFF0D68A : r[0].equals("1") ? 0xFFE0A46A : 0xFFE8E2CC;
            if (r[0].equals("2")) g.fill(x - 2, y - 2, x + w - 4, y + 18, 0xFF2C2A20);
            g.drawString(font, Theme.fit(font, s, w - 190), x + 2, y + 4, c, false);
        }
        if (rows.size() > vis)
            g.drawString(font, (scroll + 1) + "–" + Math.min(rows.size(), scroll + vis) + " / " + rows.size() + " (molette)",
                    x + 100, contentBottom() - 18, 0xFF8F8A74, false);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each event moves one row whatever its magnitude; a positive sy (wheel up) moves toward
        // the first row. The range check happens in the rebuild.
        scroll -= (int) Math.signum(sy);
        rebuildWidgets();
        return true;
    }
}
