/*
 * Tests XmlOutputStream by writing an XML document, once as a single array and once byte by byte,
 * and checking that only the target elements reach the wrapped ByteArrayOutputStream.
 */
package com.milavel.utilities.xml;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import junit.framework.TestCase;

public class XmlOutputStreamTest
    extends TestCase
{
    /**
     * Tests that only the target elements are written through.
     */
    public void testXmlOut()
        throws Exception
    {
        String xml =
            "<root.set>" +
            "<element></element>" +
            "<element></element>" +
            "</root.set>"
        ;

        ByteArrayOutputStream actual = new ByteArrayOutputStream();
        OutputStream out = new XmlOutputStream(actual, "element");

        out.write(xml.getBytes());
        // Closing ends the pipe, so the reading thread sees end of stream, closes actual and
        // exits; join waits for that before the assertion, since that thread does the writing.
        out.close();

        ((XmlOutputStream)out).getThread().join();

        assertEquals("<element></element>" + "<element></element>", actual.toString());
    }

    /**
     * Bytes written one at a time are filtered as an array is.
     */
    public void testXmlOutByteByByte()
        throws Exception
    {
        byte[] xml = "<root.set><element>a</element></root.set>".getBytes();

        ByteArrayOutputStream actual = new ByteArrayOutputStream();
        OutputStream out = new XmlOutputStream(actual, "element");

        for (int i = 0; i < xml.length; i++)
        {
            // Each byte goes through write(int), which copies it into a one-byte array before the
            // array write.
            out.write(xml[i]);
        }
        out.close();

        ((XmlOutputStream)out).getThread().join();

        assertEquals("<element>a</element>", actual.toString());
    }
}
