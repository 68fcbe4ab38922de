/*
 * Abstracts a source of the current time as a long, which may fail with IOException.
 */
package com.milavel.aqueduct.lifejacket;

import java.io.IOException;

public interface Clock
{
	public long getTime() throws IOException;
}
