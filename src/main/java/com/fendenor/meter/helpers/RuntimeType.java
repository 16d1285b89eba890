/*
 * Declares an enum of three constants, JVM, AS and SPRING, with no fields or methods.
 */
package com.fendenor.meter.helpers;

public enum RuntimeType {
	JVM,
	AS,
	SPRING;
}
