/*
 * Checks that with temn.meter.disabled set, a counter still counts locally (1, then 2) but a local
 * Collector on a free port receives nothing. The one-second wait spans ten 100 ms publish
 * intervals, so any export would have arrived by then.
 */
package com.fendenor.meter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenor.stubs.collector.Collector;

import io.grpc.Server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class DisabledTest {

	@Test
	void sendsNothingWhileMetricsStillCountLocally() throws Exception {
		List<String> received = new CopyOnWriteArrayList<>();
		Server collector = Collector.start(0, received::add);
		System.setProperty("temn.meter.exporter.port", Integer.toString(collector.getPort()));
		System.setProperty("temn.meter.publisher.interval", "100");
		System.setProperty("temn.meter.disabled", "true");
		try {
			TemnCounter counter = TemnMeterRegistry.init("Core").getCounter("requestCount", "d");
			assertEquals(1, counter.inc());
			assertEquals(2, counter.inc());

			Thread.sleep(1000);
			assertTrue(received.isEmpty(), received.toString());
		} finally {
			collector.shutdownNow();
		}
	}
}
