package com.milavel.aqueduct;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base stream whose single-byte reads are routed through the abstract block read.
 */
public abstract class BaseInputStream extends FilterInputStream {
	public BaseInputStream(InputStream inputStream) {
		super(inputStream);
	}
	public BaseInputStream() {
		// The wrapped stream is null here.
		super(null);
	}
	public int read() throws IOException {
		int count = -1;
		// keep reading until a byte arrives or the end of the stream is reached
		while (0 == (count = read(oneByteArray, 0, 1)) ) {}
		if ( -1 == count) {
			return -1;
		}
		// The mask keeps bytes at 0x80 and above non-negative, for example 0xFF gives 255 rather
		// than -1.
		return oneByteArray[0] & 255;
	}
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	public abstract int read(byte[] buffer, int off, int len) throws IOException;
	private byte oneByteArray[] = new byte[1];
}
