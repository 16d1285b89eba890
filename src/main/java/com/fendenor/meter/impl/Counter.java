/*
 * Running total held in an AtomicLong, so concurrent increments are never lost.
 */
package com.fendenor.meter.impl;

import java.util.concurrent.atomic.AtomicLong;

public class Counter implements CounterMBean {

    private AtomicLong value = new AtomicLong(0);

    @Override
    public long getValue() {
        return value.get();
    }

    /**
     * Negative amounts lower the total; returns the updated sum.
     */
    public long inc(long amount) {
    	return value.addAndGet(amount);
    }
}
