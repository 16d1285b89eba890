package com.fendenor.meter;

/**
 * A {@link TemnTimer} is a meter to measure timer for a flow.
 * A {@link TemnTimer} has only one default value: the measured elapsed time.
 * It has a status to start, restart or stop.
 */
public interface  TemnTimer extends TemnMetric {
    /**
     * Start a timing.
     */
    public void start();

    /**
     * Restart a timing.
     * @return elapsed time until the restart call
     */
    public long restart();

    /**
     * Stop a timing if started or restarted.
     * @return elapsed time until the stop call
     */
    public long stop();
}
