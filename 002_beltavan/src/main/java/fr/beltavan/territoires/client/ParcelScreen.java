/*
 * A client popup that shows one parcel's details and offers actions that depend on the viewer's
 * role: nation manager, owner or citizen. The constructor seeds the static draft strings from the
 * cached entry found by ParcelClient.byId. init lays out edit boxes and buttons that send
 * "parcel_*" commands with "id|argument" strings through ParcelClient.send. renderBackground draws
 * the card and text at the positions init stored, so init must run before a frame is drawn. onData
 * takes each new payload, updates the message, and then either closes the popup or rebuilds the
 * widgets.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.ParcelsPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Détail d'une parcelle. Le rendu du texte est dessiné à la main, les boutons sont des FlatButton
 *  et les champs de texte des EditBox. */
public class ParcelScreen extends Screen {
    private final Screen parent;
    private final String id;
    private String message = "";
    private boolean error;
    /**
     * The drafts are static so that text typed in the boxes survives rebuildWidgets: each
     * responder writes the text back here, and init recreates every box from these values. The
     * constructor resets them for each newly opened parcel.
     */
    private static String draftName = "";
    private static String draftPrice = "";
    private static String draftGive = "";
    private static String draftFriend = "";
    /**
     * The panel rectangle is computed in init and reused by renderBackground.
     */
    private int px, py, pw, ph;
    /**
     * The friends list starts at this y. init places the remove buttons from it and
     * renderBackground places the names from it, so the two stay aligned.
     */
    private int friendsY;

    public ParcelScreen(Screen parent, String id) {
        super(Component.literal(L.tr("Parcelle")));
        this.parent = parent;
        this.id = id;
        ParcelsPayload.Entry e = ParcelClient.byId(id);
        draftName = e == null ? "" : e.name();
        // A price of 0 leaves the field empty, so the hint shows instead of "0".
        draftPrice = (e == null || e.price() == 0) ? "" : String.valueOf(e.price());
        draftFriend = "";
        draftGive = "";
        // A pending message is picked up only when the cached payload's focus is this parcel.
        if (ParcelClient.data != null && ParcelClient.data.focus().equals(id)) {
            message = ParcelClient.data.message();
            error = ParcelClient.data.error();
        }
    }

    void onData(ParcelsPayload p) {
        // An empty message keeps the message that was already shown.
        if (!p.message().isEmpty()) {
            message = p.message();
            error = p.error();
        }
        // If the parcel is no longer in the data, return to the parent screen. Otherwise re-run
        // init against the fresh entry.
        if (ParcelClient.byId(id) == null) { onClose(); return; }
        rebuildWidgets();
    }

    private ParcelsPayload.Entry entry() { return ParcelClient.byId(id); }

    @Override
    protected void init() {
        ParcelsPayload.Entry e = entry();
        // With no entry, no widgets are added, and renderBackground also stops after dimming the
        // screen.
        if (e == null) return;
        ParcelsPayload d = ParcelClient.data;
        // Example: a width of 300 gives pw = min(320, 280) = 280 and px = 10.
        pw = Math.min(320, width - 20);
        ph = Math.min(height - 20, 250);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        int x = px + 10, inner = pw - 20, bh = 16;
        // Widgets start 62px down, below the header that renderBackground draws: the name, up to
        // two wrapped lines of details, and the status.
        int y = py + 62;

        String me = ParcelClient.me();
        boolean manager = d.manager() && d.myNation().equals(e.nation());
        boolean owner = e.owner().equals(me);
        boolean citizen = d.myNation().equals(e.nation());
        // The two bottom buttons share the inner width with a 4px gap. For example, inner 300
        // gives half 148.
        int half = (inner - 4) / 2;

        // Renommage (dirigeant uniquement).
        if (manager) {
            // The box takes inner - 94, which leaves a 4px gap before the 90px button at the right
            // edge.
            EditBox name = box(x, y, inner - 94, draftName, 32, "Nom");
            name.setResponder(t -> draftName = t);
            addRenderableWidget(FlatButton.of(x + inner - 90, y, 90, bh, "Renommer",
                    () -> ParcelClient.send("parcel_rename", id + "|" + draftName)));
            y += bh + 6;

            // Prix : libre sur une parcelle sans propriétaire ; une parcelle déjà attribuée se reprend.
            if (e.owner().isEmpty()) {
                // The box takes inner - 184, which leaves room for two 88px buttons with gaps
                // between them.
                EditBox price = box(x, y, inner - 184, draftPrice, 12, "Prix (pax)");
                // Only up to 12 digits are accepted, so draftPrice is digits or empty. An empty
                // price is sent as "0".
                price.setFilter(t -> t.matches("\\d{0,12}"));
                price.setResponder(t -> draftPrice = t);
                addRenderableWidget(new FlatButton(x + inner - 180, y, 88, bh,
                        e.forSale() ? "Changer le prix" : "Mettre en vente", FlatButton.Style.PRIMARY,
                        () -> ParcelClient.send("parcel_sell", id + "|" + (draftPrice.isEmpty() ? "0" : draftPrice))));
                addRenderableWidget(FlatButton.of(x + inner - 88, y, 88, bh, "Retirer de la vente",
                        () -> ParcelClient.send("parcel_unsell", id)).disabled(!e.forSale()));
                y += bh + 6;

                // Don à un citoyen désigné par son pseudo.
                EditBox give = box(x, y, inner - 94, draftGive, 16, "Pseudo d'un citoyen");
                give.setResponder(t -> draftGive = t);
                addRenderableWidget(FlatButton.of(x + inner - 90, y, 90, bh, "Donner",
                        () -> ParcelClient.send("parcel_give", id + "|" + draftGive)));
                y += bh + 6;
            } else {
                addRenderableWidget(FlatButton.of(x, y, inner, bh, L.f("Reprendre à %s", e.ownerName()),
                        () -> ParcelClient.send("parcel_reclaim", id)));
                y += bh + 6;
            }
        }

        // Achat (citoyen acheteur, parcelle en vente à la nation).
        if (citizen && !owner && e.forSale() && e.owner().isEmpty()) {
            // The button is disabled when the account holds less than the price. The displayed
            // price is sent with the id.
            addRenderableWidget(new FlatButton(x, y, inner, bh, L.f("Acheter pour %s pax", Theme.num0(e.price())),
                    FlatButton.Style.PRIMARY, () -> ParcelClient.send("parcel_buy", id + "|" + e.price()))
                    .disabled(d.account() < e.price()));
            y += bh + 6;
        }

        // Ajout d'un ami autorisé (propriétaire uniquement).
        if (owner) {
            EditBox friend = box(x, y, inner - 94, draftFriend, 16, "Pseudo d'un ami");
            friend.setResponder(t -> draftFriend = t);
            addRenderableWidget(FlatButton.of(x + inner - 90, y, 90, bh, "Autoriser",
                    () -> ParcelClient.send("parcel_friend_add", id + "|" + draftFriend)));
            y += bh + 6;
        }

        // The 12px offset leaves room for the heading, which is drawn at friendsY - 10.
        friendsY = y + 12; // le texte des amis est dessiné dans renderBackground
        if (owner || manager) {
            int fy = friendsY;
            for (String f : e.friends()) {
                // The loop stops once a row would reach py + ph - 44, the area kept for the
                // message and the bottom buttons. renderBackground applies the same test, so
                // buttons and names stay matched.
                if (fy + 12 > py + ph - 44) break;
                // Friend entries are "key|name". The part before the bar goes to the removal
                // command, and renderBackground shows the part after it.
                String[] p = f.split("\\|", 2);
                addRenderableWidget(FlatButton.of(x + inner - 16, fy - 1, 16, 11, "×",
                        () -> ParcelClient.send("parcel_friend_del", id + "|" + p[0])));
                fy += 12;
            }
        }

        // Bas du popup : action propre au rôle + fermeture.
        int by = py + ph - 24;
        if (owner) {
            addRenderableWidget(FlatButton.of(x, by, half, bh, "Rendre à la nation",
                    () -> ParcelClient.send("parcel_abandon", id)));
        } else if (manager) {
            addRenderableWidget(new FlatButton(x, by, half, bh, "Supprimer la parcelle", FlatButton.Style.DANGER,
                    () -> ParcelClient.send("parcel_delete", id)));
        }
        // The close button always takes the right half, even when no role action fills the left.
        addRenderableWidget(FlatButton.of(x + half + 4, by, half, bh, "Fermer", this::onClose));
    }

    /**
     * Builds a 16px-high edit box. The hint text also serves as the box's label, and the box is
     * registered as a widget before it is returned.
     */
    private EditBox box(int x, int y, int w, String value, int max, String hint) {
        EditBox b = new EditBox(font, x, y, w, 16, Component.literal(L.tr(hint)));
        b.setMaxLength(max);
        b.setValue(value);
        b.setHint(Component.literal(L.tr(hint)));
        addRenderableWidget(b);
        return b;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen behind the card.
        g.fill(0, 0, width, height, 0xA0000000);
        ParcelsPayload.Entry e = entry();
        if (e == null) return;
        Theme.card(g, px, py, pw, ph);
        int x = px + 10, inner = pw - 20, y = py + 8;
        g.drawString(font, L.tr(e.name()), x, y, -993654, false);
        y += 12;
        String me = ParcelClient.me();
        String status = e.owner().equals(me) ? L.tr("À vous")
                : !e.owner().isEmpty() ? L.f("Propriétaire : %s", e.ownerName())
                : e.forSale() ? L.f("À vendre : %s pax", Theme.num0(e.price()))
                : L.tr("À la nation, pas en vente");
        // Bounds are inclusive: x1 = 10 and x2 = 19 give 10 blocks. The text wraps to at most 2
        // lines, which is why y then advances by 22.
        Theme.wrap(g, font, L.f("%s · %s × %s blocs · X %s à %s · Z %s à %s",
                e.nationName(), e.x2() - e.x1() + 1, e.z2() - e.z1() + 1, e.x1(), e.x2(), e.z1(), e.z2()),
                x, y, inner, -5659508, 2);
        y += 22;
        g.drawString(font, L.tr(status), x, y, e.owner().equals(me) ? -5846646 : e.forSale() ? -993654 : -1514804, false);
        y += 12;

        ParcelsPayload d = ParcelClient.data;
        boolean manager = d.manager() && d.myNation().equals(e.nation());
        boolean owner = e.owner().equals(me);
        if (owner || manager) {
            int fy = friendsY;
            g.drawString(font, L.tr(e.friends().isEmpty() ? "Amis autorisés : aucun" : "Amis autorisés à construire :"), x, fy - 10, -3561910, false);
            for (String f : e.friends()) {
                if (fy + 12 > py + ph - 44) break;
                g.drawString(font, f.split("\\|", 2)[1], x + 6, fy + 2, -1514804, false);
                fy += 12;
            }
        } else if (!d.myNation().equals(e.nation())) {
            Theme.wrap(g, font, "Seuls les citoyens de cette nation achètent ses parcelles.", x, y, inner, -7370124, 2);
        }

        // A server message takes precedence over the account summary. The summary shows only when
        // a per-player limit above zero exists.
        if (!message.isEmpty()) {
            Theme.wrap(g, font, message, x, py + ph - 46, inner, error ? -2065830 : -5846646, 2);
        } else if (d.maxPerPlayer() > 0) {
            Theme.wrap(g, font, L.f("Votre compte : %s pax · vos parcelles : %s / %s",
                    Theme.num0(d.account()), d.myCount(), d.maxPerPlayer()), x, py + ph - 40, inner, -7370124, 1);
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Un champ de texte actif garde toutes les touches sauf Échap.
        if (getFocused() instanceof EditBox b && b.isFocused() && key != GLFW.GLFW_KEY_ESCAPE) {
            b.keyPressed(key, scan, mods);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this popup rather than closing every screen.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
