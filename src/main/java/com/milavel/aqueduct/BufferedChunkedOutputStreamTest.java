/*
 * Checks BufferedChunkedOutputStream against a ByteArrayOutputStream by comparing the exact bytes
 * it produces. Each write must come out as one chunk: a hex length line, CRLF, the data and CRLF.
 * Close must add the zero-length terminating chunk. Cases cover data smaller than the buffer, the
 * default constructor, writes larger than the buffer, a one-byte buffer, and a base stream whose
 * every write fails.
 */
package com.milavel.aqueduct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import junit.framework.TestCase;

public class BufferedChunkedOutputStreamTest extends TestCase {

	public BufferedChunkedOutputStreamTest(String name) {
		super(name);
	}

	/**
	 * The 11 bytes of "please work" give the size line b. Since close is never called, no
	 * terminating 0 chunk is expected after flush.
	 */
	public void testWriteDataSmallerThanBuffer() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedChunkedOutputStream bufferedChunked = new
				BufferedChunkedOutputStream(out, 100);

		String input = "please work";
		bufferedChunked.write(input.getBytes());
		bufferedChunked.flush();

		assertEquals(
				"b\r\nplease work\r\n",
				out.toString());
	}
	
	public void testDefaultConstructor() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedChunkedOutputStream bufferedChunked = new
				BufferedChunkedOutputStream(out);

		// The 15 bytes give the size line f, again with no terminating chunk because the stream is
		// only flushed.
		StringBuffer buffer = new StringBuffer("radiohead rules");

		bufferedChunked.write(buffer.toString().getBytes());
		bufferedChunked.flush();
		
		assertEquals(
				"f\r\nradiohead rules\r\n",
				out.toString());
	}

	public void testBufferShouldNotLimitSizeOfWrite() throws Exception {
	   ByteArrayOutputStream out = new ByteArrayOutputStream();
	   BufferedChunkedOutputStream bufferedChunked = new
	      BufferedChunkedOutputStream(out, 100);
		
	   //create string buffer larger than the buffer size
	   StringBuffer buffer = new StringBuffer();
	   // Twenty-five passes over a to z build 650 bytes, six and a half times the 100-byte buffer.
	   // The expected output is still a single chunk sized 28a (650 in hex), followed by the 0
	   // chunk that close writes.
	   for (int j = 0; j < 25; j++) {
	      for (char ch = 'a'; ch <= 'z'; ch++) {
	         buffer.append(ch);
	      }
	   }
	   
	   bufferedChunked.write(buffer.toString().getBytes());
	   bufferedChunked.flush();
	   bufferedChunked.close();
	   
	   String expected = 
	   Integer.toHexString(buffer.length()) + "\r\n" +
	      buffer.toString() +
	      "\r\n0\r\n\r\n";
	   
	   // Prepending a newline to both sides leaves the comparison unchanged.
	   assertEquals("\n"+expected, "\n"+out.toString());
	   
	}
	
	public void testBufferShouldNotLimitSizeOfWriteUsingDefaultBufferSize() throws Exception {
	   ByteArrayOutputStream out = new ByteArrayOutputStream();
	   BufferedChunkedOutputStream bufferedChunked = new
	      BufferedChunkedOutputStream(out);
		
	   StringBuffer buffer = new StringBuffer();
	   for (int j = 0; j < 25; j++) {
	      for (char ch = 'a'; ch <= 'z'; ch++) {
	         buffer.append(ch);
	      }
	   }
	   
	   bufferedChunked.write(buffer.toString().getBytes());
	   bufferedChunked.flush();
	   bufferedChunked.close();
	   
	   String expected = 
	   Integer.toHexString(buffer.length()) + "\r\n" +
	      buffer.toString() +
	      "\r\n0\r\n\r\n";
	   
	   assertEquals("\n"+expected, "\n"+out.toString());
	   
	}
	
	/**
	 * Every write overload throws IOException, so any attempt to pass bytes to the base stream
	 * fails.
	 */
	public static class FailingOutputStream extends OutputStream {

		public void write(byte[] b) throws IOException {
			throw new IOException("there was a problem in the base stream.");
		}
		
		public void write(byte[] b, int off, int len) throws IOException {
			throw new IOException("there was a problem in the base stream.");
		}
		
		public void write(int b) throws IOException {
			throw new IOException("there was a problem in the base stream.");
		}
		
	}
		
	/**
	 * The test passes if either write or flush throws IOException. fail() throws an assertion
	 * error, not an IOException, so it escapes the catch when nothing fails.
	 */
	public void testExceptionThrown() throws Exception {
		
		try {
			FailingOutputStream out = new FailingOutputStream();
			BufferedChunkedOutputStream bufferedChunked = new
					BufferedChunkedOutputStream(out);

			StringBuffer buffer = new StringBuffer("test");

			bufferedChunked.write(buffer.toString().getBytes());
			bufferedChunked.flush();
			
			fail();
		} catch (IOException ioe) {
			assertTrue(true);
		}
	
	}
	
	/**
	 * Even with a one-byte buffer, the 26 letters are expected as one chunk of size 1a rather than
	 * 26 one-byte chunks.
	 */
	public void testWritingSingleByteBuffer() throws Exception {

       ByteArrayOutputStream out = new ByteArrayOutputStream();
       BufferedChunkedOutputStream bufferedChunked = new
          BufferedChunkedOutputStream(out, 1);
       
       StringBuffer buffer = new StringBuffer();
       for (char ch = 'a'; ch <= 'z'; ch++) {
          buffer.append(ch);
       }

       bufferedChunked.write(buffer.toString().getBytes());
       bufferedChunked.flush();
       bufferedChunked.close();

       String expected = 
          Integer.toHexString(buffer.length()) + "\r\n" +
          buffer.toString() +
          "\r\n0\r\n\r\n";

       assertEquals("\n"+expected, "\n"+out.toString());
       
    }	
		
}
