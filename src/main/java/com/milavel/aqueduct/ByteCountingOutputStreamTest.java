/*
 * Checks that ByteCountingOutputStream reports zero before any write and nine after writing nine
 * bytes. The wrapped stream is, in turn, an in-memory stream, a temporary file and a
 * BufferedOutputStream.
 */
package com.milavel.aqueduct;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import junit.framework.TestCase;

public class ByteCountingOutputStreamTest extends TestCase {

	public ByteCountingOutputStreamTest(String name) {
		super(name);
	}

	public void testByteCounter() throws Exception {
		String input = new String("123456789");
		
		ByteCountingOutputStream byteCountingStream = 
			new ByteCountingOutputStream(new ByteArrayOutputStream());

		assertEquals(0L, byteCountingStream.getByteCount());
		byteCountingStream.write(input.getBytes());
		assertEquals(9L, byteCountingStream.getByteCount());
	}
	
	public void testByteCounterToFileOutputStream() throws Exception {
		File tempFile = File.createTempFile("testByteCounterToFileOutputStream", ".txt");
		// deleteOnExit removes the temporary file when the JVM ends, so repeated runs leave no
		// files behind.
		tempFile.deleteOnExit();
		
		FileOutputStream fileOut = new FileOutputStream(tempFile);
		ByteCountingOutputStream byteCountingStream =
			new ByteCountingOutputStream(fileOut);
		
		assertEquals(0L, byteCountingStream.getByteCount());
		byteCountingStream.write(new String("123456789").getBytes());
		assertEquals(9L, byteCountingStream.getByteCount());
		byteCountingStream.close();
	}

	public void testUsingBufferedOutputStream() throws Exception {
		String input = new String("123456789");
		OutputStream out = new ByteArrayOutputStream();
		
		OutputStream byteCountingStream = 
			new ByteCountingOutputStream(new BufferedOutputStream(out));

		assertEquals(0L, ((ByteCountingOutputStream)byteCountingStream).getByteCount());
		byteCountingStream.write(input.getBytes());
		byteCountingStream.flush();
		byteCountingStream.close();
		// The count is read after close, and the target's contents are compared too. The test
		// therefore also expects flush or close to pass the bytes held by BufferedOutputStream
		// through to out.
		assertEquals(9L, ((ByteCountingOutputStream)byteCountingStream).getByteCount());
		assertEquals(input, out.toString());
	}

}
