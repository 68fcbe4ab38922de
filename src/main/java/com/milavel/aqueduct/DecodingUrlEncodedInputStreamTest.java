/*
 * Checks that DecodingUrlEncodedInputStream turns %XX escapes into their bytes and + into spaces
 * while other bytes pass through, e.g. %3D becomes = and xml= is copied as is.
 */
package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import junit.framework.TestCase;

public class DecodingUrlEncodedInputStreamTest extends TestCase {
    public DecodingUrlEncodedInputStreamTest(String name) {
        super(name);
    }


    public void testDecoding() throws Exception {
        String encoded = "xml=%3Caddress+ladder%3D%22bunch%22+delimiter%3D%22%3A%22+map.edge.marker%3D%22%3F%22%2F%3E";
        InputStream in = new DecodingUrlEncodedInputStream(new ByteArrayInputStream(encoded.getBytes()));
        String decoded = "xml=<address ladder=\"bunch\" delimiter=\":\" map.edge.marker=\"?\"/>";
        assertEquals(decoded, StreamHelper.toString(in));
    }

}
