/*
 * Real clock: returns the system time in milliseconds since the epoch.
 */
package com.milavel.utilities;

public class CurrentTime implements CurrentTimeInterface {
    public long getCurrentTime() { return System.currentTimeMillis(); }
}
