/*
 * Stand-in for the Fendenor logging library: only the members that the meter library calls,
 * writing through java.util.logging.
 */
package com.fendenor.logger.diagnostics;

import com.fendenor.logger.ModuleLogger;

public class Diagnostic extends ModuleLogger {

	public Diagnostic(String module, String component) {
		super("DIAGNOSTIC", module, component);
	}
}
