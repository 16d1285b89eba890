package com.fendenor.meter.impl;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads, so that the tasks they run never keep the JVM alive.
 */
public class DemonThreadFactory implements ThreadFactory {

	private final ThreadFactory delegate = Executors.defaultThreadFactory();

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = delegate.newThread(runnable);
		thread.setDaemon(true);
		return thread;
	}
}
