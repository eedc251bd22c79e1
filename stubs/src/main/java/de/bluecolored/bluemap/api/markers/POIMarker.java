// Stand-in for BlueMap API (not served): a point of interest on the map.
package de.bluecolored.bluemap.api.markers;

/**
 * Unlike BlueMap's POIMarker, this stub has no icon or anchor.
 */
public class POIMarker extends Marker {
    private double maxDistance = 10_000_000;


    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final POIMarker m = new POIMarker();

        public Builder label(String label) { m.label = label; return this; }
        public Builder detail(String detail) { m.detail = detail; return this; }
        public Builder position(double x, double y, double z) { m.x = x; m.y = y; m.z = z; return this; }
        public Builder maxDistance(double d) { m.maxDistance = d; return this; }
        public POIMarker build() { return m; }
    }
}
