// Stand-in for BlueMap API (not served): a world that BlueMap renders.
package de.bluecolored.bluemap.api;

public interface BlueMapWorld {
    String getId();
}
