package com.milavel.aqueduct;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * HTTP/1.1 chunked transfer encoding: each write goes out at once as one chunk, and close()
 * writes the last, empty chunk.
 */
public class ChunkedOutputStream extends FilterOutputStream
{
	public ChunkedOutputStream(OutputStream out)
	{
		super(out);
	}

	public void write(int b) throws IOException
	{
		write(new byte[] {(byte)b}, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		writeChunk(out, b, off, len);
	}

	public void close() throws IOException
	{
		out.write(LAST_CHUNK);
		out.flush();
		out.close();
	}

	/**
	 * An empty write sends nothing, since an empty chunk ends the body.
	 */
	static void writeChunk(OutputStream out, byte[] b, int off, int len) throws IOException
	{
		if(0 == len) return;
		out.write((Integer.toHexString(len) + "\r\n").getBytes());
		out.write(b, off, len);
		out.write(CRLF);
	}

	static final byte[] CRLF = "\r\n".getBytes();
	static final byte[] LAST_CHUNK = "0\r\n\r\n".getBytes();
}
