/*
 * Checks that init keeps one meter per product until refresh replaces it, and that
 * OpenTelemetryRegistry is the default class. It also checks that temn.meter.provider chooses,
 * ignoring case, the ServiceLoader meter whose provider name matches, found through the class
 * loader given to setFactoryClassLoader.
 */
package com.fendenor.meter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fendenor.meter.impl.OpenTelemetryRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TemnMeterRegistryTest {

	@AfterEach
	void clearProvider() {
		System.clearProperty("temn.meter.provider");
	}

	@Test
	void keepsOneMeterPerProductUntilRefresh() {
		TemnMeter core = TemnMeterRegistry.init("Core");

		assertSame(core, TemnMeterRegistry.init("Core"));
		assertNotSame(core, TemnMeterRegistry.init("Other"));
		assertEquals(OpenTelemetryRegistry.class, core.getClass());

		TemnMeterRegistry.refresh("Core");
		assertNotSame(core, TemnMeterRegistry.init("Core"));
	}

	@Test
	void choosesTheServiceLoadedMeterWhoseProviderNameMatches() {
		System.setProperty("temn.meter.provider", "SERVICELOADED");
		TemnMeterRegistry.setFactoryClassLoader(getClass().getClassLoader());

		assertEquals(ServiceLoadedMeter.class, TemnMeterRegistry.init("Loaded").getClass());
	}
}
