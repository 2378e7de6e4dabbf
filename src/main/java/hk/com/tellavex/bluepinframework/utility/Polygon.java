package hk.com.tellavex.bluepinframework.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed shape on the map. An inbound polygon is the area a position may be in; any other
 * polygon is an obstacle.
 */
public class Polygon {
    private final List<Point> points;
    private final boolean inbound;
    private final List<Point[]> sides = new ArrayList<>();

    public Polygon(List<Point> points, boolean inbound) {
        this.points = points;
        this.inbound = inbound;
        if (points.size() >= 3) {
            for (int i = 0; i < points.size(); i++) {
                sides.add(new Point[]{points.get(i), points.get((i + 1) % points.size())});
            }
        }
    }

    public List<Point> getPoints() {
        return points;
    }

    public List<Point[]> getSides() {
        return sides;
    }

    public boolean isInbound() {
        return inbound;
    }

    /**
     * Ray casting: a horizontal ray from the point crosses the sides an odd number of times.
     */
    public boolean contains(Point pt) {
        boolean inside = false;
        for (Point[] side : sides) {
            Point a = side[0];
            Point b = side[1];
            if ((a.y > pt.y) != (b.y > pt.y)
                    && pt.x < (b.x - a.x) * (pt.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * True when the segment from..to crosses a side.
     */
    public boolean hasIntersection(Point from, Point to) {
        for (Point[] side : sides) {
            double fromTurn = cross(side[0], side[1], from);
            double toTurn = cross(side[0], side[1], to);
            double sideStartTurn = cross(from, to, side[0]);
            double sideEndTurn = cross(from, to, side[1]);
            if (((fromTurn > 0 && toTurn < 0) || (fromTurn < 0 && toTurn > 0)) && ((sideStartTurn > 0 && sideEndTurn < 0) || (sideStartTurn < 0 && sideEndTurn > 0))) {
                return true;
            }
        }
        return false;
    }

    private static double cross(Point o, Point a, Point b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }
}
