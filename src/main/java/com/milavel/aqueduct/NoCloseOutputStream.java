package com.milavel.aqueduct;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes everything through but close(), which flushes and leaves the wrapped stream open.
 */
public class NoCloseOutputStream extends FilterOutputStream
{
	public NoCloseOutputStream(OutputStream out)
	{
		super(out);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	public void close() throws IOException
	{
		out.flush();
	}
}
