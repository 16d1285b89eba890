/*
 * Stand-in for the Fendenor logging library: only the members that the meter library calls,
 * writing through java.util.logging.
 */
package com.fendenor.logger.attributes;

public final class PID {

	private PID() {
	}

	/**
	 * This process's id.
	 */
	public static long get() {
		return ProcessHandle.current().pid();
	}
}
