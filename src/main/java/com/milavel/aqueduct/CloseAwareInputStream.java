package com.milavel.aqueduct;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through and remembers whether close() was called, so that another thread can ask.
 */
public class CloseAwareInputStream extends FilterInputStream
{
	public CloseAwareInputStream(InputStream in)
	{
		super(in);
	}

	public void close() throws IOException
	{
		try
		{
			super.close();
		}
		finally
		{
			closed = true;
		}
	}

	public boolean isClosed()
	{
		return closed;
	}

	private volatile boolean closed = false;
}
