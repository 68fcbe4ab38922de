/*
 * Tests that wrapping a NullPointerException in ServiceException keeps the original trace:
 * toString, getMessage and the printed stack trace must all contain the frame from
 * throwNullPointerException, and in the second test the caller's message too.
 */
package com.milavel.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.TestCase;

public class ServiceExceptionTest extends TestCase {
    public static final String NULL_POINTER_WARNING = "insure that the line number in the exception is the line number that contains nullString.equals()";
    /**
     * Must equal the source line of the nullString.equals call in throwNullPointerException;
     * adding or removing lines above it changes the frame text and breaks both tests.
     */
    public static final int NULL_POINTER_LINE = 67;
    public static final String EXPECTED_ERROR_MESSAGE = "at com.milavel.exception.ServiceExceptionTest.throwNullPointerException(ServiceExceptionTest.java:"+ NULL_POINTER_LINE +")";
    
    
    public ServiceExceptionTest(String name) {
        super(name);
    }
    
    public void testHotPotato() {
        try {
            try {
                throwNullPointerException();
            } catch (NullPointerException npe) {
                throw new ServiceException(npe);
            }
        } catch (ServiceException se) {
            assertTrue(se.toString().indexOf("NullPointerException") > -1);
            StringWriter traceWriter = new StringWriter();
            // The wrapper's own printed trace begins with its toString, which already holds the
            // inner trace, so the inner frame appears here as well.
            se.printStackTrace(new PrintWriter(traceWriter));
            
            assertTrue(NULL_POINTER_WARNING, traceWriter.toString().indexOf(EXPECTED_ERROR_MESSAGE) > -1);
            assertTrue(NULL_POINTER_WARNING, se.getMessage().indexOf(EXPECTED_ERROR_MESSAGE) > -1);
        }
    }
    
    public void testHotPotatoWithMessage() {
        try {
            try {
                throwNullPointerException();
            } catch (NullPointerException npe) {
                throw new ServiceException("Got the expected exception", npe);
            }
        } catch (ServiceException se) {
            assertTrue(se.toString().indexOf("Got the expected exception") > -1);
            assertTrue(se.toString().indexOf("NullPointerException") > -1);
            StringWriter traceWriter = new StringWriter();
            se.printStackTrace(new PrintWriter(traceWriter));
            
            assertTrue(NULL_POINTER_WARNING, traceWriter.toString().indexOf(EXPECTED_ERROR_MESSAGE) > -1);
            assertTrue(NULL_POINTER_WARNING, se.getMessage().indexOf(EXPECTED_ERROR_MESSAGE) > -1);
        }
    }
    
    private void throwNullPointerException() {
        // Dereferencing null here is the point: the frame of this call is what
        // EXPECTED_ERROR_MESSAGE must match.
        String nullString = null;
        nullString.equals("");
    }
}
