/*
 * Checks that StreamHelper.toString reads a stream whole, and that both shadow helpers copy
 * everything read from the returned stream to a second destination: a temporary file or an output
 * stream.
 */
package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import junit.framework.TestCase;

public class StreamHelperTest extends TestCase
{
	public StreamHelperTest(String name){ super(name); }
	
  public void testToString()
  throws Exception
  {
    InputStream input = new ByteArrayInputStream("this is a test".getBytes());
    String actual = StreamHelper.toString(input);
    assertEquals("this is a test", actual);
  }
  
	public void testShadowToFile()
	throws Exception
	{
		InputStream input = new ByteArrayInputStream("this is a test".getBytes());
		FileHolder fileHolder = new FileHolder();
		ThreadHolder threadHolder = new ThreadHolder();
		
		input = StreamHelper.shadowToFile(input, "testShadowToFile", fileHolder, threadHolder);
		// The writer thread copies from a shadow of this stream, so draining and closing it here
		// is what feeds the file.
		while(-1 != input.read()){}
		input.close();
		
		// Joining waits for the writer thread to finish, so the file is read only after all of its
		// bytes have been written.
		threadHolder.thread.join();
		
		FileInputStream actual = new FileInputStream(fileHolder.file);
		assertEquals("this is a test", StreamHelper.toString(actual));
	}

	public void testShadowToOutputStream()
		throws Exception
	{
		InputStream input = new ByteArrayInputStream("this is a test".getBytes());
		OutputStream output = new ByteArrayOutputStream();
		ThreadHolder threadHolder = new ThreadHolder();
		
		input = StreamHelper.shadowToStream(input, output, threadHolder);
		while(-1 != input.read()){}
		input.close();
		
		threadHolder.thread.join();
		
		assertEquals("this is a test", output.toString());
	}

}
