/*
 * Checks that StreamMatcher, installed as the default argument matcher of an EasyMock MockControl,
 * lets an expectation recorded with one InputStream be met by a different stream carrying the same
 * bytes, and that it rejects calls whose stream or other argument differs. Each test records calls
 * on a mocked StreamHolder, switches the control to replay, makes the real calls and then
 * verifies. The failure tests instead catch the AssertionFailedError the mock raises at the
 * unexpected call. One test passes streams taken from a FatPipe before and after reopening it, and
 * another checks that a returned stream can still be read.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.pipedream.FatPipe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.easymock.MockControl;

/**
 * junit test cases for StreamMatcher.
 */
public class StreamMatcherTest
	extends TestCase
{
	/**
	 * constructor
	 */
	public StreamMatcherTest(
		String s)
	{
		super(s);
	}
	
									
	/**
	 * test matching 2 different streams recreated from the same fatpipe
	 */
	public void testFatPipeReopened()
		throws Exception
	{
		MockControl 	control = MockControl.createControl(StreamHolder.class);
		// The default matcher is used for every argument of every recorded call on this mock, so
		// the String in setStreamAndString is also compared through StreamMatcher.
		control.setDefaultMatcher(new StreamMatcher());
		StreamHolder		streamHolder = (StreamHolder)control.getMock();
		FatPipe 			test = null;
		
		// Before replay these calls only record expectations; each fresh ByteArrayInputStream
		// holds the bytes that the stream passed later must carry.
		streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
		streamHolder.setStream(new ByteArrayInputStream("Goodbye World!".getBytes()));
		
		
		control.replay();
		
		test = new FatPipe("test");
		
		test.getOutputStream().write("Hello World!".getBytes());
		test.getOutputStream().close();
		
		// Closing the output first makes the written bytes the whole content of the stream handed
		// over here, and the test expects that content to match the recorded "Hello World!".
		streamHolder.setStream(test.getInputStream());
		
		// After reopen, the test expects the same pipe to accept new output and yield a second
		// input stream holding only "Goodbye World!".
		test.reopen();
		
		test.getOutputStream().write("Goodbye World!".getBytes());
		test.getOutputStream().close();

		streamHolder.setStream(test.getInputStream());
		
		// verify fails unless both recorded setStream calls were actually made during replay.
		control.verify();
	}
	
	/**
	 * test passing correct stream works
	 */
	public void testArgumentMatches()
	{
		MockControl 	control = MockControl.createControl(StreamHolder.class);
		control.setDefaultMatcher(new StreamMatcher());
		StreamHolder		streamHolder = (StreamHolder)control.getMock();
		
		streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
		
		control.replay();
		
		streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
		
		control.verify();
	}
	
	/**
	 * test passing correct stream works twice
	 */
	public void testArgumentMatchesTwice()
	{
		MockControl 	control = MockControl.createControl(StreamHolder.class);
		control.setDefaultMatcher(new StreamMatcher());
		StreamHolder		streamHolder = (StreamHolder)control.getMock();
		
		streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
		streamHolder.setStream(new ByteArrayInputStream("Goodbye World!".getBytes()));
		
		control.replay();
		
		streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
		streamHolder.setStream(new ByteArrayInputStream("Goodbye World!".getBytes()));
		
		control.verify();
	}
	
	
	
	/**
	 * test passing in wrong stream throws exception
	 */
	public void testArgumentNotMatches()
	{
		MockControl 	control = MockControl.createControl(StreamHolder.class);
		control.setDefaultMatcher(new StreamMatcher());
		StreamHolder		streamHolder = (StreamHolder)control.getMock();
		
		streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
		
		control.replay();
		
		try
		{
			// In replay, a call that matches no recorded expectation makes the mock throw
			// AssertionFailedError immediately, so reaching fail() means differing content was
			// accepted.
			streamHolder.setStream(new ByteArrayInputStream("Goodbye World!".getBytes()));
			
			fail();
		}
		catch(AssertionFailedError ignore)
		{
			assertTrue(true);
		}
	}
	
	
	
	
	/**
	 * test passing in a stream and a string that match works
	 */
	public void testArgumentMatchesOtherObject()
	{
		MockControl 	control = MockControl.createControl(StreamHolder.class);
		control.setDefaultMatcher(new StreamMatcher());
		StreamHolder		streamHolder = (StreamHolder)control.getMock();
		
		streamHolder.setStreamAndString(new ByteArrayInputStream("Hello World!".getBytes()),"Hello World!");
		
		control.replay();
		
		streamHolder.setStreamAndString(new ByteArrayInputStream("Hello World!".getBytes()),"Hello World!");
		
		control.verify();
	}
	
	
	
	
	/**
	 * test passing in a matching stream with a wrong string throws exception
	 */
	public void testArgumentNotMatchesOtherObject()
	{
		MockControl 	control = MockControl.createControl(StreamHolder.class);
		control.setDefaultMatcher(new StreamMatcher());
		StreamHolder		streamHolder = (StreamHolder)control.getMock();
		
		streamHolder.setStreamAndString(new ByteArrayInputStream("Hello World!".getBytes()),"Hello World!");
		
		control.replay();
		
		try
		{
		// The stream matches but the string does not, and the test expects the whole call to be
		// rejected.
		streamHolder.setStreamAndString(new ByteArrayInputStream("Hello World!".getBytes()),"Goodbye World!");
		
		fail();
		}
		catch(AssertionFailedError ignore)
		{
			assertTrue(true);
		}
	}
	
	
	
	/**
	 * test passing correct stream works and a returned stream can be read
	 */
	public void testArgumentMatchesWithGetStream()
		throws IOException
	{
		MockControl 	control = MockControl.createControl(StreamHolder.class);
		control.setDefaultMatcher(new StreamMatcher());
		StreamHolder		streamHolder = (StreamHolder)control.getMock();
		
		streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
		streamHolder.getStream();
			// setReturnValue attaches to the most recently recorded call, getStream(), so the
			// replayed getStream() returns this stream.
			control.setReturnValue(new ByteArrayInputStream("Hello World!".getBytes()));
		
		control.replay();
		
		streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
		
		InputStream 	stream = streamHolder.getStream();
		
		// Reading a byte that is not -1 shows the returned stream still has content, rather than
		// having been drained.
		assertTrue(stream.read() != -1);
		
		
		control.verify();
	}
	
							
								
	/**
	 * interface mocked by the tests
	 */
	interface StreamHolder
	{
		void setStream(InputStream stream);
		
		void setStreamAndString(
			InputStream stream,
			String string);
		
		
		InputStream getStream();
	}
	
	
	
				
}
