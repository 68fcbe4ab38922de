package com.milavel.aqueduct;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

/**
 * Wraps a request stream read from a socket. When the socket fails while reading, the client has
 * gone away, and the failure surfaces as a ClientCanceledException.
 */
public class SocketExceptionAwareInputStream extends FilterInputStream
{
	public SocketExceptionAwareInputStream(InputStream in)
	{
		super(in);
	}

	public int read() throws IOException
	{
		try
		{
			return in.read();
		}
		catch(IOException e)
		{
			throw clientCanceledOr(e);
		}
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		try
		{
			return in.read(b, off, len);
		}
		catch(IOException e)
		{
			throw clientCanceledOr(e);
		}
	}

	private static IOException clientCanceledOr(IOException e)
	{
		// servlet containers report a client that went away as an early end of file
		if(e instanceof SocketException || e instanceof EOFException) return new ClientCanceledException("The client closed the connection.", e);
		return e;
	}
}
