package com.fendenor.meter;

/**
 * A {@link TemnMetric} is a meter or a metric.
 * identified by:
 * <ul>
 * <li>The metric's name</li>
 * <li>The Module name</li>
 * <li>the Component name</li>
 * <li>The Product name</li>
 * </ul>
 */
public interface TemnMetric {

    /**
     * TemnMetric id for a specific meter or metric
     * @return TemnMetricId
     */
    public TemnMetricId getId();
}
