package com.fendenor.meter;

import com.fendenor.meter.impl.OpenTelemetryRegistry;

/**
 * A {@link TemnMeter} declared through {@link java.util.ServiceLoader} in the test resources.
 */
public class ServiceLoadedMeter extends OpenTelemetryRegistry {

	@Override
	public String getProviderName() {
		return "serviceLoaded";
	}
}
