package hk.com.tellavex.bluepinframework.utility;

/**
 * A point on the map, in the profile's units.
 */
public class Point {
    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
