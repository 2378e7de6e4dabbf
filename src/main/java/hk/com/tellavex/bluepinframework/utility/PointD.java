package hk.com.tellavex.bluepinframework.utility;

/**
 * A calculated position.
 */
public class PointD {
    private final double x;
    private final double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * From a column solution [X], [Y], [...], such as the least-squares solve of CPCalculator.
     */
    public PointD(double[][] a) {
        this(a[0][0], a[1][0]);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
