package com.milavel.aqueduct;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Passes everything through but close(), which leaves the wrapped stream open.
 */
public class NoCloseInputStream extends FilterInputStream
{
	public NoCloseInputStream(InputStream in)
	{
		super(in);
	}

	public void close()
	{
	}
}
