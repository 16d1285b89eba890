package com.fendenor.meter.impl;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Elapsed milliseconds since start. While running, getValue recomputes it; after stop it stays
 * fixed.
 */
public class Timer implements TimerMBean {

	private long startTime;
	private boolean started;
	private AtomicLong time = new AtomicLong(0);
	
	@Override
	public long getValue() {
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
	 * Always returns 0.
	 */
	public long restart()
	{
		time.set(0);
		startTime=System.currentTimeMillis();
		started=true;
		return time.get();
	}
	
	public long stop()
	{
		started=false;
		time.set(System.currentTimeMillis()-startTime);
		return time.get();
		
	}

}
