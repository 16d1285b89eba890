/*
 * Stand-in for the Fendenor logging library: only the members that the meter library calls,
 * writing through java.util.logging.
 */
package com.fendenor.logger.logging.facade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class LoggerFactory {

	private LoggerFactory() {
	}

	/**
	 * The loggers need no set-up beyond java.util.logging's own.
	 */
	public static void init(String name) {
	}

	/**
	 * Reads the file as a java.util.logging configuration.
	 */
	public static void init(String name, File properties) {
		try (InputStream in = new FileInputStream(properties)) {
			LogManager.getLogManager().readConfiguration(in);
		} catch (IOException e) {
			Logger.getLogger(name).log(Level.WARNING, "Cannot read " + properties, e);
		}
	}
}
