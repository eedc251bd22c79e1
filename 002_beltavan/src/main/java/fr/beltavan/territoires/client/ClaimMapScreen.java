/*
 * Shows a map of states as a grid received from the server, with a side panel for the selected
 * state and a war overlay taken from CarteGuerre. Each payload goes through accept and setData,
 * which rebuild the id index, repaint the texture and recreate the buttons. Drags, clicks,
 * scrolls, keys and resizes never move the view locally. Each one becomes a MapRequestPayload, and
 * the view changes only when the server replies. On each frame, render compares the drawn* fields
 * and CarteGuerre.version with current state to decide whether the texture or the widgets are
 * stale. The grid size comes from the window through cols() and rows(), and a mismatched grid is
 * requested again.
 */
package fr.beltavan.territoires.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;

import fr.beltavan.guerre.client.CarteGuerre;
import fr.beltavan.guerre.client.GuerreScreen;
import fr.beltavan.territoires.client.ui.Flags;
import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.nation.ClaimResult;
import fr.beltavan.territoires.network.MapDataPayload;
import fr.beltavan.territoires.network.MapRequestPayload;
import fr.beltavan.territoires.network.NationActionPayload;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Carte des États : texture dynamique des États, panneau de fiche et couche de guerre.
 */
public class ClaimMapScreen extends Screen {

    /**
     * Identifier under which the dynamic texture is registered with the texture manager. It is
     * released in removed() and whenever the texture has to be reallocated at a new size.
     */
    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "dynamic/state_map");
    /**
     * Opaque ARGB used for cells with id 0 and as the backfill behind the map texture.
     */
    private static final int SEA = 0xFF12263E;
    private static final int LAND_BG = 0x22262A;
    /**
     * Texture pixels per cell side. With 4 pixels, borders of 1 or 2 pixels and a diagonal hatch
     * can fit inside one cell.
     */
    private static final int K = 4;
    /**
     * Screen pixels per cell side. The blit scales the K-per-cell texture down to this size, and
     * every screen↔cell conversion divides or multiplies by it.
     */
    private static final int PX = 3;
    /**
     * Zoom levels in chunks per cell, from finest to coarsest. Scrolling and the +/− keys move one
     * index along this array.
     */
    private static final int[] SCALES = {1, 2, 4, 8, 16, 32, 64};
    /**
     * Factor turning a state's chunk count into the km² shown in the panel. For example, 100
     * chunks gives 784, which is rounded to tens as 780.
     */
    private static final double KM2_PER_CHUNK = 7.839999999999999;

    /**
     * Last payload received. The constructor sets it, so it is never null, and every layout, paint
     * and request reads centre, scale and grid from it.
     */
    private MapDataPayload data;
    /**
     * States of the current payload indexed by id, rebuilt on every accept. A cell id missing from
     * it is painted grey and has no owner.
     */
    private final Map<Integer, MapDataPayload.StateEntry> byId = new HashMap<>();
    /**
     * Null until the first rebuild with a client attached, and set back to null by removed(), so
     * init knows it must allocate and paint it again.
     */
    private DynamicTexture texture;
    private int texW, texH;

    /**
     * State id under the cursor, or 0 outside the map or while dragging.
     */
    private int hovered;
    /**
     * Hover, selection and war version used in the last repaint. A value of -1 never matches a
     * real one, so it forces the next frame to repaint.
     */
    private int drawnHover = -1, drawnSelected = -1, drawnGuerre = -1;

    /**
     * Whether init added the war toggle. render rebuilds the widgets when CarteGuerre.actif() no
     * longer agrees with it.
     */
    private boolean guerreBouton;
    /** Version de la carte de guerre lors de la dernière création des boutons. */
    private int boutonsVersion = -1;

    /**
     * Panel width and the map rectangle in screen pixels, computed by layout() from the received
     * grid.
     */
    private int panelW;
    private int mapX, mapY, mapW, mapH;
    /**
     * Drag state. dragDX/dragDY offset the texture and markers while dragging and until the next
     * payload resets them. dragMoved separates a drag from a click.
     */
    private boolean dragging, dragMoved;
    private double dragStartX, dragStartY, dragDX, dragDY;

    /**
     * minecraft is not attached yet, so only the data is stored here. The texture is built later
     * in init.
     */
    public ClaimMapScreen(MapDataPayload data) {
        super(Component.literal(L.tr("Carte des États")));
        accept(data);
    }

    /**
     * Resets drawnSelected and drawnHover to -1 so the next frame repaints, even if the new
     * payload has the same selection and hover as the old one.
     */
    private void accept(MapDataPayload d) {
        this.data = d;
        byId.clear();
        for (MapDataPayload.StateEntry s : d.states()) byId.put(s.id(), s);
        drawnSelected = -1;
        drawnHover = -1;
    }

    /** Données reçues du serveur : redessine la carte et les boutons. */
    public void setData(MapDataPayload d) {
        // The drag offset is cleared only here, when the reply arrives, so a dropped map stays
        // where it was released until the recentred grid replaces it.
        accept(d);
        dragging = false;
        dragDX = dragDY = 0;
        rebuildTexture();
        // Widgets depend on the new selection and rights. They are rebuilt only once the screen is
        // attached, because before that init will build them.
        if (minecraft != null) rebuildWidgets();
        // The server may have answered a request sent before a resize. A grid that doesn't fit the
        // current window is asked for again with the same centre, scale and selection.
        if (minecraft != null && (d.w() != cols() || d.h() != rows()))
            request(d.centerX(), d.centerZ(), d.scale(), d.selected(), MapRequestPayload.VIEW);
    }

    /**
     * Nation tabs appear only when a nation view exists and the player has a nation. They also
     * push all content down 46 pixels through top().
     */
    private boolean withTabs() {
        NationViewPayload v = NationScreenBase.view();
        return v != null && v.hasNation();
    }

    private int top() {
        return withTabs() ? 46 : 0;
    }

    void addTab(FlatButton b) {
        addRenderableWidget(b);
    }

    /**
     * Columns that fit right of the panel, clamped to 8..240. For example, width 854 gives a panel
     * of 220 and (854−220−14)/3 = 206 columns.
     */
    private int cols() {
        return Math.max(8, Math.min(240, (width - panelWidth() - 14) / PX));
    }

    /**
     * Rows that fit below the top bar, clamped to 8..160. For example, height 480 with tabs gives
     * (480−46−10)/3 = 141 rows.
     */
    private int rows() {
        return Math.max(8, Math.min(160, (height - top() - 10) / PX));
    }

    /**
     * Two fifths of the width, clamped to 150..220. A 300-pixel-wide window still gets a 150-pixel
     * panel.
     */
    private int panelWidth() {
        return Math.max(150, Math.min(220, width * 2 / 5));
    }

    /**
     * The map size comes from the received grid, not from cols()/rows(). Until a fitting grid
     * arrives, the map can be smaller (and centred) or larger (and pinned to the top-left by the
     * max with 0).
     */
    private void layout() {
        panelW = panelWidth();
        mapW = data.w() * PX;
        mapH = data.h() * PX;
        int availW = width - panelW - 10;
        int availH = height - top() - 8;
        mapX = panelW + 6 + Math.max(0, (availW - mapW) / 2);
        mapY = top() + 4 + Math.max(0, (availH - mapH) / 2);
    }

    @Override
    protected void init() {
        // Records the war-map version these buttons reflect, so render rebuilds them only after a
        // later change.
        boutonsVersion = CarteGuerre.version;
        NationScreenBase.badgeX = -1;
        layout();
        // The texture is null on the first init and after removed(). It is built here because
        // minecraft is now set.
        if (texture == null) {
            rebuildTexture();
            // Redemander la carte si la grille reçue ne correspond pas à la taille réelle.
            if (data.w() != cols() || data.h() != rows())
                request(data.centerX(), data.centerZ(), data.scale(), data.selected(), MapRequestPayload.VIEW);
        }
        if (withTabs()) {
            // Tab index -1 is this map, so only the other tabs open a screen.
            NationScreenBase.addTabs(this, font, width, -1, t -> {
                if (t != -1) NationScreenBase.openTab(minecraft, t);
            });
        }
        // Demande la carte de guerre tant que le bouton de guerre n'est pas affiché.
        if (minecraft != null && withTabs() && !guerreBouton) CarteGuerre.demander();
        // Read after the request above. The toggle flips CarteGuerre.mode, resets drawnGuerre to
        // force a repaint and rebuilds the widgets so its label and style follow the mode.
        guerreBouton = CarteGuerre.actif();
        if (guerreBouton) {
            addRenderableWidget(new FlatButton(panelW - 8 - 74, top() + 5, 74, 14,
                    CarteGuerre.mode ? "Guerre : oui" : "Guerre : non",
                    CarteGuerre.mode ? FlatButton.Style.DANGER : FlatButton.Style.TAB, () -> {
                CarteGuerre.mode = !CarteGuerre.mode;
                drawnGuerre = -1;
                rebuildWidgets();
            }));
        }

        // Bottom row of two buttons, 22 pixels above the bottom edge, split in halves with a
        // 4-pixel gap. For example, w = 204 gives two buttons of 100.
        int x = 8;
        int w = panelW - 16;
        int half = (w - 4) / 2;
        int y = height - 22;
        if (withTabs()) {
            // The centre passed is 0,0 and the selection 0. The OWN or CAPITAL action code is what
            // tells the request what to show. "Ma capitale" is disabled when myCapitalState is 0.
            addRenderableWidget(FlatButton.of(x, y, half, 16, "Ma position",
                    () -> request(0, 0, data.scale(), 0, MapRequestPayload.OWN)));
            addRenderableWidget(FlatButton.of(x + half + 4, y, w - half - 4, 16, "Ma capitale",
                    () -> request(0, 0, data.scale(), 0, MapRequestPayload.CAPITAL))
                    .disabled(data.myCapitalState() == 0));
        } else {
            // Without a nation, the first button asks the server for the nation view instead of
            // jumping to a position.
            addRenderableWidget(new FlatButton(x, y, half, 16, "Écran Nation", FlatButton.Style.PRIMARY,
                    () -> PacketDistributor.sendToServer(new NationActionPayload("view", "", 0))));
            addRenderableWidget(FlatButton.of(x + half + 4, y, w - half - 4, 16, "Ma position",
                    () -> request(0, 0, data.scale(), 0, MapRequestPayload.OWN)));
        }

        // Buts de guerre : sur un État rouge du voisin, la revendication prépare la
        // guerre future ; le clic le pose au brouillon, puis « Justifier » annonce.
        MapDataPayload.StateEntry s = byId.get(data.selected());
        // ciblable is 0 when no attack is possible. 1 offers the attack, and 2 marks the state as
        // the current target with a disabled button.
        int ciblable = s == null || !CarteGuerre.visible() ? 0 : CarteGuerre.ciblable(s.id());
        if (ciblable > 0) {
            int sel = s.id();
            addRenderableWidget(new FlatButton(x, y - 20, w, 17,
                    ciblable == 2 ? "⚔ Cible de ce créneau" : "⚔ Attaquer cette région",
                    FlatButton.Style.DANGER, () -> CarteGuerre.cibler(sel))
                    .disabled(ciblable == 2));
        }
        // A rival for the selected state turns the y−20 row into a claim-draft button. It also
        // blocks the plain claim/unclaim button further down.
        CarteGuerre.Rival rv = s == null || !CarteGuerre.visible() ? null : CarteGuerre.rivalDe(s.id());
        if (rv != null) {
            int sel = s.id();
            // dedans tells whether the state is already in the draft. plein applies only to
            // adding, so removal stays possible until the rival's claim is ready (prete), which
            // disables the button either way.
            boolean dedans = CarteGuerre.brouillon(rv).contains(sel);
            boolean plein = !dedans && CarteGuerre.brouillon(rv).size() >= CarteGuerre.butsMax();
            // Figée une fois la revendication prête.
            addRenderableWidget(new FlatButton(x, y - 20, w, 17,
                    dedans ? L.tr("✕ Retirer de la revendication")
                            : plein ? L.f("Revendication pleine (%s régions)", CarteGuerre.butsMax())
                            : L.f("⚑ Revendiquer (%s PP)", CarteGuerre.butPP()),
                    dedans ? FlatButton.Style.NORMAL : FlatButton.Style.PRIMARY,
                    () -> { CarteGuerre.basculerRevendication(sel); rebuildWidgets(); })
                    .disabled(plein || rv.prete()));
            // Once the draft differs from what was sent, a second row at y−40 splits 2/3 and 1/3
            // between confirm and cancel. For example, w = 204 gives 133 and 67.
            if (CarteGuerre.brouillonModifie(rv)) {
                int n = CarteGuerre.brouillon(rv).size();
                int half2 = (w - 4) * 2 / 3;
                addRenderableWidget(new FlatButton(x, y - 40, half2, 17,
                        n == 0 ? L.tr("Tout retirer")
                                : L.f("⚑ Justifier · %s PP", n * CarteGuerre.butPP()),
                        FlatButton.Style.PRIMARY, () -> {
                    // An emptied draft means withdrawing the claim, so it calls abandonner instead
                    // of starting a justification.
                    if (CarteGuerre.brouillon(rv).isEmpty()) CarteGuerre.abandonner(rv);
                    else CarteGuerre.lancerJustification(rv);
                }));
                addRenderableWidget(FlatButton.of(x + half2 + 4, y - 40, w - half2 - 4, 17, L.tr("Annuler"),
                        () -> { CarteGuerre.oublierBrouillon(rv); rebuildWidgets(); }));
            } else if (!rv.justif().isEmpty()) {
                addRenderableWidget(new FlatButton(x, y - 40, w, 17, L.tr("Abandonner la revendication"),
                        FlatButton.Style.DANGER, () -> CarteGuerre.abandonner(rv)));
            }
        }
        // Claim and unclaim need a nation and no rival button in the same row. States of other
        // nations get no button here.
        if (s != null && data.myIndex() > 0 && rv == null) {
            int by = y - 20;
            if (s.owner() == data.myIndex()) {
                // Unclaiming is enabled only when the server's code for our own state is UNCLAIMED
                // and we have edit rights.
                boolean ok = data.canEdit() && s.code() == ClaimResult.UNCLAIMED.ordinal();
                addRenderableWidget(new FlatButton(x, by, w, 17, L.f("Abandonner %s", s.name()),
                        FlatButton.Style.DANGER, () -> request(data.centerX(), data.centerZ(), data.scale(), s.id(), MapRequestPayload.UNCLAIM))
                        .disabled(!ok));
            } else if (s.owner() == 0) {
                // Claiming a free state requires the OK code and edit rights. A negative cost
                // hides the price from the label.
                boolean ok = data.canEdit() && s.code() == ClaimResult.OK.ordinal();
                String label = s.cost() >= 0 ? L.f("Revendiquer · %s PP", s.cost()) : "Revendiquer";
                addRenderableWidget(new FlatButton(x, by, w, 17, label, FlatButton.Style.PRIMARY,
                        () -> request(data.centerX(), data.centerZ(), data.scale(), s.id(), MapRequestPayload.CLAIM))
                        .disabled(!ok));
            }
        }
    }

    @Override
    public void removed() {
        // Releasing the id and clearing the field lets a later init register a fresh texture under
        // the same identifier.
        super.removed();
        if (texture != null && minecraft != null) {
            minecraft.getTextureManager().release(TEX);
            texture = null;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the map is open.
        return false;
    }

    // -------------------------------------------------------------------------
    // Carte
    // -------------------------------------------------------------------------

    private int cellColor(int id) {
        // The colour is built in layers: owner or free-state base, then war tint, then selection
        // or hover highlight. The alpha is forced opaque at the end. Sea returns early and is
        // recoloured by seaColor in the texture loop.
        if (id == 0) return SEA;
        MapDataPayload.StateEntry s = byId.get(id);
        if (s == null) return 0xFF5C5C56;
        int c;
        if (s.owner() > 0) {
            // Owner indices are 1-based into data.nations(). Our own states get a touch of white
            // mixed into the nation colour.
            MapDataPayload.NationEntry n = data.nations().get(s.owner() - 1);
            c = s.owner() == data.myIndex() ? Theme.mix(0xFFFFFF, n.color(), 0.100f) : n.color();
        } else {
            // Free states are mixed toward grey, and those we could claim are mixed with gold on
            // top of that.
            c = Theme.mix(s.originColor(), 0x5C5C56, 0.38f);
            if (claimable(id)) c = Theme.mix(0xF0C860, c & 0xFFFFFF, 0.18f);
        }
        CarteGuerre.Etat ge = CarteGuerre.visible() ? CarteGuerre.etat(id) : null;
        if (ge != null) {
            // Statut de guerre : teinte forte, seuls la sélection et le survol la dominent.
            if (ge.a(32)) c = Theme.mix(0x40E040, c & 0xFFFFFF, 0.55f);
            else if (ge.a(4)) c = Theme.mix(0xFF2020, c & 0xFFFFFF, 0.62f);
            else if (ge.a(8)) c = Theme.mix(0x3070FF, c & 0xFFFFFF, 0.55f);
            else if (ge.a(16)) c = Theme.mix(0x202020, c & 0xFFFFFF, 0.60f);
            if (ge.a(64)) c = Theme.mix(0xFF3030, c & 0xFFFFFF, 0.30f);
            if (ge.a(4096) && CarteGuerre.rivalDe(id) != null)
                c = Theme.mix(0xE8B030, c & 0xFFFFFF, 0.55f);
        }
        // Selection takes priority over hover. c & 0xFFFFFF drops alpha so the mix works on RGB
        // only.
        if (id == data.selected()) c = Theme.mix(0xFFFFFF, c & 0xFFFFFF, 0.420f);
        else if (id == hovered) c = Theme.mix(0xFFFFFF, c & 0xFFFFFF, 0.160f);
        return c | 0xFF000000;
    }

    private boolean claimable(int id) {
        MapDataPayload.StateEntry s = byId.get(id);
        // Claimable means free, the player has a nation, and the server reported OK for this
        // state.
        return s != null && s.owner() == 0 && data.myIndex() > 0
                && s.code() == ClaimResult.OK.ordinal();
    }

    /** Propriétaire d'une cellule ; 0 pour mer/inconnu. */
    private int ownerOf(int id) {
        MapDataPayload.StateEntry s = byId.get(id);
        return s == null ? 0 : s.owner();
    }

    /** Clé d'appartenance d'une cellule « sans propriétaire » : son pays d'origine. */
    private String originOf(int id) {
        MapDataPayload.StateEntry s = byId.get(id);
        return s == null ? "" : s.origin();
    }

    /** Frontière d'une cellule face à un voisin : couleur + épaisseur en pixels de
     * texture, ou null s'il n'y a pas de trait. */
    private int[] border(int id, int nb, int fill) {
        // Returns {colour, thickness} or null. Sea cells draw no border themselves, because the
        // land side draws the coast. Checks run in priority order: selected, coast, claimable
        // edge, nation edge, then thin internal lines.
        if (id == nb || id == 0) return null;
        if (id == data.selected()) return new int[]{0xFFFFFFFF, 2};
        if (nb == 0) return new int[]{0xFFB4CDDC, 1}; // littoral, fin
        boolean cl = claimable(id), cln = claimable(nb);
        int o = ownerOf(id), on = ownerOf(nb);
        // Between free states, different origin countries count as a nation edge. Two free cells
        // from different origins get a dark 2-pixel line.
        boolean nationEdge = o != on || (o == 0 && !originOf(id).equals(originOf(nb)));
        // A claimable cell facing a non-claimable one gets gold, 2 pixels thick if it is also a
        // nation edge, otherwise 1.
        if (cl && !cln) return new int[]{0xFFF0CD64, nationEdge ? 2 : 1};
        if (nationEdge) return new int[]{0xFF101012, 2};
        if (data.scale() >= 16) return null; // zoom large : pas de frontières internes
        // The internal border is a darker shade of the cell's own fill, so it blends with each
        // state's colour.
        return new int[]{0xFF000000 | Theme.mix(0x000000, fill & 0xFFFFFF, 0.30f), 1};
    }

    /**
     * Redessine la texture de la carte : K×K pixels par cellule, frontières et hachures comprises.
     */
    private void rebuildTexture() {
        // Needs the client's texture manager. Calls made before the screen is attached return
        // here, and init paints instead.
        if (minecraft == null) return;
        int w = data.w();
        int h = data.h();
        // Reallocates only when the grid size changes, releasing the old registration first so the
        // identifier points at the new texture.
        if (texture == null || texW != w * K || texH != h * K) {
            if (texture != null) minecraft.getTextureManager().release(TEX);
            texW = w * K;
            texH = h * K;
            texture = new DynamicTexture(texW, texH, false);
            minecraft.getTextureManager().register(TEX, texture);
        }
        NativeImage img = texture.getPixels();
        if (img == null) return;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int id = data.at(col, row);
                int fill = cellColor(id);
                // la mer prend une teinte dépendant de la distance à la côte
                if (id == 0) fill = seaColor(col, row);
                // Neighbours outside the grid yield no border, so the edges of the view never show
                // false frontiers.
                int[] left = col > 0 ? border(id, data.at(col - 1, row), fill) : null;
                int[] right = col < w - 1 ? border(id, data.at(col + 1, row), fill) : null;
                int[] up = row > 0 ? border(id, data.at(col, row - 1), fill) : null;
                int[] down = row < h - 1 ? border(id, data.at(col, row + 1), fill) : null;
                CarteGuerre.Etat ge = CarteGuerre.visible() ? CarteGuerre.etat(id) : null;
                // hachures : statut de guerre, sinon revendication en cours
                int hachure = ge == null ? 0
                        : ge.a(1) ? 0xFFFFE070
                        : ge.a(2) ? 0xFFFF8020
                        : CarteGuerre.hachureRevendication(id);
                for (int ty = 0; ty < K; ty++) {
                    for (int tx = 0; tx < K; tx++) {
                        // une diagonale sur quatre prend la couleur de hachure
                        int c = hachure != 0 && ((col * K + tx + row * K + ty) % 4 == 0) ? hachure : fill;
                        // Borders paint over the hatch. Left wins over right, which wins over up,
                        // then down, so corner pixels take the horizontal border's colour.
                        if (left != null && tx < left[1]) c = left[0];
                        else if (right != null && tx >= K - right[1]) c = right[0];
                        else if (up != null && ty < up[1]) c = up[0];
                        else if (down != null && ty >= K - down[1]) c = down[0];
                        img.setPixelRGBA(col * K + tx, row * K + ty, abgr(c));
                    }
                }
            }
        }
        // Uploads once after every pixel is set, then stores what was drawn so render skips
        // repainting until hover, selection or war version changes.
        texture.upload();
        drawnHover = hovered;
        drawnSelected = data.selected();
        drawnGuerre = CarteGuerre.version;
    }

    /** Couleur de mer, nuancée selon la distance à la terre (3 cases au plus). */
    private int seaColor(int col, int row) {
        // Chebyshev distance to the nearest land cell within 3, or 4 when none is found. The outer
        // loop stops early once land at distance 1 is seen.
        int best = 4;
        for (int dy = -3; dy <= 3 && best > 1; dy++)
            for (int dx = -3; dx <= 3; dx++)
                if (data.at(col + dx, row + dy) != 0) {
                    int d = Math.max(Math.abs(dx), Math.abs(dy));
                    if (d < best) best = d;
                }
        // Closer land gives more glow: distance 1 gives 0.2625, 2 gives 0.175, 3 gives 0.0875, and
        // open sea gets 0.
        float glow = best >= 4 ? 0f : (4 - best) / 4f * 0.35f;
        return 0xFF000000 | Theme.mix(0x2E5A7A, 0x12263E, glow);
    }

    /** Couleur ARGB vers l'ordre ABGR attendu par NativeImage. */
    private static int abgr(int argb) {
        // Swaps the red and blue bytes and keeps alpha and green. For example, 0xFF112233 becomes
        // 0xFF332211.
        return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
    }

    // -------------------------------------------------------------------------
    // Rendu
    // -------------------------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // fond sombre sur tout l'écran
        g.fill(0, 0, width, height, 0xF814171A);
        // Map and panel are drawn as background so the widgets drawn by super.render end up on top
        // of them.
        renderMap(g, mouseX, mouseY);
        renderPanel(g);
        if (withTabs()) NationScreenBase.drawTopBar(g, font, width);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Hover is off during a drag, because the texture is offset and the cell under the cursor
        // would not match stateAt.
        int h = dragging ? 0 : stateAt(mouseX, mouseY);
        if (h != hovered) hovered = h;
        // Les boutons sont reconstruits quand le mode guerre change, ou quand la carte
        // de guerre a évolué alors qu'un État rival est sélectionné ; sinon on n'y
        // touche pas.
        if (guerreBouton != CarteGuerre.actif() || (boutonsVersion != CarteGuerre.version
                && CarteGuerre.rivalDe(data.selected()) != null)) {
            rebuildWidgets();
        }
        // Any change in hover, selection or war version repaints the whole texture, not just the
        // changed cells.
        if (hovered != drawnHover || data.selected() != drawnSelected || drawnGuerre != CarteGuerre.version)
            rebuildTexture();
        // The tooltip is drawn after the widgets so it covers them.
        super.render(g, mouseX, mouseY, partialTick);
        if (hovered != 0 && !dragging) {
            MapDataPayload.StateEntry s = byId.get(hovered);
            if (s != null) {
                List<Component> tip = new ArrayList<>();
                // Lines are the state name, then the owner nation or "free" with its origin, then
                // war details, then the cost for free states, coloured by whether they are
                // claimable.
                tip.add(Component.literal(L.tr(s.name())).withColor(0xF0D68A));
                if (s.owner() > 0) {
                    MapDataPayload.NationEntry n = data.nations().get(s.owner() - 1);
                    tip.add(Component.literal(L.tr(n.name())).withColor(Theme.lighten(n.color())));
                } else {
                    tip.add(Component.literal(L.f("Libre · %s",
                            s.origin().isEmpty() ? "sans pays" : s.origin())).withColor(0xA9A48C));
                }
                tip.addAll(CarteGuerre.infos(s.id()));
                if (s.owner() == 0 && s.cost() >= 0) {
                    tip.add(Component.literal(L.f("%s PP%s", s.cost(),
                            s.code() == ClaimResult.OK.ordinal() ? "" : " · non revendicable"))
                            .withColor(s.code() == ClaimResult.OK.ordinal() ? 0xA6C98A : 0xE0A46A));
                }
                g.renderComponentTooltip(font, tip, mouseX, mouseY);
            }
        }
    }

    private void renderMap(GuiGraphics g, int mouseX, int mouseY) {
        // A 2-pixel frame and a sea backfill. The scissor then clips the drag-offset texture and
        // markers to the map rectangle.
        g.fill(mapX - 2, mapY - 2, mapX + mapW + 2, mapY + mapH + 2, 0xFF5A4C26);
        g.fill(mapX, mapY, mapX + mapW, mapY + mapH, SEA);
        g.enableScissor(mapX, mapY, mapX + mapW, mapY + mapH);
        int ox = mapX + (int) dragDX;
        int oy = mapY + (int) dragDY;
        // Stretches the full texW×texH texture into mapW×mapH, so 4 texture pixels per cell become
        // 3 screen pixels.
        if (texture != null) g.blit(TEX, ox, oy, mapW, mapH, 0f, 0f, texW, texH, texW, texH);
        int sc = data.scale();
        // x0/z0 is the chunk coordinate of the view's left/top edge. For example, centre 0, 200
        // columns and scale 4 give x0 = −400. Block positions are shifted by 4 to get chunks.
        double x0 = data.centerX() - data.w() * sc / 2.0;
        double z0 = data.centerZ() - data.h() * sc / 2.0;
        // noms à l'écran : centroïdes, pondérés par les chunks, des pays d'origine
        // et des nations
        Map<String, double[]> countries = new HashMap<>();
        Map<Integer, double[]> nationsAt = new HashMap<>();
        // marqueurs de guerre : points de contrôle et captures en cours
        if (CarteGuerre.visible())
            for (CarteGuerre.Etat e : CarteGuerre.etats()) {
                // Only states with flag 128, 64 or 1024, or a capture in progress (capture ≥ 0),
                // get a marker.
                if (!e.a(128) && !e.a(64) && !e.a(1024) && e.capture() < 0) continue;
                int px = ox + (int) (((e.px() >> 4) - x0) / sc * PX);
                int py = oy + (int) (((e.pz() >> 4) - z0) / sc * PX);
                // A 10-pixel margin keeps markers whose centre lies just outside the map partly
                // visible.
                if (px < mapX - 10 || px > mapX + mapW + 10 || py < mapY - 10 || py > mapY + mapH + 10) continue;
                boolean capt = e.capture() >= 0;
                // The marker is a black outline and a filled square, with red quarters top-left
                // and bottom-right. It is larger and yellow during a capture.
                int r = capt ? 4 : 3;
                g.fill(px - r - 1, py - r - 1, px + r + 1, py + r + 1, 0xFF000000);
                g.fill(px - r, py - r, px + r, py + r,
                        capt ? 0xFFFFDF80 : (e.a(32) ? 0xFF4FCF50 : 0xFFFFFFFF));
                g.fill(px - r + 1, py - r + 1, px, py, 0xFFE02E24);
                g.fill(px, py, px + r - 1, py + r - 1, 0xFFE02E24);
                // Flags 512 and 1024 add four cross arms, red or orange, around the marker.
                if (e.a(512) || e.a(1024)) {
                    int cc = e.a(512) ? 0xFFFF4444 : 0xFFFF9800;
                    int R = r + 4;
                    g.fill(px - R, py - 1, px - r - 1, py + 1, cc);
                    g.fill(px + r + 1, py - 1, px + R, py + 1, cc);
                    g.fill(px - 1, py - R, px + 1, py - r - 1, cc);
                    g.fill(px - 1, py + r + 1, px + 1, py + R, cc);
                }
                if (capt) outlined(g, e.capture() + " %", px, py + r + 2, 0xFFFFDF80, 0.8f);
            }
        // Builds chunk-weighted label centroids in screen pixels. Owned states add to their
        // nation's pool, and free states to their origin country's pool, keyed by name.
        for (MapDataPayload.StateEntry s : data.states()) {
            double px = ox + ((s.labelX() >> 4) - x0) / sc * PX;
            double py = oy + ((s.labelZ() >> 4) - z0) / sc * PX;
            double wgt = s.chunks();
            double[] acc = s.owner() > 0
                    ? nationsAt.computeIfAbsent(s.owner(), k -> new double[3])
                    : countries.computeIfAbsent(s.origin(), k -> new double[3]);
            acc[0] += px * wgt;
            acc[1] += py * wgt;
            acc[2] += wgt;
        }
        // a[2]/cell2 turns a chunk total into screen pixels². At scale 4, cell2 ≈ 1.78, so a
        // country label needs at least 16000 chunks to reach 9000.
        double cell2 = (double) sc * sc / (PX * PX); // un PX² de l'écran = (sc²/9) chunks
        for (Map.Entry<String, double[]> e : countries.entrySet()) {
            double[] a = e.getValue();
            // Free states with no origin are pooled under "" and never labelled.
            if (e.getKey().isEmpty() || a[2] / cell2 < 9000) continue;
            spaced(g, L.tr(e.getKey()).toUpperCase(java.util.Locale.ROOT),
                    (int) (a[0] / a[2]), (int) (a[1] / a[2]), 0x90EBEBE1);
        }
        // Repères des États : capitales, coût des États revendicables, noms.
        for (MapDataPayload.StateEntry s : data.states()) {
            // Number of map cells the state covers at this scale. For example, 240 chunks at scale
            // 2 cover 60 cells.
            double cellsArea = (double) s.chunks() / ((long) sc * sc);
            int px = ox + (int) (((s.labelX() >> 4) - x0) / sc * PX);
            int py = oy + (int) (((s.labelZ() >> 4) - z0) / sc * PX);
            // Labels get a wider horizontal margin (60) than vertical, since text extends sideways
            // from its anchor.
            if (px < mapX - 60 || px > mapX + mapW + 60 || py < mapY - 10 || py > mapY + mapH + 10) continue;
            // 8 : notre capitale, 4 : capitale historique
            boolean mark = s.has(8)
                    || (s.has(4) && sc <= 8);
            if (mark) {
                boolean mine = s.has(8);
                int r = mine ? 4 : 3;
                g.fill(px - r - 1, py - r - 1, px + r + 1, py + r + 1, 0xFF101012);
                g.fill(px - r, py - r, px + r, py + r, mine ? 0xFFF0D68A : 0xFFF0D68A);
            }
            // The cost badge replaces the name, hence the continue. It is shown for claimable
            // states covering at least 60 cells, and always for the selected one.
            if (claimable(s.id()) && s.cost() >= 0 && (cellsArea >= 60 || s.id() == data.selected())) {
                // étiquette de coût sur fond sombre encadré
                String t = L.f("%s PP", s.cost());
                int tw = font.width(L.tr(t));
                int bx = px - tw / 2 - 3;
                // Shifted 8 pixels down when a capital marker sits at the same point.
                int by = py - 5 + (mark ? 8 : 0);
                g.fill(bx, by, bx + tw + 6, by + 11, 0xF0F0CD64);
                g.fill(bx + 1, by + 1, bx + tw + 5, by + 10, 0xF014161A);
                g.drawString(font, L.tr(t), bx + 3, by + 2, 0xFFF0D68A, false);
                continue;
            }
            // Names show only at scale 1 for states of at least 200 cells, and for the selected
            // state at any scale.
            if ((sc <= 1 && cellsArea >= 200) || s.id() == data.selected())
                outlined(g, s.name(), px, py + 4, s.id() == data.selected() ? 0xFFFFFFFF : 0xFFE8E2CC, sc <= 1 ? 1f : 0.8f);
        }
        for (Map.Entry<Integer, double[]> e : nationsAt.entrySet()) {
            double[] a = e.getValue();
            // Nation labels need 600 screen px². At scale 1 that is 67 chunks, and at scale 4 it
            // is 1067.
            if (a[2] / cell2 < 600) continue;
            MapDataPayload.NationEntry n = data.nations().get(e.getKey() - 1);
            outlined(g, L.tr(n.shortName()).toUpperCase(java.util.Locale.ROOT),
                    (int) (a[0] / a[2]), (int) (a[1] / a[2]) - 4, 0xFFFFFFFF, 1f);
        }
        // The player's chunk goes through the same chunk→screen formula, so it moves with the drag
        // offset.
        if (minecraft != null && minecraft.player != null) {
            int px = ox + (int) ((minecraft.player.chunkPosition().x - x0) / sc * PX);
            int py = oy + (int) ((minecraft.player.chunkPosition().z - z0) / sc * PX);
            g.fill(px - 3, py - 3, px + 3, py + 3, 0xFF000000);
            g.fill(px - 2, py - 2, px + 2, py + 2, 0xFF6FD0FF);
        }
        g.disableScissor();
        // The kilometre figure is scale × 2.8 rounded. Scale 4 shows "~11 km".
        String scale = L.f("1 case = %s · ~%s km",
                sc == 1 ? "1 chunk" : L.f("%s chunks", sc), Math.round(sc * 2.8));
        int sw = font.width(L.tr(scale)) + 8;
        g.fill(mapX + mapW - sw - 2, mapY + mapH - 13, mapX + mapW - 2, mapY + mapH - 2, 0xC0101214);
        g.drawString(font, L.tr(scale), mapX + mapW - sw + 2, mapY + mapH - 11, 0xFFA9A48C, false);
    }

    /** Texte centré à contour sombre, mis à l'échelle. */
    private void outlined(GuiGraphics g, String t, int cx, int cy, int color, float scale) {
        // The pose is scaled around the anchor. The centring offset uses the unscaled text width,
        // so it stays centred at any scale. Four 1-pixel dark copies form the outline under the
        // coloured text.
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        g.pose().scale(scale, scale, 1f);
        int x = -font.width(L.tr(t)) / 2;
        for (int[] o : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}})
            g.drawString(font, L.tr(t), x + o[0], o[1], 0xFF0A0A0C, false);
        g.drawString(font, L.tr(t), x, 0, color, false);
        g.pose().popPose();
    }

    private void spaced(GuiGraphics g, String t, int cx, int cy, int color) {
        StringBuilder sb = new StringBuilder();
        // Puts a space after each character and trims the last one, so "ABC" is drawn as "A B C",
        // centred on cx and 4 pixels above cy.
        for (char c : t.toCharArray()) sb.append(c).append(' ');
        String s = sb.toString().trim();
        g.drawString(font, L.tr(s), cx - font.width(L.tr(s)) / 2, cy - 4, color, false);
    }

    /**
     * Content grows from the top: title, nation summary or hint, war section, then the selected
     * state's card. The message and help text are anchored above a bottom reserve that must match
     * the buttons added in init().
     */
    private void renderPanel(GuiGraphics g) {
        int top = top();
        g.fill(0, top, panelW, height, 0xFF0D0F11);
        g.fill(panelW, top, panelW + 2, height, 0xFF5A4C26);
        int x = 8;
        int y = top + 8;
        int w = panelW - 16;
        g.drawString(font, L.tr("CARTE DES ÉTATS"), x, y, 0xFFF0D68A, false);
        y += 13;
        boolean guerre = CarteGuerre.visible();
        // En guerre ouverte, le carnet de guerre remplace le bilan de la nation.
        boolean repli = data.myIndex() <= 0 || !guerre || !CarteGuerre.enGuerre();
        if (repli && data.myIndex() > 0) {
            MapDataPayload.NationEntry me = data.nations().get(data.myIndex() - 1);
            // Without tabs there is no top bar showing the nation, so flag and name are drawn
            // here.
            if (!withTabs()) {
                Flags.draw(g, me.flag(), x, y, 18, 12, me.color());
                y = Theme.wrap(g, font, me.name(), x + 22, y + 2, w - 22, 0xFFE8E2CC, 2) + 3;
            }
            // Historical states are the total minus the foreign ones.
            y = Theme.kv(g, font, "Territoire", L.f("%s États (%s historiques)",
                    data.myStates(), data.myStates() - data.myForeign()), x, y, w, 0xFFE8E2CC);
            y = Theme.kv(g, font, "États étrangers", data.myForeign() + " / " + data.myCap(), x, y, w, 0xFFE8E2CC);
            // A cap of 0 draws an empty bar instead of dividing by zero.
            Theme.bar(g, x, y, w, 5, data.myCap() == 0 ? 0 : data.myForeign() / (double) data.myCap(), 0xFFC9A64A);
            y += 8;
            y = Theme.kv(g, font, "Puissance politique",
                    data.pp() + " (+" + String.format(java.util.Locale.ROOT, "%.1f", data.ppRate()) + "/h)", x, y, w, 0xFF7FA6E0);
            if (!data.canEdit()) y = Theme.wrap(g, font,
                    "Lecture seule : chef ou ministre requis.", x, y, w, 0xFFE0A46A, 2);
        } else if (repli) {
            y = Theme.wrap(g, font, "Vous n'avez pas de nation. Fondez-en une depuis l'écran Nation : " +
                    "votre État-capitale vous sera donné.", x, y, w, 0xFFA9A48C, 4);
        }
        if (guerre) y = renderGuerre(g, x, y, w);
        y += 6;
        // Réserve au bas du panneau la place des boutons ajoutés dans init().
        CarteGuerre.Rival rvSel = guerre ? CarteGuerre.rivalDe(data.selected()) : null;
        // && binds tighter than ||. A button row exists for any known selected state when we have
        // a nation, or for a targetable state with the war layer visible.
        boolean bouton = byId.containsKey(data.selected()) && data.myIndex() > 0
                || guerre && CarteGuerre.ciblable(data.selected()) > 0;
        // 24 pixels for one button row, plus 20 when the rival draft or justification adds the
        // second row, as in init().
        int bottomLimit = height - 22 - (bouton ? 24 : 4)
                - (rvSel != null && (CarteGuerre.brouillonModifie(rvSel) || !rvSel.justif().isEmpty()) ? 20 : 0);
        String help = guerre ? ""
                : data.myIndex() > 0
                ? "Hachures dorées : revendicable · clic : choisir · glisser : déplacer · molette : zoom"
                : "Clic : choisir un État · glisser : déplacer · molette : zoom";
        // The help text is hidden with the war layer, which has its own legend.
        int helpH = help.isEmpty() ? 0 : Theme.wrapHeight(font, help, w, 3);
        int msgH = data.message().isEmpty() ? 0 : Theme.wrapHeight(font, data.message(), w, 3) + 4;
        int contentBottom = bottomLimit - helpH - msgH - 4;
        if (!data.message().isEmpty()) Theme.wrap(g, font, data.message(), x,
                bottomLimit - helpH - msgH, w,
                data.messageIsError() ? 0xFFE07A5A : 0xFFA6C98A, 3);
        if (!help.isEmpty()) Theme.wrap(g, font, help, x, bottomLimit - helpH, w, 0xFF8F8A74, 3);
        // With less than 24 pixels left above the bottom text, the card is not drawn.
        if (y > contentBottom - 24) return;
        MapDataPayload.StateEntry s = byId.get(data.selected());
        if (s == null) {
            Theme.wrap(g, font, "Cliquez sur un État de la carte pour voir sa fiche et le revendiquer.",
                    x, y, w, 0xFFA9A48C, 4);
            return;
        }
        // Clips the card to the space above the message and help, so long cards are cut rather
        // than overlapping them.
        g.enableScissor(0, y - 2, panelW, contentBottom);
        Theme.card(g, x - 3, y - 3, w + 6, Math.max(20, contentBottom - y + 1));
        y = Theme.wrap(g, font, s.name(), x + 2, y + 1, w - 4, 0xFFF0D68A, 2) + 2;
        if (!s.originFlag().isEmpty()) {
            Flags.draw(g, s.originFlag(), x + 2, y, 15, 10, s.originColor());
            g.drawString(font, L.tr(Theme.fit(font, s.origin(), w - 24)), x + 21, y + 1, 0xFFE8E2CC, false);
            y += 13;
        } else if (!s.origin().isEmpty()) {
            y = Theme.kv(g, font, "Pays", s.origin(), x + 2, y, w - 4, 0xFFE8E2CC);
        }
        String owner;
        int ownerCol;
        if (s.owner() > 0) {
            MapDataPayload.NationEntry n = data.nations().get(s.owner() - 1);
            owner = n.name();
            ownerCol = 0xFF000000 | Theme.lighten(n.color());
        } else {
            owner = "Libre";
            ownerCol = 0xFFA6C98A;
        }
        y = Theme.kv(g, font, "Propriétaire", owner, x + 2, y, w - 4, ownerCol);
        // Rounded to tens of km², so 100 chunks show as 780.
        long km2 = Math.round(s.chunks() * KM2_PER_CHUNK / 10) * 10;
        y = Theme.kv(g, font, "Taille", L.f("%s chunks · %s km²", s.chunks(), Theme.num0(km2)),
                x + 2, y, w - 4, 0xFFE8E2CC);
        y = Theme.kv(g, font, "Terrain", s.terrain(), x + 2, y, w - 4, 0xFFE8E2CC);
        if (!s.resources().isEmpty()) y = Theme.kv(g, font, "Gisements", s.resources(), x + 2, y, w - 4, 0xFFE8E2CC);
        List<String> tags = new ArrayList<>();
        if (s.has(8)) tags.add("Votre capitale");
        else if (s.has(4)) tags.add("Capitale historique");
        if (s.has(1)) tags.add("Côtier");
        if (s.has(2)) tags.add("Montagneux");
        if (data.myIndex() > 0 && s.has(16))
            tags.add(s.via().isEmpty() ? L.tr("Terre historique")
                    : L.f("Terre nationale via %s (fusion)", L.tr(s.via())));
        if (!tags.isEmpty())
            y = Theme.wrap(g, font, String.join(" · ", tags), x + 2, y, w - 4, 0xFF8F8A74, 2) + 2;
        if (data.myIndex() > 0) {
            if (s.owner() == 0 && s.cost() >= 0) {
                String cost = L.f("%s PP%s", s.cost(),
                        s.discount() > 0 ? L.f("  (−%s %% focus)", s.discount()) : "");
                y = Theme.kv(g, font, "Coût", cost, x + 2, y, w - 4,
                        data.pp() >= s.cost() ? 0xFF7FA6E0 : 0xFFE07A5A);
            }
            // The server code is clamped into ClaimResult's range, so an unexpected code shows the
            // nearest status instead of throwing.
            ClaimResult r = ClaimResult.values()[Math.max(0, Math.min(ClaimResult.values().length - 1, s.code()))];
            String status;
            int col;
            // Status line: unclaim hint or blocking reason for our states, the diplomatic relation
            // for other nations, and claim availability for free states.
            if (s.owner() == data.myIndex()) {
                status = r == ClaimResult.UNCLAIMED ? "Vous pouvez abandonner cet État." : r.message;
                col = r == ClaimResult.UNCLAIMED ? 0xFFA9A48C : 0xFFE0A46A;
            } else if (s.owner() > 0) {
                status = data.nations().get(s.owner() - 1).relation();
                col = 0xFFA9A48C;
            } else {
                status = r == ClaimResult.OK ? "Revendicable maintenant." : r.message;
                col = r == ClaimResult.OK ? 0xFFA6C98A : 0xFFE0A46A;
            }
            y = Theme.wrap(g, font, status, x + 2, y + 2, w - 4, col, 4);
        }
        g.disableScissor();
    }

    /**
     * Partie guerre du panneau : revendications, ennemis, cibles, alertes et légende.
     * Renvoie la première ligne libre.
     */
    private int renderGuerre(GuiGraphics g, int x, int y, int w) {
        // Order is our claims, then claims against us, war header, per-enemy goals and targets,
        // attacks on our states, and finally the colour legend.
        y += 4;
        // Revendications en cours : les nôtres, puis celles dirigées contre nous.
        if (!CarteGuerre.rivaux().isEmpty() || !CarteGuerre.contreMoi().isEmpty()) {
            g.drawString(font, L.tr("REVENDICATIONS"), x, y, 0xFFF0D68A, false);
            y += 11;
            boolean aucune = true;
            // Rivals with an empty draft are skipped. aucune stays true if all were empty, which
            // triggers the how-to line.
            for (CarteGuerre.Rival r : CarteGuerre.rivaux()) {
                java.util.Set<Integer> b = CarteGuerre.brouillon(r);
                if (b.isEmpty()) continue;
                aucune = false;
                StringBuilder noms = new StringBuilder();
                for (int st : b) {
                    MapDataPayload.StateEntry se = byId.get(st);
                    noms.append(noms.length() == 0 ? "" : ", ").append(se == null ? "?" : se.name());
                }
                // A modified draft shows its cost and readiness delay, a ready one shows the
                // declare prompt, and otherwise the justification countdown.
                String etat = CarteGuerre.brouillonModifie(r)
                        ? L.f("à justifier : %s PP, prête %s",
                        b.size() * CarteGuerre.butPP(), GuerreScreen.dans(r.duree()))
                        : r.prete() ? L.tr("justifiée ✔ : déclarez la guerre (Diplomatie)")
                        : L.f("justification %s", GuerreScreen.dans(r.dans()));
                // Red when the claim is ready and unchanged, gold otherwise.
                y = Theme.wrap(g, font, L.f("⚑ %s : %s (%s)",
                        r.nom(), noms.toString(), etat),
                        x, y, w, r.prete() && !CarteGuerre.brouillonModifie(r) ? 0xFFFF4F50 : 0xFFF0D68A, 6) + 1;
            }
            // Aucune revendication de notre part : mode d'emploi.
            if (aucune && !CarteGuerre.enGuerre()) y = Theme.wrap(g, font,
                    L.f("Choisissez une région dorée d'une nation voisine, puis « Revendiquer ». %s régions au plus, %s PP chacune.",
                            CarteGuerre.butsMax(), CarteGuerre.butPP()), x, y, w, 0xFFA9A48C, 4) + 1;
            // Each claim against us shows one orange warning, worded differently once it is ready.
            for (CarteGuerre.Contre c : CarteGuerre.contreMoi()) {
                y = Theme.wrap(g, font, c.prete()
                        ? L.f("⚠ %s a justifié %s revendication(s) sur vous : la guerre peut éclater.", c.nom(), c.nb())
                        : L.f("⚠ %s justifie %s revendication(s) sur vous (%s).", c.nom(), c.nb(), GuerreScreen.dans(c.dans())),
                        x, y, w, 0xFFFF9800, 4) + 1;
            }
            y += 3;
        }
        if (CarteGuerre.enGuerre()) {
            g.drawString(font, L.tr("MODE GUERRE"), x, y, 0xFFE02E24, false);
            y += 11;
        }
        // For each enemy: war goals if it has any, with editing details when modifiable, then its
        // current target or an invite to pick one.
        for (CarteGuerre.Ennemi en : CarteGuerre.ennemis()) {
            if (en.aButs()) {
                String txt = en.modifiable()
                        ? L.f("Buts contre %s : %s/%s régions · %s PP chacune · annonce %s · "
                        + "clic sur un État ennemi à votre frontière pour le revendiquer",
                        en.nom(), en.valeur(), CarteGuerre.butsMax(),
                        CarteGuerre.butPP(), GuerreScreen.dans(en.dans()))
                        : L.f("Buts contre %s : %s", en.nom(),
                        en.buts().isEmpty() ? L.tr("aucun") : L.f("%s État(s)", en.buts().size()));
                y = Theme.wrap(g, font, txt, x, y, w, 0xFFF0D68A, 3) + 1;
            }
            // cible en cours contre cet ennemi, ou invitation à en choisir une
            MapDataPayload.StateEntry ce = en.cible() == 0 ? null : byId.get(en.cible());
            String ct = en.cible() != 0 ? L.f("⚔ Cible contre %s : %s", en.nom(),
                    ce == null ? "?" : ce.name())
                    : en.peutCibler() ? L.f("⚔ Aucune cible contre %s : choisissez un État rouge, " +
                    "puis « Attaquer cette région ».", en.nom()) : "";
            if (!ct.isEmpty()) y = Theme.wrap(g, font, ct, x, y, w, 0xFFFF4444, 3) + 1;
        }
        // The enemy index is checked against the list size before use.
        for (CarteGuerre.Etat e : CarteGuerre.etats())
            if (e.a(1024) && e.ennemi() >= 0 && e.ennemi() < CarteGuerre.ennemis().size()) {
                MapDataPayload.StateEntry mex = byId.get(e.id());
                y = Theme.wrap(g, font, L.f("⚠ %s attaque %s : défendez son point de contrôle !",
                        CarteGuerre.ennemis().get(e.ennemi()).nom(), mex == null ? "?" : mex.name()),
                        x, y, w, 0xFFFF9800, 3) + 1;
            }
        // légende des couleurs de la carte
        boolean eg = CarteGuerre.enGuerre();
        // The legend colour and name arrays are parallel and must keep the same length. A second
        // value of 1 draws a hollow swatch with a diagonal to match the hatch.
        int[][] leg = eg
                ? new int[][]{ // {couleur, 1 = case hachurée}
                {0xFFFF3030, 0}, {0xFF3070FF, 0}, {0xFF50D050, 0},
                {0xFFFFE070, 1}, {0xFFFF8020, 1}}
                : new int[][]{
                {0xFFF0C860, 0}, {0xFFFFFFFF, 1}, {0xFFFFE070, 1}, {0xFFFF8020, 1}};
        String[] noms = eg
                ? new String[]{"front", "débarquement", "occupé", "vos buts", "buts ennemis"}
                : new String[]{"revendicable", "brouillon", "revendiqué", "contre vous"};
        int lx = x;
        // An item that would pass the panel's right edge starts a new legend row 10 pixels lower.
        for (int i = 0; i < leg.length; i++) {
            String n = L.tr(noms[i]);
            int lw = 9 + font.width(n) + 6;
            if (lx + lw > x + w) {
                lx = x;
                y += 10;
            }
            g.fill(lx, y + 1, lx + 7, y + 8, leg[i][0]);
            if (leg[i][1] == 1) {
                g.fill(lx + 1, y + 2, lx + 6, y + 7, 0xFF0D0F11);
                g.fill(lx + 1, y + 6, lx + 2, y + 7, leg[i][0]);
                g.fill(lx + 3, y + 4, lx + 4, y + 5, leg[i][0]);
                g.fill(lx + 5, y + 2, lx + 6, y + 3, leg[i][0]);
            }
            g.drawString(font, n, lx + 9, y, 0xFFA9A48C, false);
            lx += lw;
        }
        // Returns the line below the last legend row.
        return y + 12;
    }

    /**
     * Uses the unshifted map rectangle, so it applies only when no drag offset is active. For
     * example, mx = mapX+7 gives column 2.
     */
    private int stateAt(double mx, double my) {
        if (mx < mapX || my < mapY || mx >= mapX + mapW || my >= mapY + mapH) return 0;
        int col = (int) ((mx - mapX) / PX);
        int row = (int) ((my - mapY) / PX);
        return data.at(col, row);
    }

    // -------------------------------------------------------------------------
    // Interaction
    // -------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The top-bar badge is checked before anything else.
        if (button == 0 && NationScreenBase.overBadge(mx, my)) {
            NationScreenBase.openTab(minecraft, -2);
            return true;
        }
        // Widgets get the click before the map, so buttons over the map area still work.
        if (super.mouseClicked(mx, my, button)) return true;
        if (button == 0 && mx >= mapX && my >= mapY && mx < mapX + mapW && my < mapY + mapH) {
            dragging = true;
            dragMoved = false;
            dragStartX = mx;
            dragStartY = my;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // A drag counts as moved past 4 pixels of Manhattan distance. Below that, the release is
        // treated as a click.
        if (dragging && button == 0) {
            dragDX = mx - dragStartX;
            dragDY = my - dragStartY;
            if (Math.abs(dragDX) + Math.abs(dragDY) > 4) dragMoved = true;
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (dragging && button == 0) {
            dragging = false;
            // The drag becomes a whole-cell recentre. Dragging right moves the centre left: dragDX
            // = 30 gives cols = −10, so the centre shifts by −10 × scale.
            if (dragMoved) {
                int cols = (int) Math.round(-dragDX / PX);
                int rows = (int) Math.round(-dragDY / PX);
                request(data.centerX() + cols * data.scale(),
                        data.centerZ() + rows * data.scale(), data.scale(), data.selected(), MapRequestPayload.VIEW);
            } else {
                // A click toggles the war state of the cell when the war layer is visible. It
                // requests a selection only for a different, non-sea state.
                dragDX = dragDY = 0;
                int id = stateAt(mx, my);
                if (id != 0 && CarteGuerre.visible()) CarteGuerre.basculer(id);
                if (id != 0 && id != data.selected()) select(id);
            }
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    /** Sélectionne un État si la carte est l'écran ouvert. */
    public static void selectionner(int id) {
        // Lets other code select a state when the map is the open screen, and does nothing
        // otherwise.
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof ClaimMapScreen m)
            m.select(id);
    }

    private void select(int id) {
        // The selection changes only through the server reply. Centre and scale are kept.
        request(data.centerX(), data.centerZ(), data.scale(), id, MapRequestPayload.VIEW);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Zooms around the cursor by keeping the point under it fixed. From scale 4 to 2 with the
        // cursor 10 cells right of centre, that point is cx+40, so the new centre is cx+20.
        if (sy != 0 && mx >= mapX && my >= mapY && mx < mapX + mapW && my < mapY + mapH) {
            int i = indexOf(data.scale());
            int ni = Math.max(0, Math.min(SCALES.length - 1, i + (sy > 0 ? -1 : 1)));
            // At the first or last zoom level the scroll is consumed without sending a request.
            if (ni == i) return true;
            int ns = SCALES[ni];
            int sc = data.scale();
            double cxm = data.centerX() + ((mx - mapX) / PX - data.w() / 2.0) * sc;
            double czm = data.centerZ() + ((my - mapY) / PX - data.h() / 2.0) * sc;
            int ncx = (int) Math.round(cxm - ((mx - mapX) / PX - data.w() / 2.0) * ns);
            int ncz = (int) Math.round(czm - ((my - mapY) / PX - data.h() / 2.0) * ns);
            request(ncx, ncz, ns, data.selected(), MapRequestPayload.VIEW);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private static int indexOf(int scale) {
        for (int i = 0; i < SCALES.length; i++) if (SCALES[i] == scale) return i;
        // An unknown scale falls back to index 2, that is scale 4.
        return 2;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The key that opens the map also closes it.
        if (PaxTerritoiresClient.OPEN_MAP.matches(key, scan)) {
            onClose();
            return true;
        }
        int dx = 0, dz = 0;
        // Each arrow or WASD press pans a quarter of the grid width, at least one cell. For
        // example, 200 columns at scale 4 pan 200 chunks.
        int step = Math.max(1, data.w() / 4) * data.scale();
        if (key == InputConstants.KEY_LEFT || key == InputConstants.KEY_A) dx = -step;
        if (key == InputConstants.KEY_RIGHT || key == InputConstants.KEY_D) dx = step;
        if (key == InputConstants.KEY_UP || key == InputConstants.KEY_W) dz = -step;
        if (key == InputConstants.KEY_DOWN || key == InputConstants.KEY_S) dz = step;
        if (dx != 0 || dz != 0) {
            request(data.centerX() + dx, data.centerZ() + dz, data.scale(), data.selected(), MapRequestPayload.VIEW);
            return true;
        }
        // +/− change the zoom by one level around the current centre, not the cursor.
        if (key == InputConstants.KEY_EQUALS || key == InputConstants.KEY_NUMPADADD
                || key == InputConstants.KEY_MINUS || key == InputConstants.KEY_NUMPADSUBTRACT) {
            boolean in = key == InputConstants.KEY_EQUALS || key == InputConstants.KEY_NUMPADADD;
            int ni = Math.max(0, Math.min(SCALES.length - 1, indexOf(data.scale()) + (in ? -1 : 1)));
            request(data.centerX(), data.centerZ(), SCALES[ni], data.selected(), MapRequestPayload.VIEW);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void resize(net.minecraft.client.Minecraft mc, int w, int h) {
        // The base resize updates width and height first, so the request below uses the new cols()
        // and rows().
        super.resize(mc, w, h);
        // la carte reçue était calculée pour l'ancienne taille de fenêtre ; on
        // demande le nombre de cellules exact du nouveau format.
        request(data.centerX(), data.centerZ(), data.scale(), data.selected(), MapRequestPayload.VIEW);
    }

    private void request(int cx, int cz, int scale, int selected, int action) {
        // Every request sends the grid size that fits the current window, so the reply can fill
        // the map area.
        PacketDistributor.sendToServer(new MapRequestPayload(cx, cz, scale, cols(), rows(), selected, action));
    }
}
