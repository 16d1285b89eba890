/*
 * Drives RoundRobinLoadBalancer against two local Collectors. With both up, exports reach both and
 * getMeter alternates ports. checkMeterAvailability drops a stopped endpoint and restores it once
 * it listens again. With none up, getMeter gives null while metrics still count locally. A second
 * test gives a non-numeric port and expects the probe to mark that endpoint unavailable.
 */
package com.fendenor.meter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenor.meter.impl.RoundRobinLoadBalancer;
import com.fendenor.stubs.collector.Collector;

import io.grpc.Server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LoadBalancerTest {

	private final List<String> receivedByFirst = new CopyOnWriteArrayList<>();
	private final List<String> receivedBySecond = new CopyOnWriteArrayList<>();

	/**
	 * Each getMeter call moves the rotation on, so two calls in a row give different ports while
	 * both endpoints are up.
	 */
	private static String nextPort() {
		return RoundRobinLoadBalancer.getInstance().getMeter().getPortNumber();
	}

	private boolean receivedAt(String end) {
		return receivedByFirst.contains("TEMN-Core Temn_Core_Queue_Size " + end)
				|| receivedBySecond.contains("TEMN-Core Temn_Core_Queue_Size " + end);
	}

	private static void stop(Server server) throws InterruptedException {
		server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
	}

	@Test
	void spreadsOverTheEndpointsThatAreUp() throws Exception {
		Server first = Collector.start(0, receivedByFirst::add);
		Server second = Collector.start(0, receivedBySecond::add);
		String firstPort = Integer.toString(first.getPort());
		String secondPort = Integer.toString(second.getPort());
		// Hosts and ports are comma-separated lists, matched by position.
		System.setProperty("temn.meter.exporter.host", "localhost,localhost");
		System.setProperty("temn.meter.exporter.port", firstPort + "," + secondPort);
		System.setProperty("temn.meter.publisher.interval", "100");

		TemnCounter counter = TemnMeterRegistry.init("Core").getCounter("requestCount", "d");
		for (int i = 0; i < 4; i++) {
			counter.inc();
		}
		// Waits up to five seconds until each collector has received at least one line.
		for (int i = 0; i < 50 && (receivedByFirst.isEmpty() || receivedBySecond.isEmpty()); i++) {
			Thread.sleep(100);
		}
		assertTrue(receivedByFirst.get(0).startsWith("TEMN-Core Temn_Core_Request_Count sum"), receivedByFirst.toString());
		assertTrue(receivedBySecond.get(0).startsWith("TEMN-Core Temn_Core_Request_Count sum"), receivedBySecond.toString());
		assertNotEquals(nextPort(), nextPort());

		for (int i = 1; i <= 4; i++) {
			TemnMeterRegistry.init("Core").getGauge("queueSize", "d").value(i);
		}
		// A gauge without tags is printed with attributes {}. The checks accept a line at either
		// collector, since the rotation decides which endpoint gets each export.
		for (int i = 0; i < 50 && !(receivedAt("gauge 3 {}") && receivedAt("gauge 4 {}")); i++) {
			Thread.sleep(100);
		}
		assertTrue(receivedAt("gauge 3 {}") && receivedAt("gauge 4 {}"), receivedByFirst + " " + receivedBySecond);

		stop(second);
		// After the probe, only the first endpoint is left, so both following calls return its
		// port.
		RoundRobinLoadBalancer.checkMeterAvailability();
		assertEquals(firstPort, nextPort());
		assertEquals(firstPort, nextPort());

		// Restarts on the same port so the next probe finds that endpoint up again.
		second = Collector.start(Integer.parseInt(secondPort), receivedBySecond::add);
		RoundRobinLoadBalancer.checkMeterAvailability();
		assertNotEquals(nextPort(), nextPort());

		stop(first);
		stop(second);
		RoundRobinLoadBalancer.checkMeterAvailability();
		assertNull(RoundRobinLoadBalancer.getInstance().getMeter());
		// With no endpoint up, the counter still counts: the four earlier inc() calls plus this
		// one give 5.
		assertEquals(5, counter.inc());
	}

	@Test
	void marksAnEndpointWithoutANumericPortDownAndGoesOnProbing() {
		System.setProperty("temn.meter.exporter.host", "localhost");
		System.setProperty("temn.meter.exporter.port", "none");
		TemnMeterRegistry.init("Probe");

		// The test expects the probe to return true and to mark endpoint 0, whose port "none" is
		// not a number, as unavailable.
		assertTrue(RoundRobinLoadBalancer.checkMeterAvailability());
		assertFalse(RoundRobinLoadBalancer.meterMap.get(0).isAvailable());
	}
}
