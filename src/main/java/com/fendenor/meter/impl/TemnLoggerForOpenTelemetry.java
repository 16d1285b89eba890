/*
 * Extends the OpenTelemetry ThrottlingLogger with helpers that change a java.util.logging logger's
 * level; TemnMeterDetail uses disableLogging to silence the gRPC exporter's logger.
 */
package com.fendenor.meter.impl;

import io.opentelemetry.sdk.internal.ThrottlingLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TemnLoggerForOpenTelemetry extends ThrottlingLogger {

	public TemnLoggerForOpenTelemetry(Logger delegate) {
		super(delegate);
	}
	public void disableLogging(Logger delegate) {
		delegate.setLevel(Level.OFF);
	}
	public void setLoggingLevel(Logger delegate, Level level) {
		delegate.setLevel(level);
	}

}
