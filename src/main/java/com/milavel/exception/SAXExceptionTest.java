/*
 * Checks how SAXException reports nested exceptions in its printed stack trace: messages from both
 * the wrapper and the wrapped exception appear, a wrapped exception's header is not printed twice,
 * and printing to a PrintWriter, to a PrintStream or to a String gives the same text.
 */
package com.milavel.exception;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

import junit.framework.TestCase;

public class SAXExceptionTest extends TestCase {
    public SAXExceptionTest(String name) {
        super(name);
    }
    
    public void testStackTrace() {
        String stackTrace = null;
        try {
            ThrowSAXException.start();
        } catch (Throwable e) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Autoflush is on because printStackTrace writes through println, so every line
            // reaches out before the bytes are read back.
            PrintWriter writer = new PrintWriter(out, true);
            
            e.printStackTrace(writer);
            
            stackTrace = new String(out.toByteArray());
        }
        
        // ThrowSAXException.start always throws, so stackTrace has been set by the time these
        // checks run.
        assertTrue(stackTrace.indexOf("first exception") > -1);
        assertTrue(stackTrace.indexOf("hi there") > -1);
    }
    
    public void testDuplicateEmbedded() {
        SAXException saxe = new SAXException(new SAXException("hello"));
        String stackTrace = saxe.printStackTraceToString();
        
        String expected = "com.milavel.exception.SAXException: hello";
        
        // The outer exception must report the inner one's message, and that header must start the
        // trace at index 0 and occur nowhere after it.
        assertEquals(0,     stackTrace.indexOf(expected));
        assertEquals(-1,    stackTrace.indexOf(expected, 1));
    }
    
    public void testStackTraceUsingAStreamAWriterAndAGet() {
        SAXException saxe = new SAXException(new SAXException("hello"));
        ByteArrayOutputStream outOne = new ByteArrayOutputStream();
        PrintWriter writerOne = new PrintWriter(outOne, true);
        saxe.printStackTrace(writerOne);
        String traceOne = new String(outOne.toByteArray());
        
        ByteArrayOutputStream outTwo = new ByteArrayOutputStream();
        saxe.printStackTrace(new PrintStream(outTwo));
        String traceTwo = new String(outTwo.toByteArray());
        
        assertEquals(saxe.printStackTraceToString(), traceOne);
        assertEquals(saxe.printStackTraceToString(), traceTwo);
    }
}
