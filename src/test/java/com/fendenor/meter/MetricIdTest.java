/*
 * Checks how a meter builds metric ids: tag order, context tags taken from log4j's ThreadContext,
 * the uuId flag, the full name made from product, module, component and name, and reuse of metrics
 * with equal ids. The ThreadContext map is cleared after each test so context tags never reach the
 * next one.
 */
package com.fendenor.meter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fendenor.meter.helpers.Tag;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MetricIdTest {

	private final TemnMeter meter = TemnMeterRegistry.init("Core");

	@AfterEach
	void clearContext() {
		ThreadContext.clearMap();
	}

	@Test
	void addsTheContextTagsAfterTheCallersAndTheUuIdLast() {
		ThreadContext.put("tenantId", "t1");
		ThreadContext.put("customerId", "c1");
		Tag env = new Tag("env", "dev");

		// tenantId and customerId from the thread context follow the caller's tags. uuId is added
		// last, and only by the overloads that pass true.
		assertArrayEquals(new Tag[] {env, new Tag("tenantId", "t1"), new Tag("customerId", "c1")},
				meter.getCounter("orders", "d", env).getId().getTags());

		ThreadContext.put("uuId", "u1");
		assertArrayEquals(new Tag[] {env, new Tag("tenantId", "t1"), new Tag("customerId", "c1"), new Tag("uuId", "u1")},
				meter.getCounter("orders", "d", true, env).getId().getTags());
	}

	@Test
	void readsNullTagsAsNoTags() {
		// With the flag true and no tags, the id holds a single uuId tag, even though no uuId is
		// in the context.
		Tag[] uuIdOnly = meter.getCounter("orders", "d", true).getId().getTags();
		assertEquals(1, uuIdOnly.length);
		assertEquals("uuId", uuIdOnly[0].getKey());
		assertEquals(1, meter.getGauge("queue", "d", true).getId().getTags().length);
		assertEquals(1, meter.getDoubleGauge("load", "d", true).getId().getTags().length);
		assertEquals(1, meter.getTimer("call", "d", true).getId().getTags().length);

		ThreadContext.put("tenantId", "t1");
		// Without the flag, only the context tags appear, here tenantId alone.
		assertArrayEquals(new Tag[] {new Tag("tenantId", "t1")}, meter.getGauge("queue", "d").getId().getTags());
	}

	@Test
	void buildsTheFullNameFromThePartsNotAlreadyInTheName() {
		// "TemnCoreHits" already holds Temn and Core, so they are not repeated. With module orders
		// and component api_gateway, "open files2" splits at the space, underscores, case changes
		// and the digit into Temn_Core_Orders_Api_Gateway_Open_Files_2.
		assertEquals("Temn_Core_Request_Count", meter.getCounter("requestCount", "d").getId().getMetricFullName());
		assertEquals("Temn_Core_Hits", meter.getCounter("TemnCoreHits", "d").getId().getMetricFullName());
		assertEquals("Temn_Core_Orders_Api_Gateway_Open_Files_2",
				meter.getCounter("open files2", "orders", "api_gateway", "d").getId().getMetricFullName());
	}

	@Test
	void givesTheSameMetricForEqualIdsAndRefusesASecondCallback() {
		// Equal tags give the same instance, while a different tag value gives a new metric.
		assertSame(meter.getCounter("orders", "d", new Tag("env", "dev")), meter.getCounter("orders", "d", new Tag("env", "dev")));
		assertNotSame(meter.getCounter("orders", "d", new Tag("env", "dev")), meter.getCounter("orders", "d", new Tag("env", "prod")));

		meter.buildLongGaugeWithCallback("free", null, null, "d", null, () -> 1);
		// A second callback gauge of the same name throws IllegalArgumentException, for both long
		// and double gauges.
		assertThrows(IllegalArgumentException.class, () -> meter.buildLongGaugeWithCallback("free", null, null, "d", null, () -> 2));
		meter.buildDoubleGaugeWithCallback("ratio", null, null, "d", null, () -> 1.0);
		assertThrows(IllegalArgumentException.class, () -> meter.buildDoubleGaugeWithCallback("ratio", null, null, "d", null, () -> 2.0));
	}
}
