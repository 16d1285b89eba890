/*
 * Starts one Collector on a free port for the whole class and points the exporter at it with a 200
 * ms publish interval. The tests then check the line received for each kind of metric. A line
 * reads service TEMN-<product>, full metric name, sum or gauge, value, then attributes led by
 * INSTRUMENT_NAME. The received list is shared by all tests and only grows, so awaitLine looks for
 * a line anywhere in it, not in order.
 */
package com.fendenor.meter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenor.meter.helpers.Tag;
import com.fendenor.stubs.collector.Collector;

import io.grpc.Server;

import io.opentelemetry.exporter.internal.grpc.OkHttpGrpcExporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExportTest {

	private static final List<String> received = new CopyOnWriteArrayList<>();
	private static Server collector;

	@BeforeAll
	static void startCollector() throws Exception {
		// Port 0 takes a free port. The properties are set in @BeforeAll so they are in place
		// before any test calls init.
		collector = Collector.start(0, received::add);
		System.setProperty("temn.meter.exporter.port", Integer.toString(collector.getPort()));
		System.setProperty("temn.meter.publisher.interval", "200");
	}

	@AfterAll
	static void stopCollector() {
		collector.shutdownNow();
	}

	/**
	 * Waits up to five seconds for the collector to receive a data point line.
	 */
	static void awaitLine(String line) throws InterruptedException {
		// Polls at most 50 times, 100 ms apart. On failure the TreeSet sorts the received lines
		// and drops duplicates for the message.
		for (int i = 0; i < 50 && !received.contains(line); i++) {
			Thread.sleep(100);
		}
		assertTrue(received.contains(line), line + " not in " + new java.util.TreeSet<>(received));
	}

	@Test
	void exportsEachKindOfMetricWithItsFullNameValueAndAttributes() throws Exception {
		TemnMeter meter = TemnMeterRegistry.init("Core");
		Tag env = new Tag("env", "dev");

		TemnCounter counter = meter.getCounter("requestCount", "requests", env);
		assertEquals(1, counter.inc());
		// inc(2) after inc() gives 3, and a counter is exported as a sum of that total. The other
		// kinds are exported as gauges.
		assertEquals(3, counter.inc(2));
		assertEquals(7, meter.getGauge("queueSize", "queued", env).value(7));
		assertEquals(0.5, meter.getDoubleGauge("load", "load", env).value(0.5));
		meter.buildLongGaugeWithCallback("freeSlots", null, null, "free", null, () -> 42, env);
		TemnTimer timer = meter.getTimer("call", "calls", env);
		timer.start();
		Thread.sleep(30);
		long elapsed = timer.stop();
		assertTrue(elapsed >= 30, "elapsed " + elapsed);

		// "requestCount" becomes Temn_Core_Request_Count: Temn, the product Core, then the
		// camel-case words, each capitalised and joined by underscores.
		awaitLine("TEMN-Core Temn_Core_Request_Count sum 3 {INSTRUMENT_NAME=Temn_Core_Request_Count, env=dev}");
		awaitLine("TEMN-Core Temn_Core_Queue_Size gauge 7 {INSTRUMENT_NAME=Temn_Core_Queue_Size, env=dev}");
		awaitLine("TEMN-Core Temn_Core_Load gauge 0.5 {INSTRUMENT_NAME=Temn_Core_Load, env=dev}");
		awaitLine("TEMN-Core Temn_Core_Free_Slots gauge 42 {INSTRUMENT_NAME=Temn_Core_Free_Slots, env=dev}");
		// A timer is exported as a gauge holding the milliseconds returned by its last stop().
		awaitLine("TEMN-Core Temn_Core_Call gauge " + elapsed + " {INSTRUMENT_NAME=Temn_Core_Call, env=dev}");
	}

	@Test
	void keepsExportingTheFirstGaugesOfANameOnceItsAttributeMapIsFull() throws Exception {
		TemnMeter meter = TemnMeterRegistry.init("Core");
		// Gauge n=0 is made first, then 50 more of the same name with tags n=1 to n=50. The test
		// expects the first gauge still to be exported with its later value -1.
		TemnGauge first = meter.getGauge("pool", "d", new Tag("n", "0"));
		for (int i = 1; i <= 50; i++) {
			meter.getGauge("pool", "d", new Tag("n", Integer.toString(i))).value(i);
		}
		first.value(-1);

		awaitLine("TEMN-Core Temn_Core_Pool gauge -1 {INSTRUMENT_NAME=Temn_Core_Pool, n=0}");
	}

	@Test
	void trimsWhatFollowsDotUnderscoreFromTheInstrumentNameAttribute() throws Exception {
		// The metric name keeps "._V_2", but the INSTRUMENT_NAME attribute is cut at "._" to
		// Temn_Core_Orders.
		TemnMeterRegistry.init("Core").getCounter("orders._v2", "versioned", new Tag("env", "dev")).inc();

		awaitLine("TEMN-Core Temn_Core_Orders._V_2 sum 1 {INSTRUMENT_NAME=Temn_Core_Orders, env=dev}");
	}

	@Test
	void turnsTheExportersOwnLoggingOffOnceAMeterIsBuilt() {
		TemnMeterRegistry.init("Core").getCounter("quiet", "d").inc();

		// Once a meter is built, the java.util.logging logger of OkHttpGrpcExporter is expected to
		// have level OFF.
		assertSame(Level.OFF, Logger.getLogger(OkHttpGrpcExporter.class.getName()).getLevel());
	}
}
