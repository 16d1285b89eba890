/*
 * Stand-in for the Fendenor logging library: only the members that the meter library calls,
 * writing through java.util.logging.
 */
package com.fendenor.logger;

import java.util.logging.Level;

/**
 * A logger of one kind, named KIND.module.component in java.util.logging.
 */
public abstract class ModuleLogger {

	private final java.util.logging.Logger delegate;

	protected ModuleLogger(String kind, String module, String component) {
		delegate = java.util.logging.Logger.getLogger(kind + "." + module + "." + component);
	}

	public Entry prepareDebug() {
		return new Entry(delegate, Level.FINE, null, null);
	}

	public Entry prepareDebug(String message) {
		return new Entry(delegate, Level.FINE, message, null);
	}

	public Entry prepareInfo(String message) {
		return new Entry(delegate, Level.INFO, message, null);
	}

	public Entry prepareError(String message) {
		return new Entry(delegate, Level.SEVERE, message, null);
	}

	public Entry prepareError(String message, Throwable thrown) {
		return new Entry(delegate, Level.SEVERE, message, thrown);
	}

	public void debug(String message) {
		prepareDebug(message).log();
	}

	public void error(String message) {
		prepareError(message).log();
	}

	/**
	 * One record, written as one line by {@link #log()}.
	 */
	public static final class Entry {
		private final java.util.logging.Logger delegate;
		private final Level level;
		private String message;
		private final Throwable thrown;

		Entry(java.util.logging.Logger delegate, Level level, String message, Throwable thrown) {
			this.delegate = delegate;
			this.level = level;
			this.message = message;
			this.thrown = thrown;
		}

		public Entry msg(String message) {
			this.message = message;
			return this;
		}

		public void log() {
			delegate.logp(level, delegate.getName(), null, message, thrown);
		}
	}
}
