// Stand-in for BlueMap API (not served): one rendered map of a world, with its marker sets by id.
package de.bluecolored.bluemap.api;

import java.util.Map;
import de.bluecolored.bluemap.api.markers.MarkerSet;

public interface BlueMapMap {
    String getId();

    BlueMapWorld getWorld();

    Map<String, MarkerSet> getMarkerSets();
}
