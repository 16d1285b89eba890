package com.fendenor.meter;

import com.fendenor.meter.helpers.Tag;

import java.io.Serializable;

/**
 * {@link TemnMetricId} identifies a meter or metric.
 */
public interface TemnMetricId extends Serializable {
    /**
     * Get the metric's name.
     * @return metric's name
     */
    public String getMetricName();

    /**
     * Get the module's name.
     * @return module's name
     */
    public String getModuleName();

    /**
     * Get the component's name.
     * @return component's name
     */
    public String getComponentName();

    /**
     * Get the product's name.
     * @return product's name
     */
    public String getProductName();

    /**
     * Get the tags for the MetricId.
     * @return tags
     */
    public Tag[] getTags();

    /**
     * Get the full name of the MetricId.
     * @return MetricId name
     */
    public String getMetricFullName();
}
