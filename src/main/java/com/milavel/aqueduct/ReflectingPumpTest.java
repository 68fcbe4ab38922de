/*
 * Checks that a ReflectingPump, given this test object and a method name, streams out what the
 * named method writes. Whatever that method throws must reach the reader of the response as an
 * IOException with the same message.
 */
package com.milavel.aqueduct;

import com.milavel.exception.HotPotato;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import junit.framework.TestCase;

public class ReflectingPumpTest extends TestCase {

    public ReflectingPumpTest(String name) {
        super(name);
    }

    public void testReflectingPump() throws Exception {
        InputStream in = new ByteArrayInputStream("knock knock".getBytes());
        InputStream response = new ReflectingPump(in, this, "joke");
        assertEquals("who's there", StreamHelper.toString(response));
    }

    public void testException() throws Exception {
        InputStream in = new ByteArrayInputStream("knock knock".getBytes());
        InputStream response = null;
        try {
        	// The assertion lives in the catch: the HotPotato thrown by exception() must come out
        	// of reading the response as an IOException with its message unchanged. fail() runs
        	// only if reading ends normally.
        	response = new ReflectingPump(in, this, "exception");
        	StreamHelper.toString(response);
        	fail();
        }
        catch (IOException e) {
        	assertEquals("who's there", e.getMessage());
        }
    }

    public void testIOException() throws Exception {
        InputStream in = new ByteArrayInputStream("knock knock".getBytes());
        InputStream response = null;
        try {
        	response = new ReflectingPump(in, this, "ioException");
        	StreamHelper.toString(response);
        	fail();
        }
        catch (EOFException e) {
        	assertEquals("who's there", e.getMessage());
        }
        catch (IOException e) {
        	fail();
        }
    }

    public void testThrowable() throws Exception {
        InputStream in = new ByteArrayInputStream("knock knock".getBytes());
        InputStream response = null;
        try {
        	response = new ReflectingPump(in, this, "throwable");
        	StreamHelper.toString(response);
        	fail();
        }
        catch (IOException e) {
        	assertEquals("who's there", e.getMessage());
        }
    }

    /**
     * Each target method takes the request and response streams; joke ignores its input and writes
     * a fixed reply.
     */
    public void joke(InputStream in, OutputStream out) throws Exception {
    	out.write("who's there".getBytes());
    }

    public void exception(InputStream in, OutputStream out) throws Exception {
    	throw new HotPotato("who's there");
    }

    public void ioException(InputStream in, OutputStream out) throws Exception {
    	throw new EOFException("who's there");
    }

    public void throwable(InputStream in, OutputStream out) {
    	throw new Error("who's there");
    }

}
