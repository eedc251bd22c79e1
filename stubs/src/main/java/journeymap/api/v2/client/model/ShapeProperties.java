// Stand-in for JourneyMap API (not served): stroke and fill of a drawn shape.
package journeymap.api.v2.client.model;

public class ShapeProperties {
    private int strokeColor, fillColor;
    private float strokeOpacity = 1f, strokeWidth = 2f, fillOpacity = 0.5f;

    public ShapeProperties setStrokeColor(int c) { strokeColor = c; return this; }
    public ShapeProperties setStrokeOpacity(float o) { strokeOpacity = o; return this; }
    public ShapeProperties setStrokeWidth(float w) { strokeWidth = w; return this; }
    public ShapeProperties setFillColor(int c) { fillColor = c; return this; }
    public ShapeProperties setFillOpacity(float o) { fillOpacity = o; return this; }

}
