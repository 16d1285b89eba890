package com.fendenor.meter;

/**
 * A {@link TemnDoubleGauge} is a gauge, and refer to random value using double like memory used or load average.
 * A {@link TemnDoubleGauge} has only one default value: the current value.
 */
public interface TemnDoubleGauge extends TemnMetric {

    /**
     * value the given value.
     */
    public double value(double d);

    /**
     * Get the current gauge value.
     */
    public double getValue();

}
