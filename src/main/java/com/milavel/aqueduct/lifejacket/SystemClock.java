/*
 * A Clock that returns the current system time in milliseconds.
 */
package com.milavel.aqueduct.lifejacket;

public class SystemClock implements Clock {

    public long getTime() {
	return System.currentTimeMillis();
    }
}
