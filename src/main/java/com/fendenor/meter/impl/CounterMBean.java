/*
 * Read-only management view of Counter, exposing only its current value.
 */
package com.fendenor.meter.impl;

public interface CounterMBean {

    long getValue();

}
