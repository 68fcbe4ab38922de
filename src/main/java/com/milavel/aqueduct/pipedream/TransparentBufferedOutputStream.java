/*
 * Buffered output stream that also exposes the stream it wraps, through the protected out field
 * inherited from FilterOutputStream.
 */
package com.milavel.aqueduct.pipedream;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class TransparentBufferedOutputStream extends BufferedOutputStream {

	public TransparentBufferedOutputStream(OutputStream out) {
		super(out);
		
	}
	public TransparentBufferedOutputStream(OutputStream out, int size) {
		super(out,size);
		
	}
	/**
	 * Writes to the returned stream bypass this buffer, so bytes still buffered here reach it
	 * later unless flush is called first.
	 */
	public OutputStream getOutputStream(){
		return out;
	}

}
