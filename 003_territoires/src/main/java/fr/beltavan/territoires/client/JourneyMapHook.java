package fr.beltavan.territoires.client;

import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.etats.StateOutlines;
import fr.beltavan.territoires.network.ClaimsPayload;

import java.util.ArrayList;
import java.util.List;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.JourneyMapPlugin;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;

/** Intégration JourneyMap (API client v2) : affiche les États revendiqués sous forme de polygones
 *  dans l'overworld. Les revendications reçues avant l'initialisation du plugin sont tracées dès
 *  que l'API est disponible. */
@JourneyMapPlugin(apiVersion = "2.0.0")
public class JourneyMapHook implements IClientPlugin {

    private static IClientAPI api;
    /**
     * Holds the latest payload only, so initialize can draw claims that arrived before the API was
     * ready.
     */
    private static ClaimsPayload pending;

    public String getModId() {
        return "paxterritoires";
    }

    @Override
    public void initialize(IClientAPI clientApi) {
        api = clientApi;
        if (pending != null) draw(pending);
    }

    /** Contour d'une pièce en coordonnées de monde (y factice : la carte 2D s'y projette). */
    static MapPolygon poly(int[] pts) {
        List<BlockPos> ring = new ArrayList<>(pts.length / 2);
        // Points are read as (x, z) pairs. A trailing odd value is ignored, so {10, 20, 30} gives
        // one point.
        for (int j = 0; j + 1 < pts.length; j += 2) ring.add(new BlockPos(pts[j], 70, pts[j + 1]));
        return new MapPolygon(ring);
    }

    /** (Re)construit les polygones des États revendiqués : un polygone par pièce (contour extérieur,
     *  puis ses trous). Couleur de la nation, nom de l'État en libellé, État et nation en titre. */
    public static void draw(ClaimsPayload payload) {
        // Stored before the API check so that initialize can replay it. Each call replaces the
        // previous payload.
        pending = payload;
        IClientAPI a = api;
        if (a == null) return;
        try {
            if (!Etats.estCharge()) Etats.charger(FMLPaths.CONFIGDIR.get());
        } catch (Exception e) {
            PaxTerritoires.LOGGER.warn("JourneyMap : grille des États illisible", e);
            // Nothing is cleared in this case, so the previous overlays stay on the map. The
            // payload stays pending and is retried on the next draw.
            return;
        }
        // Removes this mod's earlier overlays first, so a redraw replaces them instead of stacking
        // duplicates.
        a.removeAll("paxterritoires");
        Etats etats = Etats.get();
        for (ClaimsPayload.Entry claim : payload.claims()) {
            Etat etat = etats.parId(claim.state());
            // Claims whose state id is not in the grid are skipped.
            if (etat == null) continue;
            // Drops the alpha byte. Opacity comes from the stroke and fill settings instead.
            int rgb = claim.color() & 0xFFFFFF;
            for (StateOutlines.Piece piece : StateOutlines.of(etats, etat.id())) {
                ShapeProperties shape = new ShapeProperties().setStrokeColor(rgb).setStrokeOpacity(0.9f)
                        .setStrokeWidth(claim.capital() ? 3f : 2f).setFillColor(rgb).setFillOpacity(0.22f);
                java.util.List<MapPolygon> holes = new ArrayList<>();
                for (int[] hole : piece.holes()) holes.add(poly(hole));
                PolygonOverlay overlay = new PolygonOverlay("paxterritoires", Level.OVERWORLD, shape, poly(piece.outer()), holes);
                overlay.setOverlayGroupName("Pax Imperia");
                overlay.setTitle(etat.nom() + " — " + claim.nation());
                overlay.setLabel(etat.nom());
                try {
                    a.show(overlay);
                } catch (Exception ignored) {
                    // pièce refusée : on la saute sans interrompre le tracé des autres
                }
            }
        }
    }
}
