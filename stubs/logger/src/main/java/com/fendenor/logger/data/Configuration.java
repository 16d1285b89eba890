/*
 * Stand-in for the Fendenor logging library: only the members that the meter library calls,
 * writing through java.util.logging.
 */
package com.fendenor.logger.data;

public final class Configuration {

	private Configuration() {
	}

	/**
	 * The system property, else the environment variable, else the default.
	 */
	public static String getEnv(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value == null) {
			value = System.getenv(key);
		}
		return value != null ? value : defaultValue;
	}
}
