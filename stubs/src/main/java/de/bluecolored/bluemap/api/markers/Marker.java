// Stand-in for BlueMap API (not served): a marker of a marker set, with its label and position.
package de.bluecolored.bluemap.api.markers;

public abstract class Marker {
    protected String label = "", detail = "";
    protected double x, y, z;

    public String getLabel() { return label; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
