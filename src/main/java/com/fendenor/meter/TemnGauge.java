package com.fendenor.meter;

/**
 * A {@link TemnGauge} is a gauge, and refer to random value using long like memory used or number of items in a queue.
 * A {@link TemnGauge} has only one default value: the current value.
 */
public interface TemnGauge extends TemnMetric {

    /**
     * value the given value.
     */
    public long value(long v);

    /**
     * Get the current gauge value.
     */
    public long getValue();

}
