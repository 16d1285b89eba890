/*
 * Stand-in for the Fendenor logging library: only the members that the meter library calls,
 * writing through java.util.logging.
 */
package com.fendenor.logger.utils;

import java.util.UUID;

public final class GuidGenerator {

	private GuidGenerator() {
	}

	/**
	 * A random UUID string.
	 */
	public static String generate() {
		return UUID.randomUUID().toString();
	}
}
