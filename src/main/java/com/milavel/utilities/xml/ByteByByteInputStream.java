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

		return super.read(b, off, size);
	}

	/**
	 * @see java.io.FilterInputStream#read(byte[])
	 */
	public int read(byte[] b) throws IOException {

		return super.read(b, 0, size);
	}

	private int size = 1;
}
