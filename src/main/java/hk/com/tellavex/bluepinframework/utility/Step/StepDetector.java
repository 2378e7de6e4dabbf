package hk.com.tellavex.bluepinframework.utility.Step;

/**
 * Counts steps from accelerometer readings: a step is the acceleration's magnitude rising above
 * its running mean by a threshold, at most one per minimum interval.
 */
public class StepDetector {
    private static final float STEP_THRESHOLD = 1.5f;
    private static final long MIN_STEP_INTERVAL_NS = 250000000L;
    private static final float MEAN_WEIGHT = 0.1f;

    private StepListener listener;
    private float mean = Float.NaN;
    private boolean above = false;
    private long lastStepTimeNs = 0;

    public void registerListener(StepListener listener) {
        this.listener = listener;
    }

    public void updateAccel(long timeNs, float x, float y, float z) {
        float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
        if (Float.isNaN(mean)) {
            mean = magnitude;
            return;
        }
        boolean nowAbove = magnitude - mean > STEP_THRESHOLD;
        if (nowAbove && !above && timeNs - lastStepTimeNs > MIN_STEP_INTERVAL_NS) {
            lastStepTimeNs = timeNs;
            if (listener != null) {
                listener.step(timeNs);
            }
        }
        above = nowAbove;
        mean += MEAN_WEIGHT * (magnitude - mean);
    }
}
