package com.milavel.aqueduct;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through until cancel() is called. cancel() closes the wrapped stream, which stops
 * a read in progress; that read and every later one fail with ClientCanceledException.
 */
public class CancelableInputStream extends FilterInputStream
{
	public CancelableInputStream(InputStream in)
	{
		super(in);
	}

	public void cancel() throws IOException
	{
		canceled = true;
		in.close();
	}

	public int read() throws IOException
	{
		checkCanceled();
		try
		{
			return in.read();
		}
		catch(IOException e)
		{
			throw canceledOr(e);
		}
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		checkCanceled();
		try
		{
			int bytesRead = in.read(b, off, len);
			// a stream closed under a read may report its end instead of failing
			checkCanceled();
			return bytesRead;
		}
		catch(IOException e)
		{
			throw canceledOr(e);
		}
	}

	private void checkCanceled() throws ClientCanceledException
	{
		if(canceled) throw new ClientCanceledException("The request was canceled.");
	}

	private IOException canceledOr(IOException e)
	{
		if(canceled && !(e instanceof ClientCanceledException)) return new ClientCanceledException("The request was canceled.", e);
		return e;
	}

	private volatile boolean canceled = false;
}
