/*
 * Checks that ReadLineInputStream.readLine returns each line of a byte stream without its line
 * ending, and returns null once the stream is used up. It runs once with \n endings and once with
 * \r\n endings.
 */
package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

public class ReadLinInputStreamTest extends TestCase {
	 public ReadLinInputStreamTest(String name) {
	        super(name);
	    }

	    public void testReadLine() throws Exception {
	    	// Every line, the last included, ends with \n, so the stream ends right after a
	    	// terminator and the fourth read finds no bytes at all.
	    	String streamData = "I00000000000000000000000000000001,I00000000000000000002,I000000000000000000003,9\n"+
	    	                    "I0000000000000000000000000000000000000000000000000000006,I00000000000000000000000000000007,9\n"+
	    	                    "I00000000000000000000000000000008,I00000000000000000000000000000009,I00000000000000000000000000000000,7\n";

	    	String expectedLine = "I00000000000000000000000000000001,I00000000000000000002,I000000000000000000003,9";
	    	String line = null;
	    	ReadLineInputStream readLineInStream = new ReadLineInputStream(new ByteArrayInputStream(streamData.getBytes()));
	    	
	    	// The first call stops at the first \n, which is consumed but never appended, so the
	    	// next call starts at the second line.
	    	line = readLineInStream.readLine();
	    	assertEquals(expectedLine, line);
	    	expectedLine = "I0000000000000000000000000000000000000000000000000000006,I00000000000000000000000000000007,9";
	    	line = readLineInStream.readLine();
	    	assertEquals(expectedLine, line);
	    	expectedLine = "I00000000000000000000000000000008,I00000000000000000000000000000009,I00000000000000000000000000000000,7";
	    	line = readLineInStream.readLine();
	    	assertEquals(expectedLine, line);
	    	// At end of stream the read loop exits with an empty buffer, and readLine turns an
	    	// empty buffer into null, not an empty string.
	    	expectedLine = null;
	    	line = readLineInStream.readLine();
	    	assertEquals(expectedLine, line);
	    	
	    }
	    
	    
	    public void testReadLineSlashR() throws Exception {
	    	// The same data with \r\n endings. readLine skips each \r, so the expected strings
	    	// match those in testReadLine exactly.
	    	String streamData = "I00000000000000000000000000000001,I00000000000000000002,I000000000000000000003,9\r\n"+
	    	                    "I0000000000000000000000000000000000000000000000000000006,I00000000000000000000000000000007,9\r\n"+
	    	                    "I00000000000000000000000000000008,I00000000000000000000000000000009,I00000000000000000000000000000000,7\r\n";

	    	String expectedLine = "I00000000000000000000000000000001,I00000000000000000002,I000000000000000000003,9";
	    	String line = null;
	    	ReadLineInputStream readLineInStream = new ReadLineInputStream(new ByteArrayInputStream(streamData.getBytes()));
	    	
	    	line = readLineInStream.readLine();
	    	assertEquals(expectedLine, line);
	    	expectedLine = "I0000000000000000000000000000000000000000000000000000006,I00000000000000000000000000000007,9";
	    	line = readLineInStream.readLine();
	    	assertEquals(expectedLine, line);
	    	expectedLine = "I00000000000000000000000000000008,I00000000000000000000000000000009,I00000000000000000000000000000000,7";
	    	line = readLineInStream.readLine();
	    	assertEquals(expectedLine, line);
	    	expectedLine = null;
	    	// The final \r\n is consumed by the third call, so this call sees only end of stream
	    	// and gets null.
	    	line = readLineInStream.readLine();
	    	assertEquals(expectedLine, line);
	    	
	    }
	    
	

}
