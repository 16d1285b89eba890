/*
 * Checks the two frequency gauges. The APF gauge sums values within the current second and starts
 * over in the next. The TPF gauge returns 0 from value() and shows a period's total through
 * getValue() only after that period ends.
 */
package com.fendenor.meter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class FrequencyGaugeTest {

	private final TemnMeter meter = TemnMeterRegistry.init("Core");

	@Test
	void averageGaugeSumsTheValuesOfTheCurrentSecond() throws InterruptedException {
		TemnGauge requests = meter.getGaugeAPF("requests", 1, "d");
		// Waits for the first half of a second so both calls fall in one second: 3 then 2 gives 5.
		// After a one-second sleep, 4 alone gives 4.
		while (System.currentTimeMillis() % 1000 > 500) {
			Thread.sleep(10);
		}
		requests.value(3);
		assertEquals(5, requests.value(2));

		Thread.sleep(1000);
		assertEquals(4, requests.value(4));
	}

	@Test
	void throughputGaugePublishesEachPeriodsTotalAfterThePeriod() throws InterruptedException {
		TemnGauge bytes = meter.getGaugeTPF("bytes", 500, "d");
		bytes.value(100);
		assertEquals(0, bytes.value(200));

		// With a 500 ms period, the read at about 750 ms shows the first period's 100 + 200 = 300.
		// The read at about 1250 ms shows the second period, which had no values, as 0.
		Thread.sleep(750);
		assertEquals(300, bytes.getValue());
		Thread.sleep(500);
		assertEquals(0, bytes.getValue());
	}

	@Test
	void throughputGaugeKeepsTheValuesOfSeveralThreadsOnOneDaemonTimer() throws InterruptedException {
		TemnGauge hits = meter.getGaugeTPF("hits", 2000, "d");
		// Two million value(1) calls from parallel threads must all count. The test also expects
		// exactly one thread named Timer-..., and that it is a daemon.
		IntStream.range(0, 2_000_000).parallel().forEach(i -> hits.value(1));

		Thread.sleep(2500);
		assertEquals(2_000_000, hits.getValue());
		assertEquals(List.of(true), Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().startsWith("Timer-")).map(Thread::isDaemon).toList());
	}
}
