// Stand-in for JourneyMap API (not served): a polygon (with holes) drawn over a dimension's map.
package journeymap.api.v2.client.display;

import java.util.List;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Unlike JourneyMap's PolygonOverlay, this stub has no maximum zoom and no getters for shape
 * properties, holes, group name, display order or minimum zoom.
 */
public class PolygonOverlay {
    private final String modId;
    private final ResourceKey<Level> dimension;
    private final ShapeProperties shapeProperties;
    private final MapPolygon outerArea;
    private final List<MapPolygon> holes;
    private String title, label, overlayGroupName;
    private int displayOrder, minZoom;

    public PolygonOverlay(String modId, ResourceKey<Level> dimension, ShapeProperties shapeProperties, MapPolygon outerArea) {
        this(modId, dimension, shapeProperties, outerArea, List.of());
    }

    public PolygonOverlay(String modId, ResourceKey<Level> dimension, ShapeProperties shapeProperties, MapPolygon outerArea,
                          List<MapPolygon> holes) {
        this.modId = modId;
        this.dimension = dimension;
        this.shapeProperties = shapeProperties;
        this.outerArea = outerArea;
        this.holes = List.copyOf(holes);
    }

    public String getModId() { return modId; }
    public ResourceKey<Level> getDimension() { return dimension; }
    public MapPolygon getOuterArea() { return outerArea; }
    public String getTitle() { return title; }
    public String getLabel() { return label; }

    public PolygonOverlay setTitle(String t) { title = t; return this; }
    public PolygonOverlay setLabel(String l) { label = l; return this; }
    public PolygonOverlay setOverlayGroupName(String g) { overlayGroupName = g; return this; }
    public PolygonOverlay setDisplayOrder(int o) { displayOrder = o; return this; }
    public PolygonOverlay setMinZoom(int z) { minZoom = z; return this; }
}
