// Stand-in for BlueMap API (not served): a toggleable layer of markers, by id.
package de.bluecolored.bluemap.api.markers;

import java.util.LinkedHashMap;
import java.util.Map;

public class MarkerSet {
    private String label = "";
    private boolean toggleable = true, defaultHidden;
    /**
     * Insertion-ordered and unsynchronized in this stub, unlike BlueMap's MarkerSet, which keeps
     * its markers in a concurrent map.
     */
    private final Map<String, Marker> markers = new LinkedHashMap<>();

    public String getLabel() { return label; }
    public boolean isDefaultHidden() { return defaultHidden; }
    public Map<String, Marker> getMarkers() { return markers; }

    public void put(String id, Marker marker) { markers.put(id, marker); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final MarkerSet s = new MarkerSet();

        public Builder label(String label) { s.label = label; return this; }
        public Builder toggleable(boolean t) { s.toggleable = t; return this; }
        public Builder defaultHidden(boolean h) { s.defaultHidden = h; return this; }
        public MarkerSet build() { return s; }
    }
}
