/*
 * Builds the nation screen's trade view in two variants, a general one and a weapons-only one.
 * Each variant is drawn as a left column (stock, warehouses, regions) and a right column
 * (contracts, shipments, a proposal form and, in the general variant only, a public offer board).
 * Each variant keeps its tabs, scroll positions, selection and form values in its own static Form,
 * so they survive closing and reopening the screen. initContent rebuilds widgets whenever a choice
 * changes, while renderContent redraws text from the same Form and nation view on every frame;
 * both call layout first so their coordinates agree. Dropdown menus are added after every other
 * widget so they sit in front, and while one is open the mouse, scroll and key handlers route
 * input to it.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.Dropdown;
import fr.beltavan.territoires.client.ui.Flags;
import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Items;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.commerce.Resource;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Imports, exports et convois. Onglet Commerce (Stock, Entrepôts, Régions ;
 * Contrats, Convois, Proposer, Bourse) ou Armement (Arsenal, Entrepôts ;
 * Ventes, Convois, Vendre) selon la variante.
 */
public class CommerceScreen extends NationScreenBase {

    /**
     * Labels of the left tabs, indexed by f.left; the weapons variant relabels the first tab and
     * skips the third.
     */
    private static final String[] LEFT = {"Stock", "Entrepôts", "Régions"};
    /**
     * Contract kind labels indexed by kind id: 0 recurring deliveries, 1 single sale, 2 licence.
     */
    private static final String[] KIND = {"Livraisons régulières", "Vente unique", "Licence"};
    /**
     * Status labels indexed by status(): 0 active, 1 proposal received, 2 proposal sent;
     * renderContracts replaces the status 0 label with progress text.
     */
    private static final String[] STATUS = {"Actif", "Proposition reçue", "Proposition envoyée"};

    /** État d'une variante de l'écran, conservé d'une ouverture à l'autre. */
    static final class Form {
        /**
         * left and right hold the selected tab id of each column; scrollL and scrollR are first
         * visible row indices, clamped when drawn, and scrollR is shared by every right tab and
         * reset to 0 on each tab switch.
         */
        int left = 0, right = 0, scrollL = 0, scrollR = 0;
        String selected = "";                 // id du contrat sélectionné
        /**
         * Index into KIND; the constructor and initForm force it into the kinds the variant
         * allows.
         */
        int kind = 0;
        /**
         * Uuid of the chosen nation, or PUBLIC for a board offer; partner() replaces an unknown
         * value with the first eligible nation.
         */
        String partner = "";
        /**
         * Item ids of what is sent and received; "ecus" stands for currency. Empty while nothing
         * can be offered.
         */
        String give = "", get = "";
        String tech = "";
        /**
         * Defaults: 64 items sent, nothing asked back (a gift), 7 deliveries; days counts
         * deliveries and the stepper holds it in 1..30.
         */
        int giveQty = 64, getQty = 0, days = 7;
        int offerSide = 0;                  // Bourse : 0 toutes, 1 achats, 2 ventes
        String offerItem = "";              //          ressource affichée
        /**
         * Empty when no menu is open, otherwise the key given to dropdown, such as "kind" or
         * "res"; render methods skip a field's value while its menu covers it.
         */
        String open = "";            // clé du menu déroulant ouvert
    }

    /**
     * One Form per variant, static so its values outlive each screen instance; the two variants
     * never share state.
     */
    private static final Form COMMERCE = new Form();
    private static final Form ARMS = new Form();
    /**
     * Checked and cleared by the constructor, so a request to open the form applies to one opening
     * only.
     */
    static boolean newContract;               // ouvrir le formulaire à la prochaine ouverture
    private final boolean arms;
    /**
     * Either COMMERCE or ARMS, chosen in the constructor; all screen state is read and written
     * through it.
     */
    private final Form f;

    /**
     * Gives package code access to the general variant's persistent state.
     */
    static Form COMMERCE_FORM() {
        return COMMERCE;
    }

    /**
     * Gives package code access to the weapons variant's persistent state.
     */
    static Form ARMS_FORM() {
        return ARMS;
    }

    /**
     * The no-argument screen is the general variant.
     */
    public CommerceScreen() { this(false); }

    public CommerceScreen(boolean arms) {
        super(arms ? "Armement" : "Commerce");
        this.arms = arms;
        this.f = arms ? ARMS : COMMERCE;
        // A pending new-contract request opens the right column on the form tab (id 2), whatever
        // tab was last used.
        if (newContract) { f.right = 2; newContract = false; }
        // Armement : vente unique seulement.
        if (arms && f.kind == 0) f.kind = 1;
    }

    /** La Bourse n'existe que dans Commerce. */
    private int[] rightOrder() {
        // Maps button position to tab id; in the general variant the board (3) sits before the
        // form (2), so the buttons read Contracts, Shipments, Board, Propose.
        return arms ? new int[]{0, 1, 2} : new int[]{0, 1, 3, 2};
    }

    /**
     * Position in the base screen's tab bar, different for each variant.
     */
    @Override public int tab() { return arms ? 5 : 4; }
    /**
     * Trade part of the latest nation view; every data method reads through it, so lists always
     * follow the current view.
     */
    private NationViewPayload.CommerceView cv() { return view().commerce(); }

    // --- métriques partagées layout/rendu --------------------------------------

    private int top, bottom, leftW, px, pw;

    /**
     * Left column is two fifths of the width minus margins, at least 170 in compact mode and at
     * most 300 otherwise; the right column fills the rest. Example width 500, not compact: 478 * 2
     * / 5 = 191, so leftW 191, px 205, pw 287.
     */
    private void layout() {
        top = 50;
        bottom = contentBottom();
        leftW = compact() ? Math.max(170, (width - 22) * 2 / 5) : Math.min(300, (width - 22) * 2 / 5);
        px = 8 + leftW + 6;
        pw = width - px - 8;
    }

    // --- données ---------------------------------------------------------------

    private boolean isWeapon(String item) {
        // Prefers the weapon flag sent with the stock row; for an item not in stock it asks
        // CommerceService with a stack built from the id.
        for (var s : cv().stock()) if (s.item().equals(item)) return s.weapon();
        return CommerceService.isWeapon(Items.stack(item));
    }

    /** Stock de la variante. Commerce liste les biens puis les armes en bas ;
     * Armement ne liste que les armes. */
    private List<NationViewPayload.StockRow> myItems() {
        // In the weapons variant weapon() == arms keeps only weapons and the second pass is
        // skipped; in the general variant the first pass keeps goods and the second appends
        // weapons, so each stock row appears exactly once.
        List<NationViewPayload.StockRow> out = new ArrayList<>();
        for (var s : cv().stock()) if (s.weapon() == arms) out.add(s);
        if (!arms) for (var s : cv().stock()) if (s.weapon()) out.add(s); // armes stockées : en bas
        return out;
    }

    /** Stock exportable de la variante (Commerce : biens ; Armements : armes). */
    private java.util.List<String> giveOptions() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Keeps rows with a positive exportable count, in myItems order; in the general variant
        // the appended weapon rows qualify too.
        for (var s : myItems()) if (s.exportable() > 0) out.add(s.item());
        return out;
    }

    private List<NationViewPayload.DiploEntry> partners() {
        List<NationViewPayload.DiploEntry> out = new ArrayList<>();
        // A nation under embargo in either direction is left out, so it can neither be picked nor
        // shown as a partner.
        for (var e : view().diplomacy()) if (!e.embargoIn() && !e.embargoOut()) out.add(e);
        return out;
    }

    /** « * » = offre publique à la Bourse (Commerce seulement). */
    static final String PUBLIC = "*";

    /**
     * Public mode exists only in the general variant; in the weapons variant a stored PUBLIC is
     * treated by partner() as an unknown uuid and replaced.
     */
    private boolean pub() { return !arms && PUBLIC.equals(f.partner); }

    private NationViewPayload.DiploEntry partner() {
        if (pub()) return null;
        List<NationViewPayload.DiploEntry> ps = partners();
        if (ps.isEmpty()) return null;
        for (var p : ps) if (p.uuid().equals(f.partner)) return p;
        // Side effect: a stale or unknown partner id is overwritten with the first eligible
        // nation, so later reads and the proposal argument use that nation.
        f.partner = ps.get(0).uuid();
        return ps.get(0);
    }

    private java.util.List<String> getOptions() {
        // A LinkedHashSet keeps first-insertion order and drops duplicates, so "ecus" is always
        // first and an item listed by a partner and by Resource appears once, at the partner's
        // position.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        out.add("ecus");
        var p = partner();
        // For a named partner, adds only the items that this partner lists in the view's partner
        // data.
        if (p != null) for (var ps : cv().partners()) if (ps.uuid().equals(p.uuid())) out.addAll(ps.items());
        if (pub()) for (var ps : cv().partners()) out.addAll(ps.items()); // offre publique : tout ce qui se cote
        // Every Resource item plus diamond and emerald is always offered, even with no partner.
        for (var r : Resource.values()) out.add(r.item);
        out.add("minecraft:diamond");
        out.add("minecraft:emerald");
        return new java.util.ArrayList<>(out);
    }

    private static String cycle(java.util.List<String> opts, String cur, int dir) {
        // Steps through opts by dir with wrap-around; a current value absent from the list counts
        // as index 0. Example: three options, cur at index 0, dir -1 gives floorMod(-1, 3) = 2,
        // the last one; an absent cur with dir +1 gives index 1. An empty list yields "".
        if (opts.isEmpty()) return "";
        int i = opts.indexOf(cur);
        return opts.get(Math.floorMod((i < 0 ? 0 : i) + dir, opts.size()));
    }

    /** Champ de quantité : saisie au clavier, - / + ajustent (pax : par 10, Maj : par 1000). */
    private void qtyField(int x, int y, int w, int h, int sw, int value, int max,
                          boolean pax, IntConsumer set) {
        // One-element array so the stepper lambda and the text responder share the latest value; a
        // typed number becomes the base for the next - or + step.
        int[] cur = {value};
        // For currency a Shift step (|d| = 64) moves by 1000 and a plain step by 10; otherwise d
        // is applied as is (±1 or ±64). The result is clamped to 0..max, e.g. currency at 500 with
        // Shift-minus gives -500, clamped to 0.
        stepper(x, y, w, h, sw, d -> set.accept(clamp(cur[0] + (pax ? (Math.abs(d) >= 64 ? Integer.signum(d) * 1000 : d * 10) : d), 0, max)));
        EditBox box = new EditBox(font, x + sw + 4, y + (h - 8) / 2, w - 2 * sw - 8, 9, Component.literal(L.tr("Quantité")));
        box.setBordered(false);
        // Length is capped at the digit count of max, e.g. 7 characters for 1000000, and only
        // digits pass the filter, so a typed value may still exceed max and is clamped by the
        // responder.
        box.setMaxLength(String.valueOf(max).length());
        box.setFilter(s -> s.matches("\\d*"));
        box.setValue(String.valueOf(value));
        box.setTextColor(0xFFE8E2CC);
        box.setResponder(s -> {
            int v;
            // Empty text counts as 0; a digit string too large for an int falls back to max.
            try { v = s.isEmpty() ? 0 : Integer.parseInt(s); } catch (NumberFormatException e) { v = max; }
            cur[0] = clamp(v, 0, max);
            set.accept(cur[0]);
        });
        addRenderableWidget(box);
    }

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    private int[] kinds() {
        // Licences (kind 2) are in neither list, so initForm replaces a stored kind 2 with the
        // first allowed kind.
        return arms ? new int[]{1} : new int[]{0, 1}; // contrat : livraisons ou vente unique
    }

    @Override
    protected void initContent() {
        // Metrics are refreshed before any position is computed, since width can change between
        // rebuilds.
        layout();
        // Example leftW 191: w3 = 62, so the three tabs start at x 8, 72 and 136 with 2-pixel
        // gaps.
        int w3 = (leftW - 4) / 3;
        for (int i = 0; i < 3; i++) {
            if (arms && i == 2) continue; // pas de régions dans l'onglet Armement
            int t = i;
            // With leftW 191 each of the two weapons tabs is (191 - 2) / 2 = 94 wide.
            int bw = arms ? (leftW - 2) / 2 : w3; // deux onglets en Armement : plus larges
            addRenderableWidget(new FlatButton(8 + i * (bw + 2), top, bw, 15,
                    i == 0 && arms ? "Arsenal" : LEFT[i],
                    f.left == i ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                    () -> { f.left = t; f.scrollL = 0; rebuildWidgets(); }));
        }
        // Labels are indexed by tab id, not by button position; the contract count uses the
        // variant's list, while shipments and offers count the full lists.
        String[] label = {arms ? L.f("Ventes (%s)", armsContracts().size()) : L.f("Contrats (%s)", cv().contracts().size()),
                L.f("Convois (%s)", cv().shipments().size()),
                arms ? "Vendre" : "Proposer",
                L.f("Bourse (%s)", cv().offers().size())};
        int[] order = rightOrder();
        // Bourse absente de l'onglet Armement : sélection périmée
        if (arms && f.right == 3) f.right = 0;
        // Equal widths with 2-pixel gaps; example pw 287 with four tabs gives (287 - 6) / 4 = 70.
        int rw = (pw - 2 * (order.length - 1)) / order.length;
        for (int i = 0; i < order.length; i++) {
            int t = order[i];
            String lb = label[t];
            // When the translated label would not fit, the count suffix from " (" onward is
            // dropped, e.g. "Contrats (12)" becomes "Contrats".
            if (font.width(L.tr(lb)) > rw - 6 && lb.contains(" (")) lb = lb.substring(0, lb.indexOf(" ("));
            addRenderableWidget(new FlatButton(px + i * (rw + 2), top, rw, 15, lb,
                    f.right == t ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                    () -> { f.right = t; f.scrollR = 0; f.open = ""; rebuildWidgets(); })
                    .disabled(t == 2 && !cv().canTrade())); // commerce impossible : pas de « Proposer »
        }
        // Cleared on each rebuild so the mouse, scroll and key handlers never reach a menu or
        // search box from the previous widget set.
        popup = null;
        searchBox = null;
        addPopup = null;
        // The form is built only when trade is allowed; renderForm draws nothing in that case
        // either.
        if (f.right == 2 && cv().canTrade()) initForm();
        if (f.right == 0) initContractButtons();
        // Le menu ouvert est ajouté en dernier : sa zone passe devant la liste.
        // Sans menu à afficher, la clé ouverte est oubliée.
        if (f.right == 3) initOffers();
        // addPopup is set only by a dropdown whose key equals f.open, so leaving the tab that owns
        // the open menu also closes it.
        if (addPopup != null) addPopup.run(); else f.open = "";
    }

    /**
     * Menu built during the current rebuild; mouseScrolled and mouseClicked send input to it while
     * f.open is set.
     */
    private Dropdown.Popup popup;
    /**
     * Filter box of an open searchable menu; clicks on it are passed through instead of closing
     * the menu.
     */
    private EditBox searchBox;
    /**
     * Deferred builder for the open menu, run at the end of initContent.
     */
    private Runnable addPopup;

    /** Champ fermé + menu si ouvert. `search` : champ de recherche à la place
     * du champ. Le menu et son champ sont ajoutés en différé, après le reste de
     * la grille : leur priorité de rendu suit l'ordre d'ajout, ils passent ainsi
     * devant les widgets déjà présents (cartes d'offres, liste de contrats). */
    private void dropdown(String key, int x, int y, int w, int h,
                          List<Dropdown.Option> opts, String sel, Consumer<String> set, boolean search) {
        // A field is open only when its key equals f.open, which holds one key, so at most one
        // menu is open at a time.
        boolean open = key.equals(f.open);
        if (open && search) {
            // In search mode the closed field is replaced: the box covers the field's inner area,
            // typing filters the popup, and the open field underneath closes the menu when
            // clicked.
            addPopup = () -> {
                searchBox = new EditBox(font, x + 1, y + 1, w - 2, h - 2, Component.literal(L.tr("Rechercher")));
                searchBox.setBordered(false);
                searchBox.setMaxLength(40);
                searchBox.setHint(Component.literal(L.tr("Rechercher…")));
                searchBox.setResponder(q -> { if (popup != null) popup.filter(q); });
                popupAt(x, y, w, h, opts, sel, set);
                addRenderableWidget(new Dropdown.Field(x, y, w, h, true, this::closeDropdown));
                addRenderableWidget(searchBox);
                // Focus goes to the search box so typing starts at once; keyPressed then keeps
                // keys in it.
                setInitialFocus(searchBox);
            };
        } else {
            // Clicking toggles this key in f.open and rebuilds; a field with no options is
            // disabled, so an empty menu never opens.
            addRenderableWidget(new Dropdown.Field(x, y, w, h, open, () -> { f.open = open ? "" : key; rebuildWidgets(); })
                    .disabled(opts.isEmpty()));
            if (open) addPopup = () -> popupAt(x, y, w, h, opts, sel, set);
        }
    }

    /** Le menu s'ouvre du bon côté : sous le champ, ou au-dessus quand l'écran est trop bas. */
    private void popupAt(int x, int y, int w, int h, List<Dropdown.Option> opts, String sel, Consumer<String> set) {
        // Free space below the field down to the column's bottom margin, and above it up to just
        // under the tab row.
        int below = bottom - 4 - (y + h);
        int above = y - (top + 18);
        // Each option takes 13 pixels plus 2 for the border; five options need 67.
        int want = opts.size() * 13 + 2;
        // Picking applies the value, closes the menu and rebuilds, so fields that depend on it are
        // rebuilt with the new value.
        java.util.function.Consumer<String> pick = id -> { set.accept(id); f.open = ""; rebuildWidgets(); };
        // Opens upward only when the space below is short of min(want, 67) and smaller than the
        // space above; the height is then want capped by above. Example: five options, below 40,
        // above 120 opens upward 67 high. Otherwise the popup gets all the space below, whatever
        // want is.
        if (below < Math.min(want, 67) && below < above) {
            int ph = Math.min(want, above);
            popup = new Dropdown.Popup(x, y - ph, w, ph, opts, sel, pick);
        } else {
            popup = new Dropdown.Popup(x, y + h, w, below, opts, sel, pick);
        }
        addRenderableWidget(popup);
    }

    private void closeDropdown() {
        f.open = "";
        rebuildWidgets();
    }

    private List<Dropdown.Option> itemOptions(List<String> ids) {
        List<Dropdown.Option> out = new ArrayList<>();
        // Each id becomes an item option labelled with its Items.name.
        for (String id : ids) out.add(Dropdown.Option.item(id, Items.name(id)));
        return out;
    }

    /** Partenaires du menu déroulant : offre « Toutes les nations » (Bourse,
     * Commerce seulement) puis les nations avec leur drapeau. */
    private List<Dropdown.Option> partnerOptions() {
        List<Dropdown.Option> out = new ArrayList<>();
        // The first option, general variant only, selects PUBLIC and is drawn faint.
        if (!arms) out.add(Dropdown.Option.text(PUBLIC, "Toutes les nations (offre publique)").faint());
        List<NationViewPayload.DiploEntry> ps = new ArrayList<>(partners());
        // Sorted on a copy, ignoring case, so partners() keeps its own order.
        ps.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        for (var p : ps) out.add(Dropdown.Option.flag(p.uuid(), p.name(), p.flag(), p.color()));
        return out;
    }

    // --- bourse --------------------------------------------------------------

    private List<NationViewPayload.OfferRow> offers() {
        List<NationViewPayload.OfferRow> out = new ArrayList<>();
        for (var o : cv().offers()) {
            // Side 1 keeps buy offers only and side 2 sell offers only; an empty offerItem keeps
            // every resource.
            if (f.offerSide == 1 && !o.buy()) continue;
            if (f.offerSide == 2 && o.buy()) continue;
            if (!f.offerItem.isEmpty() && !f.offerItem.equals(o.item())) continue;
            out.add(o);
        }
        return out;
    }

    private static final String[] SIDE = {"Toutes les offres", "Achats (ils cherchent)", "Ventes (ils proposent)"};

    /** Hauteur d'une carte d'offre (deux lignes). */
    private int offerRowH() { return 35; }

    /**
     * Cards start 40 below the tab row, leaving room for the two filter fields placed at top + 22.
     */
    private int offersTop() { return top + 40; } // filtres (2 champs) au-dessus

    private int offersVisible() {
        // Cards that fit above the footer line, at least one. Example top 50, bottom 300: (300 -
        // 18 - 90) / 35 = 5.
        return Math.max(1, (bottom - 18 - offersTop()) / offerRowH());
    }

    private void initOffers() {
        int x = px + 6;
        int w = pw - 12;
        int half = (w - 4) / 2;
        List<Dropdown.Option> sides = new ArrayList<>();
        // Option ids are the index as text, parsed back into offerSide when picked.
        for (int i = 0; i < SIDE.length; i++) sides.add(Dropdown.Option.text(String.valueOf(i), SIDE[i]));
        dropdown("side", x, top + 22, half, 14, sides, String.valueOf(f.offerSide),
                id -> { f.offerSide = Integer.parseInt(id); f.scrollR = 0; }, false);
        // Ressources présentes à la Bourse
        Set<String> items = new TreeSet<>();
        // TreeSet sorts the ids and removes duplicates, so each resource on the board appears once
        // in the filter.
        for (var o : cv().offers()) items.add(o.item());
        List<Dropdown.Option> io = new ArrayList<>();
        // The empty id means no item filter.
        io.add(Dropdown.Option.text("", "Toutes les ressources"));
        io.addAll(itemOptions(new ArrayList<>(items)));
        dropdown("res", x + half + 4, top + 22, w - half - 4, 14, io, f.offerItem,
                id -> { f.offerItem = id; f.scrollR = 0; }, items.size() > 8);
        List<NationViewPayload.OfferRow> list = offers();
        int vis = offersVisible();
        // Clamped here as well as on scroll, since a filter change can shrink the list below the
        // stored position.
        f.scrollR = clamp(f.scrollR, 0, Math.max(0, list.size() - vis));
        int bw = 50;
        // One action button per visible card, using the same slice and row offsets as renderOffers
        // so each button stays on its card.
        for (int i = 0; i < vis && f.scrollR + i < list.size(); i++) {
            var o = list.get(f.scrollR + i);
            int ry = offersTop() + i * offerRowH();
            // Own offers can be withdrawn; a buy offer is answered by selling and a sell offer by
            // buying, both through offer_take with the offer id.
            String lbl = o.mine() ? "Retirer" : o.buy() ? "Vendre" : "Acheter";
            // The action is disabled when trade is not allowed or the offer falls under an
            // embargo.
            addRenderableWidget(new FlatButton(x + w - bw, ry + 10, bw, 14, lbl,
                    o.mine() ? FlatButton.Style.DANGER : FlatButton.Style.PRIMARY,
                    () -> send(o.mine() ? "offer_cancel" : "offer_take", o.id()))
                    .disabled(!cv().canTrade() || o.embargo()));
        }
    }

    private void renderOffers(GuiGraphics g) {
        int x = px + 6;
        int w = pw - 12;
        int half = (w - 4) / 2;
        // Field text is skipped while its menu is open, since the popup covers that spot.
        if (!"side".equals(f.open)) g.drawString(font, L.tr(Theme.fit(font, SIDE[f.offerSide], half - 14)), x + 4, top + 25, 0xFFE8E2CC, false);
        if (!"res".equals(f.open)) {
            if (f.offerItem.isEmpty()) g.drawString(font, L.tr(Theme.fit(font, "Toutes les ressources", w - half - 18)), x + half + 8, top + 25, 0xFFE8E2CC, false);
            else {
                Items.icon(g, f.offerItem, x + half + 7, top + 23, true);
                g.drawString(font, L.tr(Theme.fit(font, Items.name(f.offerItem), w - half - 32)), x + half + 21, top + 25, 0xFFE8E2CC, false);
            }
        }
        List<NationViewPayload.OfferRow> list = offers();
        int y0 = offersTop();
        if (list.isEmpty()) {
            // Separate messages for an empty board and for a filter that hides every offer.
            Theme.wrap(g, font, cv().offers().isEmpty()
                            ? "Aucune offre à la Bourse. Pour en publier une : onglet Proposer, partenaire « Toutes les nations », une ressource d'un côté et des pax de l'autre."
                            : "Aucune offre pour ce filtre.",
                    x, y0, w, 0xFF8F8A74, 0);
            return;
        }
        int vis = offersVisible();
        int bw = 50;
        for (int i = 0; i < vis && f.scrollR + i < list.size(); i++) {
            var o = list.get(f.scrollR + i);
            int ry = y0 + i * offerRowH();
            // Own offers get an outline around their card.
            if (o.mine()) Theme.outline(g, x - 2, ry - 1, w + 4, offerRowH() - 1, 0xFF5A4C26);
            // Ligne 1 : insigne, icône, quantité et nom de l'objet.
            // Ligne 2 : drapeau, nation, prix et échéance.
            int tx = x + Theme.badge(g, font, o.buy() ? "ACHÈTE" : "VEND", x, ry + 1,
                    o.buy() ? 0xFFA6C98A : 0xFFE07A5A) + 4;
            // The item line starts after the badge, whose width Theme.badge returns.
            Items.icon(g, o.item(), tx, ry, true);
            String what = o.qty() + " × " + Items.name(o.item())
                    + (o.deliveries() > 1 ? L.f(" · %s livraisons", o.deliveries()) : "");
            // The name is fitted between the icon and the action button, 4 pixels short of the
            // button.
            g.drawString(font, L.tr(Theme.fit(font, what, x + w - bw - 4 - tx - 14)),
                    tx + 14, ry + 3, 0xFFE8E2CC, false);

            Flags.draw(g, o.flag(), x, ry + 13, 12, 8, o.color());
            int room = w - bw - 4 - 15;
            g.drawString(font, L.tr(Theme.fit(font, o.mine() ? "Votre offre" : o.nationName(), room)),
                    x + 15, ry + 13, o.mine() ? 0xFFF0D68A : 0xFFA9A48C, false);
            // Price per item, with 0 for a zero quantity instead of a division by zero. Example:
            // 640 for 64 gives 10 and uses Theme.num0; 150 for 64 gives about 2.34 and uses
            // Theme.num.
            double unit = o.qty() == 0 ? 0 : (double) o.price() / o.qty();
            String sub = L.f("%s pax%s · %s/u · %s",
                    Theme.num0(o.price()), o.deliveries() > 1 ? "/livr." : "",
                    unit >= 10 ? Theme.num0(unit) : Theme.num(unit),
                    o.embargo() ? "embargo" : o.expires());
            g.drawString(font, L.tr(Theme.fit(font, sub, room)),
                    x + 15, ry + 23, o.embargo() ? 0xFFE07A5A : 0xFF8F8A74, false);
        }
        // Footer shows the visible range and total, plus the offer lifetime in days and the
        // per-nation cap, both taken from the view.
        g.drawString(font, L.f("%s–%s / %s   ·   offres %s j, %s max par nation", f.scrollR + 1, Math.min(list.size(), f.scrollR + vis), list.size(), cv().offerDays(), cv().offersMax()),
                x, bottom - 14, 0xFF8F8A74, false);
    }


    /** Contrats de l'onglet Armement : ventes d'armes et licences. */
    private List<NationViewPayload.ContractRow> armsContracts() {
        List<NationViewPayload.ContractRow> out = new ArrayList<>();
        for (var c : cv().contracts()) {
            // Keeps licences (kind 2) and single sales (kind 1) with a weapon on either side;
            // recurring deliveries never appear in the weapons variant.
            if (c.kind() == 2 || (c.kind() == 1 && (isWeapon(c.sendItem()) || isWeapon(c.recvItem())))) out.add(c);
        }
        return out;
    }

    private List<NationViewPayload.ContractRow> contracts() {
        // The general variant lists every contract, weapon sales included.
        return arms ? armsContracts() : cv().contracts();
    }

    private NationViewPayload.ContractRow selected() {
        // Searches only the variant's list, so an id that is absent from it yields null and no
        // detail or buttons.
        for (var c : contracts()) if (c.id().equals(f.selected)) return c;
        return null;
    }

    private void initContractButtons() {
        var s = selected();
        // No buttons without a selection or when trade is forbidden; renderContracts reserves
        // their 20-pixel strip under the same condition.
        if (s == null || !cv().canTrade()) return;
        int x = px + 6;
        int w = pw - 12;
        int bh = 16;
        int y = bottom - 6 - bh;
        // A received proposal (status 1) gets accept and refuse; refusing, breaking and
        // withdrawing all use contract_cancel.
        if (s.status() == 1) {
            int half = (w - 4) / 2;
            addRenderableWidget(new FlatButton(x, y, half, bh, "Accepter", FlatButton.Style.PRIMARY,
                    () -> send("contract_accept", s.id())));
            addRenderableWidget(new FlatButton(x + half + 4, y, half, bh, "Refuser", FlatButton.Style.DANGER,
                    () -> send("contract_cancel", s.id())));
        } else {
            // The label tells breaking an active contract from withdrawing a sent proposal; the
            // command is the same.
            addRenderableWidget(new FlatButton(x, y, w, bh, s.status() == 0 ? "Rompre (les convois partis arrivent)" : "Retirer la proposition",
                    FlatButton.Style.DANGER, () -> send("contract_cancel", s.id())));
        }
    }

    // --- formulaire de proposition -------------------------------------------

    private int rowH() { return compact() ? 25 : 28; }
    /**
     * Row i has its label at formY(i) and its field 10 pixels below. Example top 50, not compact:
     * formY(2) = 50 + 20 + 56 = 126, field at 136.
     */
    private int formY(int i) { return top + 20 + i * rowH(); }

    private void initForm() {
        int x = px + 6;
        int w = pw - 12;
        int bh = 14;
        int sw = 14;
        // Commerce : livraisons ou vente unique. Armements : vente unique seule.
        int[] ks = kinds();
        // Copied to an effectively final local for the lambda; a kind the variant does not allow
        // is replaced by the first allowed one.
        int kind = f.kind;
        if (Arrays.stream(ks).noneMatch(k -> k == kind)) f.kind = ks[0];

        // Called before the menus are built, so a stale partner id is already replaced when its
        // value is shown.
        var p = partner();
        // Item quantities are capped by the view's maxQty, and the cap is never below 1.
        int max = Math.max(1, cv().maxQty());
        List<Dropdown.Option> ko = new ArrayList<>();
        for (int k : ks) ko.add(Dropdown.Option.text(String.valueOf(k), KIND[k]));
        // Option ids are kind numbers as text.
        dropdown("kind", x, formY(0) + 10, w, bh, ko, String.valueOf(f.kind), id -> f.kind = Integer.parseInt(id), false);

        List<Dropdown.Option> po = partnerOptions();
        // Selected value is PUBLIC, the partner's uuid, or empty when no nation is eligible;
        // search appears above six options.
        dropdown("partner", x, formY(1) + 10, w, bh, po, pub() ? PUBLIC : p == null ? "" : p.uuid(),
                id -> f.partner = id, po.size() > 6); // recherche pour les longues listes

        int half = (w - 4) / 2;
        // Licence path: a technology is picked instead of goods; a stored tech missing from the
        // list becomes the first one, or empty.
        if (f.kind == 2) {
            List<String> techs = new ArrayList<>();
            for (var t : cv().licences()) techs.add(t.id());
            if (!techs.contains(f.tech)) f.tech = techs.isEmpty() ? "" : techs.get(0);
            List<Dropdown.Option> to = new ArrayList<>();
            // A licence that is not allowed stays listed with a note, but ok below stays false for
            // it.
            for (var t : cv().licences()) to.add(Dropdown.Option.text(t.id(), t.name() + (t.allowed() ? "" : " (Gén. IV : focus requis)")));
            dropdown("tech", x, formY(2) + 10, w, bh, to, f.tech, id -> f.tech = id, to.size() > 8);
        } else {
            List<String> gives = giveOptions();
            // In public mode currency leads the give side, so a nation can post an offer paying
            // currency for goods.
            if (pub()) gives.add(0, "ecus"); // Bourse : vendre ou acheter des pax
            // A stored give item no longer available becomes the first option, or empty when
            // nothing is exportable.
            if (!gives.contains(f.give)) f.give = gives.isEmpty() ? "" : gives.get(0);
            dropdown("give", x, formY(2) + 10, half, bh, itemOptions(gives), f.give,
                    id -> f.give = id, gives.size() > 8);
            boolean gEcus = "ecus".equals(f.give);
            // A stored amount below 1 becomes 1000 when currency is given.
            if (gEcus && f.giveQty < 1) f.giveQty = 1000;
            // Currency amounts go up to 1000000 with the larger steps, items up to max; the setter
            // never lets the given amount fall below 1.
            qtyField(x + half + 4, formY(2) + 10, w - half - 4, bh, sw, f.giveQty,
                    gEcus ? 1000000 : max, gEcus, v -> f.giveQty = Math.max(1, v));
        }

        List<String> gets = getOptions();
        // The fallback is the first option, which is always "ecus".
        if (!gets.contains(f.get)) f.get = gets.isEmpty() ? "" : gets.get(0);
        dropdown("get", x, formY(3) + 10, half, bh, itemOptions(gets), f.get, id -> f.get = id, gets.size() > 8);
        boolean ecus = "ecus".equals(f.get);
        // Unlike the given amount, 0 is kept here: it means nothing in return, shown as a gift or
        // loan.
        qtyField(x + half + 4, formY(3) + 10, w - half - 4, bh, sw, f.getQty,
                ecus ? 1000000 : max, ecus, v -> f.getQty = v);

        // Only recurring deliveries have a count: ±1 per click, ±7 with Shift, held in 1..30.
        if (f.kind == 0) {
            stepper(x, formY(4) + 10, w, bh, sw,
                    d -> f.days = clamp(f.days + Integer.signum(d) * (Math.abs(d) >= 64 ? 7 : 1), 1, 30));
        }

        boolean pub = pub();
        // Needs a partner or public mode, plus a technology for a licence or a give item
        // otherwise.
        boolean ok = (p != null || pub)
                && (f.kind == 2 ? !f.tech.isEmpty() : !f.give.isEmpty());
        if (f.kind == 2) {
            var t = cv().licences().stream().filter(o -> o.id().equals(f.tech)).findFirst().orElse(null);
            ok &= t != null && t.allowed();
        }
        // != between the two tests is an exclusive or: exactly one side must be currency. Example:
        // give "ecus", get iron passes; iron on both sides fails.
        if (pub) ok &= "ecus".equals(f.give) != "ecus".equals(f.get); // pax d'un seul côté
        String label = pub
                ? ("ecus".equals(f.give) == "ecus".equals(f.get)
                        ? "Offre publique : des pax d'un seul côté" : "Publier à la Bourse")
                : p == null ? "Aucune nation partenaire" : L.f("Proposer à %s", p.name());
        addRenderableWidget(new FlatButton(x, bottom - 6 - 16, w, 16, label, FlatButton.Style.PRIMARY,
                () -> {
                    // Eight fields joined by '|': partner (PUBLIC or uuid), kind, give, giveQty,
                    // get, getQty, days, tech; fields the kind does not use are still sent with
                    // their stored values.
                    String arg = (pub ? PUBLIC : p == null ? "" : p.uuid()) + "|" + f.kind + "|" + f.give + "|" + f.giveQty + "|"
                            + f.get + "|" + f.getQty + "|" + f.days + "|" + f.tech;
                    send("contract_propose", arg);
                    f.right = pub ? 3 : 0; // une offre atterrit à la Bourse, un accord aux Contrats
                }).disabled(!ok));
    }

    /** Boutons − / + d'un champ ; Maj + clic fait un grand pas. */
    private void stepper(int x, int y, int w, int h, int sw, IntConsumer change) {
        // Shift sends ±64, which qtyField and the delivery stepper read as their large step; the
        // rebuild shows the new value in the widgets.
        addRenderableWidget(FlatButton.of(x, y, sw, h, "-", () -> { change.accept(hasShiftDown() ? -64 : -1); rebuildWidgets(); }));
        addRenderableWidget(FlatButton.of(x + w - sw, y, sw, h, "+", () -> { change.accept(hasShiftDown() ? 64 : 1); rebuildWidgets(); }));
    }

    // --- rendu ------------------------------------------------------------------

    private final List<int[]> rowHits = new ArrayList<>();
    /**
     * Parallel to rowHits: each hit rectangle (x1, y1, x2, y2) pairs with the contract id at the
     * same index; both are refilled each frame and read by mouseClicked.
     */
    private final List<String> rowIds = new ArrayList<>();

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Metrics are recomputed each frame, and the hit lists cleared so only rows drawn in this
        // frame are clickable.
        layout();
        rowHits.clear();
        rowIds.clear();
        // Cartes de fond des deux colonnes.
        Theme.card(g, 8, top + 17, leftW, bottom - top - 17);
        // Cards start 17 below top, under the 15-pixel tab buttons.
        Theme.card(g, px, top + 17, pw, bottom - top - 17);
        // Any id other than 1 or 2 falls back to the stock view, and the right switch likewise to
        // contracts.
        switch (f.left) {
            case 1 -> renderWarehouses(g);
            case 2 -> renderRegions(g);
            default -> renderStock(g);
        }
        switch (f.right) {
            case 1 -> renderShipments(g);
            case 2 -> renderForm(g);
            case 3 -> renderOffers(g);
            default -> renderContracts(g, mouseX, mouseY);
        }
    }

    private void renderStock(GuiGraphics g) {
        int x = 14;
        int w = leftW - 12;
        int y = top + 22;
        // Armement : armes seules
        List<NationViewPayload.StockRow> rows = new ArrayList<>();
        // The weapons variant keeps weapons; the general one keeps every row in view order, unlike
        // myItems, which moves weapons last.
        for (var s : cv().stock()) {
            if (arms && !s.weapon()) continue;
            rows.add(s);
        }
        if (rows.isEmpty()) {
            // The message depends on having no warehouse at all, or warehouses without matching
            // items.
            String t = cv().warehouses().isEmpty()
                    ? "Aucun Entrepôt. Posez un Entrepôt de gare ou portuaire sur votre territoire puis remplissez-le : c'est votre stock national, d'où partent et où arrivent les convois."
                    : arms ? "Aucune arme dans vos Entrepôts. Déposez-y les armes à exporter."
                           : "Vos Entrepôts sont vides. Remplissez-les de ce que vous farmez ou fabriquez.";
            Theme.wrap(g, font, t, x, y, w, 0xFF8F8A74, Math.max(1, (bottom - 6 - y) / 10));
            return;
        }
        if (arms) {
            // In the weapons variant the quota paragraph comes first and the list starts below it;
            // renderOverlay repeats this offset.
            y = Theme.wrap(g, font, L.f("Quota d'export : %s %% de chaque arme par semaine. Les armes reçues d'un autre pays ne se revendent pas.",
                    cv().quotaPct()), x, y, w, 0xFF8F8A74, 0) + 3;
        }
        int rh = 17;
        // Rows are 17 high, at least one shown; the scroll clamp keeps the last page full, e.g. 10
        // rows with 6 visible allow scrollL 0..4.
        int visible = Math.max(1, (bottom - 6 - y) / rh);
        f.scrollL = clamp(f.scrollL, 0, Math.max(0, rows.size() - visible));
        for (int i = f.scrollL; i < rows.size() && i < f.scrollL + visible; i++) {
            var s = rows.get(i);
            Items.icon(g, s.item(), x, y, false);
            String right = Theme.num0(s.count());
            int rwid = font.width(L.tr(right));
            g.drawString(font, L.tr(right), x + w - rwid, y + 4, 0xFFE8E2CC, false);
            String sub = "";
            // Exportable below count marks foreign weapons; count 10 with exportable 7 shows a
            // note for 3.
            if (s.weapon() && s.exportable() < s.count())
                sub = L.f("%s étrangère(s)", s.count() - s.exportable());
            int subW = sub.isEmpty() ? 0 : font.width(L.tr(sub)) + 6;
            // The name gets what remains after the icon, the count on the right and the foreign
            // note.
            g.drawString(font, L.tr(Theme.fit(font, Items.name(s.item()), w - 20 - rwid - 6 - subW)), x + 19, y + 4, 0xFFE8E2CC, false);
            if (!sub.isEmpty()) g.drawString(font, L.tr(sub), x + w - rwid - 6 - font.width(L.tr(sub)), y + 4, 0xFF8F8A74, false);
            y += rh;
        }
        // The range line appears only when the list is longer than the visible rows.
        if (rows.size() > visible) g.drawString(font, L.tr((f.scrollL + 1) + "–" + Math.min(rows.size(), f.scrollL + visible) + " / " + rows.size()),
                x, bottom - 12, 0xFF8F8A74, false);
    }

    private void renderWarehouses(GuiGraphics g) {
        int x = 14;
        int w = leftW - 12;
        int y = top + 22;
        // The capacity line turns orange once the count reaches the maximum.
        String cap = L.f("Entrepôts nationaux : %s / %s (+1 tous les 4 États)", cv().whCount(), cv().whMax());
        g.drawString(font, L.tr(Theme.fit(font, cap, w)),
                x, y, cv().whCount() >= cv().whMax() ? 0xFFE0A46A : 0xFFA9A48C, false);
        y += 14;
        if (cv().warehouses().isEmpty()) {
            Theme.wrap(g, font, "Aucun Entrepôt. Fabriquez un Entrepôt de gare (convois par train) ou un Entrepôt portuaire (convois par bateau entre deux ports) et posez-le sur votre territoire.",
                    x, y, w, 0xFF8F8A74, 0);
            return;
        }
        for (var r : cv().warehouses()) {
            // Stops at the first warehouse whose 22-pixel row would overrun the column; this list
            // has no scrolling.
            if (y + 22 > bottom - 4) break;
            // Type 1 is drawn as a port warehouse, any other value as a rail one.
            Items.icon(g, r.type() == 1 ? "paxterritoires:entrepot_port" : "paxterritoires:entrepot", x, y, false);
            // Used slots out of 54; the bar fills used / 54, e.g. 27 gives half, and turns red at
            // 54.
            String used = r.used() + "/54";
            g.drawString(font, L.tr(used), x + w - font.width(L.tr(used)),
                    y, r.used() >= 54 ? 0xFFE07A5A : 0xFFE8E2CC, false);
            g.drawString(font, L.tr(Theme.fit(font, (r.type() == 1 ? "Port" : "Gare") + " · " + r.x() + ", " + r.y() + ", " + r.z(), w - 24 - font.width(L.tr(used)))),
                    x + 19, y, 0xFFE8E2CC, false);
            Theme.bar(g, x + 19, y + 11, w - 19, 5, r.used() / 54.0, r.used() >= 54 ? 0xFFE07A5A : 0xFFC9A64A);
            y += 22;
        }
        // Help text appears only if at least one 10-pixel line remains.
        int lines = (bottom - 6 - y) / 10;
        if (lines > 0) Theme.wrap(g, font, "Clic droit sur un Entrepôt pour l'ouvrir. Entonnoirs et Create y ont accès. Les convois arrivent dans l'Entrepôt le plus proche de l'expéditeur.",
                x, y + 2, w, 0xFF8F8A74, lines);
    }

    private void renderRegions(GuiGraphics g) {
        int x = 14;
        int w = leftW - 12;
        int y = top + 22;
        y = Theme.wrap(g, font, "Bonus de vos régions : chaque minerai, bûche ou épi récolté dans la zone rapporte ce pourcentage en plus.",
                x, y, w, 0xFF8F8A74, 0) + 4;
        if (cv().regions().isEmpty()) {
            Theme.wrap(g, font, "Votre territoire ne touche aucune région à bonus.", x, y, w, 0xFFA9A48C, 2);
            return;
        }
        for (String r : cv().regions()) {
            // Each region wraps to at most two lines; drawing stops at the first one that would
            // not fit.
            int h = Theme.wrapHeight(font, r, w, 2);
            if (y + h > bottom - 4) break;
            y = Theme.wrap(g, font, r, x, y, w, 0xFFA6C98A, 2) + 3;
        }
    }

    private void renderContracts(GuiGraphics g, int mouseX, int mouseY) {
        int x = px + 6;
        int w = pw - 12;
        int y = top + 22;
        var list = contracts();
        if (list.isEmpty()) {
            Theme.wrap(g, font, arms
                            ? "Aucune vente d'armes. Vendez des armes de vos Entrepôts, prêtez-les (prix 0 : prêt-bail). Les licences se proposent dans l'onglet Diplomatie."
                            : "Aucun contrat. Chaque livraison crée une commande, à charger dans un train à votre quai de fret (clic droit sur l'Entrepôt de gare).",
                    x, y, w, 0xFF8F8A74, 0);
            return;
        }
        // Réponses toujours visibles : le bloc du contrat sélectionné s'épingle
        // en bas (boutons d'action + détail).
        var s = selected();
        // Bottom of the list area: 20 pixels kept for the action buttons when a contract is
        // selected and trade allowed, 24 for the detail block whenever one is selected. Example
        // bottom 300 with both: 250.
        int listEnd = bottom - 6 - (s != null && cv().canTrade() ? 20 : 0) - (s != null ? 24 : 0);
        int rh = 33;
        for (var k : list) {
            // No scrolling: when the next 33-pixel row would cross listEnd, an ellipsis is drawn
            // and the rest skipped.
            if (y + rh > listEnd) {
                g.drawString(font, L.tr("…"), x, y, 0xFF8F8A74, false);
                break;
            }
            boolean sel = k.id().equals(f.selected);
            boolean hover = Theme.in(mouseX, mouseY, px + 2, y - 2, pw - 4, rh);
            // The selection fill takes precedence over the hover fill.
            if (sel) g.fill(px + 2, y - 2, px + pw - 2, y + rh - 3, 0xFF2C2A20);
            else if (hover) g.fill(px + 2, y - 2, px + pw - 2, y + rh - 3, 0xFF23272A);

            Flags.draw(g, k.partnerFlag(), x, y + 1, 15, 10, k.partnerColor());
            // À droite de la première ligne : état du contrat.
            String st = k.status() == 0 ? (k.shortage() ? "À charger !" : k.kind() == 0 ? k.deliveries() + "/" + k.days() : "En route")
                    : STATUS[k.status()];
            // Status text for an active contract: a shortage first, then delivery progress for
            // recurring deliveries, otherwise in transit; colors go yellow for received, orange
            // for sent, red for a shortage, grey otherwise.
            int stc = k.status() == 1 ? 0xFFF0D68A : k.status() == 2 ? 0xFFE0A46A : k.shortage() ? 0xFFE07A5A : 0xFFA9A48C;
            int stw = font.width(L.tr(st));
            g.drawString(font, L.tr(Theme.fit(font, k.partnerName(), w - 20 - stw - 4)), x + 19, y + 2, 0xFFE8E2CC, false);
            g.drawString(font, L.tr(st), x + w - stw, y + 2, stc, false);

            // For licences the plans appear on the sent line, except on a received proposal
            // (status 1), where they appear on the received line.
            String out = k.kind() == 2 && k.status() != 1 ? L.f("Plans : %s", k.tech())
                    : k.sendQty() + " × " + Items.name(k.sendItem());
            // A zero received quantity is shown as a gift.
            String in = k.recvQty() > 0
                    ? (k.kind() == 2 && k.status() == 1 ? L.f("Plans : %s", k.tech())
                        : k.recvQty() + " × " + Items.name(k.recvItem())) : "rien (don)";
            // « ↑ » = ce qu'on donne, « ↓ » = ce qu'on reçoit.
            Items.icon(g, k.sendItem(), x, y + 11, true);
            g.drawString(font, L.tr(Theme.fit(font, "\u2191 " + out, w - 14)), x + 14, y + 13, 0xFFE07A5A, false);
            if (k.recvQty() > 0) Items.icon(g, k.recvItem(), x, y + 21, true);
            g.drawString(font, L.tr(Theme.fit(font, "\u2193 " + in, w - 14)), x + 14, y + 22, 0xFFA6C98A, false);
            // The hit rectangle matches the painted highlight, so a click anywhere on the row
            // selects it.
            rowHits.add(new int[]{px + 2, y - 2, px + pw - 2, y + rh - 3});
            rowIds.add(k.id());
            y += rh;
        }
        if (s != null) {
            // The detail block sits 2 pixels below listEnd inside the 24 reserved pixels, at most
            // two lines.
            int dy = listEnd + 2;
            g.fill(x, dy, x + w, dy + 1, 0xFF2E3330);
            // Recurring deliveries show their count and period, plus time to the next one when
            // active; other kinds state a single convoy each way.
            String info = KIND[s.kind()] + (s.kind() == 0
                    ? L.f(" · %s livraisons, une toutes les %s h%s", s.days(), Theme.num(cv().periodHours()),
                            s.status() == 0 ? L.f(" · prochaine dans %s", s.next()) : "")
                    : " · un seul convoi dans chaque sens");
            Theme.wrap(g, font, info, x, dy + 4, w, 0xFFA9A48C, 2);
        }
    }

    private void renderShipments(GuiGraphics g) {
        int x = px + 6;
        int w = pw - 12;
        int y = top + 22;
        if (cv().shipments().isEmpty()) {
            Theme.wrap(g, font, "Aucun convoi. Chaque accord crée des commandes : chargez-les dans un train au quai de votre Entrepôt de gare (clic droit sur l'Entrepôt).",
                    x, y, w, 0xFF8F8A74, 0);
            return;
        }
        // Rows are 24 high; scrollR is the same field the other right tabs use, reset when the tab
        // changes.
        int rh = 24;
        int visible = Math.max(1, (bottom - 6 - y) / rh);
        f.scrollR = clamp(f.scrollR, 0, Math.max(0, cv().shipments().size() - visible));
        for (int i = f.scrollR; i < cv().shipments().size() && i < f.scrollR + visible; i++) {
            var s = cv().shipments().get(i);
            Items.icon(g, s.item(), x, y, false);
            String eta = s.waiting() ? "à quai !" : s.eta();
            int etaW = font.width(L.tr(eta));
            g.drawString(font, L.tr(eta), x + w - etaW, y, s.waiting() ? 0xFFE07A5A : 0xFFF0D68A, false);
            // When a shipment carries several item kinds, "+n" counts the ones beyond the first.
            String what = s.count() + " × " + Items.name(s.item()) + (s.kinds() > 1 ? " +" + (s.kinds() - 1) : "");
            // The arrow and color show direction: down and green for incoming, up for outgoing.
            g.drawString(font, L.tr(Theme.fit(font, (s.incoming() ? "\u2193 " : "\u2191 ") + what, w - 22 - etaW)), x + 19, y, s.incoming() ? 0xFFA6C98A : 0xFFE8E2CC, false);
            Flags.draw(g, s.partnerFlag(), x + 19, y + 10, 12, 8, s.partnerColor());
            g.drawString(font, L.tr(Theme.fit(font, s.mode() + " · " + (s.incoming() ? "de " : "vers ") + s.partnerName() + " · " + s.label(), w - 35)), x + 35, y + 10, 0xFF8F8A74, false);
            y += rh;
        }
    }

    private void renderForm(GuiGraphics g) {
        int x = px + 6;
        int w = pw - 12;
        int sw = 14;
        int half = (w - 4) / 2;
        // Nothing is drawn when trade is not allowed, matching initContent, which then builds no
        // form.
        if (!cv().canTrade()) return;
        // partner() may replace a stale partner id here as well.
        var p = partner();
        boolean pub = pub();
        g.drawString(font, L.tr("Type"), x, formY(0), 0xFFA9A48C, false);
        if (!"kind".equals(f.open)) g.drawString(font, L.tr(KIND[f.kind]), x + 4, formY(0) + 13, 0xFFF0D68A, false);
        g.drawString(font, L.tr("Partenaire"), x, formY(1), 0xFFA9A48C, false);
        if (!"partner".equals(f.open)) {
            if (pub) g.drawString(font, L.tr(Theme.fit(font, "Toutes les nations (offre publique à la Bourse)", w - 16)), x + 4, formY(1) + 13, 0xFFF0D68A, false);
            else if (p == null) g.drawString(font, L.tr("aucune nation (ou embargo)"), x + 4, formY(1) + 13, 0xFF8F8A74, false);
            else {
                Flags.draw(g, p.flag(), x + 4, formY(1) + 12, 15, 10, p.color());
                g.drawString(font, L.tr(Theme.fit(font, p.name(), w - 34)), x + 22, formY(1) + 13, 0xFFE8E2CC, false);
            }
        }
        if (f.kind == 2) {
            g.drawString(font, L.tr("Licence cédée (plans livrés par convoi)"), x, formY(2), 0xFFA9A48C, false);
            var t = cv().licences().stream().filter(o -> o.id().equals(f.tech)).findFirst().orElse(null);
            if (!"tech".equals(f.open)) {
                g.drawString(font, L.tr(Theme.fit(font, t == null ? "aucune technologie cessible"
                                : t.name() + (t.allowed() ? "" : " (Gén. IV : focus requis)"), w - 16)),
                        x + 4, formY(2) + 13, t != null && t.allowed() ? 0xFFE8E2CC : 0xFFE0A46A);
            }
        } else {
            g.drawString(font, L.f("Vous livrez%s", f.kind == 0 ? " / livraison" : ""), x, formY(2), 0xFFA9A48C, false);
            // With nothing exportable the give field shows a placeholder instead of an item.
            if (!"give".equals(f.open)) item(g, f.give.isEmpty() ? "" : f.give, x, formY(2) + 10, half - 10, f.give.isEmpty() ? "Entrepôts vides" : null);
        }
        g.drawString(font, L.f("Vous recevez%s", f.kind == 0 ? " / livraison" : ""), x, formY(3), 0xFFA9A48C, false);
        // With nothing asked back outside public mode the field shows a gift, or a loan in the
        // weapons variant, instead of an item.
        if (!"get".equals(f.open)) item(g, (f.getQty == 0 && !pub) ? "" : f.get, x, formY(3) + 10, half - 10,
                (f.getQty == 0 && !pub) ? (arms ? "prêt-bail" : "don") : null);
        // Help text starts below the last row: row 5 for recurring deliveries, row 4 otherwise.
        int y = formY(4);
        if (f.kind == 0) {
            g.drawString(font, L.tr("Nombre de livraisons"), x, formY(4), 0xFFA9A48C, false);
            center(g, L.f("%s × toutes les %s h", f.days, Theme.num(cv().periodHours())), x + sw, formY(4) + 10, w - 2 * sw, 0xFFE8E2CC);
            y = formY(5);
        }
        // Lines that fit above the 16-pixel submit button and its margin.
        int lines = (bottom - 26 - y) / 10;
        String help = f.kind == 2
                ? "Les plans arrivent dans un Entrepôt de l'acheteur : un de ses membres fait clic droit dessus pour acquérir la technologie."
                : pub ? "Pax livrés = achat ; pax reçus = vente. La première nation qui prend l'offre signe le contrat."
                      : "Les objets doivent être dans vos Entrepôts. Saisissez la quantité ou Maj + clic : ±64. Gare → train, port à port → bateau.";
        if (lines > 0) Theme.wrap(g, font, help, x, y, w, 0xFF8F8A74, lines);
    }

    /** Icône puis nom de l'objet, ou texte de remplacement. */
    private void item(GuiGraphics g, String id, int x, int y, int w, String placeholder) {
        // A placeholder replaces both the icon and the name.
        if (placeholder != null) {
            g.drawString(font, L.tr(Theme.fit(font, placeholder, w - 6)), x + 4, y + 4, 0xFF8F8A74, false);
            return;
        }
        String name = Theme.fit(font, Items.name(id), w - 22);
        int sx = x + 3;
        Items.icon(g, id, sx, y + 1, true);
        g.drawString(font, L.tr(name), sx + 14, y + 4, 0xFFE8E2CC, false);
    }

    private void center(GuiGraphics g, String s, int x, int y, int w, int color) {
        String t = Theme.fit(font, s, w - 4);
        // Centers the fitted text in w, using its translated width.
        g.drawString(font, L.tr(t), x + (w - font.width(L.tr(t))) / 2, y + 4, color, false);
    }

    @Override
    protected void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {
        // Tooltips exist only on the stock tab, with the pointer inside the left column.
        if (f.left == 0 && mouseX >= 8 && mouseX <= 8 + leftW) {
            // Recomputes renderStock's list top, adding the quota paragraph height in the weapons
            // variant, so the row under the pointer matches the drawn one.
            int y0 = top + 22 + (arms ? Theme.wrapHeight(font, L.f("Quota d'export : %s %% de chaque arme par semaine. Les armes reçues d'un autre pays ne se revendent pas.", cv().quotaPct()), leftW - 12, 0) + 3 : 0);
            // Row index from 17-pixel rows plus the scroll; example y0 72, mouse 110, scroll 3: 38
            // / 17 + 3 = 5.
            int i = (mouseY - y0) / 17 + f.scrollL;
            List<NationViewPayload.StockRow> rows = new ArrayList<>();
            for (var s : cv().stock()) {
                if (arms && !s.weapon()) continue;
                rows.add(s);
            }
            // The mouseY >= y0 test is needed because integer division truncates toward zero, so a
            // pointer just above the list would otherwise give row 0.
            if (mouseY >= y0 && i >= 0 && i < rows.size() && mouseY < bottom - 6) {
                g.renderTooltip(font, Component.literal(L.tr(Items.name(rows.get(i).item()) + " : " + rows.get(i).count())), mouseX, mouseY);
            }
            return;
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Menu ouvert : tout le défilement va au menu, les colonnes ne bougent pas.
        if (!f.open.isEmpty()) {
            // While a menu is open every scroll is consumed; only a scroll over the popup moves
            // it.
            if (popup != null && popup.isMouseOver(mx, my)) popup.mouseScrolled(mx, my, sx, sy);
            return true;
        }
        // Left of px scrolls the left column, otherwise the right; scrolling up (positive sy)
        // moves back one row, and the value is clamped when drawn.
        if (mx < px) f.scrollL -= (int) Math.signum(sy);
        else {
            f.scrollR -= (int) Math.signum(sy);
            if (f.right == 3) {
                f.scrollR = clamp(f.scrollR, 0, Math.max(0, offers().size() - offersVisible()));
                // The board is clamped and rebuilt at once, since its buttons are widgets placed
                // at rebuild time.
                rebuildWidgets(); // les boutons d'achat/vente bougent avec la liste
            }
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Key 256 is Escape: with a menu open it closes the menu instead of the screen.
        if (!f.open.isEmpty() && key == 256) { closeDropdown(); return true; }
        // Un champ de saisie actif garde les touches, sauf Échap et Tab.
        var focused = getFocused();
        // Key 258 is Tab; any other key is consumed while a box is focused, both outcomes
        // returning true, so keys bound elsewhere do not act while typing.
        if (focused instanceof EditBox box && box.isFocused() && key != 256 && key != 258) {
            return !box.keyPressed(key, scan, mods) ? true : true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Menu ouvert : tout clic va au menu déroulant (éléments ajoutés en
        // dernier = au-dessus de la liste). Un clic ailleurs le ferme sans
        // toucher au reste de l'écran.
        if (!f.open.isEmpty()) {
            // With a menu open, clicks on the popup go to it directly.
            if (popup != null && popup.isMouseOver(mx, my)) return popup.mouseClicked(mx, my, button);
            // Le champ de recherche reçoit son clic sans fermer le menu.
            if (searchBox != null && searchBox.isMouseOver(mx, my)) return super.mouseClicked(mx, my, button);
            closeDropdown();
            return true;
        }
        // Widgets get the click first; then the row rectangles stored by the last frame are
        // tested.
        if (super.mouseClicked(mx, my, button)) return true;
        for (int i = 0; i < rowHits.size(); i++) {
            int[] r = rowHits.get(i);
            if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                // Clicking the selected row clears the selection; the rebuild adds or removes the
                // action buttons.
                f.selected = rowIds.get(i).equals(f.selected) ? "" : rowIds.get(i);
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }
}
