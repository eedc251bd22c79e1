/*
 * Builds a nation's trade screen in one of two modes, general commerce or weapons only, on top of
 * the data returned by `view().commerce()`. Per-mode state lives in one of two static `Form`
 * objects, so tabs, scroll positions, the selection and the draft proposal survive rebuilds and
 * later openings. `initContent` creates the widgets for the current tabs and `renderContent` draws
 * the matching lists. Dropdowns are tracked by a single key in `f.open`, and their popup is added
 * after every other widget. Contract row rectangles are recorded while drawing and read back in
 * `mouseClicked`, so a click can only select rows drawn in an earlier frame.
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
 * Commerce et Armement : un même écran, deux onglets de la Nation.
 * - colonne gauche :
 *      Commerce   : Stock | Entrepôts | Régions
 *      Armement   : Arsenal (les armes seules) | Entrepôts
 * - colonne droite :
 *      Commerce   : Contrats | Convois | Bourse | Proposer
 *      Armement   : Ventes   | Convois | Vendre
 */
public class CommerceScreen extends NationScreenBase {

    /**
     * Indexed by contract kind: 0 regular deliveries, 1 single sale, 2 licence. The same index is
     * used by `f.kind`, `kinds()`, `ContractRow.kind()` and the info line under a selected
     * contract.
     */
    private static final String[] KIND = {
            "Livraisons régulières", "Vente unique", "Licence"};
    /**
     * Indexed by `ContractRow.status()`. `renderContracts` reads it only for statuses 1 (received)
     * and 2 (sent), because active rows build their own progress text.
     */
    private static final String[] STATUS = {"Actif", "Proposition reçue", "Proposition envoyée"};
    /**
     * Left tab labels indexed by `f.left`. In weapons mode index 0 is drawn as "Arsenal" and index
     * 2 is skipped.
     */
    private static final String[] LEFT = {"Stock", "Entrepôts", "Régions"};
    /** Onglets de droite, dans l'ordre d'affichage. */
    private int[] rightOrder() {
        // Each array position is a display slot and each value is a right tab id (0 contracts or
        // sales, 1 shipments, 2 proposal form, 3 exchange). In commerce mode the exchange comes
        // before the form, and weapons mode has no exchange at all.
        return arms ? new int[]{0, 1, 2} : new int[]{0, 1, 3, 2};
    }

    /** Partenaire « * » : offre publique. */
    static final String PUBLIC = "*";

    /**
     * État du formulaire et des listes, par mode : Commerce et Armement n'ont
     * pas le même formulaire et ne doivent pas l'écraser.
     */
    static final class Form {
        /**
         * `left` and `right` are tab ids, not display slots. `scrollL` and `scrollR` are the index
         * of the first visible row in each column, clamped when the column is drawn or built.
         */
        int left, right, scrollL, scrollR;
        /**
         * Id of the selected contract, or "" for none. A stale id simply matches no row.
         */
        String selected = "";
        /**
         * Index into `KIND`; `initForm` resets it when the mode does not allow it.
         */
        int kind;
        /**
         * Partner uuid or `PUBLIC`. `partner()` rewrites it to the first allowed nation when it
         * matches none.
         */
        String partner = "";
        String give = "";
        String get = "";
        /**
         * Licence id, used only when `kind` is 2.
         */
        String tech = "";
        /**
         * `giveQty` is kept at 1 or more by its setter in `initForm`, while `getQty` may stay 0,
         * which the form shows as a gift.
         */
        int giveQty = 64;
        int getQty;
        /**
         * Number of deliveries for regular contracts. The stepper in `initForm` keeps it between 1
         * and 30.
         */
        int days = 7;
        /** Filtre de la Bourse : 0 tout, 1 achats (ils cherchent), 2 ventes. */
        int offerSide;
        /**
         * "" means no item filter.
         */
        String offerItem = "";
        /** Liste déroulante ouverte (les autres restent fermées). */
        String open = "";
    }

    /**
     * Static so each mode's state outlives the screen object. The two instances are separate, so
     * editing one mode's draft never touches the other's.
     */
    private static final Form COMMERCE = new Form();
    private static final Form ARMS = new Form();

    /**
     * Both return the same static instances the screens use, not copies.
     */
    static Form COMMERCE_FORM() { return COMMERCE; }
    static Form ARMS_FORM() { return ARMS; }

    /** Ouvrir directement le formulaire de proposition ; consommé par le constructeur. */
    static boolean newContract;

    /** Mode armement : cet onglet ne traite que les armes. */
    private final boolean arms;
    /** Formulaire du mode courant, voir {@link Form}. */
    private final Form f;

    /**
     * Hit rectangles `{x1, y1, x2, y2}` for the contract rows drawn in the last frame, kept
     * index-parallel with `rowIds`. Both lists are refilled on every render.
     */
    private final List<int[]> rowHits = new ArrayList<>();
    private final List<String> rowIds = new ArrayList<>();
    /** Popup de la liste déroulante ouverte, créée au rebuild. */
    private Dropdown.Popup popup;
    /**
     * Non-null only while a searchable dropdown is open; `mouseClicked` checks it so clicks on the
     * field are not treated as "outside the list".
     */
    private EditBox searchBox;
    /** Popup et champ de recherche, posés APRÈS les autres widgets. */
    private Runnable addPopup;
    /**
     * Column geometry, recomputed by `layout()` at the start of both `initContent` and
     * `renderContent` so widgets and drawing agree.
     */
    private int top, bottom, leftW, px, pw;

    /**
     * The no-argument form opens the commerce mode.
     */
    public CommerceScreen() {
        this(false);
    }

    /** {@code arms} : l'onglet Armement, même écran, autres données. */
    public CommerceScreen(boolean arms) {
        super(arms ? "Armement" : "Commerce");
        this.arms = arms;
        // `f` aliases a static `Form`, so every change made through it persists after this screen
        // closes.
        this.f = arms ? ARMS : COMMERCE;
        // One-shot request to land on the proposal form. The flag is cleared at once so later
        // openings keep the remembered right tab.
        if (newContract) {
            f.right = 2;
            newContract = false;
        }
        // The default `kind` is 0, which weapons mode forbids. It is switched to a single sale
        // here, and `initForm` repeats the check against `kinds()`.
        if (arms && f.kind == 0) f.kind = 1; // pas de livraisons d'armes : vente unique
    }

    @Override public int tab() { return arms ? 5 : 4; }
    /**
     * Every data accessor goes through this, so the screen always reads the current view rather
     * than keeping its own copy.
     */
    private NationViewPayload.CommerceView cv() { return view().commerce(); }

    /**
     * The left column takes two fifths of the usable width, floored at 170 when compact and capped
     * at 300 otherwise. For example, with a width of 500 (not compact): (478*2)/5 = 191, `px` =
     * 205 and `pw` = 287.
     */
    private void layout() {
        top = 50;
        bottom = contentBottom();
        leftW = compact() ? Math.max(170, (width - 22) * 2 / 5)
                : Math.min(300, (width - 22) * 2 / 5);
        px = 8 + leftW + 6;
        pw = width - px - 8;
    }

    /** L'item est-il une arme ? */
    private boolean isWeapon(String item) {
        // A stock row's own weapon flag wins. Items the nation does not hold fall back to
        // `CommerceService.isWeapon` on a built stack.
        for (NationViewPayload.StockRow s : cv().stock()) {
            if (s.item().equals(item)) return s.weapon();
        }
        return CommerceService.isWeapon(Items.stack(item));
    }

    /**
     * Objets selon le mode : l'Arsenal n'a que les armes, le Commerce toutes
     * les ressources, les armes en fin de liste.
     */
    private List<NationViewPayload.StockRow> myItems() {
        // Weapons mode keeps only weapon rows. Commerce mode's first pass keeps non-weapons,
        // because `weapon() == false` holds for them, and the second pass appends the weapons, so
        // each row appears exactly once.
        List<NationViewPayload.StockRow> l = new ArrayList<>();
        for (NationViewPayload.StockRow s : cv().stock()) {
            if (s.weapon() == arms || (!arms && !s.weapon())) l.add(s);
        }
        // armes à la fin
        if (!arms) for (NationViewPayload.StockRow s : cv().stock()) {
            if (s.weapon()) l.add(s);
        }
        return l;
    }

    /** Objets qu'on peut livrer : ceux de l'onglet qui sont exportables. */
    private List<String> giveOptions() {
        // Only rows with a positive exportable count can be offered, so weapons received from
        // abroad (held but not exportable) never appear.
        List<String> l = new ArrayList<>();
        for (NationViewPayload.StockRow s : myItems()) if (s.exportable() > 0) l.add(s.item());
        return l;
    }

    /** Partenaires possibles : aucune nation sous embargo, dans un sens
     * ou dans l'autre. */
    private List<NationViewPayload.DiploEntry> partners() {
        // An embargo in either direction removes the nation from both the partner list and the
        // dropdown.
        List<NationViewPayload.DiploEntry> l = new ArrayList<>();
        for (NationViewPayload.DiploEntry d : view().diplomacy()) {
            if (!d.embargoIn() && !d.embargoOut()) l.add(d);
        }
        return l;
    }

    /** Offre publique : à toutes les nations, hors armement. */
    private boolean pub() { return !arms && PUBLIC.equals(f.partner); }

    /** Partenaire sélectionné, normalisé sur la liste courante. {@code null}
     * quand l'offre est publique : il n'y a alors aucun partenaire. */
    private NationViewPayload.DiploEntry partner() {
        // `pub()` is false in weapons mode even when `f.partner` holds "*", so weapons mode falls
        // through to the list. When the stored uuid matches no allowed nation (an initial "", a
        // new embargo, or "*" in weapons mode), the first nation is written back into `f.partner`.
        // This keeps the dropdown selection and the uuid sent with a proposal the same.
        if (pub()) return null;
        List<NationViewPayload.DiploEntry> ps = partners();
        if (ps.isEmpty()) return null;
        for (NationViewPayload.DiploEntry d : ps) {
            if (d.uuid().equals(f.partner)) return d;
        }
        f.partner = ps.get(0).uuid();
        return ps.get(0);
    }

    /**
     * Items qu'on peut recevoir : les pax, le stock du partenaire (ou de toutes
     * les nations en offre publique), les ressources et quelques minerais.
     */
    private List<String> getOptions() {
        // A `LinkedHashSet` keeps insertion order and drops duplicates, so "ecus" stays first and
        // resources already in a partner's stock are not listed twice.
        Set<String> l = new LinkedHashSet<>();
        l.add("ecus"); // les pax en premier
        NationViewPayload.DiploEntry p = partner();
        if (p != null) {
            for (NationViewPayload.PartnerStock ps : cv().partners()) {
                if (ps.uuid().equals(p.uuid())) {
                    l.addAll(ps.items());
                }
            }
        }
        // For a public offer the candidates are the union of every partner's stock, since any
        // nation may take it.
        if (pub()) { // ce qu'on peut prendre à toutes les nations
            for (NationViewPayload.PartnerStock ps : cv().partners()) {
                l.addAll(ps.items());
            }
        }
        for (Resource r : Resource.values()) {
            l.add(r.item); // toujours proposées, même sans stock
        }
        l.add("minecraft:diamond");
        l.add("minecraft:emerald");
        return new ArrayList<>(l);
    }

    private static String cycle(List<String> opts, String cur, int dir) {
        if (opts.isEmpty()) return "";
        int i = opts.indexOf(cur);
        return opts.get(Math.floorMod((i < 0 ? 0 : i) + dir, opts.size()));
    }

    /** Types de contrat proposables : pas de livraisons régulières en armement. */
    private int[] kinds() {
        // Always two entries, and `initForm` falls back to the first one when `f.kind` is neither.
        return arms ? new int[]{1, 2} : new int[]{0, 1};
    }

    @Override
    protected void initContent() {
        // Widgets are recreated from `f` on every rebuild, so every handler below changes `f`
        // first and then calls `rebuildWidgets()`.
        layout();
        // Three left tabs share `leftW` with 2 px gaps. Weapons mode draws only two, each half the
        // width.
        int w3 = (leftW - 4) / 3;
        for (int i = 0; i < 3; i++) {
            if (arms && i == 2) continue; // l'armement n'a pas de régions
            // Copied into an effectively final local for the lambda.
            int t = i;
            // l'Armement n'a que deux cases : plus larges
            int bw = arms ? (leftW - 2) / 2 : w3;
            addRenderableWidget(new FlatButton(8 + i * (bw + 2), top, bw, 15,
                    (i == 0 && arms ? "Arsenal" : LEFT[i]),
                    f.left == i ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB, () -> {
                f.left = t;
                f.scrollL = 0;
                rebuildWidgets();
            }));
        }
        // Indexed by right tab id, not display slot. The exchange label is built in weapons mode
        // too but never used there, because `rightOrder()` omits id 3.
        String[] label = {arms ? "Ventes (" + armsContracts().size() + ")"
                : "Contrats (" + cv().contracts().size() + ")",
                "Convois (" + cv().shipments().size() + ")",
                arms ? "Vendre" : "Proposer", "Bourse (" + cv().offers().size() + ")"};
        int[] order = rightOrder();
        // A stored 3 would leave weapons mode with no selected tab and no content, so it falls
        // back to sales.
        if (arms && f.right == 3) f.right = 0; // pas de Bourse en armement
        // Equal widths with 2 px gaps. For example, with `pw` = 287 and four tabs: (287 - 6) / 4 =
        // 70 px per tab.
        int rw = (pw - 2 * (order.length - 1)) / order.length;
        for (int i = 0; i < order.length; i++) {
            int t = order[i];
            String lb = label[t];
            // libellé trop large pour sa colonne : on coupe le compteur
            if (font.width(lb) > rw - 6 && lb.contains(" (")) lb = lb.substring(0, lb.indexOf(" ("));
            addRenderableWidget(new FlatButton(px + i * (rw + 2), top, rw, 15, lb,
                    f.right == t ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB, () -> {
                f.right = t;
                f.scrollR = 0;
                f.open = "";
                rebuildWidgets();
            }).disabled(t == 2 && !cv().canTrade()));
        }
        // These belong to the previous widget set. `dropdown()` sets them again while the builders
        // below run.
        popup = null;
        searchBox = null;
        addPopup = null;
        // At most one builder runs, chosen by `f.right`; the shipments tab has no widgets.
        if (f.right == 2 && cv().canTrade()) initForm();
        if (f.right == 0) initContractButtons();
        if (f.right == 3) initOffers();
        // la liste et son champ de recherche sont posés PAR-DESSUS le reste
        if (addPopup != null) addPopup.run();
        // aucune liste de cet onglet n'est ouverte
        else f.open = "";
    }

    /** Champ ouvert : un seul à la fois, comme un menu déroulant. */
    private void dropdown(String key, int x, int y, int w, int h,
                          List<Dropdown.Option> opts, String sel,
                          Consumer<String> set, boolean search) {
        // `key` names the field, and it is open when it equals `f.open`. Since `f.open` holds one
        // key, opening one field closes the others. An open searchable field is replaced by a
        // search box over the same rectangle.
        boolean open = key.equals(f.open);
        if (open && search) {
            // La liste ET son champ de recherche sont posés après tous les
            // autres widgets, pour être peints par-dessus.
            addPopup = () -> {
                searchBox = new EditBox(font, x + 1, y + 1, w - 2, h - 2, Component.literal("Rechercher"));
                searchBox.setBordered(false);
                searchBox.setMaxLength(40);
                searchBox.setHint(Component.literal("Rechercher…"));
                searchBox.setResponder(q -> {
                    if (popup != null) popup.filter(q);
                });
                // The popup is added before the `Field` and the search box. Clicking the field
                // closes the list and typing filters it through the responder above.
                popupAt(x, y, w, h, opts, sel, set);
                // clic sur le champ : ferme la liste
                addRenderableWidget(new Dropdown.Field(x, y, w, h, true, this::closeDropdown));
                addRenderableWidget(searchBox);
                // Focus goes to the search box so typing filters at once. `keyPressed` then
                // forwards keys to it.
                setInitialFocus(searchBox);
            };
            // Returning here skips the normal `Field`, because the deferred block adds its own
            // open `Field` in the same place.
            return;
        }
        // Clicking toggles: a closed field stores its key (closing any other list), an open one
        // clears `f.open`. An empty option list disables the field.
        addRenderableWidget(new Dropdown.Field(x, y, w, h, open, () -> {
            f.open = open ? "" : key;
            rebuildWidgets();
        }).disabled(opts.isEmpty()));
        if (open) addPopup = () -> popupAt(x, y, w, h, opts, sel, set);
    }

    private void popupAt(int x, int y, int w, int h, List<Dropdown.Option> opts, String sel,
                         Consumer<String> set) {
        // dessous si la place suffit, sinon dessus
        int below = bottom - 4 - (y + h), above = y - (top + 18);
        // 13 px per option plus 2 px of border.
        int want = opts.size() * 13 + 2;
        // Choosing an entry stores it, closes the list and rebuilds, so the new value is drawn in
        // the field.
        Consumer<String> pick = id -> {
            set.accept(id);
            f.open = "";
            rebuildWidgets();
        };
        // The list opens upward only when the room below is less than the list needs (capped at 67
        // px) and less than the room above. For example, with 10 options `want` is 132: if `below`
        // = 50 and `above` = 200, the popup is 132 px high and starts at `y` - 132. A downward
        // popup is always `below` high, whatever `want` is.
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

    /**
     * The item name is looked up once per option when the list is built.
     */
    private List<Dropdown.Option> itemOptions(List<String> ids) {
        List<Dropdown.Option> l = new ArrayList<>();
        for (String id : ids) l.add(Dropdown.Option.item(id, Items.name(id)));
        return l;
    }

    /**
     * Partenaires possibles, dans la liste déroulante, avec leur drapeau. La
     * ligne « * » (offre publique) n'existe pas en armement.
     */
    private List<Dropdown.Option> partnerOptions() {
        // The public row is added before sorting, so it stays first. Nations follow, sorted by
        // name without regard to case.
        List<Dropdown.Option> l = new ArrayList<>();
        if (!arms) l.add(Dropdown.Option.text(PUBLIC, "Toutes les nations (offre publique)").faint());
        List<NationViewPayload.DiploEntry> ps = new ArrayList<>(partners());
        ps.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        for (NationViewPayload.DiploEntry d : ps) {
            l.add(Dropdown.Option.flag(d.uuid(), d.name(), d.flag(), d.color()));
        }
        return l;
    }

    // ---------- Bourse ----------

    /** Offres filtrées selon le sens et l'item. */
    private List<NationViewPayload.OfferRow> offers() {
        // Side 1 keeps offers whose `buy()` is true, side 2 keeps the rest. A non-empty item
        // filter must match the id exactly.
        List<NationViewPayload.OfferRow> l = new ArrayList<>();
        for (NationViewPayload.OfferRow o : cv().offers()) {
            if (f.offerSide == 1 && !o.buy()) continue; // « achats » = ils veulent acheter
            if (f.offerSide == 2 && o.buy()) continue;
            if (!f.offerItem.isEmpty() && !f.offerItem.equals(o.item())) continue;
            l.add(o);
        }
        return l;
    }

    /**
     * Indexed by `f.offerSide`. The dropdown ids "0".."2" are parsed back into that index.
     */
    private static final String[] SIDE = {"Toutes les offres", "Achats (ils cherchent)", "Ventes (ils proposent)"};

    /**
     * Rows are 35 px high and start 40 px below `top`, leaving room for the tab row and the filter
     * dropdowns. `offersVisible` reserves 18 px for the footer and is never below 1.
     */
    private int offerRowH() { return 35; }
    private int offersTop() { return top + 40; }
    private int offersVisible() { return Math.max(1, (bottom - 18 - offersTop()) / offerRowH()); }

    private void initOffers() {
        // The same geometry is used in `renderOffers`, and the two must stay in step so that each
        // button lines up with its drawn row.
        int x = px + 6, w = pw - 12, half = (w - 4) / 2;
        List<Dropdown.Option> sides = new ArrayList<>();
        for (int i = 0; i < SIDE.length; i++) sides.add(Dropdown.Option.text(String.valueOf(i), SIDE[i]));
        // The side list never gets a search box.
        dropdown("side", x, top + 22, half, 14, sides, String.valueOf(f.offerSide),
                id -> { f.offerSide = Integer.parseInt(id); f.scrollR = 0; }, false);

        // Built from all offers, not the filtered ones, so choosing an item does not shrink its
        // own list. The `TreeSet` sorts the ids and drops duplicates.
        Set<String> items = new TreeSet<>();
        for (NationViewPayload.OfferRow o : cv().offers()) items.add(o.item());
        List<Dropdown.Option> io = new ArrayList<>();
        io.add(Dropdown.Option.text("", "Toutes les ressources"));
        io.addAll(itemOptions(new ArrayList<>(items)));
        dropdown("res", x + half + 4, top + 22, w - half - 4, 14, io, f.offerItem,
                id -> { f.offerItem = id; f.scrollR = 0; }, items.size() > 8);

        List<NationViewPayload.OfferRow> list = offers();
        int vis = offersVisible();
        // The first visible row is kept so the last page is full. For example, with 10 offers and
        // 4 visible rows the scroll stays between 0 and 6.
        f.scrollR = clamp(f.scrollR, 0, Math.max(0, list.size() - vis));

        int bw = 50;
        // One button per visible row, using the same loop bounds as `renderOffers`.
        for (int i = 0; i < vis && f.scrollR + i < list.size(); i++) {
            NationViewPayload.OfferRow o = list.get(f.scrollR + i);
            int ry = offersTop() + i * offerRowH();
            // Own offers can be withdrawn. Someone else's buy offer is answered by selling, and a
            // sell offer by buying.
            String lbl = o.mine() ? "Retirer" : (o.buy() ? "Vendre" : "Acheter");
            // The button stays disabled without trade rights or when an embargo touches the
            // offering nation.
            addRenderableWidget(new FlatButton(x + w - bw, ry + 10, bw, 14, lbl,
                    o.mine() ? FlatButton.Style.DANGER : FlatButton.Style.PRIMARY,
                    () -> send(o.mine() ? "offer_cancel" : "offer_take", o.id()))
                    .disabled(!cv().canTrade() || o.embargo()));
        }
    }

    private void renderOffers(GuiGraphics g) {
        int x = px + 6, w = pw - 12, half = (w - 4) / 2;
        // While a filter list is open the popup covers the field, so the current value is drawn
        // only while it is closed.
        if (!"side".equals(f.open)) {
            g.drawString(font, Theme.fit(font, SIDE[f.offerSide], half - 14), x + 4, top + 25, 0xFFE8E2CC, false);
        }
        if (!"res".equals(f.open)) {
            if (f.offerItem.isEmpty()) {
                g.drawString(font, Theme.fit(font, "Toutes les ressources", w - half - 18),
                        x + half + 8, top + 25, 0xFFE8E2CC, false);
            } else {
                Items.icon(g, f.offerItem, x + half + 7, top + 23, true);
                g.drawString(font, Theme.fit(font, Items.name(f.offerItem), w - half - 32),
                        x + half + 21, top + 25, 0xFFE8E2CC, false);
            }
        }
        List<NationViewPayload.OfferRow> list = offers();
        int y0 = offersTop();
        // The message tells an empty exchange apart from a filter that hides every offer.
        if (list.isEmpty()) {
            Theme.wrap(g, font, cv().offers().isEmpty()
                            ? "Aucune offre à la Bourse. Pour en publier une : onglet Proposer, partenaire « Toutes les nations », une ressource d'un côté et des pax de l'autre."
                            : "Aucune offre pour ce filtre.",
                    x, y0, w, 0xFF8F8A74, 0);
            return;
        }
        int vis = offersVisible(), bw = 50;
        for (int i = 0; i < vis && f.scrollR + i < list.size(); i++) {
            NationViewPayload.OfferRow o = list.get(f.scrollR + i);
            int ry = y0 + i * offerRowH();
            // Own offers are outlined to set them apart.
            if (o.mine()) Theme.outline(g, x - 2, ry - 1, w + 4, offerRowH() - 1, 0xFF5A4C26);
            // ACHÈTE : la nation cherche ; VEND : elle propose
            int tx = x + Theme.badge(g, font, o.buy() ? "ACHÈTE" : "VEND", x, ry + 1,
                    o.buy() ? 0xFFA6C98A : 0xFFE07A5A) + 4;
            Items.icon(g, o.item(), tx, ry, true);
            String what = o.qty() + " × " + Items.name(o.item())
                    + (o.deliveries() > 1 ? " · " + o.deliveries() + " livraisons" : "");
            // The text may run up to 4 px before the action button, after the 14 px icon.
            g.drawString(font, Theme.fit(font, what, x + w - bw - 4 - tx - 14),
                    tx + 14, ry + 3, 0xFFE8E2CC, false);
            Flags.draw(g, o.flag(), x, ry + 13, 12, 8, o.color());
            int room = w - bw - 4 - 15;
            g.drawString(font, Theme.fit(font, o.mine() ? "Votre offre" : o.nationName(), room),
                    x + 15, ry + 13, o.mine() ? 0xFFF0D68A : 0xFFA9A48C, false);
            // A zero quantity gives a unit price of 0 instead of dividing by zero. For example,
            // 640 for 64 gives 10.0, drawn with `num0`, while 5 for 10 gives 0.5, drawn with
            // `num`.
            double unit = o.qty() == 0 ? 0 : (double) o.price() / o.qty();
            String sub = Theme.num0(o.price()) + " pax" + (o.deliveries() > 1 ? "/livr." : "")
                    + " · " + (unit >= 10 ? Theme.num0(unit) : Theme.num(unit)) + "/u · "
                    + (o.embargo() ? "embargo" : o.expires());
            g.drawString(font, Theme.fit(font, sub, room), x + 15, ry + 23,
                    o.embargo() ? 0xFFE07A5A : 0xFF8F8A74, false);
        }
        // For example, with scroll 0, 4 visible rows and 10 offers the footer reads "1–4 / 10",
        // followed by the server's offer lifetime and per-nation cap.
        g.drawString(font, (f.scrollR + 1) + "–" + Math.min(list.size(), f.scrollR + vis) + " / " + list.size()
                        + "   ·   offres " + cv().offerDays() + " j, " + cv().offersMax() + " max par nation",
                x, bottom - 14, 0xFF8F8A74, false);
    }

    /** Contrats de l'onglet : les ventes d'armes seules en armement. */
    private List<NationViewPayload.ContractRow> armsContracts() {
        // Licences are always kept. Single sales are kept when either side is a weapon, and
        // regular deliveries are never kept.
        List<NationViewPayload.ContractRow> l = new ArrayList<>();
        for (NationViewPayload.ContractRow c : cv().contracts()) {
            if (c.kind() == 2 || (c.kind() == 1 && (isWeapon(c.sendItem()) || isWeapon(c.recvItem()))))
                l.add(c);
        }
        return l;
    }

    /**
     * Both the list and `selected()` use this, so a selection can only match a row of the current
     * mode.
     */
    private List<NationViewPayload.ContractRow> contracts() {
        return arms ? armsContracts() : cv().contracts();
    }

    private NationViewPayload.ContractRow selected() {
        // Returns null once the selected contract has left the list, which hides the buttons and
        // the info line.
        for (NationViewPayload.ContractRow c : contracts()) if (c.id().equals(f.selected)) return c;
        return null;
    }

    private void initContractButtons() {
        NationViewPayload.ContractRow s = selected();
        // Nothing is added without a selection or without trade rights, and `renderContracts`
        // reserves button space under the same condition.
        if (s == null || !cv().canTrade()) return;
        int x = px + 6, w = pw - 12, bh = 16;
        int y = bottom - 6 - bh;
        // Status 1 is a received proposal. Active (0) and sent (2) contracts share the same
        // "contract_cancel" action, only the label differs.
        if (s.status() == 1) { // proposition reçue : accepter ou refuser
            int half = (w - 4) / 2;
            addRenderableWidget(new FlatButton(x, y, half, bh, "Accepter", FlatButton.Style.PRIMARY,
                    () -> send("contract_accept", s.id())));
            addRenderableWidget(new FlatButton(x + half + 4, y, half, bh, "Refuser",
                    FlatButton.Style.DANGER, () -> send("contract_cancel", s.id())));
        } else {
            addRenderableWidget(new FlatButton(x, y, w, bh,
                    s.status() == 0 ? "Rompre (les convois partis arrivent)" : "Retirer la proposition",
                    FlatButton.Style.DANGER, () -> send("contract_cancel", s.id())));
        }
    }

    /**
     * `formY(i)` is the label line of form row i. Each dropdown or quantity field sits 10 px below
     * its label, which `renderForm` relies on when it draws values 13 px below.
     */
    private int rowH() { return compact() ? 25 : 28; }
    private int formY(int i) { return top + 20 + i * rowH(); }

    /**
     * Only built on the form tab with trade rights. Each row pairs a dropdown with the labels and
     * values `renderForm` draws at the same `formY` positions.
     */
    private void initForm() {
        int x = px + 6, w = pw - 12, bh = 14, sw = 14;
        int[] ks = kinds();
        // For example, a weapons form holding kind 0 becomes kind 1.
        if (f.kind != ks[0] && f.kind != ks[1]) f.kind = ks[0];
        NationViewPayload.DiploEntry p = partner();
        // Floored at 1 so the quantity fields always have a positive upper bound.
        int max = Math.max(1, cv().maxQty());

        // listes déroulantes, une par ligne du formulaire
        List<Dropdown.Option> ko = new ArrayList<>();
        for (int k : ks) ko.add(Dropdown.Option.text(String.valueOf(k), KIND[k]));
        dropdown("kind", x, formY(0) + 10, w, bh, ko, String.valueOf(f.kind),
                id -> f.kind = Integer.parseInt(id), false);

        List<Dropdown.Option> po = partnerOptions();
        // The selected id is `PUBLIC`, a partner uuid, or "" when no nation qualifies. A search
        // box appears above 6 options.
        dropdown("partner", x, formY(1) + 10, w, bh, po, pub() ? PUBLIC : (p == null ? "" : p.uuid()),
                id -> f.partner = id, po.size() > 6);

        int half = (w - 4) / 2;
        if (f.kind == 2) {
            List<String> techs = new ArrayList<>();
            for (NationViewPayload.TechOption t : cv().licences()) techs.add(t.id());
            // An unknown licence id falls back to the first one, or "" when none can be ceded.
            if (!techs.contains(f.tech)) f.tech = techs.isEmpty() ? "" : techs.get(0);
            List<Dropdown.Option> to = new ArrayList<>();
            for (NationViewPayload.TechOption t : cv().licences()) {
                to.add(Dropdown.Option.text(t.id(),
                        t.name() + (t.allowed() ? "" : " (Gén. IV : focus requis)")));
            }
            dropdown("tech", x, formY(2) + 10, w, bh, to, f.tech,
                    id -> f.tech = id, to.size() > 8);
        } else {
            // en offre publique, on peut aussi livrer des pax
            List<String> gives = giveOptions();
            // "ecus" goes first here, and only for public offers.
            if (pub()) gives.add(0, "ecus");
            // The choice falls back to the first option when the stored item is no longer offered.
            if (!gives.contains(f.give)) f.give = gives.isEmpty() ? "" : gives.get(0);
            dropdown("give", x, formY(2) + 10, half, bh, itemOptions(gives), f.give,
                    id -> f.give = id, gives.size() > 8);
            boolean gEcus = "ecus".equals(f.give);
            // The setter below keeps the given quantity at 1 or more, while the received quantity
            // may be 0.
            if (gEcus && f.giveQty < 1) f.giveQty = 1000;
            qtyField(x + half + 4, formY(2) + 10, w - half - 4, bh, sw, f.giveQty,
                    gEcus ? 1000000 : max, gEcus, v -> f.giveQty = Math.max(1, v));
        }

        List<String> gets = getOptions();
        // Same fallback as for the given item. The list always holds at least "ecus" and the
        // resources.
        if (!gets.contains(f.get)) f.get = gets.isEmpty() ? "" : gets.get(0);
        dropdown("get", x, formY(3) + 10, half, bh, itemOptions(gets), f.get, id -> f.get = id, gets.size() > 8);
        boolean ecus = "ecus".equals(f.get);
        // en pax, le plafond est 1 000 000 au lieu de la quantité maximale
        qtyField(x + half + 4, formY(3) + 10, w - half - 4, bh, sw, f.getQty,
                ecus ? 1000000 : max, ecus, v -> f.getQty = v);

        // le nombre de livraisons n'existe qu'en livraisons régulières
        if (f.kind == 0) {
            // Each click adds or removes 1, or 7 with Shift (the stepper passes ±64), always
            // within 1..30. For example, 28 plus a Shift click gives 35, clamped to 30.
            stepper(x, formY(4) + 10, w, bh, sw, d -> f.days = clamp(f.days + Integer.signum(d)
                    * (Math.abs(d) >= 64 ? 7 : 1), 1, 30));
        }

        boolean pub = pub();
        // Sending needs a target (a nation or a public offer) and something to send: a licence for
        // kind 2, a given item otherwise.
        boolean ok = (p != null || pub) && (f.kind == 2 ? !f.tech.isEmpty() : !f.give.isEmpty());
        if (f.kind == 2) {
            NationViewPayload.TechOption t = cv().licences().stream()
                    .filter(o -> o.id().equals(f.tech)).findFirst().orElse(null);
            ok &= t != null && t.allowed(); // pas la peine d'envoyer un contrat voué à l'échec
        }
        // offre publique : des pax d'un seul côté
        if (pub) ok &= "ecus".equals(f.give) != "ecus".equals(f.get);
        // The label states why the button is disabled: a public offer with "ecus" on both or
        // neither side, or no partner.
        String label = pub
                ? ("ecus".equals(f.give) == "ecus".equals(f.get)
                        ? "Offre publique : des pax d'un seul côté" : "Publier à la Bourse")
                : (p == null ? "Aucune nation partenaire" : "Proposer à " + p.name());
        addRenderableWidget(new FlatButton(x, bottom - 6 - 16, w, 16, label,
                FlatButton.Style.PRIMARY, () -> {
            // champs séparés par « | »
            String arg = (pub ? PUBLIC : (p == null ? "" : p.uuid())) + "|" + f.kind + "|" + f.give
                    + "|" + f.giveQty + "|" + f.get + "|" + f.getQty + "|" + f.days + "|" + f.tech;
            send("contract_propose", arg);
            // Picks the tab where the new line will appear: the exchange for a public offer,
            // contracts otherwise.
            f.right = pub ? 3 : 0; // voir sa ligne s'afficher
        }).disabled(!ok));
    }

    /**
     * Quantité : « −  [champ saisissable]  + », le changement est immédiat.
     * Les boutons donnent 1, Maj + clic donne 64. Le champ ne prend que des
     * chiffres, borné à {@code max}.
     *
     * @param pax l'objet est « ecus » : les pas passent à 10 et 1 000.
     */
    private void qtyField(int x, int y, int w, int h, int sw, int value, int max,
                          boolean pax, IntConsumer set) {
        // valeur courante, mise à jour par le champ et lue par les boutons
        int[] cur = {value};
        // `cur` is a one-element holder shared by the stepper and the text responder, so buttons
        // step from a freshly typed value even before a rebuild. Items step by 1, or 64 with
        // Shift. Money steps by 10, or 1000 with Shift. For example, 500 plus a Shift click gives
        // 1500, and the result is always clamped to 0..`max`.
        stepper(x, y, w, h, sw, d -> set.accept(clamp(cur[0] + (pax
                ? (Math.abs(d) >= 64 ? Integer.signum(d) * 1000 : d * 10) : d), 0, max)));
        // Placed between the two stepper buttons, each `sw` wide, with a 4 px margin on each side.
        EditBox box = new EditBox(font, x + sw + 4, y + (h - 8) / 2, w - 2 * sw - 8, 9,
                Component.literal("Quantité"));
        box.setBordered(false);
        // The field holds at most as many digits as `max`. For example, with `max` = 64 only two
        // digits fit and typing 99 clamps to 64.
        box.setMaxLength(String.valueOf(max).length());
        box.setFilter(s -> s.matches("\\d*")); // uniquement des chiffres
        box.setValue(String.valueOf(value));
        box.setTextColor(0xFFE8E2CC);
        // champ vide = 0, le temps de taper la valeur
        box.setResponder(s -> {
            int v;
            try { v = s.isEmpty() ? 0 : Integer.parseInt(s); }
            catch (NumberFormatException e) { v = max; }
            // An empty field counts as 0 while typing. The `set` callback may raise it again, as
            // the given-quantity setter does to 1.
            cur[0] = clamp(v, 0, max);
            set.accept(cur[0]);
        });
        addRenderableWidget(box);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * "-" sits at the left edge and "+" at the right, each `sw` wide. They pass -1/+1, or -64/+64
     * with Shift, then rebuild so the quantity field shows the new value.
     */
    private void stepper(int x, int y, int w, int h, int sw,
                         IntConsumer change) {
        addRenderableWidget(FlatButton.of(x, y, sw, h, "-",
                () -> {
                    change.accept(hasShiftDown() ? -64 : -1);
                    rebuildWidgets();
                }));
        addRenderableWidget(FlatButton.of(x + w - sw, y, sw, h, "+",
                () -> {
                    change.accept(hasShiftDown() ? 64 : 1);
                    rebuildWidgets();
                }));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Recomputed before drawing so the geometry matches the widgets built in `initContent`.
        layout();
        // Cleared every frame, so only rows drawn this frame can be clicked and a previous tab
        // leaves no stale hits.
        rowHits.clear();
        rowIds.clear();
        Theme.card(g, 8, top + 17, leftW, bottom - top - 17);
        Theme.card(g, px, top + 17, pw, bottom - top - 17);
        // Any value other than 1 or 2 draws the stock.
        switch (f.left) {
            case 1 -> renderWarehouses(g);
            case 2 -> renderRegions(g);
            default -> renderStock(g);
        }
        // Any value other than 1, 2 or 3 draws the contract list.
        switch (f.right) {
            case 1 -> renderShipments(g);
            case 2 -> renderForm(g);
            case 3 -> renderOffers(g);
            default -> renderContracts(g, mouseX, mouseY);
        }
    }

    private void renderStock(GuiGraphics g) {
        int x = 14, w = leftW - 12, y = top + 22;
        // Uses the same filter as `renderOverlay`, whose tooltip index depends on the two lists
        // matching.
        List<NationViewPayload.StockRow> rows = new ArrayList<>();
        for (NationViewPayload.StockRow s : cv().stock()) {
            if (arms && !s.weapon()) continue; // onglet dédié : on ne veut que l'arsenal
            rows.add(s);
        }
        if (rows.isEmpty()) {
            String t = cv().warehouses().isEmpty()
                    ? "Aucun Entrepôt. Posez un Entrepôt de gare ou portuaire sur votre territoire puis remplissez-le : c'est votre stock national, d'où partent et où arrivent les convois."
                    : arms ? "Aucune arme dans vos Entrepôts. Déposez-y les armes à exporter."
                    : "Vos Entrepôts sont vides. Remplissez-les de ce que vous farmez ou fabriquez.";
            // As many 10 px lines as fit above `bottom` - 6.
            Theme.wrap(g, font, t, x, y, w, 0xFF8F8A74, Math.max(1, (bottom - 6 - y) / 10));
            return;
        }
        if (arms) {
            // In weapons mode the quota notice pushes the list down, and `renderOverlay`
            // recomputes the same height to keep tooltips aligned.
            y = Theme.wrap(g, font, "Quota d'export : " + cv().quotaPct()
                    + " % de chaque arme par semaine. Les armes reçues d'un autre pays ne se revendent pas.",
                    x, y, w, 0xFF8F8A74, 0) + 3;
        }
        // Rows are 17 px high, the same step `renderOverlay` uses.
        int rh = 17, visible = Math.max(1, (bottom - 6 - y) / rh);
        f.scrollL = clamp(f.scrollL, 0, Math.max(0, rows.size() - visible));
        for (int i = f.scrollL; i < rows.size() && i < f.scrollL + visible; i++) {
            NationViewPayload.StockRow s = rows.get(i);
            Items.icon(g, s.item(), x, y, false);
            String right = Theme.num0(s.count());
            int rwid = font.width(right);
            g.drawString(font, right, x + w - rwid, y + 4, 0xFFE8E2CC, false);
            String sub = "";
            if (s.weapon()) {
                // When part of a weapon stock is foreign, the foreign count is shown instead of
                // the quota. For example, 10 held with 7 exportable reads "3 étrangère(s)".
                sub = s.exportable() < s.count() ? (s.count() - s.exportable()) + " étrangère(s)"
                        : "quota " + s.allowance();
            }
            int subW = sub.isEmpty() ? 0 : font.width(sub) + 6;
            // The name takes what is left after the 20 px icon, the count and the optional
            // sub-label.
            g.drawString(font, Theme.fit(font, Items.name(s.item()), w - 20 - rwid - 6 - subW),
                    x + 19, y + 4, 0xFFE8E2CC, false);
            if (!sub.isEmpty()) {
                g.drawString(font, sub, x + w - rwid - 6 - font.width(sub), y + 4,
                        0xFF8F8A74, false);
            }
            y += rh;
        }
        if (rows.size() > visible) {
            g.drawString(font, (f.scrollL + 1) + "–" + Math.min(rows.size(), f.scrollL + visible)
                    + " / " + rows.size(), x, bottom - 12, 0xFF8F8A74, false);
        }
    }

    private void renderWarehouses(GuiGraphics g) {
        int x = 14, w = leftW - 12, y = top + 22;
        // Drawn in a warning colour once the count reaches the cap.
        String cap = "Entrepôts nationaux : " + cv().whCount() + " / " + cv().whMax()
                + " (+1 tous les 4 États)";
        g.drawString(font, Theme.fit(font, cap, w),
                x, y, cv().whCount() >= cv().whMax() ? 0xFFE0A46A : 0xFFA9A48C, false);
        y += 14;
        if (cv().warehouses().isEmpty()) {
            Theme.wrap(g, font, "Aucun Entrepôt. Fabriquez un Entrepôt de gare (convois par train) "
                            + "ou un Entrepôt portuaire (convois par bateau entre deux ports) et posez-le "
                            + "sur votre territoire.",
                    x, y, w, 0xFF8F8A74, 0);
            return;
        }
        for (NationViewPayload.WarehouseRow r : cv().warehouses()) {
            // There is no scrolling here. Entries stop when the next 22 px row would pass `bottom`
            // - 4.
            if (y + 22 > bottom - 4) break;
            // Type 1 is drawn as a port, any other type as a station.
            Items.icon(g, r.type() == 1 ? "paxterritoires:entrepot_port" : "paxterritoires:entrepot",
                    x, y, false);
            // Capacity is taken as 54 slots. The bar shows `used` / 54 and turns red when full.
            String used = r.used() + "/54";
            g.drawString(font, used, x + w - font.width(used),
                    y, r.used() >= 54 ? 0xFFE07A5A : 0xFFE8E2CC, false);
            g.drawString(font, Theme.fit(font, (r.type() == 1 ? "Port" : "Gare") + " · "
                            + r.x() + ", " + r.y() + ", " + r.z(), w - 24 - font.width(used)),
                    x + 19, y, 0xFFE8E2CC, false);
            Theme.bar(g, x + 19, y + 11, w - 19, 5, r.used() / 54d,
                    r.used() >= 54 ? 0xFFE07A5A : 0xFFC9A64A);
            y += 22;
        }
        // The help text is drawn only if at least one 10 px line fits.
        int lines = (bottom - 6 - y) / 10;
        if (lines > 0) {
            Theme.wrap(g, font, "Clic droit sur un Entrepôt pour l'ouvrir. "
                    + "Entonnoirs et Create y ont accès. Les convois arrivent dans l'Entrepôt "
                    + "le plus proche de l'expéditeur.", x, y + 2, w, 0xFF8F8A74, lines);
        }
    }

    private void renderRegions(GuiGraphics g) {
        int x = 14, w = leftW - 12, y = top + 22;
        y = Theme.wrap(g, font, "Bonus de vos régions : chaque minerai, bûche ou épi "
                        + "récolté dans la zone rapporte ce pourcentage en plus.",
                x, y, w, 0xFF8F8A74, 0) + 4;
        if (cv().regions().isEmpty()) {
            Theme.wrap(g, font, "Votre territoire ne touche aucune région à bonus.", x, y, w,
                    0xFFA9A48C, 2);
            return;
        }
        for (String r : cv().regions()) {
            // Each region takes at most two lines. `wrapHeight` measures it first so a region that
            // would overflow is skipped rather than cut.
            int h = Theme.wrapHeight(font, r, w, 2);
            if (y + h > bottom - 4) break;
            y = Theme.wrap(g, font, r, x, y, w, 0xFFA6C98A, 2) + 3;
        }
    }

    private void renderContracts(GuiGraphics g, int mouseX, int mouseY) {
        int x = px + 6, w = pw - 12, y = top + 22;
        List<NationViewPayload.ContractRow> list = contracts();
        if (list.isEmpty()) {
            Theme.wrap(g, font, arms
                    ? "Aucune vente d'armes. Vendez des armes de vos Entrepôts, prêtez-les (prix 0 : prêt-bail) ou cédez une licence de fabrication."
                    : "Aucun contrat. Chaque livraison crée une commande, à charger dans un train à votre quai de fret (clic droit sur l'Entrepôt de gare).",
                    x, y, w, 0xFF8F8A74, 0);
            return;
        }
        NationViewPayload.ContractRow s = selected();
        // Reserves 20 px for the action buttons (only with a selection and trade rights) and 24 px
        // for the info line (whenever something is selected).
        int listEnd = bottom - 6 - (s != null && cv().canTrade() ? 20 : 0) - (s != null ? 24 : 0);
        int rh = 33;
        for (NationViewPayload.ContractRow k : list) {
            // There is no scrolling. Rows that do not fit are replaced by an ellipsis and get no
            // hit rectangle.
            if (y + rh > listEnd) {
                g.drawString(font, "…", x, y, 0xFF8F8A74, false);
                break;
            }
            boolean sel = k.id().equals(f.selected);
            boolean hover = Theme.in(mouseX, mouseY, px + 2, y - 2, pw - 4, rh);
            // A selected row is highlighted even when hovered.
            if (sel) g.fill(px + 2, y - 2, px + pw - 2, y + rh - 3, 0xFF2C2A20);
            else if (hover) g.fill(px + 2, y - 2, px + pw - 2, y + rh - 3, 0xFF23272A);
            Flags.draw(g, k.partnerFlag(), x, y + 1, 15, 10, k.partnerColor());
            // Active contracts show "À charger !" on a shortage, progress for regular deliveries
            // (for example "3/7" from `deliveries()`/`days()`), or "En route" otherwise. Other
            // statuses use `STATUS`.
            String st = k.status() == 0
                    ? (k.shortage() ? "À charger !" : k.kind() == 0 ? k.deliveries() + "/" + k.days()
                    : "En route") : STATUS[k.status()];
            int stc = k.status() == 1 ? 0xFFF0D68A : k.status() == 2 ? 0xFFE0A46A
                    : (k.shortage() ? 0xFFE07A5A : 0xFFA9A48C);
            int stw = font.width(st);
            g.drawString(font, Theme.fit(font, k.partnerName(), w - 20 - stw - 4),
                    x + 19, y + 2, 0xFFE8E2CC, false);
            g.drawString(font, st, x + w - stw, y + 2, stc, false);
            // licence : les plans partent, ou arrivent quand la proposition est reçue
            String out = (k.kind() == 2 && k.status() != 1)
                    ? "Plans : " + k.tech() : k.sendQty() + " × " + Items.name(k.sendItem());
            // A zero received quantity reads as a gift and draws no incoming icon.
            String in = k.recvQty() > 0
                    ? (k.kind() == 2 && k.status() == 1 ? "Plans : " + k.tech()
                    : k.recvQty() + " × " + Items.name(k.recvItem())) : "rien (don)";
            Items.icon(g, k.sendItem(), x, y + 11, true);
            g.drawString(font, Theme.fit(font, "↑ " + out, w - 14), x + 14, y + 13, 0xFFE07A5A, false);
            if (k.recvQty() > 0) Items.icon(g, k.recvItem(), x, y + 21, true);
            g.drawString(font, Theme.fit(font, "↓ " + in, w - 14), x + 14, y + 22, 0xFFA6C98A, false);
            // The hit rectangle is the highlight rectangle, and its index matches `rowIds`.
            rowHits.add(new int[]{px + 2, y - 2, px + pw - 2, y + rh - 3});
            rowIds.add(k.id());
            y += rh;
        }
        if (s != null) {
            int dy = listEnd + 2;
            g.fill(x, dy, x + w, dy + 1, 0xFF2E3330);
            // Regular contracts show the delivery count and period, plus the next delivery while
            // active. Other kinds state a single convoy each way.
            String info = KIND[s.kind()] + (s.kind() == 0
                    ? " · " + s.days() + " livraisons, une toutes les " + Theme.num(cv().periodHours())
                    + " h" + (s.status() == 0 ? " · prochaine dans " + s.next() : "")
                    : " · un seul convoi dans chaque sens");
            Theme.wrap(g, font, info, x, dy + 4, w, 0xFFA9A48C, 2);
        }
    }

    /** Convois en cours : ce qui part ou arrive, et quand. */
    private void renderShipments(GuiGraphics g) {
        // Shares `f.scrollR` with the other right tabs. Switching tabs resets it to 0, and it is
        // clamped here to the shipment count.
        int x = px + 6, w = pw - 12, y = top + 22;
        if (cv().shipments().isEmpty()) {
            Theme.wrap(g, font, "Aucun convoi. Chaque accord crée des commandes : "
                    + "chargez-les dans un train au quai de votre Entrepôt de gare "
                    + "(clic droit sur l'Entrepôt).", x, y, w, 0xFF8F8A74, 0);
            return;
        }
        // Rows are 24 px high and at least one is always shown.
        int rh = 24, visible = Math.max(1, (bottom - 6 - y) / rh);
        f.scrollR = clamp(f.scrollR, 0, Math.max(0, cv().shipments().size() - visible));
        for (int i = f.scrollR; i < cv().shipments().size() && i < f.scrollR + visible; i++) {
            NationViewPayload.ShipmentRow s = cv().shipments().get(i);
            Items.icon(g, s.item(), x, y, false);
            String eta = s.waiting() ? "à quai !" : s.eta();
            int etaW = font.width(eta);
            g.drawString(font, eta, x + w - etaW, y, s.waiting() ? 0xFFE07A5A : 0xFFF0D68A, false);
            // "+N" counts the other item kinds carried by the same shipment.
            String what = s.count() + " × " + Items.name(s.item())
                    + (s.kinds() > 1 ? " +" + (s.kinds() - 1) : "");
            g.drawString(font, Theme.fit(font, (s.incoming() ? "↓ " : "↑ ") + what,
                            w - 22 - etaW), x + 19, y,
                    s.incoming() ? 0xFFA6C98A : 0xFFE8E2CC, false);
            Flags.draw(g, s.partnerFlag(), x + 19, y + 10, 12, 8, s.partnerColor());
            g.drawString(font, Theme.fit(font, s.mode() + " · "
                            + (s.incoming() ? "de " : "vers ") + s.partnerName() + " · " + s.label(),
                    w - 35), x + 35, y + 10, 0xFF8F8A74, false);
            y += rh;
        }
    }

    private void renderForm(GuiGraphics g) {
        int x = px + 6, w = pw - 12, sw = 14, half = (w - 4) / 2;
        // Nothing is drawn without trade rights, matching `initContent` skipping `initForm`.
        if (!cv().canTrade()) return;
        NationViewPayload.DiploEntry p = partner();
        boolean pub = pub();
        // tant qu'un champ est replié, on dessine sa valeur
        g.drawString(font, "Type", x, formY(0), 0xFFA9A48C, false);
        // `f.kind` has already been brought into the allowed set by `initForm`, so it indexes
        // `KIND` directly.
        if (!"kind".equals(f.open)) g.drawString(font, KIND[f.kind], x + 4, formY(0) + 13, 0xFFF0D68A, false);
        g.drawString(font, "Partenaire", x, formY(1), 0xFFA9A48C, false);
        if (!"partner".equals(f.open)) {
            if (pub) {
                g.drawString(font, Theme.fit(font, "Toutes les nations (offre publique à la Bourse)", w - 16),
                        x + 4, formY(1) + 13, 0xFFF0D68A, false);
            } else if (p == null) {
                g.drawString(font, "aucune nation (ou embargo)",
                        x + 4, formY(1) + 13, 0xFF8F8A74, false);
            } else {
                Flags.draw(g, p.flag(), x + 4, formY(1) + 12, 15, 10, p.color());
                g.drawString(font, Theme.fit(font, p.name(), w - 34),
                        x + 22, formY(1) + 13, 0xFFE8E2CC, false);
            }
        }

        if (f.kind == 2) {
            g.drawString(font, "Licence cédée (plans livrés par convoi)", x, formY(2), 0xFFA9A48C, false);
            NationViewPayload.TechOption t = cv().licences().stream()
                    .filter(o -> o.id().equals(f.tech)).findFirst().orElse(null);
            if (!"tech".equals(f.open)) {
                g.drawString(font, Theme.fit(font, t == null ? "aucune technologie cessible"
                                : t.name() + (t.allowed() ? "" : " (Gén. IV : focus requis)"), w - 16),
                        x + 4, formY(2) + 13, t == null || !t.allowed() ? 0xFFE0A46A : 0xFFE8E2CC);
            }
        } else {
            g.drawString(font, "Vous livrez" + (f.kind == 0 ? " / livraison" : ""), x, formY(2), 0xFFA9A48C, false);
            // An empty given item means nothing in stock can be exported, shown as a placeholder.
            if (!"give".equals(f.open)) item(g, f.give.isEmpty() ? "" : f.give, x, formY(2) + 10, half - 10,
                    f.give.isEmpty() ? "Entrepôts vides" : null);
        }
        g.drawString(font, "Vous recevez" + (f.kind == 0 ? " / livraison" : ""), x, formY(3), 0xFFA9A48C, false);
        // A zero received quantity on a non-public offer shows "don", or "prêt-bail" in weapons
        // mode, instead of an item.
        if (!"get".equals(f.open)) item(g, f.getQty == 0 && !pub ? "" : f.get, x, formY(3) + 10, half - 10,
                f.getQty == 0 && !pub ? (arms ? "prêt-bail" : "don") : null);
        // Help text starts below the last form row: row 4, or row 5 when the delivery count row is
        // present.
        int y = formY(4);
        if (f.kind == 0) {
            g.drawString(font, "Nombre de livraisons", x, formY(4), 0xFFA9A48C, false);
            center(g, f.days + " × toutes les " + Theme.num(cv().periodHours()) + " h", x + sw, formY(4) + 10, w - 2 * sw, 0xFFE8E2CC);
            y = formY(5);
        }

        // Lines that fit above the 26 px kept for the submit button.
        int lines = (bottom - 26 - y) / 10;
        String help = f.kind == 2
                ? "Les plans arrivent dans un Entrepôt de l'acheteur : un de ses membres fait clic droit dessus pour acquérir la technologie."
                : pub ? "Pax livrés = achat ; pax reçus = vente. La première nation qui prend l'offre signe le contrat."
                : "Les objets doivent être dans vos Entrepôts. Saisissez la quantité ou Maj + clic : ±64. "
                + "Gare → train, port à port → bateau.";
        if (lines > 0) Theme.wrap(g, font, help, x, y, w, 0xFF8F8A74, lines);
    }

    /** Valeur d'un champ objet : icône et nom, ou texte de remplacement. */
    private void item(GuiGraphics g, String id, int x, int y, int w, String placeholder) {
        // A non-null placeholder replaces the icon and name.
        if (placeholder != null) {
            g.drawString(font, Theme.fit(font, placeholder, w - 6), x + 4, y + 4, 0xFF8F8A74, false);
            return;
        }
        String name = Theme.fit(font, Items.name(id), w - 22);
        int sx = x + 3;
        Items.icon(g, id, sx, y + 1, true);
        g.drawString(font, name, sx + 14, y + 4, 0xFFE8E2CC, false);
    }

    /**
     * The text is fitted to `w` - 4, centred horizontally and drawn 4 px down.
     */
    private void center(GuiGraphics g, String s, int x, int y, int w, int color) {
        String t = Theme.fit(font, s, w - 4);
        g.drawString(font, t, x + (w - font.width(t)) / 2, y + 4, color, false);
    }

    @Override
    protected void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {
        // Tooltips are shown only on the stock tab, with the mouse inside the left column's x
        // range.
        if (f.left == 0 && mouseX >= 8 && mouseX <= 8 + leftW) {
            // Must match where `renderStock` starts its rows, including the quota notice in
            // weapons mode.
            int y0 = top + 22 + (arms ? Theme.wrapHeight(font,
                    "Quota d'export : " + cv().quotaPct() + " % de chaque arme par semaine. "
                            + "Les armes reçues d'un autre pays ne se revendent pas.",
                    leftW - 12, 0) + 3 : 0);
            // Rows are 17 px high, offset by the scroll. For example, with `y0` = 72 and `mouseY`
            // = 110: 38 / 17 = 2, plus `scrollL`. Integer division rounds towards zero, so the
            // `mouseY >= y0` test below is needed to exclude the area just above the list.
            int i = (mouseY - y0) / 17 + f.scrollL;
            List<NationViewPayload.StockRow> rows = new ArrayList<>();
            for (NationViewPayload.StockRow s : cv().stock()) {
                if (arms && !s.weapon()) continue;
                rows.add(s);
            }
            if (mouseY >= y0 && i >= 0 && i < rows.size() && mouseY < bottom - 6) {
                g.renderTooltip(font, Component.literal(Items.name(rows.get(i).item())
                        + " : " + rows.get(i).count()), mouseX, mouseY);
            }
        }
    }

    /** La molette fait défiler la liste ouverte, sinon la colonne survolée. */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // While a list is open, the wheel only scrolls the popup under the mouse, and the event is
        // always consumed.
        if (!f.open.isEmpty()) {
            // la liste défile elle-même ; ailleurs, rien ne bouge
            if (popup != null && popup.isMouseOver(mx, my)) popup.mouseScrolled(mx, my, sx, sy);
            return true;
        }
        // Scrolling up (positive `sy`) lowers the first visible index. Other tabs clamp when
        // drawing, but the exchange clamps and rebuilds at once because its buttons are widgets
        // tied to the scroll position.
        if (mx < px) f.scrollL -= (int) Math.signum(sy);
        else {
            f.scrollR -= (int) Math.signum(sy);
            if (f.right == 3) {
                f.scrollR = clamp(f.scrollR, 0, Math.max(0, offers().size() - offersVisible()));
                rebuildWidgets();
            }
        }
        return true;
    }

    /** Échap ferme la liste ouverte ; et la QUANTITÉ s'écrit au clavier. */
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // 256 is the GLFW code for Escape, 258 for Tab. Escape closes the open list before
        // anything else.
        if (!f.open.isEmpty() && key == 256) { closeDropdown(); return true; }
        // All other keys go straight to a focused text field and are consumed, so typing reaches
        // the quantity or search box.
        if (getFocused() instanceof EditBox box && (box.isFocused()
                && key != 256 && key != 258)) {
            box.keyPressed(key, scan, mods);
            return true; // Échap et Tab passent à l'écran
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // With a list open, clicks in the popup or the search box act normally. Any other click
        // closes the list and is swallowed.
        if (!f.open.isEmpty()) {
            if (popup != null && popup.isMouseOver(mx, my)) {
                return popup.mouseClicked(mx, my, button);
            }
            // le champ de recherche vit hors du popup
            if (searchBox != null && searchBox.isMouseOver(mx, my)) {
                return super.mouseClicked(mx, my, button);
            }
            closeDropdown();
            return true; // le clic n'agit pas, comme sur un menu
        }
        // Widgets get the click first. Then contract rows from the last frame are tested, and
        // clicking the selected row again clears the selection. The rebuild adds or removes the
        // action buttons.
        if (super.mouseClicked(mx, my, button)) return true;
        for (int i = 0; i < rowHits.size(); i++) {
            int[] r = rowHits.get(i);
            if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                f.selected = rowIds.get(i).equals(f.selected) ? "" : rowIds.get(i);
                rebuildWidgets();
                return true;
            }
        }
        // Clicks outside every widget and row are left unhandled.
        return false;
    }
}
