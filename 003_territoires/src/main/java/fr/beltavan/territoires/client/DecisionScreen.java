/*
 * Draws a two-column nation screen: a scrollable list on the left and a detail card on the right.
 * The list holds two fixed pseudo-entries (economy settings and merchant fleet) followed by the
 * server's decisions, grouped into sections. Each frame, renderContent rebuilds the list and
 * records a hit rectangle and id for every row it draws. mouseClicked matches a click against
 * those rectangles, stores the id in the static selectedId, and rebuilds the widgets. initContent
 * then creates the single action button that matches the selection; that button sends a command
 * string through send(). The economy drafts are static fields, so their values survive between
 * rebuilds; the value -1 means "reload from the server view".
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.Flags;
import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Items;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** Décisions : nations historiques, unions et équipements, plus les panneaux Économie et Flotte marchande. */
public class DecisionScreen extends NationScreenBase {

    /**
     * Static, so the selection survives closing and reopening the screen. initContent replaces it
     * whenever it matches neither pseudo-entry nor any current decision.
     */
    private static String selectedId = "";
    /** Pseudo-entrée « Économie » : pas une décision, un panneau de réglage. */
    private static final String ECO = "__economie";
    /** Pseudo-entrée « Flotte marchande » : activation par l'État, tous les 3 jours. */
    private static final String FLEET = "__flotte";
    /**
     * Each draft holds the value being edited, and -1 forces initEconomy to reload it. Each shown*
     * field remembers the server value the draft was last loaded from, so a change on the server
     * discards the edits.
     */
    private static int wageDraft = -1, taxDraft = -1, shownWage = -1, shownTax = -1;
    private static int fiscalDraft = -1, shownFiscal = -1;

    /**
     * Holds the rectangles {x1, y1, x2, y2} of the rows drawn last frame, one per entry of rowIds
     * at the same index. Both lists are cleared and refilled on every render.
     */
    private final List<int[]> rows = new ArrayList<>();
    private final List<String> rowIds = new ArrayList<>();
    /**
     * scroll counts list items, headings included, not pixels. top, bottom and listW are
     * recomputed by layout() on every init and render.
     */
    private int scroll, top, bottom, listW;

    /**
     * Only wageDraft is tested by initEconomy's reload check, so resetting it is enough to reload
     * all three drafts. That is why fiscalDraft is left as it is.
     */
    public DecisionScreen() {
        super("Décisions");
        // Les brouillons économiques sont repris du serveur à l'ouverture.
        wageDraft = -1;
        taxDraft = -1;
    }

    @Override
    public int tab() {
        return 7;
    }

    private void layout() {
        top = 50;
        bottom = contentBottom();
        // Compact mode gives the list two fifths of the width, with a minimum of 150. Otherwise it
        // gets a third, capped at 320. For example, width 900 gives min(320, 300) = 300, and a
        // compact width of 300 gives max(150, 120) = 150.
        listW = compact() ? Math.max(150, width * 2 / 5) : Math.min(320, width / 3);
    }

    /**
     * Linear search by id. It returns null when the selection is a pseudo-entry or a decision that
     * is no longer in the view.
     */
    private NationViewPayload.DecisionEntry selected() {
        for (NationViewPayload.DecisionEntry e : view().decisions()) if (e.id().equals(selectedId)) return e;
        return null;
    }

    /** Avancement 0..1 : la première ligne union/focus si présente, sinon la moyenne des lignes. */
    private static double progress(NationViewPayload.DecisionEntry e) {
        // A decision with no requirements counts as fully complete.
        if (e.requirements().isEmpty()) return 1;
        // Any negative percent marks a union or Empire line. The first such line alone decides
        // progress: owned 3 of needed 4 gives 0.75. A needed of 0 counts as complete.
        for (NationViewPayload.ReqLine r : e.requirements()) if (r.percent() < 0)
            return r.needed() == 0 ? 1 : Math.min(1, (double) r.owned() / r.needed());
        double s = 0;
        // Otherwise the result is the plain average of each line's ratio, capped at 1. Lines at
        // 2/4 and 5/5 give (0.5 + 1) / 2 = 0.75.
        for (NationViewPayload.ReqLine r : e.requirements()) s += r.needed() == 0 ? 1 : Math.min(1, (double) r.owned() / r.needed());
        return s / e.requirements().size();
    }

    /** États d'une décision. */
    private static final int AVAILABLE = 0, LOCKED = 1, DONE = 2, FORMED_OTHER = 3;

    /** Section de la liste : 0 Empire, 1 nations historiques, 2 unions, 3 équipements. */
    private static int section(NationViewPayload.DecisionEntry e) {
        // The union test runs first, so a decision with both -1 and -2 lines is classed as a union
        // and not as an Empire.
        if (isUnion(e)) return 2;
        if (isEquipment(e)) return 3;
        return e.requirements().stream().anyMatch(r -> r.percent() == -2) ? 0 : 1;
    }

    /**
     * Equipment decisions are recognised only by their flag string.
     */
    private static boolean isEquipment(NationViewPayload.DecisionEntry e) { return "equipement".equals(e.flag()); }
    private static boolean isUnion(NationViewPayload.DecisionEntry e) { return e.requirements().stream().anyMatch(r -> r.percent() == -1); }

    @Override
    protected void initContent() {
        layout();
        // Falls back to the first decision, or to the economy panel when there are no decisions.
        // The pseudo-ids are checked first because selected() never finds them.
        if (!ECO.equals(selectedId) && !FLEET.equals(selectedId) && selected() == null) {
            selectedId = view().decisions().isEmpty() ? ECO : view().decisions().get(0).id();
        }
        if (ECO.equals(selectedId)) { initEconomy(); return; }
        if (FLEET.equals(selectedId)) { initFleet(); return; }
        NationViewPayload.DecisionEntry e = selected();
        // A completed decision gets no button.
        if (e == null || e.state() == DONE) return;
        // The detail card starts after the list with an 8-pixel gap on each side. The same formula
        // is repeated in every panel and in renderContent so the button lines up with the card.
        int x = 8 + listW + 8, w = width - 8 - x;
        // Seul le chef décide.
        boolean chief = view().myRank() == 2;
        // The 1e-6 tolerance keeps a point total that equals the cost exactly from failing because
        // of floating-point rounding.
        boolean ok = chief && e.state() == AVAILABLE && view().pp() + 1e-6 >= e.cost();
        // The label is chosen in priority order: already formed elsewhere, then not the chief,
        // then a verb that depends on the kind of decision plus the cost. A cost of 50 on a
        // historical nation gives "Proclamer (50 PP)". The button is still shown, disabled, when
        // ok is false.
        String label = e.state() == FORMED_OTHER
                ? "Une autre nation a déjà été proclamée"
                : !chief ? "Seul le chef décide"
                : (isUnion(e) ? "Fonder" : isEquipment(e) ? "Prendre la décision" : "Proclamer") + " (" + e.cost() + " PP)";
        addRenderableWidget(new FlatButton(x + 8, bottom - 26, w - 16, 18, label, FlatButton.Style.PRIMARY,
                () -> send("decision_take", e.id())).disabled(!ok));
    }

    /** Panneau Économie : salaires citoyens, impôt sur le revenu et politique fiscale. */
    private void initEconomy() {
        var eco = view().economy();
        // Les brouillons sont repris du serveur si les valeurs en vigueur ont changé.
        if (wageDraft < 0 || shownWage != eco.minWage() || shownTax != eco.incomeTax()
                || shownFiscal != eco.fiscal()) {
            wageDraft = eco.minWage();
            taxDraft = eco.incomeTax();
            fiscalDraft = eco.fiscal();
            shownWage = eco.minWage();
            shownTax = eco.incomeTax();
            shownFiscal = eco.fiscal();
        }
        int x = 8 + listW + 8, w = width - 8 - x, pad = 10;
        // Each control strip is 130 pixels wide and right-aligned. The minus button sits at sx,
        // the plus button at sx+112 (18 wide, ending at sx+130), and renderEconomy centres the
        // value at sx+65.
        int sx = x + w - pad - 130;
        // The rows start at ecoTop() and step by 20 pixels; renderEconomy uses the same start and
        // step so the labels and buttons line up.
        int y = ecoTop();
        // The wage cannot go below the state aid. For example, with aid 100 and a draft of 120,
        // one minus click gives max(100, 70) = 100. Shift makes the step 10 instead of 50.
        addRenderableWidget(FlatButton.of(sx, y, 18, 14, "−",
                () -> wageDraft = Math.max(eco.aid(), wageDraft - (hasShiftDown() ? 10 : 50))));
        addRenderableWidget(FlatButton.of(sx + 112, y, 18, 14, "+",
                () -> wageDraft = Math.min(eco.minWageMax(), wageDraft + (hasShiftDown() ? 10 : 50))));
        y += 20;
        // The tax is kept between 0 and taxMax, with a step of 5, or 1 with shift.
        addRenderableWidget(FlatButton.of(sx, y, 18, 14, "−",
                () -> taxDraft = Math.max(0, taxDraft - (hasShiftDown() ? 1 : 5))));
        addRenderableWidget(FlatButton.of(sx + 112, y, 18, 14, "+",
                () -> taxDraft = Math.min(eco.taxMax(), taxDraft + (hasShiftDown() ? 1 : 5))));
        y += 20;
        // The fiscal policy is kept between 0 and 3, the index range renderEconomy uses for the
        // Money.FISCAL_* arrays.
        addRenderableWidget(FlatButton.of(sx, y, 18, 14, "−",
                () -> fiscalDraft = Math.max(0, fiscalDraft - 1)));
        addRenderableWidget(FlatButton.of(sx + 112, y, 18, 14, "+",
                () -> fiscalDraft = Math.min(3, fiscalDraft + 1)));
        // Rank 1 and above may decree, unlike decisions, which need rank 2.
        boolean politician = view().myRank() >= 1;
        boolean cooldown = eco.decreeReadyIn() > 0;
        String label = !politician ? "Seuls le chef et les ministres décrètent"
                : cooldown ? "Prochain décret dans " + Theme.duration(eco.decreeReadyIn())
                : "Décréter (" + eco.decreeCost() + " PP)";
        // The three drafts are sent as one colon-separated string, such as "150:10:2". The buttons
        // only change static fields, so the render that reads them each frame shows the new value
        // without a rebuild.
        addRenderableWidget(new FlatButton(x + 8, bottom - 26, w - 16, 18, label, FlatButton.Style.PRIMARY,
                () -> send("economy_decree", wageDraft + ":" + taxDraft + ":" + fiscalDraft))
                .disabled(!politician || cooldown || view().pp() + 1e-6 < eco.decreeCost()));
    }

    /** Panneau Flotte marchande : l'État engage ses armateurs, tous les 3 jours. */
    private void initFleet() {
        // Uses the same gating as the decree: rank at least 1, no cooldown left, and enough PP
        // with the same epsilon.
        var eco = view().economy();
        int x = 8 + listW + 8, w = width - 8 - x;
        boolean politician = view().myRank() >= 1;
        boolean wait = eco.fleetReadyIn() > 0;
        String label = !politician ? "Seuls le chef et les ministres décident"
                : wait ? "Prochaine activation dans " + Theme.duration(eco.fleetReadyIn())
                : "Activer (" + eco.fleetCostPp() + " PP · " + Theme.num0(eco.fleetCostPax()) + " pax)";
        // The activation command carries an empty argument.
        addRenderableWidget(new FlatButton(x + 8, bottom - 26, w - 16, 18, label, FlatButton.Style.PRIMARY,
                () -> send("fleet_activate", ""))
                .disabled(!politician || wait || view().pp() + 1e-6 < eco.fleetCostPp()));
    }

    private void renderFleet(GuiGraphics g, int x, int w) {
        var eco = view().economy();
        // Each Theme.wrap and Theme.kv call returns the next free y. The panel stacks its blocks
        // by feeding that value back in.
        int pad = 10, inner = w - pad * 2, y = top + pad;
        Items.icon(g, "minecraft:oak_boat", x + pad, y, false);
        g.drawString(font, "Flotte marchande nationale", x + pad + 24, y + 4, 0xFFF0D68A, false);
        y += 24;
        y = Theme.wrap(g, font, "L'État engage ses armateurs : la douane rapporte +"
                + eco.fleetBonusPct() + " % sur toutes les livraisons par bateau pendant 24 h. "
                + "Activable tous les 3 jours.", x + pad, y, inner, 0xFFE8E2CC, 4) + 6;
        // The second paragraph changes text and colour depending on whether the cargo has already
        // been given.
        y = Theme.wrap(g, font, eco.fleetCargoGiven()
                ? "Cargo Pax Naval : déjà offert à votre nation."
                : "Première activation : l'État offre un cargo Pax Naval (livré à "
                        + "l'Entrepôt le plus proche de la capitale) et débloque le fret par bateau.",
                x + pad, y, inner, eco.fleetCargoGiven() ? 0xFFA9A48C : 0xFFA6C98A, 3) + 8;
        // An active bonus takes precedence over the cooldown in both the text and the colour. The
        // state is green when the bonus is active or the fleet is ready, and orange while waiting.
        String state = eco.fleetActiveFor() > 0
                ? "Bonus actif encore " + Theme.duration(eco.fleetActiveFor())
                : eco.fleetReadyIn() > 0 ? "Prochaine activation dans " + Theme.duration(eco.fleetReadyIn()) : "Prête";
        y = Theme.kv(g, font, "État", state, x + pad, y, inner,
                eco.fleetActiveFor() > 0 ? 0xFFA6C98A : eco.fleetReadyIn() > 0 ? 0xFFE0A46A : 0xFFA6C98A);
        y = Theme.kv(g, font, "Coût", eco.fleetCostPp() + " PP · " + Theme.num0(eco.fleetCostPax())
                + " pax du trésor", x + pad, y, inner, 0xFFE8E2CC);
    }

    /** Y de la première ligne de réglage, partagé par initEconomy() et renderEconomy(). */
    private int ecoTop() {
        // Sits 70 pixels below the card top, leaving room for the title and the four-line
        // explanation above the controls.
        return top + 70;
    }

    private void renderEconomy(GuiGraphics g, int x, int w) {
        var eco = view().economy();
        int pad = 10, inner = w - pad * 2, y = top + pad;
        Theme.title(g, font, "Salaires et impôts", x + pad, y);
        y += 14;
        Theme.wrap(g, font, "Chaque heure, les membres connectés sont payés. L'État verse la base"
                + " (dirigeants et aide aux citoyens) ; si vous montez le salaire des citoyens au-dessus de"
                + " l'aide, le surplus sort de votre trésor. L'impôt sur le revenu est prélevé sur les dépôts et virements reçus.",
                x + pad, y, inner, 0xFFE8E2CC, 4);
        int sx = x + w - pad - 130, ry = ecoTop();
        g.drawString(font, "Salaire des citoyens", x + pad, ry + 3, 0xFFA9A48C, false);
        String wv = wageDraft + " pax/h";
        // A value turns gold while its draft differs from the value in force, which shows an
        // unsent change.
        g.drawString(font, wv, sx + 65 - font.width(wv) / 2, ry + 3,
                wageDraft != eco.minWage() ? 0xFFF0D68A : 0xFFE8E2CC, false);
        ry += 20;
        g.drawString(font, "Impôt sur le revenu", x + pad, ry + 3, 0xFFA9A48C, false);
        String tv = taxDraft + " %";
        g.drawString(font, tv, sx + 65 - font.width(tv) / 2, ry + 3,
                taxDraft != eco.incomeTax() ? 0xFFF0D68A : 0xFFE8E2CC, false);
        ry += 20;
        g.drawString(font, "Politique fiscale", x + pad, ry + 3, 0xFFA9A48C, false);
        // The draft is clamped again before it indexes the array, so a stray value cannot index
        // outside it.
        String fv = Money.FISCAL_LABEL[
                Math.max(0, Math.min(3, fiscalDraft))];
        g.drawString(font, fv, sx + 65 - font.width(fv) / 2, ry + 3,
                fiscalDraft != eco.fiscal() ? 0xFFF0D68A : 0xFFE8E2CC, false);
        // Effets de la politique sélectionnée, alignés à droite.
        int fd = Math.max(0, Math.min(3, fiscalDraft));
        // The plus sign is added only for non-negative values, because a negative number already
        // prints its minus. The (int) cast drops any fractional part, so a PP entry of -2.0 prints
        // "PP -2/h".
        String fe = "impôts ×" + Money.FISCAL_MULT[fd]
                + " · PP " + (Money.FISCAL_PP[fd] >= 0 ? "+" : "")
                + (int) Money.FISCAL_PP[fd] + "/h";
        // The effects text is right-aligned to end 8 pixels before the control strip. It is orange
        // for policies 2 and 3, green for 0 and grey for 1.
        g.drawString(font, fe, sx - 8 - font.width(fe), ry + 3,
                fd >= 2 ? 0xFFE0A46A : fd == 0 ? 0xFFA6C98A : 0xFF8F8A74, false);
        ry += 24;
        // Stopping 32 pixels above the bottom keeps text clear of the decree button, which starts
        // at bottom-26.
        int limit = bottom - 32;
        ry = Theme.kv(g, font, "En vigueur", eco.minWage() + " pax/h · " + eco.incomeTax() + " %",
                x + pad, ry, inner, 0xFFE8E2CC);
        ry = Theme.kv(g, font, "Aide de l'État (citoyen)", eco.aid() + " pax/h, gratuite pour la nation",
                x + pad, ry, inner, 0xFFA6C98A);
        ry = Theme.kv(g, font, "Chef · ministre · député", eco.salChief() + " · " + eco.salMinister()
                + " · " + eco.salDeputy() + " pax/h (État)", x + pad, ry, inner, 0xFFE8E2CC);
        ry = Theme.kv(g, font, "Surplus payé par le trésor", eco.payroll() + " pax/h au plus",
                x + pad, ry, inner, 0xFFE8E2CC);
        // Income is green when it covers the maximum surplus payroll, and orange otherwise.
        ry = Theme.kv(g, font, "Recettes du trésor", Theme.num0(view().moneyRate()) + " pax/h", x + pad, ry, inner,
                view().moneyRate() >= eco.payroll() ? 0xFFA6C98A : 0xFFE0A46A);
        ry = Theme.kv(g, font, "Votre salaire · votre compte",
                eco.mySalary() + " pax/h · " + Theme.num0(eco.account()) + " pax", x + pad, ry, inner, 0xFFF0D68A);
        // The next-pay line is left out when the delay is not positive.
        if (eco.nextPayIn() > 0)
            ry = Theme.kv(g, font, "Prochaine paie", "dans " + Theme.duration(eco.nextPayIn()),
                    x + pad, ry, inner, 0xFFE8E2CC);
        ry += 4;
        // The footnote is drawn only when at least 20 pixels remain. Its line cap is the remaining
        // space divided by 10, with a minimum of 1.
        if (ry + 20 < limit)
            Theme.wrap(g, font, "Les dirigeants touchent toujours au moins le salaire des citoyens."
                    + " Si le trésor ne suffit pas, seul le surplus est sauté : l'aide de l'État est toujours versée."
                    + " Pas de 50 (Maj + clic : 10).",
                    x + pad, ry, inner, 0xFF8F8A74, Math.max(1, (limit - ry) / 10));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my, float pt) {
        // layout() runs every frame as well, so a resize takes effect without waiting for
        // initContent.
        layout();
        NationViewPayload v = view();
        // The hit lists are refilled from scratch so clicks always match what was last drawn,
        // including the scroll offset.
        rows.clear();
        rowIds.clear();

        Theme.card(g, 8, top, listW, bottom - top);
        int y = top + 8;
        Theme.title(g, font, "Décisions (" + v.decisions().size() + ")", 16, y);
        y += 14;
        // Liste aplatie avec fausses lignes de section.
        List<Object> items = new ArrayList<>();
        // The list is built from mixed objects. The "ÉCONOMIE" string is a heading, ECO and FLEET
        // are pseudo-rows, and the DecisionEntry objects are real rows.
        items.add("ÉCONOMIE");
        items.add(ECO);
        items.add(FLEET);
        // Équipements d'abord, puis Empire, nations historiques et unions.
        for (NationViewPayload.DecisionEntry e : v.decisions()) if (section(e) == 3) items.add(e);
        String[] titles = {"EMPIRE", "NATIONS HISTORIQUES", "UNIONS (AVEC VOS ALLIÉS)"};
        // A section heading is added only before that section's first entry, so empty sections
        // show no heading.
        for (int sec = 0; sec < 3; sec++) {
            boolean first = true;
            for (NationViewPayload.DecisionEntry e : v.decisions()) {
                if (section(e) != sec) continue;
                if (first) items.add(titles[sec]);
                first = false;
                items.add(e);
            }
        }
        // avail is measured from the y below the list title, before any row is drawn. It gates
        // only the detail card at the end.
        int rowH = 34, headH = 14, avail = bottom - 8 - y;
        // The offset is clamped to the item range on every frame, which also corrects the
        // unclamped changes made by mouseScrolled. There is always at least three items, so the
        // upper bound is never negative.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, items.size() - 1)));
        for (int i = scroll; i < items.size(); i++) {
            Object it = items.get(i);
            // ECO and FLEET are Strings themselves, so these equality branches must come before
            // the generic String heading branch. Otherwise the pseudo-rows would be drawn as
            // headings.
            if (ECO.equals(it)) {
                // Drawing stops at the first item that does not fit. Items below it are neither
                // drawn nor clickable until the list is scrolled.
                if (y + rowH > bottom - 6) break;
                boolean sel = ECO.equals(selectedId);
                boolean hover = Theme.in(mx, my, 11, y, listW - 6, rowH - 2);
                g.fill(11, y, 8 + listW - 3, y + rowH - 2,
                        sel ? 0xFF2C2A20 : hover ? 0xFF23272A : 0xFF1A1D20);
                // The selected row gets a 2-pixel gold bar on its left edge.
                if (sel) g.fill(11, y, 13, y + rowH - 2, 0xFFF0D68A);
                Items.icon(g, "paxterritoires:billet_100", 27, y + 8, false);
                g.drawString(font, "Salaires et impôts", 59, y + 4, 0xFFE8E2CC, false);
                var eco = v.economy();
                g.drawString(font, Theme.fit(font, "Citoyens " + eco.minWage() + " pax/h · impôt "
                        + eco.incomeTax() + " %", listW - 56), 59, y + 15, 0xFFA9A48C, false);
                // The rectangle matches the filled background, so the clickable area is exactly
                // the visible row.
                rows.add(new int[]{11, y, 8 + listW - 3, y + rowH - 2});
                rowIds.add(ECO);
                y += rowH;
            } else if (FLEET.equals(it)) {
                if (y + rowH > bottom - 6) break;
                boolean sel = FLEET.equals(selectedId);
                boolean hover = Theme.in(mx, my, 11, y, listW - 6, rowH - 2);
                g.fill(11, y, 8 + listW - 3, y + rowH - 2,
                        sel ? 0xFF2C2A20 : hover ? 0xFF23272A : 0xFF1A1D20);
                if (sel) g.fill(11, y, 13, y + rowH - 2, 0xFFF0D68A);
                Items.icon(g, "minecraft:oak_boat", 27, y + 8, false);
                g.drawString(font, "Flotte marchande", 59, y + 4, 0xFFE8E2CC, false);
                var eco = v.economy();
                String st = eco.fleetActiveFor() > 0 ? "Bonus actif · "
                        + Theme.duration(eco.fleetActiveFor())
                        : eco.fleetReadyIn() > 0 ? "Dans " + Theme.duration(eco.fleetReadyIn()) : "Prête";
                // The status is grey only while waiting with no bonus active, and green otherwise.
                g.drawString(font, Theme.fit(font, st, listW - 56), 59, y + 15,
                        eco.fleetReadyIn() > 0 && eco.fleetActiveFor() <= 0 ? 0xFFA9A48C : 0xFFA6C98A, false);
                rows.add(new int[]{11, y, 8 + listW - 3, y + rowH - 2});
                rowIds.add(FLEET);
                y += rowH;
            } else if (it instanceof String head) {
                // Headings use a 14-pixel slot instead of the 34-pixel row height, with a thin
                // rule under the text.
                if (y + headH > bottom - 8) break;
                g.drawString(font, head, 13, y + 3, 0xFFC9A64A, false);
                g.fill(13, y + 12, 8 + listW - 5, y + 13, 0xFF3A3A30);
                y += headH;
            } else {
                if (y + rowH > bottom - 6) break;
                NationViewPayload.DecisionEntry e = (NationViewPayload.DecisionEntry) it;
                boolean sel = e.id().equals(selectedId);
                boolean hover = Theme.in(mx, my, 11, y, listW - 6, rowH - 2);
                g.fill(11, y, 8 + listW - 3, y + rowH - 2,
                        sel ? 0xFF2C2A20 : hover ? 0xFF23272A : 0xFF1A1D20);
                if (sel) g.fill(11, y, 13, y + rowH - 2, 0xFFF0D68A);
                if (isEquipment(e)) Items.icon(g, "minecraft:iron_shovel", 27, y + 8, false);
                else Flags.draw(g, e.flag(), 17, y + 4, 36, 24, e.color());
                // The text starts after the 36-pixel flag or icon, and its width runs to 8 pixels
                // before the list's right edge.
                int tx = 59, tw = 8 + listW - 8 - tx;
                // The fixed "Proclamer" and "Fonder" prefixes are removed to save width; the full
                // name still appears in the detail card.
                g.drawString(font, Theme.fit(font,
                                e.name().replace("Proclamer : ", "").replace("Proclamer l'Empire : ", "")
                                        .replace("Fonder : ", ""), tw),
                        tx, y + 4, e.state() == DONE ? 0xFFA6C98A : 0xFFE8E2CC, false);
                double p = progress(e);
                // Equipment rows show the cost when available and the server's reason when locked.
                // Other decisions use the state switch.
                String s = isEquipment(e)
                        ? (e.state() == DONE ? "Déjà prise (une seule fois)"
                            : e.state() == AVAILABLE
                            ? "Prête · " + e.cost() + " PP" : e.reason())
                        : switch (e.state()) {
                    case AVAILABLE -> "Prête";
                    case FORMED_OTHER -> "Impossible";
                    case DONE -> "Proclamée";
                    // The default case covers LOCKED and any other state, showing rounded progress
                    // with a unit that depends on the section. Progress 0.745 gives
                    // Math.round(74.5) = 75, shown as "75 % du territoire".
                    default -> isUnion(e) ? Math.round(p * 100) + " % des membres"
                            : section(e) == 0 ? Math.round(p * 100) + " % des États conquis"
                            : Math.round(p * 100) + " % du territoire";
                };
                int sc = e.state() == AVAILABLE ? 0xFFA6C98A
                        : e.state() == DONE ? 0xFFF0D68A : 0xFFA9A48C;
                g.drawString(font, Theme.fit(font, s, tw), tx, y + 15, sc, false);
                // Equipment rows have no progress bar. A completed decision shows a full bar,
                // whatever its requirements say.
                if (!isEquipment(e))
                    Theme.bar(g, tx, y + 26, tw, 3, e.state() == DONE ? 1 : p,
                            (e.state() == AVAILABLE
                                    || e.state() == DONE) ? 0xFFA6C98A : 0xFFC9A64A);
                rows.add(new int[]{11, y, 8 + listW - 3, y + rowH - 2});
                rowIds.add(e.id());
                y += rowH;
            }
        }
        // When no vertical space was left for rows, the detail card is skipped as well.
        if (avail <= 0) return;

        int x = 8 + listW + 8, w = width - 8 - x;
        Theme.card(g, x, top, w, bottom - top);
        if (ECO.equals(selectedId)) { renderEconomy(g, x, w); return; }
        if (FLEET.equals(selectedId)) { renderFleet(g, x, w); return; }
        NationViewPayload.DecisionEntry e = selected();
        if (e == null) return;
        int pad = 10, inner = w - pad * 2;
        y = top + pad;
        // The flag frame keeps a 3:2 ratio: 64 tall gives 96 wide, and 40 tall gives 60 wide.
        int fh = compact() ? 40 : 64, fw = fh * 3 / 2;
        if (isEquipment(e)) {
            // Icône d'item agrandie ×2, centrée dans le cadre du drapeau.
            g.pose().pushPose();
            // Offsetting by 16 centres a 32-pixel square in the frame, which is what a 16-pixel
            // icon becomes at ×2.
            g.pose().translate(x + pad + fw / 2f - 16, y + fh / 2f - 16, 0);
            g.pose().scale(2, 2, 1);
            Items.icon(g, "minecraft:iron_shovel", 0, 0, false);
            g.pose().popPose();
        } else Flags.draw(g, e.flag(), x + pad, y, fw, fh, e.color());
        int tx = x + pad + fw + 10, tw = x + w - pad - tx;
        int ty = Theme.wrap(g, font, e.name(), tx, y + 2, tw, 0xFFF0D68A, 2) + 2;
        ty = Theme.wrap(g, font, e.description(), tx, ty, tw, 0xFFE8E2CC, 3) + 2;
        String status = switch (e.state()) {
            case AVAILABLE -> "Toutes les conditions sont réunies.";
            case DONE -> isUnion(e) ? "Vous êtes membre de cette union."
                    : isEquipment(e) ? "Déjà prise : cette décision ne se prend qu'une fois."
                    : "Déjà proclamée.";
            case FORMED_OTHER -> "Votre nation a déjà été proclamée sous un autre nom.";
            // Locked decisions show the server's reason text as their status.
            default -> e.reason();
        };
        Theme.wrap(g, font, status, tx, ty, tw, e.state() == AVAILABLE ? 0xFFA6C98A
                : e.state() == DONE ? 0xFFF0D68A : 0xFFE0A46A, 2);
        // The header block is at least 50 pixels tall, so the wrapped name and description under a
        // compact 40-pixel flag are not overlapped.
        y += Math.max(fh, 50) + 10;

        int limit = bottom - 32;
        if (!e.focus().isEmpty()) {
            // Whether the focus is met is read only from an exact match on this reason string; any
            // other reason shows the check mark.
            boolean focusOk = !"Focus requis non terminé.".equals(e.reason());
            y = Theme.kv(g, font, "Focus requis", e.focus() + (focusOk ? " ✔" : ""),
                    x + pad, y, inner, focusOk ? 0xFFA6C98A : 0xFFE0A46A);
        }
        y = Theme.kv(g, font, "Coût", e.cost() + " PP", x + pad, y, inner, 0xFFE8E2CC) + 2;
        // The warning about mutually exclusive historical nations is shown only for section 1
        // decisions not yet taken.
        if (section(e) == 1 && e.state() != DONE) {
            y = Theme.wrap(g, font, "Une seule nation historique par pays : en proclamer une ferme les autres.",
                    x + pad, y, inner, 0xFF8F8A74, 2) + 2;
        }
        y += 4;
        if (!isEquipment(e)) {
            Theme.title(g, font, isUnion(e) ? "Membres (vos alliés)"
                    : section(e) == 0 ? "Conquêtes" : "Territoire à réunir", x + pad, y);
            y += 13;
        }
        // Requirement lines stop at the first one that would cross the limit, so a long list is
        // cut off rather than scrolled.
        for (NationViewPayload.ReqLine r : e.requirements()) {
            if (y + 14 > limit) break;
            boolean met = r.owned() >= r.needed();
            Flags.draw(g, r.flag(), x + pad, y, 15, 10, r.color());
            // Union and Empire lines show a bare check mark for a single required member out of
            // one, and "owned / needed" otherwise. Territory lines count states and also show
            // their percent next to the country.
            String right = r.percent() < 0 ? (r.needed() == 1 && r.total() == 1 ? "✔"
                    : r.owned() + " / " + r.needed())
                    : r.owned() + " / " + r.needed() + " États";
            int nameW = Math.min(inner / 3, 110);
            g.drawString(font, Theme.fit(font, r.country()
                            + (r.percent() < 0 ? "" : " (" + r.percent() + " %)"), nameW),
                    x + pad + 19, y + 1, met ? 0xFFA6C98A : 0xFFE8E2CC, false);
            // The bar takes whatever width is left between the name column and the right-aligned
            // count. It is left out when 20 pixels or less remain.
            int bx = x + pad + 19 + nameW + 6, bw = inner - (bx - x - pad) - font.width(right) - 8;
            if (bw > 20) Theme.bar(g, bx, y + 3, bw, 4,
                    r.needed() == 0 ? 1 : Math.min(1, (double) r.owned() / r.needed()),
                    met ? 0xFFA6C98A : 0xFFC9A64A);
            g.drawString(font, right, x + pad + inner - font.width(right), y + 1,
                    met ? 0xFFA6C98A : 0xFFA9A48C, false);
            y += 14;
        }
        y += 6;
        // The effects section needs 20 pixels for its title and a first line, or it is left out.
        if (y + 20 > limit) return;
        Theme.title(g, font, "Effets", x + pad, y);
        y += 13;
        for (String ef : e.effects()) {
            if (y + 10 > limit) break;
            // Each effect may wrap to 2 lines, fewer near the limit. With 15 pixels left, (15)/10
            // gives 1 line.
            y = Theme.wrap(g, font, "• " + ef, x + pad, y, inner, 0xFFA6C98A,
                    Math.min(2, (limit - y) / 10)) + 1;
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Only the list column scrolls. A positive wheel delta moves the view up by one item, and
        // renderContent clamps the result.
        if (mx < 8 + listW) { scroll -= (int) Math.signum(sy); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so a click handled by a button is not also treated as a row
        // selection.
        if (super.mouseClicked(mx, my, button)) return true;
        for (int i = 0; i < rows.size(); i++) {
            int[] r = rows.get(i);
            // Rectangles are half-open, so a click on the shared edge of two rectangles picks only
            // one. The first match wins.
            if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                selectedId = rowIds.get(i);
                // Les brouillons économiques sont repris du serveur à la sélection.
                wageDraft = -1;
                taxDraft = -1;
                // The buttons depend on the selection, so they are rebuilt for the newly selected
                // entry. The reset wageDraft makes the economy panel reload its drafts from the
                // server values.
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }
}
