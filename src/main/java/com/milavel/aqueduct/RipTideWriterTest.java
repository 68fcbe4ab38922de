/*
 * Runs RipTideWriter on its own thread against an in-memory socket and checks the exact bytes it
 * writes. Each test builds a 252-byte XML payload and points both the socket and a
 * BufferedChunkedOutputStream at one ByteArrayOutputStream. It then starts the writer, spins until
 * getFinishTime() stops returning -1, and compares the captured HTTP POST headers and chunked body
 * with a literal.
 */
package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

import junit.framework.TestCase;

public class RipTideWriterTest extends TestCase 
{
    public RipTideWriterTest(String name)
    {
        super(name);
    }

	public void testWriteOnThread() throws Exception
	{
		StringBuffer buf = new StringBuffer("<request><echo>");
		
		for (int i = 0; i < 10; i++){
			buf.append("<somedata>");
			buf.append(Integer.toString(i));
			buf.append("</somedata>");
		}
		buf.append("</echo></request>");
		// The payload is 15 + 10 * 22 + 17 = 252 bytes, which is why the expected body opens with
		// the hex chunk size fc.
		InputStream payload = new ByteArrayInputStream(buf.toString().getBytes());
		
		URL url = new URL("http://echo-host.example/crosswalk/servlet/HelloWorld");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream auxOut = new BufferedChunkedOutputStream(out);
		// Socket writes and chunked writes share one buffer, so headers and body appear in a
		// single capture in the order they were written.
		Socket sock = new FakeSocket(out);
		RipTideInputStream upstreamData = new RipTideInputStream(payload, auxOut,sock);
		RipTideWriter writer = new RipTideWriter(sock, auxOut, payload, url, false,buf.length(),upstreamData);
		writer.start();
			// wait for the RipTideWriter to finish up
		while (-1 == writer.getFinishTime())
		{
		}
		
		// Headers end with a blank line, followed by one chunk of 0xfc bytes and the zero-length
		// terminating chunk.
		String test = "POST /crosswalk/servlet/HelloWorld HTTP/1.1\r\n" + 
						"HOST: echo-host.example\r\n" +
						"Keep-Alive: timeout=60, max=100\r\n" +
						"Connection: keep-alive\r\n" +
						"Content-Type: txt/xml\r\n" +
						"full-duplex: true\r\n" +
						"Transfer-Encoding: chunked\r\n\r\n" +
						"fc\r\n<request><echo>"+
						"<somedata>0</somedata>" +
						"<somedata>1</somedata>" +
						"<somedata>2</somedata>" +
						"<somedata>3</somedata>" +
						"<somedata>4</somedata>" +
						"<somedata>5</somedata>" +
						"<somedata>6</somedata>" +
						"<somedata>7</somedata>" +
						"<somedata>8</somedata>" +
						"<somedata>9</somedata>" +
						"</echo></request>\r\n" +
						"0\r\n\r\n";
		assertEquals(test,out.toString());
    }

	
	/**
	 * Socket that never connects; getOutputStream hands back the capture buffer, so anything the
	 * writer sends to the socket lands in the test's out.
	 */
	static class FakeSocket extends Socket
	{
		private OutputStream out;
		public FakeSocket(OutputStream out)
		{
			this.out = out;
		}
		
		public OutputStream getOutputStream() throws IOException
		{
			return out;
		}
		
		/**
		 * Closing is forwarded to the buffer; ByteArrayOutputStream ignores close, so the captured
		 * bytes stay readable afterwards.
		 */
		public synchronized void close() throws IOException
		{
			out.close();
		}
	}

	public void testWriteOnThreadWithException() throws Exception
	{
		StringBuffer buf = new StringBuffer("<request><echo>");
		
		for (int i = 0; i < 10; i++){
			buf.append("<somedata>");
			buf.append(Integer.toString(i));
			buf.append("</somedata>");
		}
		buf.append("</echo></request>");
		InputStream payload = new ByteArrayInputStream(buf.toString().getBytes());
		
		URL url = new URL("http://echo-host.example/crosswalk/servlet/HelloWorld");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream auxOut = new BufferedChunkedOutputStream(out);
		Socket sock = new FakeSocket(out);
		RipTideInputStream upstreamData = new RipTideInputStream(payload,auxOut,sock);
		// With the flag set to true, the writer is expected to record an exception whose message
		// is checked below.
		RipTideWriter writer = new RipTideWriter(sock, auxOut, payload, url, true,buf.length(),upstreamData);
		writer.start();
			// wait for the RipTideWriter to finish up
		while (-1 == writer.getFinishTime())
		{
				// wait here
		}
		// Only the headers and the terminating zero chunk are expected; no payload chunk reaches
		// the buffer.
		String test = "POST /crosswalk/servlet/HelloWorld HTTP/1.1\r\n" + 
						"HOST: echo-host.example\r\n" +
						"Keep-Alive: timeout=60, max=100\r\n" +
						"Connection: keep-alive\r\n" +
						"Content-Type: txt/xml\r\n" +
						"full-duplex: true\r\n" +
						"Transfer-Encoding: chunked\r\n\r\n" +
					   "0\r\n\r\n";
		
		assertEquals(test,out.toString());
		assertEquals("A test exception",writer.exception.getMessage());
    }

}
