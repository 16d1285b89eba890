/*
 * Double gauge that either stores the last value set (NORMAL) or, in CALLBACK mode, asks its
 * supplier on each read and caches the answer.
 */
package com.fendenor.meter.impl;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.DoubleSupplier;

public class DoubleGauge implements DoubleGaugeMBean {

	public static enum GaugeMode{
		NORMAL, CALLBACK
	}

	private final GaugeMode mode;
	private AtomicReference<Double> gaugeValue = new AtomicReference<>(0.0);
	private DoubleSupplier doubleSupplier;

	public DoubleGauge(GaugeMode mode) {
		this.mode = mode;
	}

	public void setDoubleSupplier(final DoubleSupplier doubleSupplier) {
		this.doubleSupplier = doubleSupplier;
	}

	@Override
	public double getValue() {
		// A CALLBACK gauge with no supplier keeps returning its cached value, 0.0 at first.
		if ((mode == GaugeMode.CALLBACK) && (doubleSupplier != null)) {
			gaugeValue.set(doubleSupplier.getAsDouble());
		}
		return gaugeValue.get();
	}

	public double setValue(double value){
		switch (mode) {
		case NORMAL:
			gaugeValue.set(value);
			break;
		// CALLBACK gauges ignore the given value.
		default:
			break;
		}
		return gaugeValue.get();
	}
	
	@Override
	public String getMode() {
		return mode.toString();
	}

}
