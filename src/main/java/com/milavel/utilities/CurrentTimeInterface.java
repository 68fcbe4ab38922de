/*
 * Source of the current time in milliseconds, swappable through CurrentTimeFactory.
 */
package com.milavel.utilities;

public interface CurrentTimeInterface {
    public long getCurrentTime();
}
