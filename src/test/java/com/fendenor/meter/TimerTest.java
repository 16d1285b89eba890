/*
 * Checks that restart returns the time since start, at least 50 ms here, and times anew from
 * there, so the stop right after it returns less.
 */
package com.fendenor.meter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimerTest {

	@Test
	void restartReturnsTheTimeUntilItAndTimesAgainFromThere() throws InterruptedException {
		TemnTimer timer = TemnMeterRegistry.init("Core").getTimer("call", "calls");
		timer.start();
		Thread.sleep(50);

		long untilRestart = timer.restart();
		long afterRestart = timer.stop();

		assertTrue(untilRestart >= 50, "restart returned " + untilRestart);
		assertTrue(afterRestart < untilRestart, "stop returned " + afterRestart);
	}
}
