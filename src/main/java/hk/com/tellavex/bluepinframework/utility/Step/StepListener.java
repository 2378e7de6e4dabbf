/*
 * Declares one callback, step, which receives a time value in nanoseconds.
 */
package hk.com.tellavex.bluepinframework.utility.Step;

public interface StepListener {
    void step (long timeNs);
}
