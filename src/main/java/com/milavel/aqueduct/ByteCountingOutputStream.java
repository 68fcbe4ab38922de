/*
 * Forwards bytes to the wrapped stream and keeps a running total of them, added only after the
 * wrapped write returns, so bytes of a write that throws are not counted.
 */
package com.milavel.aqueduct;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes through and counts each one once.
 */
public class ByteCountingOutputStream extends FilterOutputStream
{
	public ByteCountingOutputStream(OutputStream out)
	{
		super(out);
	}

	public void write(int b) throws IOException
	{
		out.write(b);
		byteCount++;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		byteCount += len;
	}

	public long getByteCount()
	{
		return byteCount;
	}

	private long byteCount = 0;
}
