/*
 * Stand-in for the Fendenor logging library: only the members that the meter library calls,
 * writing through java.util.logging.
 */
package com.fendenor.logger.audit;

import com.fendenor.logger.ModuleLogger;

public class Audit extends ModuleLogger {

	public Audit(String module, String component) {
		super("AUDIT", module, component);
	}
}
