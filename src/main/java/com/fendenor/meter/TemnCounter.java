package com.fendenor.meter;

/**
 * A {@link TemnCounter} is a meter, and refer to the number of occurrences of a certain activity.
 * A {@link TemnCounter} has only one default value: the number of occurrences.
 */
public interface TemnCounter extends TemnMetric {

    /**
     * Increase a counter with a given delta.
     * @param delta amount to add to the counter
     */
    public long inc(long delta);

    /**
     * Increase a counter by one unit.
     * @see #inc(long)
     */
    public long inc();
}
