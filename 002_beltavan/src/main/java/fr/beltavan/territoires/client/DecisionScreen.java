/*
 * Builds the nation's decision tab on the client from the server's view payload: a scrolling list
 * on the left and a detail panel on the right. The list mixes section headers, two built-in
 * entries ("__economie" for wages and taxes, "__flotte" for the merchant fleet) and the decisions,
 * which are grouped by what their requirement lines contain. Each render records the hit rectangle
 * and id of every visible row, and mouseClicked reads them back to change the static selectedId
 * and rebuild the widgets. initContent then adds the single bottom action button for that
 * selection, which sends a "decision_take", "economy_decree" or "fleet_activate" request.
 * Selection, economy drafts and detail scroll are static, so they survive reopening the screen.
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

/**
 * Decisions : proclamations en un clic. Qui peut, qui manque, et pour quoi :
 * pour chaque decision, les conditions exactes, avec l'etat de chacune.
 */
public class DecisionScreen extends NationScreenBase {

    /**
     * Sets the wage and tax drafts to -1, the "not loaded" mark, so the economy panel reloads them
     * from the nation's values the next time it is built instead of reusing static drafts left
     * from an earlier opening.
     */
    public DecisionScreen() {
        super("Décisions");
        wageDraft = -1;
        taxDraft = -1;
    }

    @Override
    public int tab() {
        return 7;
    }

    /** Geometrie de l'ecran, recalculee selon la taille de la fenetre. */
    private int top;
    private int bottom;
    private int listW;

    private void layout() {
        top = 50;
        bottom = contentBottom();
        // The list takes 2/5 of a compact window but at least 150 px, and otherwise 1/3 of the
        // window but at most 320 px. For example, a 900 px window gives min(320, 300) = 300, and a
        // compact 300 px window gives max(150, 120) = 150.
        listW = compact() ? Math.max(150, width * 2 / 5) : Math.min(320, width / 3);
    }

    /** Etat de defilement du panneau de details : la molette descend dans une page trop longue. */
    private static int detailScroll;
    /**
     * The id whose detail detailScroll belongs to. renderContent compares it with selectedId and
     * resets the scroll to 0 when the selection changes.
     */
    private static String detailFor = "";

    /** Defilement maximal du detail, mesure au dernier rendu. */
    private int detailMax;

    /**
     * Either a decision id or one of the two built-in ids "__economie" and "__flotte". It starts
     * empty, and initContent then replaces it with a valid choice.
     */
    private static String selectedId = "";
    // Etats d'une decision, tels que les envoie le serveur.
    private static final int AVAILABLE = 0, LOCKED = 1, DONE = 2, FORMED_OTHER = 3;

    /**
     * These two lists are parallel and are refilled on every render. Entry i of rows is the {x1,
     * y1, x2, y2} rectangle of a drawn row, and entry i of rowIds is what selecting that row sets.
     * Rows that were not drawn are not in the lists, so they cannot be clicked.
     */
    private final List<int[]> rows = new ArrayList<>();
    private final List<String> rowIds = new ArrayList<>();
    /**
     * Index of the first list item drawn. Headers count as items, so one wheel notch moves by one
     * row or one header, not by pixels.
     */
    private int scroll;

    /**
     * Linear search by id. It returns null for the built-in ids, and for an id the latest view no
     * longer contains.
     */
    private NationViewPayload.DecisionEntry selected() {
        for (NationViewPayload.DecisionEntry e : view().decisions()) if (e.id().equals(selectedId)) return e;
        return null;
    }

    /** Avancement d'une decision (de 0 a 1), pour la barre de la liste. */
    private static double progress(NationViewPayload.DecisionEntry e) {
        // With no requirements, a decision counts as complete. If any line has a negative percent
        // (member or conquest lines), only the ratio of the first such line is used. Otherwise the
        // result is the mean of the clamped ratios, so lines at 3/6 and 5/4 give (0.5 + 1.0) / 2 =
        // 0.75. A line needing 0 always counts as 1.0.
        if (e.requirements().isEmpty()) return 1.0;
        for (NationViewPayload.ReqLine r : e.requirements())
            if (r.percent() < 0) return r.needed() == 0 ? 1.0 : Math.min(1.0, (double) r.owned() / r.needed());
        double s = 0;
        for (NationViewPayload.ReqLine r : e.requirements())
            s += r.needed() == 0 ? 1.0 : Math.min(1.0, (double) r.owned() / r.needed());
        return s / e.requirements().size();
    }

    /**
     * The section index matches the header order used in renderContent: 0 Empire (a -2 line), 1
     * historic nations, 2 unions (a -1 line), 3 equipment. The union test comes first, so a
     * decision with a -1 line lands in unions even if its flag is "equipement".
     */
    private static int section(NationViewPayload.DecisionEntry e) {
        if (isUnion(e)) return 2;
        if (isEquipment(e)) return 3;
        return e.requirements().stream().anyMatch(r -> r.percent() == -2) ? 0 : 1;
    }

    /** Les equipements se reconnaissent a leur drapeau "equipement". */
    private static boolean isEquipment(NationViewPayload.DecisionEntry e) { return "equipement".equals(e.flag()); }

    /** L'union se voit sur ses conditions : une ligne de membre porte un pourcentage de -1. */
    private static boolean isUnion(NationViewPayload.DecisionEntry e) {
        return e.requirements().stream().anyMatch(r -> r.percent() == -1);
    }

    @Override
    protected void initContent() {
        layout();
        // This falls back to the first decision, or to the economy entry when the list is empty,
        // whenever the selection is neither a built-in id nor a decision still present. That
        // covers the initial empty id.
        if (!"__economie".equals(selectedId) && !"__flotte".equals(selectedId) && selected() == null)
            selectedId = view().decisions().isEmpty() ? "__economie"
                    : view().decisions().get(0).id();
        if ("__economie".equals(selectedId)) { initEconomy(); return; }
        if ("__flotte".equals(selectedId)) { initFleet(); return; }

        NationViewPayload.DecisionEntry e = selected();
        // A decision in state 2 (DONE) gets no button at all, and renderContent checks the same
        // case so it does not reserve room for one.
        if (e == null || e.state() == 2) return;

        int x = 8 + listW + 8;
        int w = width - 8 - x;
        // Proclamer reste l'affaire du chef ; un ministre peut aussi prendre un equipement.
        boolean chief = view().myRank() == 2 || view().myRank() == 1 && isEquipment(e);
        // In chief, && binds tighter than ||, so rank 2 may act on anything and rank 1 only on
        // equipment. The 1e-6 slack keeps a point total that only misses the cost by floating
        // rounding from disabling the button.
        boolean ok = chief && e.state() == AVAILABLE && view().pp() + 1e-6 >= e.cost();
        // Labels are checked in order: another nation already proclaimed, then lack of rank, then
        // the verb and cost. A chief looking at a LOCKED decision therefore sees the cost on a
        // disabled button.
        String label = e.state() == 3 ? "Une autre nation a déjà été proclamée"
                : !chief ? (view().myRank() == 1 ? "Réservé au chef (nation, union)" : "Seul le chef décide")
                : L.f("%s (%s PP)",
                        e.name().startsWith("Rejoindre") ? "Rejoindre"
                                : isUnion(e) ? "Fonder" : isEquipment(e) ? "Prendre la décision" : "Proclamer",
                        e.cost());
        // All three action buttons share this 18 px strip 26 px above the panel bottom. The detail
        // views keep their text 32 px above the bottom so the text does not run under it.
        addRenderableWidget(new FlatButton(x + 8, bottom - 26, w - 16, 18, label, FlatButton.Style.PRIMARY,
                () -> send("decision_take", e.id())).disabled(!ok));
    }

    // Reglages economiques : brouillons que le joueur ajuste avant de decreter.
    private static int wageDraft = -1, taxDraft = -1;
    /**
     * These hold the nation's values that the drafts were last loaded from, so a change coming
     * from the server can be told apart from the player's own edits.
     */
    private static int shownWage = -1, shownTax = -1;

    /** Brouillon de politique fiscale (cran de 0 a 3) et valeur affichee de la nation. */
    private static int fiscalDraft = -1, shownFiscal = -1;

    private void initEconomy() {
        NationViewPayload.EconomyView eco = view().economy();
        // The drafts are reloaded only when they are not loaded yet or the server's values have
        // changed since. A rebuild with unchanged values keeps unsent edits, and a successful
        // decree overwrites them. A wage draft of -1 alone is enough to reload all three, fiscal
        // included.
        if (wageDraft < 0 || shownWage != eco.minWage() || shownTax != eco.incomeTax()
                || shownFiscal != eco.fiscal()) {
            wageDraft = eco.minWage();
            taxDraft = eco.incomeTax();
            fiscalDraft = eco.fiscal();
            shownWage = eco.minWage();
            shownTax = eco.incomeTax();
            shownFiscal = eco.fiscal();
        }
        int x = 8 + listW + 8;
        int w = width - 8 - x;
        // Les reglages restent dans la colonne droite, sous le texte qui les explique.
        int pad = 10;
        // The 130 px control group is right-aligned in the panel: "−" sits at sx, "+" at sx + 112
        // (ending at sx + 130), and renderEconomy centres each value at sx + 65. Rows are spaced
        // 20 px apart starting from ecoTop, and renderEconomy must use the same offsets.
        int sx = x + w - pad - 130;
        int y = ecoTop();
        // The wage moves by 50, or by 10 with Shift, and stays between the state aid and
        // minWageMax. With a draft of 120 and aid of 100, one click on "−" gives max(100, 70) =
        // 100.
        addRenderableWidget(FlatButton.of(sx, y, 18, 14, "−",
                () -> wageDraft = Math.max(eco.aid(), wageDraft - (hasShiftDown() ? 10 : 50))));
        addRenderableWidget(FlatButton.of(sx + 112, y, 18, 14, "+",
                () -> wageDraft = Math.min(eco.minWageMax(), wageDraft + (hasShiftDown() ? 10 : 50))));
        y += 20;
        // The tax moves by 5 points, or by 1 with Shift, within 0 to taxMax.
        addRenderableWidget(FlatButton.of(sx, y, 18, 14, "−",
                () -> taxDraft = Math.max(0, taxDraft - (hasShiftDown() ? 1 : 5))));
        addRenderableWidget(FlatButton.of(sx + 112, y, 18, 14, "+",
                () -> taxDraft = Math.min(eco.taxMax(), taxDraft + (hasShiftDown() ? 1 : 5))));
        y += 20;
        // Politique fiscale : un cran a la fois.
        addRenderableWidget(FlatButton.of(sx, y, 18, 14, "−",
                () -> fiscalDraft = Math.max(0, fiscalDraft - 1)));
        addRenderableWidget(FlatButton.of(sx + 112, y, 18, 14, "+",
                () -> fiscalDraft = Math.min(3, fiscalDraft + 1)));

        // Rank 1 or above may decree here, unlike proclamations, which initContent keeps for rank
        // 2 apart from equipment.
        boolean politician = view().myRank() >= 1;
        boolean cooldown = eco.decreeReadyIn() > 0;
        String label = !politician ? "Seuls le chef et les ministres décrètent"
                : cooldown ? L.f("Prochain décret dans %s", Theme.duration(eco.decreeReadyIn()))
                : L.f("Décréter (%s PP)", eco.decreeCost());
        // The payload is the three drafts joined by colons, "wage:tax:fiscal", for example
        // "150:10:2". The button is disabled for too low a rank, during the cooldown, or when the
        // points fall short of the decree cost.
        addRenderableWidget(new FlatButton(x + 8, bottom - 26, w - 16, 18, label, FlatButton.Style.PRIMARY,
                () -> send("economy_decree", wageDraft + ":" + taxDraft + ":" + fiscalDraft)).disabled(
                        !politician || cooldown || view().pp() + 1e-6 < eco.decreeCost()));
    }

    /**
     * Volet Flotte marchande : un seul bouton d'activation, avec son cout ou le delai
     * avant la prochaine activation.
     */
    private void initFleet() {
        NationViewPayload.EconomyView eco = view().economy();
        int x = 8 + listW + 8;
        int w = width - 8 - x;
        boolean politician = view().myRank() >= 1;
        // Any positive fleetReadyIn counts as a wait and disables activation. The request carries
        // an empty argument.
        boolean wait = eco.fleetReadyIn() > 0;
        String label = !politician ? "Seuls le chef et les ministres décident"
                : wait ? L.f("Prochaine activation dans %s", Theme.duration(eco.fleetReadyIn()))
                : L.f("Activer (%s PP · %s pax)", eco.fleetCostPp(), Theme.num0(eco.fleetCostPax()));
        addRenderableWidget(new FlatButton(x + 8, bottom - 26, w - 16, 18, label, FlatButton.Style.PRIMARY,
                () -> send("fleet_activate", ""))
                .disabled(!politician || wait || view().pp() + 1e-6 < eco.fleetCostPp()));
    }

    /**
     * Draws the fleet panel in unscrolled coordinates and returns the y just past its last line.
     * renderContent uses that value to measure how far the panel can scroll.
     */
    private int renderFleet(GuiGraphics g, int x, int w) {
        NationViewPayload.EconomyView eco = view().economy();
        int pad = 10;
        int inner = w - pad * 2;
        int y = top + pad;
        Items.icon(g, "minecraft:oak_boat", x + pad, y, false);
        g.drawString(font, L.tr("Flotte marchande nationale"), x + pad + 24, y + 4, 0xFFF0D68A, false);
        y += 24;
        y = Theme.wrap(g, font,
                L.f("L'État engage ses armateurs : la douane rapporte +%s %% sur toutes les livraisons par bateau pendant 24 h. Activable tous les 3 jours.",
                        eco.fleetBonusPct()),
                x + pad, y, inner, 0xFFE8E2CC, 0) + 6;
        y = Theme.wrap(g, font,
                eco.fleetCargoGiven()
                        ? "Cargo Pax Naval : déjà offert à votre nation."
                        : "Première activation : l'État offre un cargo Pax Naval (livré à l'Entrepôt le plus proche de la capitale) et débloque le fret par bateau.",
                x + pad, y, inner, eco.fleetCargoGiven() ? 0xFFA9A48C : 0xFFA6C98A, 0) + 8;
        String state = eco.fleetActiveFor() > 0
                ? L.f("Bonus actif encore %s", Theme.duration(eco.fleetActiveFor()))
                : eco.fleetReadyIn() > 0
                        ? L.f("Prochaine activation dans %s", Theme.duration(eco.fleetReadyIn()))
                        : "Prête";
        y = Theme.kv(g, font, "État", state, x + pad, y, inner,
                eco.fleetActiveFor() > 0 ? 0xFFA6C98A : eco.fleetReadyIn() > 0 ? 0xFFE0A46A : 0xFFA6C98A);
        y = Theme.kv(g, font, "Coût",
                L.f("%s PP · %s pax du trésor", eco.fleetCostPp(), Theme.num0(eco.fleetCostPax())),
                x + pad, y, inner, 0xFFE8E2CC);
        return y;
    }

    /** Texte explicatif des reglages : son bas sert de reference a tout le panneau salaire. */
    private static final String ECO_TEXT =
            "Chaque heure, les membres connectés sont payés. L'État verse la base (dirigeants "
                    + "et aide aux citoyens) ; si vous montez le salaire des citoyens au-dessus de "
                    + "l'aide, le surplus sort de votre trésor. L'impôt sur le revenu est prélevé "
                    + "sur les dépôts et virements reçus.";

    private int ecoTop() {
        int pad = 10;
        int w = width - 8 - (8 + listW + 8) - pad * 2;
        // Predicts where the text of renderEconomy ends, counting the title as 14 px and each
        // wrapped line as 10 px, plus 8 px. The width here equals the inner width of renderEconomy
        // (panel width minus 2 × pad), so the controls in initEconomy and the labels drawn at
        // render time land on the same rows.
        return top + pad + 14 + Theme.lines(font, ECO_TEXT, w) * 10 + 8;
    }

    private void renderEconomy(GuiGraphics g, int x, int w) {
        NationViewPayload.EconomyView eco = view().economy();
        int pad = 10;
        int inner = w - pad * 2;
        int y = top + pad;
        Theme.title(g, font, "Salaires et impôts", x + pad, y);
        y += 14;
        Theme.wrap(g, font, ECO_TEXT, x + pad, y, inner, 0xFFE8E2CC, 0);

        // Reglages : brouillon en regard des valeurs de la nation.
        int sx = x + w - pad - 130;
        int ry = ecoTop();
        g.drawString(font, L.tr("Salaire des citoyens"), x + pad, ry + 3, 0xFFA9A48C, false);
        String wv = L.f("%s pax/h", wageDraft);
        // Each value is centred at sx + 65, halfway between the two buttons. It turns gold while
        // the draft differs from the nation's current value.
        g.drawString(font, L.tr(wv), sx + 65 - font.width(L.tr(wv)) / 2, ry + 3,
                wageDraft != eco.minWage() ? 0xFFF0D68A : 0xFFE8E2CC, false);
        ry += 20;
        g.drawString(font, L.tr("Impôt sur le revenu"), x + pad, ry + 3, 0xFFA9A48C, false);
        String tv = taxDraft + " %";
        g.drawString(font, L.tr(tv), sx + 65 - font.width(L.tr(tv)) / 2, ry + 3,
                taxDraft != eco.incomeTax() ? 0xFFF0D68A : 0xFFE8E2CC, false);
        ry += 20;
        // Politique fiscale : cran en cours entre les boutons, son effet a leur gauche.
        g.drawString(font, L.tr("Politique fiscale"), x + pad, ry + 3, 0xFFA9A48C, false);
        // The draft is clamped to 0..3 before it is used as an index into the Money arrays.
        String fv = Money.FISCAL_LABEL[Math.max(0, Math.min(3, fiscalDraft))];
        g.drawString(font, L.tr(fv), sx + 65 - font.width(L.tr(fv)) / 2, ry + 3,
                fiscalDraft != eco.fiscal() ? 0xFFF0D68A : 0xFFE8E2CC, false);
        int fd = Math.max(0, Math.min(3, fiscalDraft));
        // The PP change gets an explicit "+" when it is zero or positive, and the cast drops any
        // fraction. Levels 2 and 3 are drawn orange, level 0 green and level 1 grey, right-aligned
        // 8 px left of the "−" button.
        String fe = L.f("impôts ×%s · PP %s%s/h",
                Money.FISCAL_MULT[fd],
                Money.FISCAL_PP[fd] >= 0 ? "+" : "", (int) Money.FISCAL_PP[fd]);
        g.drawString(font, L.tr(fe), sx - 8 - font.width(L.tr(fe)), ry + 3,
                fd >= 2 ? 0xFFE0A46A : fd == 0 ? 0xFFA6C98A : 0xFF8F8A74, false);
        ry += 24;
        // The economy panel does not scroll, so anything below this limit, which clears the decree
        // button, is left out rather than clipped.
        int limit = bottom - 32;
        // Resume des salaires, sous les reglages.
        ry = Theme.kv(g, font, "En vigueur", L.f("%s pax/h · %s %%", eco.minWage(), eco.incomeTax()),
                x + pad, ry, inner, 0xFFE8E2CC);
        ry = Theme.kv(g, font, "Aide de l'État (citoyen)", L.f("%s pax/h, gratuite pour la nation", eco.aid()),
                x + pad, ry, inner, 0xFFA6C98A);
        ry = Theme.kv(g, font, "Chef · ministre · député",
                L.f("%s · %s · %s pax/h (État)", eco.salChief(), eco.salMinister(), eco.salDeputy()),
                x + pad, ry, inner, 0xFFE8E2CC);
        ry = Theme.kv(g, font, "Surplus payé par le trésor", L.f("%s pax/h au plus", eco.payroll()),
                x + pad, ry, inner, 0xFFE8E2CC);
        // Treasury income is green when it covers the maximum surplus payroll, and orange
        // otherwise.
        ry = Theme.kv(g, font, "Recettes du trésor", L.f("%s pax/h", Theme.num0(view().moneyRate())),
                x + pad, ry, inner, view().moneyRate() >= eco.payroll() ? 0xFFA6C98A : 0xFFE0A46A);
        ry = Theme.kv(g, font, "Votre salaire · votre compte",
                L.f("%s pax/h · %s pax", eco.mySalary(), Theme.num0(eco.account())), x + pad, ry, inner, 0xFFF0D68A);
        if (eco.nextPayIn() > 0) {
            ry = Theme.kv(g, font, "Prochaine paie",
                    L.f("dans %s", Theme.duration(eco.nextPayIn())), x + pad, ry, inner, 0xFFE8E2CC);
        }
        ry += 4;
        // The footnote is drawn only when at least 20 px remain above the limit, and it is cut to
        // the number of 10 px lines that fit (at least one).
        if (ry + 20 < limit) Theme.wrap(g, font,
                "Les dirigeants touchent toujours au moins le salaire des citoyens. " +
                "Si le trésor ne suffit pas, seul le surplus est sauté : l'aide de l'État " +
                "est toujours versée. Pas de 50 (Maj + clic : 10).",
                x + pad, ry, inner, 0xFF8F8A74, Math.max(1, (limit - ry) / 10));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Layout is recomputed on every frame, so a resize is reflected without waiting for a
        // rebuild.
        layout();
        NationViewPayload v = view();
        // The hit lists are rebuilt from scratch, so clicks always match the rows of the last
        // frame.
        rows.clear();
        rowIds.clear();

        // Liste de gauche : economie et equipements, puis empire, nations historiques et unions.
        Theme.card(g, 8, top, listW, bottom - top);
        int y = top + 8;
        Theme.title(g, font, L.f("Décisions (%s)", v.decisions().size()), 16, y);
        y += 14;

        // Les reglages economiques sont une decision a part entiere : ils en partagent la liste.
        java.util.List<Object> items = new java.util.ArrayList<>();
        // The order is the "ÉCONOMIE" header, the two built-in entries, the equipment entries,
        // then each other section in index order. A section header is added only when that section
        // has at least one decision.
        items.add("ÉCONOMIE");
        items.add("__economie");
        items.add("__flotte");
        for (NationViewPayload.DecisionEntry e : v.decisions()) if (section(e) == 3) items.add(e);
        String[] titles = {"EMPIRE", "NATIONS HISTORIQUES", "UNIONS ET ORGANISATIONS"};
        for (int sec = 0; sec < 3; sec++) {
            boolean first = true;
            for (NationViewPayload.DecisionEntry e : v.decisions()) {
                if (section(e) != sec) continue;
                if (first) items.add(titles[sec]);
                first = false;
                items.add(e);
            }
        }
        int rowH = 34;
        int headH = 14;
        int avail = bottom - 8 - y;
        // The scroll is clamped against the current item count here rather than in mouseScrolled.
        // It can go as far as showing only the last item.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, items.size() - 1)));
        for (int i = scroll; i < items.size(); i++) {
            Object it = items.get(i);
            // The built-in ids are also Strings, so they must be matched before the generic String
            // case below, which would draw them as headers.
            if ("__economie".equals(it)) {
                // Drawing stops at the first item that no longer fits, so later items are neither
                // drawn nor clickable.
                if (y + rowH > bottom - 6) break;
                boolean sel = "__economie".equals(selectedId);
                boolean hover = Theme.in(mouseX, mouseY, 11, y, listW - 6, rowH - 2);
                g.fill(11, y, 8 + listW - 3, y + rowH - 2,
                        sel ? 0xFF2C2A20 : (hover ? 0xFF23272A : 0xFF1A1D20));
                if (sel) g.fill(11, y, 13, y + rowH - 2, 0xFFF0D68A);
                Items.icon(g, "paxterritoires:billet_100", 27, y + 8, false);
                g.drawString(font, L.tr("Salaires et impôts"), 59, y + 4, 0xFFE8E2CC, false);
                var eco0 = v.economy();
                g.drawString(font, L.tr(Theme.fit(font,
                        L.f("Citoyens %s pax/h · impôt %s %%", eco0.minWage(), eco0.incomeTax()),
                        listW - 56)), 59, y + 15, 0xFFA9A48C, false);
                // The hit rectangle is exactly the filled background, two pixels shorter than the
                // row step.
                rows.add(new int[]{11, y, 8 + listW - 3, y + rowH - 2});
                rowIds.add("__economie");
                y += rowH;
                continue;
            }
            if ("__flotte".equals(it)) {
                if (y + rowH > bottom - 6) break;
                boolean sel = "__flotte".equals(selectedId);
                boolean hover = Theme.in(mouseX, mouseY, 11, y, listW - 6, rowH - 2);
                g.fill(11, y, 8 + listW - 3, y + rowH - 2,
                        sel ? 0xFF2C2A20 : (hover ? 0xFF23272A : 0xFF1A1D20));
                if (sel) g.fill(11, y, 13, y + rowH - 2, 0xFFF0D68A);
                Items.icon(g, "minecraft:oak_boat", 27, y + 8, false);
                g.drawString(font, L.tr("Flotte marchande"), 59, y + 4, 0xFFE8E2CC, false);
                var eco1 = v.economy();
                // Etat reel, tel qu'annonce au joueur : actif, en attente ou prete.
                String st = eco1.fleetActiveFor() > 0
                        ? L.f("Bonus actif · %s", Theme.duration(eco1.fleetActiveFor()))
                        : eco1.fleetReadyIn() > 0 ? L.f("Dans %s", Theme.duration(eco1.fleetReadyIn())) : "Prête";
                g.drawString(font, L.tr(Theme.fit(font, st, listW - 56)), 59, y + 15,
                        eco1.fleetReadyIn() > 0 && eco1.fleetActiveFor() <= 0 ? 0xFFA9A48C : 0xFFA6C98A, false);
                rows.add(new int[]{11, y, 8 + listW - 3, y + rowH - 2});
                rowIds.add("__flotte");
                y += rowH;
                continue;
            }
            // Any other String is a section header: 14 px tall, with no hit rectangle, so clicking
            // it selects nothing.
            if (it instanceof String head) {
                if (y + headH > bottom - 8) break;
                g.drawString(font, L.tr(head), 13, y + 3, 0xFFC9A64A, false);
                g.fill(13, y + 12, 8 + listW - 5, y + 13, 0xFF3A3A30);
                y += headH;
                continue;
            }
            if (y + rowH > bottom - 6) break;
            NationViewPayload.DecisionEntry e = (NationViewPayload.DecisionEntry) it;
            boolean sel = e.id().equals(selectedId);
            boolean hover = Theme.in(mouseX, mouseY, 11, y, listW - 6, rowH - 2);
            g.fill(11, y, 8 + listW - 3, y + rowH - 2, sel ? 0xFF2C2A20 : (hover ? 0xFF23272A : 0xFF1A1D20));
            if (sel) g.fill(11, y, 13, y + rowH - 2, 0xFFF0D68A);
            // Emblème : le drapeau, ou la pelle pour un equipement.
            if (isEquipment(e)) Items.icon(g, "minecraft:iron_shovel", 27, y + 8, false);
            else Flags.draw(g, e.flag(), 17, y + 4, 36, 24, e.color());
            // The text column starts at 59, right of the emblem, and ends 8 px before the list
            // edge.
            int tx = 59, tw = 8 + listW - 8 - tx;
            // Les noms commencent par un prefixe ("Proclamer : ", "Rejoindre : "...) qui
            // mange la largeur utile. On le retire pour ne montrer que le nom.
            g.drawString(font, L.tr(Theme.fit(font,
                    e.name().replace("Proclamer : ", "").replace("Proclamer l'Empire : ", "")
                            .replace("Fonder : ", "").replace("Rejoindre : ", ""), tw)), tx, y + 4,
                    e.state() == 2 ? 0xFFA6C98A : 0xFFE8E2CC, false);
            double p = progress(e);
            // Un equipement ne se chiffre pas en %, et ne se prend qu'une fois :
            // on dit "prête" ou "déjà prise", jamais un pourcentage.
            String s;
            // Equipment shows a fixed text or, when neither DONE nor AVAILABLE, the server's
            // reason, never a percentage.
            if (isEquipment(e)) s = e.state() == DONE ? "Déjà prise (une seule fois)"
                    : e.state() == AVAILABLE ? L.f("Prête · %s PP", e.cost()) : e.reason();
            else s = switch (e.state()) {
                case AVAILABLE -> "Prête";
                case DONE -> isUnion(e) ? "Membre" : "Proclamée";
                case FORMED_OTHER -> "Impossible";
                // Any state other than 0, 2 or 3, LOCKED included, shows the progress rounded to a
                // whole percent: 0.456 becomes "46 %". The wording depends on whether the decision
                // is a union, an Empire or a historic nation.
                default -> isUnion(e) ? L.f("%s %% des membres", Math.round(p * 100))
                        : section(e) == 0 ? L.f("%s %% des États conquis", Math.round(p * 100))
                        : L.f("%s %% du territoire", Math.round(p * 100));
            };
            int sc = e.state() == AVAILABLE ? 0xFFA6C98A : e.state() == DONE ? 0xFFF0D68A : 0xFFA9A48C;
            g.drawString(font, L.tr(Theme.fit(font, s, tw)), tx, y + 15, sc, false);
            // The bar is filled completely once the decision is DONE, whatever the requirement
            // counts say.
            if (!isEquipment(e)) Theme.bar(g, tx, y + 26, tw, 3,
                    e.state() == DONE ? 1.0 : p,
                    e.state() == AVAILABLE || e.state() == DONE ? 0xFFA6C98A : 0xFFC9A64A);
            rows.add(new int[]{11, y, 8 + listW - 3, y + rowH - 2});
            rowIds.add(e.id());
            y += rowH;
        }
        // When the title already uses up the card's height, the detail panel is skipped
        // altogether.
        if (avail <= 0) return;

        // Detail a droite.
        int x = 8 + listW + 8;
        int w = width - 8 - x;
        Theme.card(g, x, top, w, bottom - top);
        // The economy panel is drawn without clipping or scrolling, and mouseScrolled ignores it
        // as well.
        if ("__economie".equals(selectedId)) { renderEconomy(g, x, w); return; }
        if (!selectedId.equals(detailFor)) { detailFor = selectedId; detailScroll = 0; }
        NationViewPayload.DecisionEntry sel = selected();

        // Le bouton reste visible en bas : le texte seul defile derriere une fenetre de decoupe.
        boolean button = "__flotte".equals(selectedId) || (sel != null && sel.state() != 2);
        // Room for the button is reserved under the same conditions in which initContent creates
        // one: the fleet entry, or a decision not in state 2.
        int limit = bottom - (button ? 32 : 6);
        // This clamps against detailMax from the previous frame, since this frame's content has
        // not been measured yet.
        detailScroll = Math.max(0, Math.min(detailScroll, detailMax));
        // The clip matches the card inside its 1 px border, from the top down to the limit.
        // Drawing is shifted up by detailScroll, so scrolled-off text is hidden.
        g.enableScissor(x + 1, top + 1, x + w - 1, limit);
        g.pose().pushPose();
        g.pose().translate(0, -detailScroll, 0);
        int end = "__flotte".equals(selectedId) ? renderFleet(g, x, w)
                : sel == null ? top : renderDetail(g, x, w, sel);
        g.pose().popPose();
        // Buffered drawing is flushed while the clip is still active, so text queued inside the
        // panel cannot spill past it.
        g.flush();
        g.disableScissor();

        // Defilement maximal (ce qui depasse vraiment la fenetre), puis ascenseur.
        detailMax = Math.max(0, end + 6 - limit);
        // detailMax is how far the content runs past the visible area, with a 6 px margin. Content
        // ending at 420 with a limit of 380 gives 46.
        if (detailMax > 0) {
            int trackTop = top + 4, trackH = limit - top - 8;
            // The thumb shrinks in proportion to visible/(visible + max), but not below 12 px.
            // With top 50 and limit 380: the visible height is 330, the track is 322, and with a
            // max of 46 the thumb is 322·330/376 = 282 px. It then slides over the remaining 40 px
            // as detailScroll goes from 0 to 46.
            int thumbH = Math.max(12, trackH * (limit - top) / (limit - top + detailMax));
            int thumbY = trackTop + (trackH - thumbH) * detailScroll / detailMax;
            g.fill(x + w - 5, trackTop, x + w - 3, trackTop + trackH, 0xFF2A2D30);
            g.fill(x + w - 5, thumbY, x + w - 3, thumbY + thumbH, 0xFFC9A64A);
            // The hint shows only while more text lies below, and its band covers the bottom 12 px
            // so the cut-off line underneath is hidden.
            if (detailScroll < detailMax) {
                // Une molette ne se devine pas : on le dit, et on masque la coupe au bas.
                String more = "▼ molette pour lire la suite";
                g.fill(x + 1, limit - 12, x + w - 7, limit, 0xFF1F2326);
                g.fill(x + 1, limit - 12, x + w - 7, limit - 11, 0xFF2A2D30);
                g.drawString(font, L.tr(more), x + w - 9 - font.width(L.tr(more)), limit - 10,
                        0xFF8F8A74, false);
            }
        }
    }

    /** Detail d'une decision : emblème, description, etat, conditions et effets. */
    private int renderDetail(GuiGraphics g, int x, int w, NationViewPayload.DecisionEntry e) {
        int pad = 10;
        int inner = w - pad * 2 - 4;
        int y = top + pad;
        // The emblem box keeps a 3:2 ratio: 64 × 96 normally and 40 × 60 in compact mode.
        int fh = compact() ? 40 : 64, fw = fh * 3 / 2;
        // Une prise (pelle) ou un drapeau, selon ce qu'est la decision.
        if (isEquipment(e)) {
            g.pose().pushPose();
            // The icon is drawn at double scale, so the translation is applied first, in unscaled
            // units, to centre the enlarged icon in the box a flag would use.
            g.pose().translate(x + pad + fw / 2f - 16, y + fh / 2f - 16, 0);
            g.pose().scale(2f, 2f, 1f);
            Items.icon(g, "minecraft:iron_shovel", 0, 0, false);
            g.pose().popPose();
        } else Flags.draw(g, e.flag(), x + pad, y, fw, fh, e.color());
        // Name, description and status wrap in the column right of the emblem, and each call
        // returns the y to continue from.
        int tx = x + pad + fw + 10, tw = (x + w - pad - 4) - tx;
        int ty = Theme.wrap(g, font, e.name(), tx, y + 2, tw, 0xFFF0D68A, 0) + 2;
        ty = Theme.wrap(g, font, e.description(), tx, ty, tw, 0xFFE8E2CC, 0) + 2;
        String s = switch (e.state()) {
            case AVAILABLE -> "Toutes les conditions sont réunies.";
            case DONE -> isUnion(e) ? "Vous êtes membre."
                    : isEquipment(e) ? "Déjà prise : cette décision ne se prend qu'une fois."
                    : "Déjà proclamée.";
            case FORMED_OTHER -> "Votre nation a déjà été proclamée sous un autre nom.";
            default -> e.reason();
        };
        ty = Theme.wrap(g, font, s, tx, ty, tw,
                e.state() == AVAILABLE ? 0xFFA6C98A : (e.state() == DONE ? 0xFFF0D68A : 0xFFE0A46A), 0);
        // The sections below start under whichever is lower, the text column or the emblem
        // (counted as at least 50 px), plus 10 px.
        y = Math.max(y + Math.max(fh, 50), ty) + 10;

        if (!e.focus().isEmpty()) {
            // The focus is treated as complete unless the server's reason is exactly this
            // sentence, so a decision blocked by some other reason still shows the focus as done.
            boolean focusOk = !"Focus requis non terminé.".equals(e.reason());
            y = Theme.kv(g, font, "Focus requis", e.focus() + (focusOk ? " ✔" : ""),
                    x + pad, y, inner, focusOk ? 0xFFA6C98A : 0xFFE0A46A);
        }
        y = Theme.kv(g, font, "Coût", L.f("%s PP", e.cost()), x + pad, y, inner, 0xFFE8E2CC) + 2;
        // Rappel de logique : une seule nation historique par pays, donc en proclamer une ferme les autres.
        if (section(e) == 1 && e.state() != 2)
            y = Theme.wrap(g, font,
                    "Une seule nation historique par pays : en proclamer une ferme les autres.",
                    x + pad, y, inner, 0xFF8F8A74, 0) + 2;
        // Equipment requirements are listed without a title, and the other kinds get a title that
        // matches their section.
        y += 4;

        if (!isEquipment(e)) {
            Theme.title(g, font, isUnion(e) ? "Membres" : section(e) == 0 ? "Conquêtes" : "Territoire à réunir",
                    x + pad, y);
            y += 13;
        }
        for (NationViewPayload.ReqLine r : e.requirements()) {
            // A line counts as met once owned reaches needed, and that drives the colour of its
            // name, bar and count.
            boolean met = r.owned() >= r.needed();
            Flags.draw(g, r.flag(), x + pad, y, 15, 10, r.color());
            // Un membre possede est un membre (oui), pas "1 / 1 États".
            String right = r.percent() < 0 ? (r.needed() == 1 && r.total() == 1 ? "✔"
                    : r.owned() + " / " + r.needed())
                    : L.f("%s / %s États", r.owned(), r.needed());
            // The name column takes a third of the inner width, capped at 110 px. The bar fills
            // the space up to the count, and the count is right-aligned.
            int nameW = Math.min(inner / 3, 110);
            g.drawString(font, L.tr(Theme.fit(font,
                            r.country() + (r.percent() < 0 ? "" : " (" + r.percent() + " %)"), nameW)),
                    x + pad + 19, y + 1, met ? 0xFFA6C98A : 0xFFE8E2CC, false);
            int bx = x + pad + 19 + nameW + 6;
            // With inner 300, the name column is 100 and the bar starts 125 px in. A count 30 px
            // wide leaves 300 − 125 − 30 − 8 = 137 px of bar. A bar of 20 px or less is not drawn.
            int bw = inner - (bx - x - pad) - font.width(L.tr(right)) - 8;
            if (bw > 20) Theme.bar(g, bx, y + 3, bw, 4,
                    r.needed() == 0 ? 1 : Math.min(1, (double) r.owned() / r.needed()), met ? 0xFFA6C98A : 0xFFC9A64A);
            g.drawString(font, L.tr(right), x + pad + inner - font.width(L.tr(right)),
                    y + 1, met ? 0xFFA6C98A : 0xFFA9A48C, false);
            y += 14;
        }
        y += 6;
        Theme.title(g, font, "Effets", x + pad, y);
        y += 13;
        // Each effect is a wrapped bullet, with 1 px between them.
        for (String ef : e.effects()) y = Theme.wrap(g, font, "• " + ef, x + pad, y, inner, 0xFFA6C98A, 0) + 1;
        // This y, in unscrolled coordinates, is what renderContent turns into detailMax.
        return y;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Anywhere left of the list's right edge, each notch moves the list by one item, and
        // wheel-up decreases scroll. renderContent clamps the result on the next frame.
        if (mx < 8 + listW) {
            scroll -= (int) Math.signum(sy);
            return true;
        }
        // A droite, la molette descend dans le texte quand il ne tient pas.
        if (!"__economie".equals(selectedId) && detailMax > 0) {
            // Each notch moves the detail by 30 px, clamped to the range measured at the last
            // render. Without overflow, the event goes to the parent screen.
            detailScroll = Math.max(0, Math.min(detailMax, detailScroll - (int) Math.signum(sy) * 30));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets are tried first, so a click on a button never also changes the selection.
        if (super.mouseClicked(mx, my, button)) return true;
        for (int i = 0; i < rows.size(); i++) {
            int[] r = rows.get(i);
            // The rectangles are half-open, so a pixel shared by two rows belongs to only one of
            // them.
            if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                selectedId = rowIds.get(i);
                // Clearing the wage draft makes initEconomy reload all three drafts on the
                // rebuild, so edits that were never decreed are dropped when the player switches
                // entries.
                wageDraft = -1;
                taxDraft = -1;
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }
}
