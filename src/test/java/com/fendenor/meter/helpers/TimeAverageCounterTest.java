/*
 * Checks a two-second TimeAverageCounter: 1 and 3 in one second plus 1 in the next give 5. A
 * second later only the newer 1 remains, and a second after that, 0.
 */
package com.fendenor.meter.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeAverageCounterTest {

	@Test
	void keepsTheCountsOfTheRangeAndDropsOlderSeconds() throws InterruptedException {
		TimeAverageCounter counter = new TimeAverageCounter(2);
		// Starts in the first 200 ms of a second so each sleep lands in the next second.
		while (System.currentTimeMillis() % 1000 > 200) {
			Thread.sleep(10);
		}
		counter.inc();
		counter.inc(3);
		Thread.sleep(1000);
		counter.inc();
		assertEquals(5, counter.getCount());

		Thread.sleep(1000);
		assertEquals(1, counter.getCount());
		Thread.sleep(1000);
		assertEquals(0, counter.getCount());
	}
}
