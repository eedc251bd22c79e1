/*
 * Draws states, parcels and control points as JourneyMap overlays in the Overworld, and lets a
 * manager trace a new rectangular parcel on the fullscreen map. Payloads that arrive before
 * JourneyMap calls initialize are kept in static fields and drawn once the API is set. Tracing is
 * a small state machine: left-click or drag events fix the first corner and move the preview, then
 * either a second click or a left-button release seen by tick sends the two corners. Each overlay
 * list is emptied and its overlays removed from the map before a redraw, so only the latest
 * payload stays shown.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.anticheat.AntiCheatClient;
import fr.beltavan.territoires.api.WarHooks;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.etats.StateOutlines;
import fr.beltavan.territoires.network.ClaimsPayload;
import fr.beltavan.territoires.network.ParcelsPayload;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.JourneyMapPlugin;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.common.event.ClientEventRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;

import org.lwjgl.glfw.GLFW;

/**
 * Intégration JourneyMap : dessine les États, les parcelles et les points de contrôle
 * sur la carte, et gère le tracé des parcelles sur la grande carte.
 */
@JourneyMapPlugin(apiVersion = "2.0.0")
public class JourneyMapHook implements IClientPlugin {

    /**
     * Null until initialize runs; draw, drawPoints and drawParcels return early while it is null.
     */
    private static IClientAPI api;
    /**
     * Set by every call to draw, even once the API exists, so it always holds the latest claims
     * payload.
     */
    private static ClaimsPayload pending; // reçu avant l'initialisation de l'API

    /**
     * State overlays currently on the map, removed and cleared at the start of each successful
     * draw.
     */
    private static final java.util.List<PolygonOverlay> stateOverlays =
            new java.util.ArrayList<>();
    /**
     * Parcel overlays plus the first-corner marker, replaced as a whole by drawParcels.
     */
    private static final java.util.List<PolygonOverlay> parcelOverlays =
            new java.util.ArrayList<>();

    // Bloc sous le curseur, tenu à jour par FULLSCREEN_MAP_MOVE_EVENT.
    private static BlockPos hover;

    // Tracé d'une parcelle, en cliquant-glissant sur la grande carte.
    private static boolean drawing;
    /**
     * True once the mouse has moved at least 6 pixels from the press; only then does tick finish
     * the parcel on button release.
     */
    private static boolean dragged;
    private static int[] dragA; // premier coin, en blocs
    private static int[] dragB; // dernier coin connu (clic ou glissé), en blocs
    /**
     * Screen coordinates of the press, used only for the 6-pixel drag threshold.
     */
    private static double pressX, pressY;
    /**
     * At most one preview exists; preview removes the previous one before building the next.
     */
    private static PolygonOverlay previewOverlay;

    @Override
    public String getModId() {
        // The same id is used as the event subscriber name and as the owner of every overlay
        // created here.
        return "paxterritoires";
    }

    @Override
    public void initialize(IClientAPI clientApi) {
        // The API is stored before the replays below, because each draw method returns early while
        // it is null.
        JourneyMapHook.api = clientApi;
        if (pending != null) {
            draw(pending);
        }
        if (pendingPoints != null) {
            drawPoints(pendingPoints);
        }
        // Parcels are redrawn from ParcelClient's current data rather than from a stored payload.
        if (ParcelClient.data != null) {
            drawParcels(ParcelClient.data);
        }
        // Tout le reste dans un bloc isolé : un échec subscribe / une classe API absente
        // ne doit JAMAIS faire tomber l'initialisation (dont ce qui est juste ci-dessus).
        try {
            // Suit le bloc sous le curseur et met à jour l'aperçu du tracé.
            ClientEventRegistry.FULLSCREEN_MAP_MOVE_EVENT.subscribe("paxterritoires", e -> {
                // When the event carries no info, hover keeps the last known block.
                if (e.getInfo() != null) {
                    hover = e.getInfo().getBlockPos();
                }
                // In click-then-click mode the preview follows the cursor; in drag mode the drag
                // handler updates it instead.
                if (drawing && dragA != null && !dragged && hover != null) {
                    preview(hover.getX(), hover.getZ());
                }
            });

            // Masque les entités du radar quand l'anti-triche le demande.
            ClientEventRegistry.ENTITY_RADAR_UPDATE_EVENT.subscribe(
                    "paxterritoires", ev -> {
                        // With the option off the radar entity is left untouched.
                        if (!AntiCheatClient.hideJourneyMapEntities()) {
                            return;
                        }
                        if (ev.getWrappedEntity() != null) {
                            // The entity is disabled and, when possible, the event is also
                            // cancelled.
                            ev.getWrappedEntity().setDisable(true);
                        }
                        if (ev.isCancellable()) {
                            ev.cancel();
                        }
                    });

            // Tracé des parcelles par cliquer-glisser.
            ClientEventRegistry.FULLSCREEN_MAP_CLICK_EVENT.subscribe(
                    "paxterritoires", JourneyMapHook::click);
            ClientEventRegistry.FULLSCREEN_MAP_DRAG_EVENT.subscribe(
                    "paxterritoires", JourneyMapHook::drag);

            // Menu clic-droit : la parcelle sous le curseur… ou d'en créer une.
            ClientEventRegistry.FULLSCREEN_POPUP_MENU_EVENT.subscribe(
                    "paxterritoires", JourneyMapHook::popup);
        } catch (Throwable t) {
            // The overlays replayed above are already shown; only the tracing and menu handlers
            // are lost.
            PaxTerritoires.LOGGER.warn("JourneyMap : menu des parcelles indisponible", t);
        }
    }

    /**
     * Menu du clic droit : la parcelle sous le curseur ({@link #hover}) et, pour un
     * gestionnaire, le tracé d'une nouvelle parcelle.
     */
    private static void popup(journeymap.api.v2.client.event.PopupMenuEvent.FullscreenPopupMenuEvent e) {
        var menu = e.getPopupMenu();

        // The parcel is looked up at the hovered block when the menu opens; the item's action
        // looks again at the clicked position and falls back to this one.
        ParcelsPayload.Entry here = hover == null ? null
                : ParcelClient.at(hover.getX(), hover.getZ());
        if (here != null) {
            menu.addMenuItem(L.tr(L.f("Parcelle « %s »…", L.tr(here.name()))), pos -> {
                ParcelsPayload.Entry p = ParcelClient.at(pos.getX(), pos.getZ());
                if (p == null) {
                    p = here;
                }
                Minecraft mc = Minecraft.getInstance();
                mc.setScreen(new ParcelScreen(mc.screen, p.id()));
            });
        }

        // Non-managers only ever see the item for the parcel under the cursor.
        if (!ParcelClient.manager()) {
            return;
        }
        // While tracing, cancelling is the only drawing option offered.
        if (drawing) {
            menu.addMenuItem(L.tr("Annuler le tracé de la parcelle"), pos -> stopDrawing(true));
            return;
        }
        menu.addMenuItem(L.tr("Tracer une nouvelle parcelle"), pos -> startDrawing());
        // A pending first corner can be dropped; redrawing the parcels removes its marker from the
        // map.
        if (ParcelClient.corner != null) {
            menu.addMenuItem(L.tr("Annuler la parcelle en cours"), pos -> {
                ParcelClient.corner = null;
                if (ParcelClient.data != null) {
                    drawParcels(ParcelClient.data);
                }
            });
        }
    }

    /**
     * The second argument true shows the message above the hotbar instead of in chat.
     */
    private static void say(String text) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) {
            p.displayClientMessage(net.minecraft.network.chat.Component.literal(text), true);
        }
    }

    /**
     * Resets every tracing field so a previous unfinished trace cannot leak its corners into the
     * new one.
     */
    static void startDrawing() {
        drawing = true;
        dragged = false;
        dragB = null;
        dragA = null;
        ParcelClient.corner = null;
        say(L.tr("Tracé de parcelle : cliquez-glissez d'un coin à l'autre (ou cliquez un coin, puis l'autre). Clic droit pour annuler."));
    }

    /**
     * The flag only chooses whether a message is shown; the state reset and preview removal happen
     * in every case.
     */
    private static void stopDrawing(boolean cancelled) {
        dragged = false;
        drawing = false;
        dragB = null;
        dragA = null;
        if (api != null && previewOverlay != null) api.remove(previewOverlay);
        previewOverlay = null;
        if (cancelled) {
            say(L.tr("Tracé de parcelle annulé."));
        }
    }

    /**
     * Only the left button (0) in the PRE stage is handled, and the event is cancelled so
     * JourneyMap does not treat the click itself.
     */
    static void click(journeymap.api.v2.client.event.FullscreenMapEvent.ClickEvent e) {
        if (!drawing || e.getButton() != 0
                || e.getStage() != journeymap.api.v2.client.event.FullscreenMapEvent.Stage.PRE) {
            return;
        }
        BlockPos pos = e.getLocation();
        if (pos == null) {
            return;
        }
        e.cancel();
        // Click-then-click mode: the first click fixes corner A, the next one finishes with the
        // clicked block as corner B.
        if (dragA == null) {
            // Premier coin : on le fixe et on affiche l'aperçu.
            dragA = new int[]{pos.getX(), pos.getZ()};
            dragged = false;
            pressX = e.getMouseX();
            pressY = e.getMouseY();
            preview(pos.getX(), pos.getZ());
        } else {
            // Deuxième clic : second coin, la parcelle est soumise.
            finish(pos.getX(), pos.getZ());
        }
    }

    static void drag(journeymap.api.v2.client.event.FullscreenMapEvent.MouseDraggedEvent e) {
        if (!drawing || e.getButton() != 0
                || e.getStage() != journeymap.api.v2.client.event.FullscreenMapEvent.Stage.PRE) {
            return;
        }
        BlockPos pos = e.getLocation();
        if (pos == null) {
            return;
        }
        e.cancel();
        // Le premier coin n'est fixé qu'une fois, au début du glissé.
        if (dragA == null) {
            dragA = new int[]{pos.getX(), pos.getZ()};
            pressX = e.getMouseX();
            pressY = e.getMouseY();
        }
        // Le glissé ne compte qu'au-delà de 6 pixels depuis l'appui.
        if (Math.abs(e.getMouseX() - pressX) + Math.abs(e.getMouseY() - pressY) < 6) {
            return;
        }
        dragged = true;
        preview(pos.getX(), pos.getZ());
    }

    static void tick(Minecraft mc) {
        if (!drawing) {
            return;
        }
        // Le tracé s'arrête dès qu'on quitte l'écran de JourneyMap.
        if (mc.screen == null || !mc.screen.getClass().getName().startsWith("journeymap")) {
            stopDrawing(false);
            return;
        }
        // Fin du glissé : une fois le bouton gauche relâché, le second coin est le
        // dernier point de l'aperçu.
        if (dragged && dragA != null && dragB != null) {
            long win = mc.getWindow().getWindow();
            if (GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_LEFT) != GLFW.GLFW_PRESS) {
                finish(dragB[0], dragB[1]);
            }
        }
    }

    /**
     * Corner A is read before stopDrawing clears it; without it nothing is sent.
     */
    private static void finish(int x, int z) {
        int[] start = dragA;
        stopDrawing(false);
        if (start == null) {
            return;
        }
        // Coins séparés par des barres : x1|z1|x2|z2.
        ParcelClient.send("parcel_create", start[0] + "|" + start[1] + "|" + x + "|" + z);
    }

    private static void preview(int x, int z) {
        if (dragA == null || api == null) {
            return;
        }
        // Rien à faire si le second coin n'a pas bougé.
        if (dragB != null && dragB[0] == x && dragB[1] == z && previewOverlay != null) {
            return;
        }
        dragB = new int[]{x, z};
        // Width and height are inclusive block counts: A=(10,20) with (5,22) gives x 5..10 and z
        // 20..22, so 6 × 3 blocks.
        int x1 = Math.min(dragA[0], x), x2 = Math.max(dragA[0], x);
        int z1 = Math.min(dragA[1], z), z2 = Math.max(dragA[1], z);
        int w = x2 - x1 + 1, h = z2 - z1 + 1;
        // A maximum of 0, also used when no parcel data is loaded, means no size limit.
        int max = ParcelClient.data == null ? 0 : ParcelClient.data.maxSide();
        boolean tooBig = max > 0 && (w > max || h > max);
        int col = tooBig ? 0xE04040 : 0x40E0F0;
        if (previewOverlay != null) {
            api.remove(previewOverlay);
        }
        ShapeProperties sp = new ShapeProperties()
                .setStrokeColor(col).setStrokeOpacity(1f).setStrokeWidth(2.5f)
                .setFillColor(col).setFillOpacity(0.30f);
        previewOverlay = new PolygonOverlay("paxterritoires", Level.OVERWORLD, sp,
                poly(new int[]{x1, z1, x2 + 1, z1, x2 + 1, z2 + 1, x1, z2 + 1}));
        previewOverlay.setTitle(L.f("Nouvelle parcelle : %s × %s blocs", w, h));
        previewOverlay.setDisplayOrder(20);
        previewOverlay.setMinZoom(0);
        previewOverlay.setOverlayGroupName("Pax Imperia : parcelles");
        // A failed show is ignored; previewOverlay still refers to the new overlay, so the next
        // preview or stopDrawing tries to remove it.
        try {
            api.show(previewOverlay);
        } catch (Exception ignored) {
        }
        // Sent on every corner change, so the action bar tracks the size while moving.
        say(tooBig
                ? L.f("Parcelle : %s × %s blocs — trop grande (%s blocs de côté au plus)",
                        w, h, max)
                : L.f("Parcelle : %s × %s blocs", w, h));
    }

    /**
     * Dessine les parcelles sur la carte, et le premier coin d'une parcelle en cours.
     */
    public static void drawParcels(ParcelsPayload p) {
        // The API is read once into a local for the whole redraw.
        IClientAPI clientApi = api;
        if (clientApi == null) {
            return;
        }
        for (PolygonOverlay o : parcelOverlays) {
            clientApi.remove(o);
        }
        parcelOverlays.clear();
        String me = ParcelClient.me();
        for (ParcelsPayload.Entry e : p.parcels()) {
            boolean mine = e.owner().equals(me);
            // Colour priority: the player's own parcel, then for sale, then unowned (empty owner),
            // then the parcel's own colour with alpha bits dropped.
            int col = mine ? 0x5ED65E
                    : e.forSale() ? 0xF0C040
                            : e.owner().isEmpty() ? 0xD0D0D0 : (e.color() & 0xFFFFFF);
            ShapeProperties sp = new ShapeProperties()
                    .setStrokeColor(col).setStrokeOpacity(1f)
                    .setStrokeWidth(mine ? 2.0f : 1.5f)
                    .setFillColor(col).setFillOpacity(mine || e.forSale() ? 0.25f : 0.12f);
            PolygonOverlay o = new PolygonOverlay("paxterritoires", Level.OVERWORLD, sp,
                    poly(new int[]{e.x1(), e.z1(), e.x2() + 1, e.z1(),
                        e.x2() + 1, e.z2() + 1, e.x1(), e.z2() + 1}));
            o.setOverlayGroupName("Pax Imperia : parcelles");
            o.setDisplayOrder(10);
            String status = mine ? L.tr("à vous")
                    : e.forSale() ? L.f("à vendre : %s pax", e.price())
                            : e.owner().isEmpty() ? L.tr("à la nation") : e.ownerName();
            o.setTitle(L.tr(L.f("Parcelle « %s » · %s · clic droit pour la gérer",
                    e.name(), status)));
            o.setLabel(L.tr(e.name()));
            o.setMinZoom(0);
            try {
                clientApi.show(o);
                // Only overlays that were shown are kept, so the next redraw removes only what is
                // on the map.
                parcelOverlays.add(o);
            } catch (Exception ignored) {
            }
        }
        // Le premier coin d'une nouvelle parcelle, en attendant le second.
        int[] c = ParcelClient.corner;
        if (c != null) {
            ShapeProperties sp = new ShapeProperties()
                    .setStrokeColor(0x40E0F0).setStrokeOpacity(1f).setStrokeWidth(3f)
                    .setFillColor(0x40E0F0).setFillOpacity(0.6f);
            PolygonOverlay o = new PolygonOverlay("paxterritoires", Level.OVERWORLD, sp,
                    poly(new int[]{c[0] - 1, c[1] - 1, c[0] + 2, c[1] - 1,
                        c[0] + 2, c[1] + 2, c[0] - 1, c[1] + 2}));
            o.setTitle(L.tr("Premier coin de la nouvelle parcelle"));
            try {
                clientApi.show(o);
                parcelOverlays.add(o);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads the array as x, z pairs at a fixed height of 70; a trailing unpaired value is ignored.
     */
    static MapPolygon poly(int[] pts) {
        java.util.List<BlockPos> v = new java.util.ArrayList<>(pts.length / 2);
        for (int i = 0; i + 1 < pts.length; i += 2) {
            v.add(new BlockPos(pts[i], 70, pts[i + 1]));
        }
        return new MapPolygon(v);
    }

    // ---- Points de contrôle (guerre) -------------------------------------

    private static final java.util.List<PolygonOverlay> pointOverlays =
            new java.util.ArrayList<>();
    /**
     * Latest control points, kept so initialize can draw them if they arrive before the API.
     */
    private static java.util.List<WarHooks.ControlPoint> pendingPoints;

    public static void drawPoints(java.util.List<WarHooks.ControlPoint> pts) {
        pendingPoints = pts;
        IClientAPI clientApi = api;
        if (clientApi == null) {
            return;
        }
        for (PolygonOverlay o : pointOverlays) {
            clientApi.remove(o);
        }
        pointOverlays.clear();
        for (WarHooks.ControlPoint p : pts) {
            // Un carré autour du point de contrôle.
            int r = 8;
            ShapeProperties sp = new ShapeProperties()
                    .setStrokeColor(0xE03030).setStrokeOpacity(1f).setStrokeWidth(3f)
                    .setFillColor(0xFFFFFF).setFillOpacity(0.6f);
            PolygonOverlay o = new PolygonOverlay("paxterritoires", Level.OVERWORLD, sp,
                    poly(new int[]{p.x() - r, p.z() - r, p.x() + r, p.z() - r,
                        p.x() + r, p.z() + r, p.x() - r, p.z() + r}));
            o.setOverlayGroupName("Pax Imperia");
            // Shows "?" when the state grid is not loaded or the point's state id is unknown.
            String nom = Etats.estCharge() && Etats.get().parId(p.state()) != null
                    ? Etats.get().parId(p.state()).nom() : "?";
            o.setTitle(L.tr("Point de contrôle") + " — " + nom + " (" + p.x() + " " + p.z() + ")");
            o.setLabel("⚑ " + nom);
            try {
                clientApi.show(o);
                pointOverlays.add(o);
            } catch (Exception ignored) {
            }
        }
    }

    public static void draw(ClaimsPayload p) {
        // Stored first so initialize can draw it later if the API is still missing.
        pending = p;
        IClientAPI clientApi = api;
        if (clientApi == null) {
            return; // dessiné plus tard, à l'initialisation
        }
        try {
            // The state grid is loaded from the config folder on first use; if that fails, the old
            // state overlays stay on the map.
            if (!Etats.estCharge()) {
                Etats.charger(FMLPaths.CONFIGDIR.get());
            }
        } catch (Exception ex) {
            PaxTerritoires.LOGGER.warn("JourneyMap : grille des États illisible", ex);
            return;
        }
        // On efface l'ancienne carte avant de redessiner.
        for (PolygonOverlay o : stateOverlays) {
            clientApi.remove(o);
        }
        stateOverlays.clear();

        Etats etats = Etats.get();
        for (ClaimsPayload.Entry c : p.claims()) {
            Etat e = etats.parId(c.state());
            // Claims for a state id missing from the grid are skipped.
            if (e == null) {
                continue;
            }
            int col = c.color() & 0xFFFFFF;
            // A state can produce several pieces; each becomes its own overlay, with its holes cut
            // out.
            for (StateOutlines.Piece piece : StateOutlines.of(etats, e.id())) {
                ShapeProperties sp = new ShapeProperties()
                        .setStrokeColor(col).setStrokeOpacity(0.9f)
                        .setStrokeWidth(c.capital() ? 3f : 2f)
                        .setFillColor(col).setFillOpacity(0.22f);
                java.util.List<MapPolygon> holes = new java.util.ArrayList<>();
                for (int[] h : piece.holes()) {
                    holes.add(poly(h));
                }
                // Contour extérieur du morceau, avec ses trous.
                PolygonOverlay o = new PolygonOverlay("paxterritoires", Level.OVERWORLD,
                        sp, poly(piece.outer()), holes);
                o.setOverlayGroupName("Pax Imperia");
                o.setTitle(e.nom() + " — " + c.nation());
                o.setLabel(e.nom());
                try {
                    clientApi.show(o);
                    stateOverlays.add(o);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
