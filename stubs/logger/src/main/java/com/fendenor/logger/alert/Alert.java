/*
 * Stand-in for the Fendenor logging library: only the members that the meter library calls,
 * writing through java.util.logging.
 */
package com.fendenor.logger.alert;

import com.fendenor.logger.ModuleLogger;

public class Alert extends ModuleLogger {

	public Alert(String module, String component) {
		super("ALERT", module, component);
	}
}
