/*
 * Management view of DoubleGauge, exposing its value and mode name read-only.
 */
package com.fendenor.meter.impl;

public interface DoubleGaugeMBean {

	double getValue();

	String getMode();
}
