package hk.com.tellavex.bluepinframework.core;

/**
 * Called once per positioning cycle; after the first cycle, calls arrive on background threads.
 */
public interface BluepinDelegate {
    /**
     * Delegate for call back
     *
     * @param result: Positioning result
     */
    void calculateResult(BluepinResult result);
}
