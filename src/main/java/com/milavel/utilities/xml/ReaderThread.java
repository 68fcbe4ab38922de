package com.milavel.utilities.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads text data from an <code>InputStream</code>
 * in its own thread.
 */
class ReaderThread extends Thread {

	// --------------------------------------------------------------- Constructors

	/**
	 * Constructs obkect to handle stream data
	 * exposed in given {@link InputStream}.
	 *
	 * @param inputStream Stream containing text data.
	 */
	public ReaderThread(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	// --------------------------------------------------------------- Method

	/**
	 * Executes thread code.
	 */
	public void run() {
		try {
			// value is created only when run starts, so getReadBuffer must not be called before
			// that.
			value = new ByteArrayOutputStream();
			int bytesRead = 0;
			byte[] buffer = new byte[1 << 10];
			// read returns -1 at end of stream; a 0-byte read simply loops. The bytes are kept and
			// decoded together, so a character split between two reads stays whole.
			while (0 <= (bytesRead = inputStream.read(buffer, 0, buffer.length))) {
				value.write(buffer, 0, bytesRead);
			}
			inputStream.close();
			// streamData is set only on success. After an IOException it stays null and exception
			// holds the cause.
			streamData = value.toString();
		} catch(IOException e) {
			try {
				inputStream.close();
			} catch (Exception ignore) {}
			exception = e;
		}
	}

	/**
	 * Returns, as <code>String</code> objects, the text data
	 * form the input stream that was provided at construction
	 * time.
	 *
	 * @return Text data contained in wrapped stream.
	 * @exception Exception Thrown on error during load.
	 */
	public String getStreamData() throws Exception {
		// Call after join(), which makes the fields set by run visible. Before run finishes,
		// streamData is still null.
		if (null != exception) {
			throw exception;
		} else {
			return streamData;
		}
	}
	
	/**
	 * Returns the data read from the input stream so far.
	 *
	 * @return Data being read.
	 */
	public String getReadBuffer() {
		return value.toString();
	}

	// --------------------------------------------------------------- Attributes

	private InputStream inputStream = null;
	private String streamData = null;
	private Exception exception = null;
	private ByteArrayOutputStream value = null;
}
