/*
 * Exposes one long value, the JMX-style contract Timer implements.
 */
package com.fendenor.meter.impl;

public interface TimerMBean {
	
	public long getValue();

}
