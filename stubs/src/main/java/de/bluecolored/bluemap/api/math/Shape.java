// Stand-in for BlueMap API (not served): a 2D polygon on the map (x, z).
package de.bluecolored.bluemap.api.math;

import java.util.Collection;
import java.util.List;
import com.flowpowered.math.vector.Vector2d;

public class Shape {
    private final List<Vector2d> points;

    public Shape(Collection<Vector2d> points) { this.points = List.copyOf(points); }

    public List<Vector2d> getPoints() { return points; }

    public Vector2d getCenter() {
        double x = 0, y = 0;
        for (Vector2d p : points) { x += p.getX(); y += p.getY(); }
        int n = Math.max(1, points.size());
        return new Vector2d(x / n, y / n);
    }
}
