/*
 * Stand-in for the Fendenor logging library: only the members that the meter library calls,
 * writing through java.util.logging.
 */
package com.fendenor.logger.event;

import com.fendenor.logger.ModuleLogger;

public class Event extends ModuleLogger {

	public Event(String module, String component) {
		super("EVENT", module, component);
	}
}
