/*
 * Stand-in for the Fendenor logging library: only the members that the meter library calls,
 * writing through java.util.logging.
 */
package com.fendenor.logger;

import com.fendenor.logger.alert.Alert;
import com.fendenor.logger.audit.Audit;
import com.fendenor.logger.diagnostics.Diagnostic;
import com.fendenor.logger.event.Event;

/**
 * Entry point: choose the kind of logger, then its module and component.
 */
public final class Logger {

	/**
	 * Gives a logger of one kind for a module and component.
	 * @param <T> the kind of logger
	 */
	public interface Kind<T> {
		T forModule(String module, String component);
	}

	private Logger() {
	}

	public static Kind<Diagnostic> forDiagnostic() {
		return Diagnostic::new;
	}

	public static Kind<Alert> forAlert() {
		return Alert::new;
	}

	public static Kind<Audit> forAudit() {
		return Audit::new;
	}

	public static Kind<Event> forEvent() {
		return Event::new;
	}
}
