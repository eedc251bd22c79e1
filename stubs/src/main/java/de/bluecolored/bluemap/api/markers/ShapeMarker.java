// Stand-in for BlueMap API (not served): a flat polygon (with holes) at a height, outlined and filled.
package de.bluecolored.bluemap.api.markers;

import java.util.List;
import com.flowpowered.math.vector.Vector2d;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

public class ShapeMarker extends Marker {
    private Shape shape;
    private List<Shape> holes = List.of();
    /**
     * Both colours stay null unless set in this stub, whereas BlueMap's ShapeMarker starts with a
     * red line and a translucent red fill.
     */
    private Color lineColor, fillColor;
    private int lineWidth = 2;
    private boolean depthTest = true;

    public Shape getShape() { return shape; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final ShapeMarker m = new ShapeMarker();

        public Builder label(String label) { m.label = label; return this; }
        public Builder detail(String detail) { m.detail = detail; return this; }
        public Builder shape(Shape shape, float y) { m.shape = shape; m.y = y; return this; }
        public Builder holes(Shape... holes) { m.holes = List.of(holes); return this; }
        public Builder lineColor(Color c) { m.lineColor = c; return this; }
        public Builder fillColor(Color c) { m.fillColor = c; return this; }
        public Builder lineWidth(int w) { m.lineWidth = w; return this; }
        public Builder depthTestEnabled(boolean on) { m.depthTest = on; return this; }

        /** Puts the marker's position at the centre of its shape. */
        public Builder centerPosition() {
            Vector2d c = m.shape.getCenter();
            m.x = c.getX();
            m.z = c.getY();
            return this;
        }

        public ShapeMarker build() { return m; }
    }
}
