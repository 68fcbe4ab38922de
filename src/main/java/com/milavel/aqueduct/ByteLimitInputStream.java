/*
 * Wraps another input stream and ends it after a fixed number of bytes. bytesRead tracks what read
 * and skip have consumed, and each of them clamps its request to byteLimit minus bytesRead,
 * answering -1 on reads once nothing is left.
 */
package com.milavel.aqueduct;

import java.io.IOException;
import java.io.InputStream;

/**
 * Filtered input stream which reads up to byteLimit bytes and then ends.
 */
public class ByteLimitInputStream extends InputStream {

	private InputStream in;
	private long byteLimit;
	private long bytesRead;

	public ByteLimitInputStream(InputStream in, long byteLimit) {
		this.in = in;
		this.byteLimit = byteLimit;
		this.bytesRead = 0;
	}

	public int read() throws IOException {
		int byteRead = -1;
		// A byte is read only while one more keeps the total within the limit. With limit 14, the
		// fifteenth call returns -1 without touching in.
		if ((bytesRead + 1) <= byteLimit) {
			byteRead = in.read();
			bytesRead++;
		}
		return byteRead;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int count = 0;
		long bytesLeft = byteLimit - bytesRead;
		// Example: with limit 14, nothing read yet and len 100, len becomes 14. On the next call 0
		// bytes are left, so -1 is returned as end of stream.
		if (len > bytesLeft) {
			len = (int) bytesLeft;
			if (len == 0) count = -1;
		}
		if (len > 0) {
			count = in.read(b, off, len);
			bytesRead += count;
		}
		return count;
	}

	public long skip(long n) throws IOException {
		long count = 0;
		long bytesLeft = byteLimit - bytesRead;
		// never skip past the limit
		if (n > bytesLeft) {
			n = bytesLeft;
		}
		if (n > 0) {
			while (n > Integer.MAX_VALUE) {
				count += in.skip(Integer.MAX_VALUE);
				n -= Integer.MAX_VALUE;
			}
			count += in.skip((int) n);
		}
		bytesRead += count;
		return count;
	}
	
	public int available() throws IOException {
		throw new UnsupportedOperationException();
	}

	public void close() throws IOException {
		in.close();
	}
}
