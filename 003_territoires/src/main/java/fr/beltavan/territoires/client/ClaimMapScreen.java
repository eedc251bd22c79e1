/*
 * Shows a window of the state map supplied by the server as a coloured cell texture, with labels
 * and a side panel drawn over it. Every pan, zoom, selection and claim or abandon click is sent as
 * a MapRequestPayload through request(), and the reply comes back through setData. setData calls
 * accept to rebuild the id index, then calls rebuildTexture to paint each cell as a K×K block of
 * texels with its borders. Each frame, renderBackground draws that texture, shifted by any drag
 * offset, along with the labels and the panel. render repaints the whole texture whenever the
 * hovered state or the selection differs from the values recorded at the last paint. Views are
 * requested with the cols()/rows() that fit the current window, and a view of a different size
 * triggers a new request.
 */
package fr.beltavan.territoires.client;

import com.mojang.blaze3d.platform.NativeImage;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/** Carte des États : mosaïque de couleurs avec bordures rendue dans une texture dynamique, libellés
 *  dessinés par-dessus. Glisser : déplacer ; molette : zoom par paliers ; clic : sélection ;
 *  flèches / WASD et + − : navigation ; revendication via le panneau latéral. */
public class ClaimMapScreen extends Screen {

    /**
     * Single texture id registered with the texture manager. It is released and re-registered when
     * the view size changes, and released in removed().
     */
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("paxterritoires", "dynamic/state_map");
    private static final int SEA = 0xFF12263E;
    private static final int LAND_BG = 0x22262A;
    private static final int K = 4;       // texels texture par cellule
    private static final int PX = 3;      // pixels écran par cellule
    /**
     * Zoom steps in chunks per cell, from closest to farthest. The wheel and the +/− keys move one
     * index along this array, and only these values are sent as a scale.
     */
    private static final int[] SCALES = {1, 2, 4, 8, 16, 32, 64};
    private static final double KM2_PER_CHUNK = 7.839999999999999;

    private MapDataPayload data;
    /**
     * Index from state id to entry, rebuilt by accept for each payload. Ids missing from it,
     * including 0, are drawn as sea or grey and treated as unowned.
     */
    private final Map<Integer, MapDataPayload.StateEntry> byId = new HashMap<>();

    private DynamicTexture texture;
    private int texW, texH;
    /**
     * State id under the cursor, or 0. It is mixed into the fill colour, so a change requires a
     * texture repaint.
     */
    private int hovered;
    /**
     * Hover and selection that the texture was last painted with. accept resets them to -1 so the
     * next check in render repaints.
     */
    private int drawnHover = -1, drawnSelected = -1;

    /**
     * Computed by layout(). mapW/mapH follow the payload's size rather than the window's, so they
     * stay stale until a view of matching size arrives.
     */
    private int panelW, mapX, mapY, mapW, mapH;

    private boolean dragging, dragMoved;
    /**
     * Current drag offset in screen pixels, applied to the texture and labels. After a moving drag
     * it is kept until setData clears it, so the shifted map stays in place while the new view is
     * on its way.
     */
    private double dragStartX, dragStartY, dragDX, dragDY;

    /**
     * minecraft is still null here, so no texture is built; init creates it on first display.
     */
    public ClaimMapScreen(MapDataPayload data) {
        super(Component.literal("Carte des États"));
        accept(data);
    }

    private void accept(MapDataPayload d) {
        this.data = d;
        byId.clear();
        for (MapDataPayload.StateEntry s : d.states()) byId.put(s.id(), s);
        this.drawnSelected = -1;
        this.drawnHover = -1;
    }

    /** Reçoit une nouvelle vue (panoramique, zoom, sélection, revendication). La texture n'est
     *  réallouée que si la taille change ; si la vue ne correspond pas à la taille de l'écran, on en
     *  redemande une. */
    public void setData(MapDataPayload d) {
        accept(d);
        // The new centre already includes any drag, so the local offset must be cleared or the map
        // would be shifted twice.
        dragging = false; dragDX = dragDY = 0;
        // Keeps the existing texture when the cell counts are unchanged and only repaints its
        // pixels.
        rebuildTexture();
        // Buttons depend on the selection, canEdit and myCapitalState, so they are recreated for
        // each payload.
        if (minecraft != null) rebuildWidgets();
        // Asks again with the same centre, scale and selection when the view does not fit the
        // window. This happens, for example, after a resize answered with the old size.
        if (minecraft != null && (d.w() != cols() || d.h() != rows())) {
            request(d.centerX(), d.centerZ(), d.scale(), d.selected(), 0);
        }
    }

    // ---------- mise en page ----------
    private boolean withTabs() {
        NationViewPayload v = NationScreenBase.view();
        return v != null && v.hasNation(); // barre d'onglets commune si le joueur a une nation
    }

    /**
     * Height in pixels reserved for the shared tab bar.
     */
    private int top() { return withTabs() ? 46 : 0; }

    /** Boutons d'onglet partagés avec l'écran Nation. */
    void addTab(FlatButton b) { addRenderableWidget(b); }

    /**
     * Map columns that fit right of the panel, clamped to 8..240. For example, width 854 gives a
     * panel of 220, so (854−220−14)/3 = 206 columns.
     */
    private int cols() {
        return Math.max(8, Math.min(240, (width - panelWidth() - 14) / PX));
    }

    /**
     * Rows below the tab bar, clamped to 8..160. For example, height 480 with tabs gives
     * (480−46−10)/3 = 141 rows.
     */
    private int rows() {
        return Math.max(8, Math.min(160, (height - top() - 10) / PX));
    }

    /**
     * Two fifths of the screen width, clamped to 150..220. A width of 854 would give 341, which is
     * clamped down to 220.
     */
    private int panelWidth() {
        return Math.max(150, Math.min(220, width * 2 / 5));
    }

    /**
     * Centres the map in the free area. When the payload is larger than that area, the max(0, …)
     * pins it to the top-left corner and the scissor in renderMap clips the excess.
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
        // Runs before the buttons are created because they use panelW.
        layout();
        // The texture is null on first display and after removed() released it. In those cases it
        // is built here and a correctly sized view is requested.
        if (texture == null) {
            rebuildTexture();
            // la vue reçue ne correspond pas forcément à la taille réelle de l'écran : on en redemande une
            if (data.w() != cols() || data.h() != rows()) {
                request(data.centerX(), data.centerZ(), data.scale(), data.selected(), 0);
            }
        }
        if (withTabs()) {
            // The callback ignores -1 and opens any other Nation tab.
            NationScreenBase.addTabs(this, font, width, -1,
                    t -> { if (t != -1) NationScreenBase.openTab(minecraft, t); });
        }
        // Bottom button row: two buttons split by a 4 px gap. The second takes w − half − 4, so an
        // odd width is still filled exactly.
        int x = 8, w = panelW - 16;
        int half = (w - 4) / 2;
        int y = height - 22;
        if (withTabs()) {
            // Action 3 is sent with a zero centre and no selection, keeping only the current
            // scale.
            addRenderableWidget(FlatButton.of(x, y, half, 16, "Ma position",
                    () -> request(0, 0, data.scale(), 0, 3)));
            // Action 4 is built the same way and is disabled while myCapitalState is 0.
            addRenderableWidget(FlatButton.of(x + half + 4, y, w - half - 4, 16, "Ma capitale",
                    () -> request(0, 0, data.scale(), 0, 4)).disabled(data.myCapitalState() == 0));
        } else {
            // sans onglets : bouton de retour vers l'écran Nation, demandé au serveur
            addRenderableWidget(new FlatButton(x, y, half, 16, "Écran Nation", FlatButton.Style.PRIMARY,
                    () -> PacketDistributor.sendToServer(
                            new NationActionPayload("view", "", 0))));
            addRenderableWidget(FlatButton.of(x + half + 4, y, w - half - 4, 16, "Ma position",
                    () -> request(0, 0, data.scale(), 0, 3)));
        }

        // A claim or abandon button needs a selection found in byId and a nation for the player.
        // myIndex is a 1-based index into nations(), and 0 means no nation.
        MapDataPayload.StateEntry s = byId.get(data.selected());
        if (s != null && data.myIndex() > 0) {
            int by = y - 20;
            // Own state: abandon (action 2) is enabled only when the player can edit and the
            // server's per-state code is the UNCLAIMED ordinal.
            if (s.owner() == data.myIndex()) {
                boolean ok = data.canEdit() && s.code() == ClaimResult.UNCLAIMED.ordinal();
                addRenderableWidget(new FlatButton(x, by, w, 17, "Abandonner " + s.name(), FlatButton.Style.DANGER,
                        () -> request(data.centerX(), data.centerZ(), data.scale(), s.id(), 2)).disabled(!ok));
            } else if (s.owner() == 0) {
                boolean ok = data.canEdit() && s.code() == ClaimResult.OK.ordinal();
                String label = s.cost() >= 0 ? "Revendiquer · " + s.cost() + " PP" : "Revendiquer";
                addRenderableWidget(new FlatButton(x, by, w, 17, label, FlatButton.Style.PRIMARY,
                        () -> request(data.centerX(), data.centerZ(), data.scale(), s.id(), 1)).disabled(!ok));
            }
        }
    }

    @Override
    public void removed() {
        super.removed();
        // Releasing the texture and nulling the field makes the next init build and register a
        // fresh one.
        if (texture != null && minecraft != null) {
            minecraft.getTextureManager().release(TEX);
            texture = null;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ---------- texture ----------
    private int cellColor(int id) {
        // Returns an opaque ARGB fill. Sea is 0 and unknown ids are grey. Owned states take their
        // nation's colour, looked up at owner − 1, and the player's own nation is mixed with white
        // at 0.1.
        if (id == 0) return SEA;
        MapDataPayload.StateEntry s = byId.get(id);
        if (s == null) return 0xFF5C5C56;
        int c;
        if (s.owner() > 0) {
            MapDataPayload.NationEntry n = data.nations().get(s.owner() - 1);
            c = s.owner() == data.myIndex() ? Theme.mix(0xFFFFFF, n.color(), 0.1f) : n.color();
        } else {
            // Unowned states mix their origin country's colour with grey, then take a gold tint
            // when claimable. The & 0xFFFFFF drops alpha before each further mix.
            c = Theme.mix(s.originColor(), 0x5C5C56, 0.38f);
            if (claimable(id)) c = Theme.mix(0xF0C860, c & 0xFFFFFF, 0.18f);
        }
        // Selection takes precedence over hover and uses a stronger white mix (0.42 against 0.16).
        if (id == data.selected()) c = Theme.mix(0xFFFFFF, c & 0xFFFFFF, 0.42f);
        else if (id == hovered) c = Theme.mix(0xFFFFFF, c & 0xFFFFFF, 0.16f);
        return 0xFF000000 | c;
    }

    /**
     * Same state and code test as the claim button but without canEdit, so read-only members also
     * see claimable states highlighted.
     */
    private boolean claimable(int id) {
        MapDataPayload.StateEntry s = byId.get(id);
        return s != null && s.owner() == 0 && data.myIndex() > 0 && s.code() == ClaimResult.OK.ordinal();
    }

    /**
     * Unknown ids count as unowned with an empty origin, so lookups never need a null check.
     */
    private int ownerOf(int id) {
        MapDataPayload.StateEntry s = byId.get(id);
        return s == null ? 0 : s.owner();
    }

    private String originOf(int id) {
        MapDataPayload.StateEntry s = byId.get(id);
        return s == null ? "" : s.origin();
    }

    /** Bordure d'un texel (cellule id voisine de cellule nb) : { couleur, épaisseur } ou null. */
    private int[] border(int id, int nb, int fill) {
        if (id == nb || id == 0) return null;
        if (id == data.selected()) return new int[]{0xFFFFFFFF, 2};
        if (nb == 0) return new int[]{0xFFB4CDDC, 1};
        boolean cl = claimable(id), cln = claimable(nb);
        int o = ownerOf(id), on = ownerOf(nb);
        // Besides an owner change, unowned states also get a frontier where their origin countries
        // differ.
        boolean nationEdge = o != on || (o == 0 && !originOf(id).equals(originOf(nb)));
        if (cl && !cln) return new int[]{0xFFF0CD64, nationEdge ? 2 : 1}; // frange revendicable
        if (nationEdge) return new int[]{0xFF101012, 2}; // frontière politique
        // frontière entre États : seulement à zoom serré (échelle < 16)
        if (data.scale() >= 16) return null;
        // Internal edge drawn in a darker shade of the cell's own fill.
        return new int[]{0xFF000000 | Theme.mix(0x000000, fill & 0xFFFFFF, 0.3f), 1};
    }

    private void rebuildTexture() {
        // Does nothing before the screen has a client, meaning until init.
        if (minecraft == null) return;
        int w = data.w(), h = data.h();
        if (texture == null || texW != w * K || texH != h * K) {
            // Releases the old texture before a new one is registered under the same id.
            if (texture != null) minecraft.getTextureManager().release(TEX);
            texW = w * K;
            texH = h * K;
            texture = new DynamicTexture(texW, texH, false);
            minecraft.getTextureManager().register(TEX, texture);
        }
        NativeImage img = texture.getPixels();
        // Without pixel data nothing is painted, and drawnHover/drawnSelected are not updated
        // either.
        if (img == null) return;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int id = data.at(col, row);
                int fill = cellColor(id);
                // The flat sea colour from cellColor is replaced by a shade that depends on the
                // distance to the coast.
                if (id == 0) fill = seaColor(col, row);
                // Neighbours outside the view are not consulted, so cells at the window's edges
                // get no border on that side.
                int[] left = col > 0 ? border(id, data.at(col - 1, row), fill) : null;
                int[] right = col < w - 1 ? border(id, data.at(col + 1, row), fill) : null;
                int[] up = row > 0 ? border(id, data.at(col, row - 1), fill) : null;
                int[] down = row < h - 1 ? border(id, data.at(col, row + 1), fill) : null;
                for (int ty = 0; ty < K; ty++) {
                    for (int tx = 0; tx < K; tx++) {
                        // Sides are tested in the order left, right, up, down. A corner texel
                        // covered by two borders takes the first one: with left and up both 2
                        // thick, texel (0,0) uses the left colour.
                        int c = fill;
                        if (left != null && tx < left[1]) c = left[0];
                        else if (right != null && tx >= K - right[1]) c = right[0];
                        else if (up != null && ty < up[1]) c = up[0];
                        else if (down != null && ty >= K - down[1]) c = down[0];
                        // NativeImage stores pixels in ABGR order, so the ARGB colour is converted
                        // first.
                        img.setPixelRGBA(col * K + tx, row * K + ty, abgr(c));
                    }
                }
            }
        }
        // Uploads the pixels to the GPU and records the state painted, so render skips repainting
        // until hover or selection changes.
        texture.upload();
        drawnHover = hovered;
        drawnSelected = data.selected();
    }

    /** Bleu-vert d'océan près des côtes, plus sombre au large. */
    private int seaColor(int col, int row) {
        // best is the Chebyshev distance to the nearest land cell within 3, and 4 means none was
        // found. The outer loop stops after a row that finds distance 1.
        int best = 4;
        for (int dy = -3; dy <= 3 && best > 1; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                if (data.at(col + dx, row + dy) != 0) {
                    int dd = Math.max(Math.abs(dx), Math.abs(dy));
                    if (dd < best) best = dd;
                }
            }
        }
        // Distance 1 gives a glow of 0.2625, 2 gives 0.175, 3 gives 0.0875, and 4 or more gives 0.
        float glow = best >= 4 ? 0 : (4 - best) / 4f * 0.35f;
        return 0xFF000000 | Theme.mix(0x2E5A7A, 0x12263E, glow);
    }

    /**
     * Swaps the red and blue bytes while keeping alpha and green. For example, 0xFF112233 becomes
     * 0xFF332211.
     */
    private static int abgr(int argb) {
        return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
    }

    // ---------- rendu ----------
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The map and panel are drawn as background so that widgets drawn by super.render appear
        // on top of them.
        g.fill(0, 0, width, height, 0xF814171A);
        renderMap(g, mouseX, mouseY);
        renderPanel(g);
        if (withTabs()) {
            NationScreenBase.drawTopBar(g, font, width);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Hover is suppressed while dragging, so moving the map never triggers repaints.
        int h = dragging ? 0 : stateAt(mouseX, mouseY);
        if (h != hovered) hovered = h;
        // Moving within the same state leaves hovered unchanged, so the full repaint happens only
        // when the cursor crosses into another state or the selection changes.
        if (hovered != drawnHover || data.selected() != drawnSelected) rebuildTexture();
        super.render(g, mouseX, mouseY, partialTick);
        // The tooltip is drawn after super.render so it covers the buttons.
        if (hovered != 0 && !dragging) {
            MapDataPayload.StateEntry s = byId.get(hovered);
            if (s != null) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.literal(s.name()).withColor(0xF0D68A));
                if (s.owner() > 0) {
                    MapDataPayload.NationEntry n = data.nations().get(s.owner() - 1);
                    tip.add(Component.literal(n.name()).withColor(Theme.lighten(n.color())));
                } else {
                    tip.add(Component.literal("Libre · " + (s.origin().isEmpty() ? "sans pays" : s.origin()))
                            .withColor(0xA9A48C));
                }
                // Price line only for free states with a known cost: green when the code is OK,
                // otherwise orange with a suffix.
                if (s.owner() == 0 && s.cost() >= 0) {
                    tip.add(Component.literal(s.cost() + " PP"
                            + (s.code() == ClaimResult.OK.ordinal() ? "" : " · non revendicable"))
                            .withColor(s.code() == ClaimResult.OK.ordinal() ? 0xA6C98A : 0xE0A46A));
                }
                g.renderComponentTooltip(font, tip, mouseX, mouseY);
            }
        }
    }

    private void renderMap(GuiGraphics g, int mouseX, int mouseY) {
        // cadre
        g.fill(mapX - 2, mapY - 2, mapX + mapW + 2, mapY + mapH + 2, 0xFF5A4C26);
        // Sea colour under the texture, which still shows where a drag has shifted the texture
        // away.
        g.fill(mapX, mapY, mapX + mapW, mapY + mapH, SEA);

        // Clips the shifted texture, labels and player marker to the map frame.
        g.enableScissor(mapX, mapY, mapX + mapW, mapY + mapH);
        int ox = mapX + (int) dragDX, oy = mapY + (int) dragDY;
        if (texture != null) {
            // Stretches the full w·K × h·K texture into w·PX × h·PX pixels, so each 4×4-texel cell
            // appears as 3×3 pixels.
            g.blit(TEX, ox, oy, mapW, mapH, 0, 0, texW, texH, texW, texH);
        }

        int sc = data.scale();
        // Chunk coordinate of the view's left edge. For example, centre 1000, 200 columns and
        // scale 4 give 1000 − 400 = 600.
        double x0 = data.centerX() - data.w() * sc / 2.0;
        double z0 = data.centerZ() - data.h() * sc / 2.0;

        // cartels : centres pondérés des pays historiques et des nations
        Map<String, double[]> countries = new HashMap<>();
        Map<Integer, double[]> nationsAt = new HashMap<>();
        for (MapDataPayload.StateEntry s : data.states()) {
            // labelX is in blocks, and >> 4 converts it to chunks (16 blocks per chunk). It is
            // then turned into cells and pixels: block 16000 is chunk 1000, which with x0 = 600
            // and scale 4 is 100 cells, or 300 px past ox.
            double px = ox + ((s.labelX() >> 4) - x0) / sc * PX;
            double py = oy + ((s.labelZ() >> 4) - z0) / sc * PX;
            // Centroids are weighted by chunk count, so large states pull the label toward
            // themselves.
            double wgt = s.chunks();
            // Owned states are grouped by nation and free states by origin country name.
            double[] acc = s.owner() > 0 ? nationsAt.computeIfAbsent(s.owner(), k -> new double[3])
                    : countries.computeIfAbsent(s.origin(), k -> new double[3]);
            acc[0] += px * wgt;
            acc[1] += py * wgt;
            acc[2] += wgt;
        }
        // Chunks per screen pixel, so a[2] / cell2 is an on-screen area in pixels. At scale 4,
        // cell2 ≈ 1.78 and a country label needs about 16000 chunks.
        double cell2 = (double) sc * sc / (PX * PX);
        for (Map.Entry<String, double[]> e : countries.entrySet()) {
            double[] a = e.getValue();
            // Countries without a name or covering under 9000 px² get no label.
            if (e.getKey().isEmpty() || a[2] / cell2 < 9000) continue;
            spaced(g, e.getKey().toUpperCase(Locale.ROOT), (int) (a[0] / a[2]), (int) (a[1] / a[2]), 0x90EBEBE1);
        }

        for (MapDataPayload.StateEntry s : data.states()) {
            // aire en cellules + position du libellé à l'écran
            double cellsArea = (double) s.chunks() / (sc * sc);
            int px = ox + (int) (((s.labelX() >> 4) - x0) / sc * PX);
            int py = oy + (int) (((s.labelZ() >> 4) - z0) / sc * PX);
            // Skips labels well outside the view. The margins are wider horizontally, where names
            // extend to either side.
            if (px < mapX - 60 || px > mapX + mapW + 60 || py < mapY - 10 || py > mapY + mapH + 10) continue;

            // The && binds first, so flag 8 always shows a marker while flag 4 does so only at
            // scale 8 or below.
            boolean mark = s.has(8) || s.has(4) && sc <= 8;
            if (mark) {
                boolean mine = s.has(8);
                int r = mine ? 4 : 3;
                g.fill(px - r - 1, py - r - 1, px + r + 1, py + r + 1, 0xFF101012);
                g.fill(px - r, py - r, px + r, py + r, mine ? 0xFFF0D68A : 0xFFF0D68A);
            }
            // coût : affiché sur les États revendicables (gros, ou sélectionné)
            if (claimable(s.id()) && s.cost() >= 0 && (cellsArea >= 60 || s.id() == data.selected())) {
                String t = s.cost() + " PP";
                int tw = font.width(t);
                int bx = px - tw / 2 - 3, by = py - 5 + (mark ? 8 : 0);
                g.fill(bx, by, bx + tw + 6, by + 11, 0xF0F0CD64);
                g.fill(bx + 1, by + 1, bx + tw + 5, by + 10, 0xF014161A);
                g.drawString(font, t, bx + 3, by + 2, 0xFFF0D68A, false);
            }
            // nom de l'État : à zoom maximal pour les grands États, ou sélectionné
            else if ((sc <= 1 && cellsArea >= 200) || s.id() == data.selected()) {
                outlined(g, s.name(), px, py + 4, s.id() == data.selected() ? 0xFFFFFFFF : 0xFFE8E2CC,
                        sc <= 1 ? 1.0f : 0.8f);
            }
        }
        // cartels de nation : centre pondéré de leurs États
        for (Map.Entry<Integer, double[]> e : nationsAt.entrySet()) {
            double[] a = e.getValue();
            // Nations need at least 600 px² on screen for a label.
            if (a[2] / cell2 < 600) continue; // aire à l'écran trop petite
            MapDataPayload.NationEntry n = data.nations().get(e.getKey() - 1);
            int nx = (int) (a[0] / a[2]), ny = (int) (a[1] / a[2]);
            outlined(g, n.shortName().toUpperCase(Locale.ROOT), nx, ny - 4, 0xFFFFFFFF, 1.0f);
        }

        // pointeur joueur
        if (minecraft != null && minecraft.player != null) {
            // chunkPosition is already in chunks, so no >> 4 is needed before projecting the
            // player.
            int px = ox + (int) ((minecraft.player.chunkPosition().x - x0) / sc * PX);
            int py = oy + (int) ((minecraft.player.chunkPosition().z - z0) / sc * PX);
            g.fill(px - 3, py - 3, px + 3, py + 3, 0xFF000000);
            g.fill(px - 2, py - 2, px + 2, py + 2, 0xFF6FD0FF);
        }
        g.disableScissor();

        // échelle (1 case = ~2.8 × scale km)
        String scale = "1 case = " + (sc == 1 ? "1 chunk" : sc + " chunks") + " · ~" + Math.round(sc * 2.8) + " km";
        int sw = font.width(scale) + 8;
        // Scale box in the bottom-right corner. It is drawn after the scissor is disabled, so it
        // is never clipped.
        g.fill(mapX + mapW - sw - 2, mapY + mapH - 13, mapX + mapW - 2, mapY + mapH - 2, 0xC0101214);
        g.drawString(font, scale, mapX + mapW - sw + 2, mapY + mapH - 11, 0xFFA9A48C, false);
    }

    /**
     * The pose is translated to the centre and scaled, so the 1-unit outline offsets and the
     * centring also scale. Four dark copies are drawn first, then the coloured text on top.
     */
    private void outlined(GuiGraphics g, String t, int cx, int cy, int color, float scale) {
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        g.pose().scale(scale, scale, 1);
        int x = -font.width(t) / 2;
        for (int[] o : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            g.drawString(font, t, x + o[0], o[1], 0xFF0A0A0C, false);
        }
        g.drawString(font, t, x, 0, color, false);
        g.pose().popPose();
    }

    /**
     * Inserts a space after each character and trims the last one, then centres the result. −4
     * roughly centres it vertically.
     */
    private void spaced(GuiGraphics g, String t, int cx, int cy, int color) {
        StringBuilder sb = new StringBuilder();
        for (char c : t.toCharArray()) sb.append(c).append(' ');
        String s = sb.toString().trim();
        g.drawString(font, s, cx - font.width(s) / 2, cy - 4, color, false);
    }

    // ---------- panneau latéral ----------
    private void renderPanel(GuiGraphics g) {
        int top = top();
        g.fill(0, top, panelW, height, 0xFF0D0F11);
        g.fill(panelW, top, panelW + 2, height, 0xFF5A4C26);
        int x = 8, y = top + 8, w = panelW - 16;
        g.drawString(font, "CARTE DES ÉTATS", x, y, 0xFFF0D68A, false);
        y += 13;

        // The player's own nation entry is at myIndex − 1.
        if (data.myIndex() > 0) {
            MapDataPayload.NationEntry me = data.nations().get(data.myIndex() - 1);
            if (!withTabs()) { // sans onglets, on affiche l'identité de la nation ici
                Flags.draw(g, me.flag(), x, y, 18, 12, me.color());
                y = Theme.wrap(g, font, me.name(), x + 22, y + 2, w - 22, 0xFFE8E2CC, 2) + 3;
            }
            // Historic states are the total minus the foreign ones.
            y = Theme.kv(g, font, "Territoire", data.myStates() + " États (" + (data.myStates() - data.myForeign())
                    + " historiques)", x, y, w, 0xFFE8E2CC);
            y = Theme.kv(g, font, "États étrangers", data.myForeign() + " / " + data.myCap(), x, y, w, 0xFFE8E2CC);
            // Guards against division by a zero cap.
            Theme.bar(g, x, y, w, 5, data.myCap() == 0 ? 0 : (double) data.myForeign() / data.myCap(), 0xFFC9A64A);
            y += 8;
            y = Theme.kv(g, font, "Puissance politique", data.pp() + " (+"
                    + String.format(Locale.ROOT, "%.1f", data.ppRate()) + "/h)", x, y, w, 0xFF7FA6E0);
            if (!data.canEdit()) {
                y = Theme.wrap(g, font, "Lecture seule : chef ou ministre requis.", x, y, w, 0xFFE0A46A, 2);
            }
        } else {
            y = Theme.wrap(g, font, "Vous n'avez pas de nation. Fondez-en une depuis l'écran Nation : "
                    + "votre État-capitale vous sera donné.", x, y, w, 0xFFA9A48C, 4);
        }
        y += 6;

        // ligne des actions & messages, au-dessus des boutons
        boolean hasSel = byId.containsKey(data.selected());
        // Keeps text above the bottom button row at height − 22. The extra 24 px leaves room for
        // the claim or abandon button, under the same selection and nation test init uses.
        int bottomLimit = height - 22 - (hasSel && data.myIndex() > 0 ? 24 : 4);
        String help = data.myIndex() > 0
                ? "Hachures dorées : revendicable · clic : choisir · glisser : déplacer · molette : zoom"
                : "Clic : choisir un État · glisser : déplacer · molette : zoom";
        int helpH = Theme.wrapHeight(font, help, w, 3);
        int msgH = data.message().isEmpty() ? 0 : Theme.wrapHeight(font, data.message(), w, 3) + 4;
        // Help and message are stacked upward from bottomLimit, and the state card must end above
        // them.
        int contentBottom = bottomLimit - helpH - msgH - 4; // fin de la zone de contenu
        if (!data.message().isEmpty()) {
            Theme.wrap(g, font, data.message(), x, bottomLimit - helpH - msgH, w,
                    data.messageIsError() ? 0xFFE07A5A : 0xFFA6C98A, 3);
        }
        Theme.wrap(g, font, help, x, bottomLimit - helpH, w, 0xFF8F8A74, 3);
        MapDataPayload.StateEntry s = byId.get(data.selected());

        if (s == null) {
            Theme.wrap(g, font, "Cliquez sur un État de la carte pour voir sa fiche et le revendiquer.",
                    x, y, w, 0xFFA9A48C, 4);
            // Returns before the scissor is enabled, so the disableScissor at the end is not
            // needed on this path.
            return;
        }
        // fiche de l'État : zone découpée pour ne pas déborder, sur une carte de fond
        g.enableScissor(0, y - 2, panelW, contentBottom);
        // The card is at least 20 px tall even when the free space is smaller, and the scissor
        // clips it.
        Theme.card(g, x - 3, y - 3, w + 6, Math.max(20, contentBottom - y + 1));
        y = Theme.wrap(g, font, s.name(), x + 2, y + 1, w - 4, 0xFFF0D68A, 2) + 2;
        if (!s.originFlag().isEmpty()) {
            Flags.draw(g, s.originFlag(), x + 2, y, 15, 10, s.originColor());
            g.drawString(font, Theme.fit(font, s.origin(), w - 24), x + 21, y + 1, 0xFFE8E2CC, false);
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
        // Rounded to the nearest 10 km². For example, 100 chunks gives 784, then 78.4, 78 and
        // finally 780.
        long km2 = Math.round(s.chunks() * KM2_PER_CHUNK / 10) * 10;
        y = Theme.kv(g, font, "Taille", s.chunks() + " chunks · " + Theme.num0(km2) + " km²", x + 2, y, w - 4, 0xFFE8E2CC);
        y = Theme.kv(g, font, "Terrain", s.terrain(), x + 2, y, w - 4, 0xFFE8E2CC);
        if (!s.resources().isEmpty()) {
            y = Theme.kv(g, font, "Gisements", s.resources(), x + 2, y, w - 4, 0xFFE8E2CC);
        }

        // qualificatifs discrets
        List<String> tags = new ArrayList<>();
        if (s.has(8)) tags.add("Votre capitale");
        else if (s.has(4)) tags.add("Capitale historique");
        if (s.has(1)) tags.add("Côtier");
        if (s.has(2)) tags.add("Montagneux");
        if (data.myIndex() > 0 && s.has(16)) tags.add("Terre historique");
        if (!tags.isEmpty()) {
            y = Theme.wrap(g, font, String.join(" · ", tags), x + 2, y, w - 4, 0xFF8F8A74, 2) + 2;
        }

        if (data.myIndex() > 0) {
            if (s.owner() == 0 && s.cost() >= 0) {
                String cost = s.cost() + " PP" + (s.discount() > 0 ? "  (−" + s.discount() + " % focus)" : "");
                y = Theme.kv(g, font, "Coût", cost, x + 2, y, w - 4, data.pp() >= s.cost() ? 0xFF7FA6E0 : 0xFFE07A5A);
            }
            // Clamps the server code into the enum's range before indexing, so −1 maps to the
            // first constant.
            ClaimResult r = ClaimResult.values()[Math.max(0, Math.min(ClaimResult.values().length - 1, s.code()))];
            String status;
            int col;
            if (s.owner() == data.myIndex()) {
                status = r == ClaimResult.UNCLAIMED ? "Vous pouvez abandonner cet État." : r.message;
                col = r == ClaimResult.UNCLAIMED ? 0xFFA9A48C : 0xFFE0A46A;
            } else if (s.owner() > 0) {
                // For foreign states, the relation text from the nation entry is shown instead of
                // a claim status.
                status = data.nations().get(s.owner() - 1).relation(); // État étranger : lecture relationnelle
                col = 0xFFA9A48C;
            } else {
                status = r == ClaimResult.OK ? "Revendicable maintenant." : r.message;
                col = r == ClaimResult.OK ? 0xFFA6C98A : 0xFFE0A46A;
            }
            Theme.wrap(g, font, status, x + 2, y + 2, w - 4, col, 4);
        }
        g.disableScissor();
    }

    // ---------- interaction ----------
    private int stateAt(double mx, double my) {
        // Uses the undragged layout and returns 0 outside the map. Inside, for example, a cursor
        // 450 px right of mapX is column 150.
        if (mx < mapX || my < mapY || mx >= mapX + mapW || my >= mapY + mapH) return 0;
        int col = (int) ((mx - mapX) / PX);
        int row = (int) ((my - mapY) / PX);
        return data.at(col, row);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so buttons over the panel never start a drag.
        if (super.mouseClicked(mx, my, button)) return true;
        // A left press on the map only starts a possible drag. Whether it becomes a selection is
        // decided on release.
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
        if (dragging && button == 0) {
            dragDX = mx - dragStartX;
            dragDY = my - dragStartY;
            // More than 4 px of Manhattan distance counts as a drag. Once set, it stays set even
            // if the cursor returns to its start.
            if (Math.abs(dragDX) + Math.abs(dragDY) > 4) dragMoved = true;
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (dragging && button == 0) {
            dragging = false;
            if (dragMoved) {
                // The offset is negated because dragging the map right moves the centre left. A 30
                // px drag gives −10 cells, which is −40 chunks at scale 4.
                int cols = (int) Math.round(-dragDX / PX);
                int rows = (int) Math.round(-dragDY / PX);
                request(data.centerX() + cols * data.scale(), data.centerZ() + rows * data.scale(),
                        data.scale(), data.selected(), 0);
            } else {
                // A click with small movement discards the offset and selects the state under the
                // cursor. Sea or the already selected state sends nothing.
                dragDY = dragDX = 0;
                int id = stateAt(mx, my);
                if (id != 0 && id != data.selected()) select(id);
            }
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    private void select(int id) {
        request(data.centerX(), data.centerZ(), data.scale(), id, 0);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (sy == 0 || mx < mapX || my < mapY || mx >= mapX + mapW || my >= mapY + mapH) {
            return super.mouseScrolled(mx, my, sx, sy);
        }
        int i = indexOf(data.scale());
        // Scrolling up moves to a smaller index, meaning fewer chunks per cell. At either end the
        // event is consumed without a request.
        int ni = Math.max(0, Math.min(SCALES.length - 1, i + (sy > 0 ? -1 : 1)));
        if (ni == i) return true;
        int ns = SCALES[ni];
        // zoom centré sur le curseur (les chunks sous le curseur restent sous le curseur si possible)
        int sc = data.scale();
        // Chunk under the cursor, used so that chunk stays at the same offset after zooming. For
        // example, centre 1000, 200 columns, cursor at column 150 and scale 4 give cxm = 1200.
        // Zooming to scale 2 then gives 1200 − 50·2 = 1100.
        double cxm = data.centerX() + ((mx - mapX) / PX - data.w() / 2.0) * sc;
        double czm = data.centerZ() + ((my - mapY) / PX - data.h() / 2.0) * sc;
        int ncx = (int) Math.round(cxm - ((mx - mapX) / PX - data.w() / 2.0) * ns);
        int ncz = (int) Math.round(czm - ((my - mapY) / PX - data.h() / 2.0) * ns);
        request(ncx, ncz, ns, data.selected(), 0);
        return true;
    }

    /**
     * Scales not in SCALES fall back to index 2, which is scale 4.
     */
    private static int indexOf(int scale) {
        for (int i = 0; i < SCALES.length; i++) if (SCALES[i] == scale) return i;
        return 2;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The same key that opens the map also closes it.
        if (PaxTerritoiresClient.OPEN_MAP.matches(key, scan)) {
            onClose();
            return true;
        }
        // A step is a quarter of the view's width in cells, converted to chunks. For example, 200
        // columns at scale 4 gives 200 chunks, and vertical moves use the same step.
        int dx = 0, dz = 0, step = Math.max(1, data.w() / 4) * data.scale();
        if (key == 263 || key == 65) dx = -step; // gauche / A
        if (key == 262 || key == 68) dx = step;  // droite / D
        if (key == 265 || key == 87) dz = -step; // haut / W
        if (key == 264 || key == 83) dz = step;  // bas / S
        if (dx != 0 || dz != 0) {
            request(data.centerX() + dx, data.centerZ() + dz, data.scale(), data.selected(), 0);
            return true;
        }
        if (key == 61 || key == 334) { // + / = : zoom avant
            // Clamped at the closest zoom. Unlike the wheel, a request is still sent when the
            // scale does not change.
            int ni = Math.max(0, indexOf(data.scale()) - 1);
            request(data.centerX(), data.centerZ(), SCALES[ni], data.selected(), 0);
            return true;
        }
        if (key == 45 || key == 333) { // - : zoom arrière
            int ni = Math.min(SCALES.length - 1, indexOf(data.scale()) + 1);
            request(data.centerX(), data.centerZ(), SCALES[ni], data.selected(), 0);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void resize(Minecraft mc, int w, int h) {
        super.resize(mc, w, h);
        // Asks for a view sized to the new window; setData then refits the texture.
        request(data.centerX(), data.centerZ(), data.scale(), data.selected(), 0);
    }

    private void request(int cx, int cz, int scale, int selected, int action) {
        // Every view change goes through here, with the columns and rows that fit the current
        // window. Actions used in this class are 0 for navigation and selection, 1 for claim, 2
        // for abandon, and 3 and 4 for the position and capital buttons.
        PacketDistributor.sendToServer(new MapRequestPayload(cx, cz, scale, cols(), rows(), selected, action));
    }
}
