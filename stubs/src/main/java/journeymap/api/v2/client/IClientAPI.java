// Stand-in for JourneyMap API (not served): what a plugin shows on the maps.
package journeymap.api.v2.client;

import journeymap.api.v2.client.display.PolygonOverlay;

public interface IClientAPI {
    void show(PolygonOverlay overlay) throws Exception;

    void remove(PolygonOverlay overlay);
}
