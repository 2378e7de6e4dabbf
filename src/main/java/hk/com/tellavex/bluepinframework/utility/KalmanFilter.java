/*
 * Smooths RSSI readings with a scalar Kalman filter, keeping a separate estimate and covariance
 * per key in one shared static map.
 */
package hk.com.tellavex.bluepinframework.utility;

import java.util.HashMap;
import java.util.Map;

/**
 * One-dimensional Kalman filter of RSSI readings, one state per key.
 */
public class KalmanFilter {
    private static final double PROCESS_NOISE = 0.008;
    private static final double MEASUREMENT_NOISE = 4.0;

    /** Per key: the estimate and its error covariance. */
    private static final Map<String, double[]> states = new HashMap<>();

    public static synchronized void clearAll() {
        states.clear();
    }

    public static synchronized double filter(double rssi, String key) {
        double[] state = states.get(key);
        if (state == null) {
            states.put(key, new double[]{rssi, 1.0});
            return rssi;
        }
        // A key's first reading is returned as is. Example: estimate -70, covariance 1.0, reading
        // -60 gives covariance 1.008, gain 0.201, estimate -67.99, new covariance 0.805.
        double covariance = state[1] + PROCESS_NOISE;
        double gain = covariance / (covariance + MEASUREMENT_NOISE);
        state[0] = state[0] + gain * (rssi - state[0]);
        state[1] = (1 - gain) * covariance;
        return state[0];
    }
}
