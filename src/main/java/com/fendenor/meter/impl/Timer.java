/*
 * Measures elapsed wall-clock milliseconds. Started at 1000 and stopped at 1250, it returns 250,
 * and getValue keeps returning 250 until the next start.
 */
package com.fendenor.meter.impl;

import java.util.concurrent.atomic.AtomicLong;

public class Timer implements TimerMBean {

	private long startTime;
	private boolean started;
	private AtomicLong time = new AtomicLong(0);
	
	@Override
	public long getValue() {
		// While running, the stored time is refreshed on each read; once stopped, the last stopped
		// value is returned.
		if(started)
			time.set(System.currentTimeMillis()-startTime);
		return time.get();
	}
	
	
	
	public void start()
	{
		startTime=System.currentTimeMillis();
		started=true;
	}
	
	/**
	 * Returns the elapsed time until this call and starts timing again from it.
	 */
	public long restart()
	{
		long elapsed = getValue();
		startTime=System.currentTimeMillis();
		started=true;
		return elapsed;
	}
	
	public long stop()
	{
		started=false;
		time.set(System.currentTimeMillis()-startTime);
		return time.get();
		
	}

}
