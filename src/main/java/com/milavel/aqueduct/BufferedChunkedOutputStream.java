package com.milavel.aqueduct;

import java.io.IOException;
import java.io.OutputStream;

/**
 * HTTP/1.1 chunked transfer encoding with a buffer: writes are gathered and sent as one chunk on
 * flush, or when the buffer is full. A write larger than the buffer goes out as one chunk.
 */
public class BufferedChunkedOutputStream extends OutputStream
{
	public BufferedChunkedOutputStream(OutputStream out)
	{
		this(out, 8192);
	}

	public BufferedChunkedOutputStream(OutputStream out, int bufferSize)
	{
		this.out = out;
		this.buffer = new byte[bufferSize];
	}

	public void write(int b) throws IOException
	{
		write(new byte[] {(byte)b}, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if(count + len > buffer.length)
		{
			flushBuffer();
			if(len >= buffer.length)
			{
				ChunkedOutputStream.writeChunk(out, b, off, len);
				return;
			}
		}
		System.arraycopy(b, off, buffer, count, len);
		count += len;
	}

	public void flush() throws IOException
	{
		flushBuffer();
		out.flush();
	}

	public void close() throws IOException
	{
		if(closed) return;
		closed = true;
		flushBuffer();
		out.write(ChunkedOutputStream.LAST_CHUNK);
		out.flush();
		out.close();
	}

	private void flushBuffer() throws IOException
	{
		int length = count;
		count = 0;
		ChunkedOutputStream.writeChunk(out, buffer, 0, length);
	}

	private OutputStream out = null;
	private byte[] buffer = null;
	private int count = 0;
	private boolean closed = false;
}
