/*
 * Builds one meter for the product "Demo", makes one metric of each kind on it and prints what
 * each call returns. The timer is stopped after a 50 ms sleep, so it prints about 50. The 1.5 s
 * sleep lets one 1000 ms throughput period pass before the last read.
 */
package com.fendenor.meter.example;

import com.fendenor.meter.TemnCounter;
import com.fendenor.meter.TemnDoubleGauge;
import com.fendenor.meter.TemnGauge;
import com.fendenor.meter.TemnMeter;
import com.fendenor.meter.TemnMeterRegistry;
import com.fendenor.meter.TemnTimer;
import com.fendenor.meter.helpers.Tag;

/**
 * An application's part: one metric of each kind for the product "Demo", exported to the
 * collector at temn.meter.exporter.host and temn.meter.exporter.port.
 */
public class Demo {

	public static void main(String[] args) throws InterruptedException {
		TemnMeter meter = TemnMeterRegistry.init("Demo");

		// The channel=web tag is part of this counter's id. inc() returns the new total, so the
		// prints show 1 and then 5.
		TemnCounter orders = meter.getCounter("orders", "orders placed", new Tag("channel", "web"));
		System.out.println("counter inc() -> " + orders.inc());
		System.out.println("counter inc(4) -> " + orders.inc(4));

		TemnGauge queue = meter.getGauge("queueSize", "items waiting");
		System.out.println("gauge value(12) -> " + queue.value(12));

		TemnDoubleGauge load = meter.getDoubleGauge("load", "load average");
		System.out.println("double gauge value(0.75) -> " + load.value(0.75));

		// The nulls leave module, component and the sixth argument unset. This gauge's value comes
		// from the supplier, here Thread::activeCount, not from value() calls.
		meter.buildLongGaugeWithCallback("threads", null, null, "live threads", null, Thread::activeCount);
		System.out.println("callback gauge threads registered");

		TemnTimer timer = meter.getTimer("work", "time spent working");
		timer.start();
		Thread.sleep(50);
		System.out.println("timer stop() -> " + timer.stop() + " ms");

		// This gauge sums the values given within the current second. value(2) after value(3)
		// therefore prints 5, unless a second boundary falls between the two calls.
		TemnGauge requests = meter.getGaugeAPF("requests", 1, "requests in the current second");
		requests.value(3);
		System.out.println("APF value(3), value(2) -> " + requests.value(2));

		// value() adds to the running 1000 ms period, and getValue() gives the total of the last
		// finished period. As FrequencyGaugeTest expects, the first print shows 0 and the one
		// after 1.5 s shows 300.
		TemnGauge bytes = meter.getGaugeTPF("bytes", 1000, "bytes per period");
		bytes.value(100);
		bytes.value(200);
		System.out.println("TPF value(100), value(200) -> " + bytes.getValue());

		Thread.sleep(1500);
		System.out.println("TPF after one period -> " + bytes.getValue());

		Thread.sleep(2000);
		System.exit(0);
	}
}
