/*
 * Exercises ShadowedInputStream, whose getNewShadow streams are expected to deliver the same bytes
 * the primary stream reads. Each test builds a primary over a small ByteArrayInputStream or
 * class-path resource and takes one or more shadows before reading anything. It then drains the
 * primary, then the shadows, and compares the text. Other cases cover single-byte reads, skip,
 * empty input, chained shadows, an early shadow close and an exception raised by the source.
 */
package com.milavel.aqueduct.pipedream;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.aqueduct.StreamWriter;
import com.milavel.aqueduct.testhelper.EchoPump;
import com.milavel.aqueduct.testhelper.ExceptionPump;
import com.milavel.utilities.ClassPathHelper;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import junit.framework.TestCase;

public class ShadowedInputStreamTest extends TestCase {

	public ShadowedInputStreamTest(String string) {
		super(string);
	}
	
	
	/**
	 * JUnit 3 runs each public no-argument method whose name starts with test, so this empty
	 * method always passes, while dtestShadowWithFatPipe is not picked up because of its prefix.
	 */
	public void test() throws Exception{}
	public void dtestShadowWithFatPipe() throws Exception{
		FatPipe junctionSetPipe = new FatPipe(32768, this.getClass().getName()+".junction");
		StreamWriter writer = new StreamWriter(junctionSetPipe.getOutputStream());
		writer.write(new FileInputStream("c://sample save//create.metadata.pump.out.xml"));
		
		ShadowedInputStream in = new ShadowedInputStream(junctionSetPipe.getInputStream());
		InputStream s = in.getNewShadow("testShadowWithFatPipe");
		
		InputStream echoShadow = new EchoPump(s);
		InputStream echoIn = new EchoPump(in);
		
		boolean eof = false;
		FileOutputStream op1 = new FileOutputStream("c://sample save//driver.out.xml");
		FileOutputStream op2 = new FileOutputStream("c://sample save//shadow.out.xml");
		
		byte[] b1 = new byte[1024];
		byte[] b2 = new byte[1024];
		int readFromShadow = 0;
		int totalBytesRead = 0;
		int len = 0;
		// Primary and shadow are read in lockstep, one 1024-byte chunk each, and the assertion
		// requires the shadow to return exactly as many bytes as the primary did for that chunk.
		while((len = (echoIn.read(b1)))!=-1){
			totalBytesRead += len;
			// Prints a marker on every chunk once the running total passes this threshold.
			if (totalBytesRead > 6819000){
				System.out.println("near end");
			}
			readFromShadow = echoShadow.read(b2);
			assertEquals(len,readFromShadow);
			op1.write(b1,0,len);
			op2.write(b2,0,readFromShadow);
			op1.flush();
			op2.flush();
		}
		
		op1.close();
		op2.close();

	}
	
	public void testCreateShadowFromShadow() throws Exception{
		
		InputStream is = ClassPathHelper.openStream("medium.xml");
		ShadowedInputStream shadowedOne = new ShadowedInputStream(is);
		InputStream inputStreamOne = shadowedOne.getNewShadow("shadowOne");
		ShadowedInputStream shadowedTwo = new ShadowedInputStream(inputStreamOne);
		InputStream inputStreamTwo = shadowedTwo.getNewShadow("shadowTwo");
		Pump pumpToInputStreamTwo = new EchoPump(inputStreamTwo);
		Pump pumpToShadowTwo = new EchoPump(shadowedTwo);
		Pump pumpToShadowOne = new EchoPump(shadowedOne);
		// The first wrapper's primary is drained first, then the second wrapper, whose source is
		// the first shadow, and finally the second shadow; there are no assertions, so the test
		// passes when all three reach end of stream without an exception.
		byte[] buf = new byte[1024];
		while (-1 != pumpToShadowOne.read(buf));
		while (-1 != pumpToShadowTwo.read(buf));
		while (-1 != pumpToInputStreamTwo.read(buf));
		
	
		pumpToShadowOne.close();
		pumpToShadowTwo.close();		
		pumpToInputStreamTwo.close();
		
		
		
	}
	
	public void testExceptionHandling() throws Exception{
		
		String data = "Hello this is my test";
		InputStream is = new ByteArrayInputStream(data.getBytes());
		
		// ExceptionPump wraps the source, and the test expects reading through it to fail with an
		// IOException carrying the message checked below.
		ShadowedInputStream in = new ShadowedInputStream(new ExceptionPump(is));
		InputStream shadowInputStream = in.getNewShadow("testExceptionHandlingShadow");
 		// read the input stream
		
		try {
		    StreamHelper.toString(in);
		    fail();
		} catch (IOException e) {
		    assertEquals("exception thrown on purpose",e.getMessage());
		}
		
		in.close();
		
		// After the primary has been closed, the shadow is expected to report the same failure
		// rather than end normally.
		try{
			StreamHelper.toString(shadowInputStream);
			fail("expected exception to be thrown");
		}catch(IOException e){
			assertEquals("exception thrown on purpose",e.getMessage());
		}
		
	}

	public void testPrematureCloseOfShadow() throws Exception{
		String data = "Hello this is my test";
		InputStream is = new ByteArrayInputStream(data.getBytes());
		
		ShadowedInputStream in = new ShadowedInputStream(is);
		InputStream shadowInputStream = in.getNewShadow("testShadowedInputStream");

		// read the input stream
		in.read(); // H
		// Reading 'H' and flushing makes that byte available to the shadow, which reads it next;
		// closing the shadow must not stop the primary, which goes on with 'e' and then returns
		// the rest, llo this is my test.
		in.flushShadows();
		
		shadowInputStream.read();
		
		shadowInputStream.close();
		
		in.read();
		
	    in.flushShadows();
		assertEquals("llo this is my test", StreamHelper.toString(in));
	}
	public void testShadowedInputStream() throws Exception{
		
		String data = "Hello this is my test";
		InputStream is = new ByteArrayInputStream(data.getBytes());
		
		ShadowedInputStream in = new ShadowedInputStream(is);
		InputStream shadowInputStream = in.getNewShadow("testShadowedInputStream");

		// read the input stream
		
		assertEquals(data, StreamHelper.toString(in));
		assertEquals(data, StreamHelper.toString(shadowInputStream));
	}
	
	public void testShadowedInputStreamOneByteAtATime() throws Exception{
		
		String data = "Hello this is my test";
		InputStream is = new ByteArrayInputStream(data.getBytes());
		
		ShadowedInputStream in = new ShadowedInputStream(is);
		InputStream shadowInputStream = in.getNewShadow("testShadowedInputStreamOneByteAtATime");
		int b = 0;
		StringBuffer fromIn = new StringBuffer();
		// Each value is cast straight to char, which maps one-to-one only because the data is
		// single-byte ASCII.
		while(-1!=(b=in.read())){
			fromIn.append((char)b);
		}
		StringBuffer fromShadow = new StringBuffer();
		while(-1!=(b=shadowInputStream.read())){
			fromShadow.append((char)b);
		}
		
		in.close();
		shadowInputStream.close();
		
		assertEquals(data, fromIn.toString());
		assertEquals(data, fromShadow.toString());
	}
	public void testEmptyShadowedInputStream() throws Exception{
		
		String data = "";
		InputStream is = new ByteArrayInputStream(data.getBytes());
		
		ShadowedInputStream in = new ShadowedInputStream(is);
		// With no bytes in the source, both primary and shadow must hit end of stream at once,
		// giving empty strings.
		InputStream shadowInputStream = in.getNewShadow("testEmptyShadowedInputStream");

		// read the input stream
		
		assertEquals(data, StreamHelper.toString(in));
		assertEquals(data, StreamHelper.toString(shadowInputStream));
	}

	public void testShadowedInputStreamSkipBytes() throws Exception{
		
		String data = "Hello this is my test";
		InputStream is = new ByteArrayInputStream(data.getBytes());
		
		ShadowedInputStream in = new ShadowedInputStream(is);
		InputStream shadowInputStream = in.getNewShadow("testShadowedInputStreamSkipBytes");
 
		// skip(1000) on the 21-byte source returns 21, the count actually skipped, yet the shadow
		// must still receive every skipped byte.
		assertEquals(data.length(), in.skip(1000));
		in.close();
		assertEquals(data, StreamHelper.toString(shadowInputStream));
		
	}
	public void testMultipleShadows() throws Exception {
		
		String data = "Hello this is my test";
		InputStream is = new ByteArrayInputStream(data.getBytes());
		
		ShadowedInputStream in = new ShadowedInputStream(is);
		InputStream shadowInputStream = in.getNewShadow("testMultipleShadows");
		InputStream shadowTwo = in.getNewShadow("testMultipleShadows-anotherShadow");

		// read the input stream
		
		assertEquals(data, StreamHelper.toString(in));
		assertEquals(data, StreamHelper.toString(shadowInputStream));
		// Each getNewShadow call yields a distinct stream, and draining one shadow leaves the
		// other's full copy intact.
		assertTrue("each shadow should be a different object", shadowInputStream!=shadowTwo);
		assertEquals(data, StreamHelper.toString(shadowTwo));
		
	}
	

}
