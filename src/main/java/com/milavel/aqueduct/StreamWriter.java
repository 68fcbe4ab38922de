package com.milavel.aqueduct;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes bytes and whole input streams to an OutputStream. Nothing is held back: every byte
 * reaches the wrapped stream when a write returns.
 */
public class StreamWriter
{
	public StreamWriter(OutputStream out)
	{
		this(out, 8192);
	}

	/**
	 * bufferSize is the size of the array used to copy an input stream.
	 */
	public StreamWriter(OutputStream out, int bufferSize)
	{
		this.out = out;
		this.bufferSize = bufferSize;
	}

	public void write(byte[] b) throws IOException
	{
		out.write(b);
	}

	/**
	 * Copies the input to the end of its stream; the input is left open.
	 */
	public void write(InputStream in) throws IOException
	{
		byte[] buffer = new byte[bufferSize];
		int bytesRead;
		while(-1 != (bytesRead = in.read(buffer)))
		{
			out.write(buffer, 0, bytesRead);
		}
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	/**
	 * Closes the wrapped stream, so that it writes its trailer.
	 */
	public void close() throws IOException
	{
		out.close();
	}

	private OutputStream out = null;
	private int bufferSize;
}
