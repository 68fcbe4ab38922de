package com.milavel.utilities.xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteByByteInputStream extends FilterInputStream {

	public ByteByByteInputStream(InputStream in) {
		this(in, 1);
	}

	public ByteByByteInputStream(InputStream in, int size) {
		super(in);
		this.size = size;
	}

	/**
	 * @see java.io.FilterInputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException {

		// at most size bytes, and never more than asked for
		return super.read(b, off, Math.min(len, size));
	}

	/**
	 * @see java.io.FilterInputStream#read(byte[])
	 */
	public int read(byte[] b) throws IOException {

		return read(b, 0, b.length);
	}

	private int size = 1;
}
