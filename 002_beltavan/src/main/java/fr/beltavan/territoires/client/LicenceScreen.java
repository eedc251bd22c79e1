/*
 * Shows the licences held with one nation, read from the view payload. The left column lists
 * leases whose counterpart matches the nation; players with rank 1 or more also get action buttons
 * there. For those players the right column holds a digits-only price box, a search box and a
 * paged list of leasable technologies, each with a propose button. initContent places widgets and
 * renderContent draws text using the same layout numbers, so both must change together. Scrolling
 * and typing in the search box call rebuildWidgets, which runs initContent again.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Licences avec UNE nation, accessible depuis la diplomatie. Sur cet écran, la gauche
 * liste les licences en cours et en attente avec cette nation, la droite permet
 * d'en proposer une (prix par cycle + technologie).
 */
public class LicenceScreen extends NationScreenBase {

    /**
     * Nation UUID, compared against both the diplomacy entry UUID and each lease's otherId.
     */
    private final String nation;
    private EditBox priceBox;
    private EditBox searchBox;
    /**
     * Static, so the typed price and search survive widget rebuilds and new LicenceScreen
     * instances, including screens opened for a different nation.
     */
    private static String priceText = "";
    private static String searchText = "";
    /**
     * Index of the first visible technology row. It is only clamped in initContent, so
     * renderContent relies on a rebuild having run after each change.
     */
    private int scroll;
    /** Posé par la recherche, honoré au prochain init (rebuildWidgets re-crée les widgets) pour garder le focus. */
    private boolean typing;

    public LicenceScreen(String nationUuid) {
        super("Licences");
        this.nation = nationUuid;
    }

    @Override
    public int tab() {
        return 2;
    }

    /**
     * Returns null when the nation is absent from the diplomacy list; initContent and
     * renderContent then stop early.
     */
    private NationViewPayload.DiploEntry entry() {
        for (NationViewPayload.DiploEntry d : view().diplomacy()) {
            if (d.uuid().equals(nation)) return d;
        }
        return null;
    }

    /**
     * Builds a fresh filtered list on every call; the order follows the payload's lease list.
     */
    private List<NationViewPayload.LeaseView> leases() {
        List<NationViewPayload.LeaseView> out = new ArrayList<>();
        for (NationViewPayload.LeaseView l : view().extra().leases()) {
            if (l.otherId().equals(nation)) out.add(l);
        }
        return out;
    }

    /** Technologies proposables : jamais celles déjà proposées à cette nation, filtrées par la recherche. */
    private List<NationViewPayload.TechOption> techs() {
        List<NationViewPayload.TechOption> out = new ArrayList<>();
        String q = searchText.trim().toLowerCase(Locale.ROOT);
        for (NationViewPayload.TechOption t : view().extra().leasable()) {
            // Only outgoing leases hide a technology, so a technology this nation receives from
            // the other nation can still be offered back. leases() is rebuilt once per technology.
            boolean taken = leases().stream().anyMatch(l -> l.outgoing() && l.tech().equals(t.id()));
            if (taken) continue;
            // The search matches the translated name, lower-cased with Locale.ROOT on both sides;
            // a blank query keeps everything.
            if (!q.isEmpty() && !L.tr(t.name()).toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(t);
        }
        return out;
    }

    /**
     * Width of each column, e.g. a width of 440 gives (440 - 40) / 2 = 200.
     */
    private int half() { return (this.width - 40) / 2; }
    /**
     * The list starts at 126, just below the search box, which spans 104 to 120.
     */
    private int listTop() { return 50 + 76; }
    /**
     * Rows are 20 pixels tall, from listTop to 28 pixels above contentBottom. For example, a
     * contentBottom of 300 gives (300 - 28 - 126) / 20 = 7 rows, and the result is never below 1.
     */
    private int rowsVisible() { return Math.max(1, (contentBottom() - 28 - listTop()) / 20); }

    @Override
    protected void initContent() {
        int top = 50, half = half();
        int lx = 16, rx = 16 + half + 8;

        // Retour à la diplomatie, ancré en bas de page, hors zone de défilement.
        addRenderableWidget(FlatButton.of(lx, contentBottom() - 22, 90, 16, "← Diplomatie",
                () -> { DiplomacyScreen.selected = this.nation; minecraft.setScreen(new DiplomacyScreen()); }));

        NationViewPayload.DiploEntry d = entry();
        if (d == null) return;
        boolean chief = view().myRank() >= 1;
        int y = top + 24;
        for (NationViewPayload.LeaseView l : leases()) {
            // Same cutoff and 44-pixel step as renderContent, so the buttons stay aligned with the
            // drawn lease entries.
            if (y + 40 > contentBottom() - 28) break;
            int bw = (half - 12) / 2;
            if (chief) {
                // A pending incoming proposal gets Accept/Refuse. Every other lease gets one
                // cancel button, labelled Terminate when active and Withdraw when it is this
                // nation's own pending offer.
                if (!l.active() && !l.outgoing()) {
                    addRenderableWidget(new FlatButton(lx, y + 24, bw, 14, "Accepter", FlatButton.Style.PRIMARY,
                            () -> send("lic_accept", l.id())));
                    addRenderableWidget(new FlatButton(lx + bw + 4, y + 24, bw, 14, "Refuser", FlatButton.Style.DANGER,
                            () -> send("lic_refuse", l.id())));
                } else {
                    addRenderableWidget(new FlatButton(lx, y + 24, bw, 14, l.active() ? "Résilier" : "Retirer",
                            FlatButton.Style.DANGER, () -> send("lic_cancel", l.id())));
                }
            }
            y += 44;
        }
        if (!chief) return;

        // Proposer une licence
        if (priceBox != null) priceText = priceBox.getValue();
        priceBox = new EditBox(this.font, rx, top + 34, 80, 16, Component.literal(L.tr("Prix")));
        // Prix par cycle : chiffres seulement.
        priceBox.setMaxLength(10);
        // Only digits are accepted, and an empty value passes.
        priceBox.setFilter(s -> s.matches("\\d*"));
        priceBox.setValue(priceText);
        priceBox.setResponder(s -> priceText = s);
        addRenderableWidget(priceBox);

        searchBox = new EditBox(this.font, rx, top + 54, half - 8, 16, Component.literal(L.tr("Rechercher")));
        searchBox.setHint(Component.literal(L.tr("Rechercher une technologie")));
        searchBox.setValue(searchText);
        addRenderableWidget(searchBox);
        // The search responder sets typing. Without restoring focus here, every keystroke would
        // rebuild the box and drop focus.
        if (typing) {
            this.setFocused(searchBox);
            searchBox.setFocused(true);
            typing = false;
        }
        // Set after setValue so that filling in the saved text does not fire the responder and
        // start another rebuild.
        searchBox.setResponder(s -> { searchText = s; scroll = 0; typing = true; rebuildWidgets(); });

        List<NationViewPayload.TechOption> list = techs();
        int vis = rowsVisible();
        // For example, 10 technologies with 7 visible rows clamp scroll to at most 3. When the
        // list is shorter than the view, size - vis is negative and scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll, list.size() - vis));
        y = listTop();
        for (int i = scroll; i < list.size() && i < scroll + vis; i++) {
            NationViewPayload.TechOption t = list.get(i);
            addRenderableWidget(new FlatButton(rx + half - 8 - 80, y, 80, 16, "Proposer", FlatButton.Style.PRIMARY,
                            () -> send("lic_propose", this.nation + "|" + t.id()
                                    + "|" + (priceText.isEmpty() ? "0" : priceText))).disabled(!t.allowed()));
            y += 20;
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        NationViewPayload.DiploEntry d = entry();
        int top = 50, half = half();
        int lx = 16, rx = 16 + half + 8;
        // Both cards are drawn before the null check, so the frame appears even without an entry.
        Theme.card(g, 8, top, half + 4, contentBottom() - top - 26);
        Theme.card(g, rx - 6, top, half + 4, contentBottom() - top - 26);
        if (d == null) return;

        Theme.title(g, this.font, L.f("Licences avec %s", Theme.fit(this.font, d.name(), half - 120)), lx, top + 8);
        int y = top + 24;
        List<NationViewPayload.LeaseView> ls = leases();
        if (ls.isEmpty()) {
            Theme.wrap(g, this.font, "Aucune licence avec cette nation. Une licence prête une technologie : la nation cliente l'utilise tout de suite, et paie à chaque cycle. Elle s'arrête si l'une des deux la résilie, si la cliente fait la recherche elle-même ou ne paie plus, ou en cas de rivalité, guerre ou embargo.",
                    lx, y, half - 8, -7370124, 0);
        }
        for (NationViewPayload.LeaseView l : ls) {
            if (y + 40 > contentBottom() - 28) break;
            String dir = l.outgoing() ? L.f("Vous → %s", d.name()) : L.f("%s → vous", d.name());
            g.drawString(this.font, L.tr(Theme.fit(this.font, l.techName(), half - 12)), lx, y,
                    l.active() ? -5846646 : -993654, false);
            String st = l.active()
                    ? L.f("%s · %s pax / cycle · paiement dans %s", dir, Theme.num0(l.price()),
                            Theme.duration(l.nextPayIn()))
                    : (l.outgoing() ? L.f("%s · %s pax / cycle · proposée, en attente", dir, Theme.num0(l.price()))
                            : L.f("%s · %s pax / cycle · proposée", dir, Theme.num0(l.price())));
            Theme.wrap(g, this.font, st, lx, y + 11, half - 8, -5659508, 1);
            y += 44;
        }

        // Uses the same rank threshold as initContent, so the propose widgets and their labels
        // appear together.
        if (view().myRank() < 1) {
            Theme.wrap(g, this.font, "Seuls le chef et les ministres proposent, acceptent ou résilient une licence.",
                    rx, top + 8, half - 8, -5659508, 3);
            return;
        }
        Theme.title(g, this.font, "Proposer une licence", rx, top + 8);
        g.drawString(this.font, L.tr("Prix par cycle :"), rx, top + 22, -1514804, false);
        g.drawString(this.font, L.tr(L.f("pax / %s", view().extra().licenceCycle())), rx + 86, top + 38, -7370124, false);
        List<NationViewPayload.TechOption> list = techs();
        int vis = rowsVisible();
        y = listTop();
        if (list.isEmpty()) {
            Theme.wrap(g, this.font,
                    "Aucune technologie à proposer : seules celles que votre nation a recherchées elle-même se prêtent.",
                    rx, y + 4, half - 8, -7370124, 3);
        }
        // Reuses scroll as clamped by the last initContent, so these rows match the Propose
        // buttons.
        for (int i = scroll; i < list.size() && i < scroll + vis; i++) {
            NationViewPayload.TechOption t = list.get(i);
            String label = L.f("%s (Gén. %s)", L.tr(t.name()), t.gen())
                    + (t.allowed() ? "" : L.tr(" · focus requis"));
            g.drawString(this.font, Theme.fit(this.font, label, half - 100), rx + 2, y + 4,
                    t.allowed() ? -1514804 : -7370124, false);
            y += 20;
        }
        // The counter is shown only when rows overflow, e.g. "8–10 / 10" when scroll is 7 with 7
        // visible rows.
        if (list.size() > vis) {
            g.drawString(this.font, L.f("%s–%s / %s (molette)", scroll + 1, Math.min(list.size(), scroll + vis),
                    list.size()), rx, contentBottom() - 18, -7370124, false);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel notch moves one row, and scrolling up (positive sy) lowers the index.
        // Out-of-range values are clamped by the rebuild's initContent, and returning true
        // consumes the event.
        scroll -= (int) Math.signum(sy);
        rebuildWidgets();
        return true;
    }
}
