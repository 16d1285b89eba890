/*
 * Management view of LongGauge, exposing value, throughput period and mode read-only.
 */
package com.fendenor.meter.impl;

public interface LongGaugeMBean {

    long getValue();
    long getThroughputPeriodMillis();
    String getMode();
}
