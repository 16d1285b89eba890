/*
 * Long gauge whose value depends on its mode: NORMAL stores the last value, CALLBACK reads a
 * supplier on each query, AVERAGE sums the values added within the current second, and THROUGHPUT
 * accumulates values that a shared timer publishes once per period. setValue feeds the state of
 * the chosen mode and getValue reads the published value.
 */
package com.fendenor.meter.impl;

import com.fendenor.meter.helpers.TimeAverageCounter;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

public class LongGauge implements LongGaugeMBean {

	public static enum GaugeMode{
		AVERAGE, THROUGHPUT, NORMAL, CALLBACK
	}

	private static final java.util.Timer THROUGHPUT_TIMER = new java.util.Timer(true);

	private final GaugeMode mode;
	private final long throughputPeriodMillis;
	private AtomicLong gaugeValue = new AtomicLong(0);
	private final AtomicLong valueTPF = new AtomicLong(0);
	private TimeAverageCounter timeAverageCounter;
	private LongSupplier longSupplier;

	public LongGauge(GaugeMode mode, long throughputComputePeriodMillis) {
		this.mode = mode;
		this.throughputPeriodMillis = throughputComputePeriodMillis; 
		switch (mode) {
		case THROUGHPUT:
			initTimer();
			break;
		case AVERAGE:
			// With one slot the counter clears at each new second, so the gauge shows that
			// second's sum.
			this.timeAverageCounter = new TimeAverageCounter(1);
			break;
		default:
			break;
		}
	}

	public void setLongSupplier(final LongSupplier longSupplier) {
		this.longSupplier = longSupplier;
	}

	@Override
	public long getValue() {
		if ((mode == GaugeMode.CALLBACK) && (longSupplier != null)) {
			gaugeValue.set(longSupplier.getAsLong());
		}
		return gaugeValue.get();
	}

	public long setValue(long value){
		switch (mode) {
		case THROUGHPUT:
			// Stays hidden until the timer runs; for example 3 then 4 in one period show as 7
			// after it.
			valueTPF.addAndGet(value);
			break;
		case AVERAGE:
			timeAverageCounter.inc(value);
			gaugeValue.set(timeAverageCounter.getCount());
			break;
		case NORMAL:
			gaugeValue.set(value);
			break;
		default:
			break;
		}
		return gaugeValue.get();
	}

	@Override
	public long getThroughputPeriodMillis() {
		return throughputPeriodMillis;
	}

	@Override
	public String getMode() {
		return mode.toString();
	}

	public void initTimer(){
		// Publishes the accumulated value once per period and restarts the accumulation
		TimerTask throughputCounter = new TimerTask() {
			@Override
			public void run() {
				// getAndSet swaps in zero atomically, so values added meanwhile count toward the
				// next period.
				gaugeValue.set(valueTPF.getAndSet(0));
			}
		};
		// All gauges share one daemon timer. The first run happens one period after creation.
		THROUGHPUT_TIMER.schedule(throughputCounter, throughputPeriodMillis, throughputPeriodMillis);	
	} 
}
