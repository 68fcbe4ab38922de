package com.milavel.aqueduct;

/**
 * Internal use by stream helpers
 */
public class ThreadHolder {
	/**
	 * Null until a shadowToFile or shadowToStream call stores its writer thread.
	 */
	public Thread thread = null;
}
