/*
 * Pump that reads its whole input into a string, then writes before, the input repeat times, and
 * after; with repeat 0 only before and after are written. The constructor assigns the input stream
 * and all parameters before calling super.start(). Strings become bytes through the platform
 * default charset.
 */
package com.milavel.aqueduct.pipedream;

import com.milavel.aqueduct.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class EchoWithParameterPump extends Pump {

	public EchoWithParameterPump(InputStream inputStream, String before, String after, int repeat) throws IOException {
		super.setInputStream(inputStream);
		this.before = before;
		this.after = after;
		this.repeat = repeat;

		super.start();
	}


	public void run(InputStream inputStream, OutputStream outputStream) throws IOException {
		String input = StreamHelper.toString(inputStream);

		outputStream.write(before.getBytes());

		for(int i = 0; i < repeat; i++) {
			outputStream.write(input.getBytes());
		}

		outputStream.write(after.getBytes());
	}


	private String before = null;

	private String after = null;

	private int repeat = 0;
}
