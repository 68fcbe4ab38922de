/*
 * Checks that closing a CloseAwareInputStream wrapped around an in-memory byte stream makes
 * isClosed report true.
 */
package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import junit.framework.TestCase;

/**
 * A test case for the CloseAwareInputStream
 *
 */
public class CloseAwareInputStreamTest extends TestCase {
    public CloseAwareInputStreamTest(String name) {
        super(name);
    }

    public void testCloseNotify() throws Exception {
        InputStream is = new ByteArrayInputStream("some data".getBytes());

        CloseAwareInputStream closeAwareStream = new CloseAwareInputStream(is);
        // Closed without reading any of the data, so the result depends only on the close call.
        closeAwareStream.close();

        assertTrue(closeAwareStream.isClosed());
    }

}
