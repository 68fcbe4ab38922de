/*
 * JUnit 3 tests for AssertCompleteXmlInputStream, feeding in-memory or class-path XML through the
 * wrapper. Complete documents with various kinds of markup must come back unchanged. That holds
 * whether they are read whole through StreamHelper, byte by byte, or into parts of a buffer.
 * Truncated or empty documents must raise IncompleteXmlException once input runs out. The
 * exception comes only after every byte has already been passed on to the reader.
 */
package com.milavel.utilities.xml;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.utilities.ClassPathHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import junit.framework.TestCase;

public class AssertCompleteXmlInputStreamTest extends TestCase {

    /**
     * The name constructor lets the JUnit 3 runner build one instance per test method.
     */
    public AssertCompleteXmlInputStreamTest(String name) {
        super(name);
    }

    public void testReadLessThanBufferLength() throws Exception {
        String input = "<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        byte[] buffer = new byte[10];
        // Only the five requested bytes are written; the rest of the array keeps its zero initial
        // values, which show as \0 in the string.
        response.read(buffer, 0, 5);
        assertEquals("<one>\0\0\0\0\0", new String(buffer));
    }

    public void testUsingOffset() throws Exception {
        String input = "<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        byte[] buffer = new byte[10];
        // Offset 5 with length 5 fills slots 5 to 9, leaving slots 0 to 4 zero.
        response.read(buffer, 5, 5);
        assertEquals("\0\0\0\0\0<one>", new String(buffer));
    }

    public void testPhilMiddleOfBuffer() throws Exception {
        String input = "<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        // In a 15-byte array, the bytes land in the middle with five zero slots on each side.
        byte[] buffer = new byte[15];
        response.read(buffer, 5, 5);
        assertEquals("\0\0\0\0\0<one>\0\0\0\0\0", new String(buffer));
    }

    public void testCombinedMarkup() throws Exception {
        // Combines an XML declaration, a DOCTYPE with an internal subset, a comment, attributes
        // and self-closing elements; the whole text must pass through unchanged.
        String input =
            "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>" +
                "<!DOCTYPE titlepage SYSTEM \"http://www.foo.bar/dtds/typo.dtd\"" +
                "[" +
                " <!ENTITY % active.links \"INCLUDE\">" +
                "]>" +
                "<titlepage id=\"BG12273624\">" +
                "   <white-space type=\"vertical\" amount=\"36\"/>" +
                "   <title font=\"Baskerville\" size=\"24/30\"" +
                "   alignment=\"centered\">Hello, world!</title>" +
                "   <white-space type=\"vertical\" amount=\"12\"/>" +
                "   <!-- In some copies the following decoration is" +
                "hand-colored, presumably by the author -->" +
                "   <image location=\"http://www.foo.bar/fleuron.eps\"" +
                "   type=\"URL\" alignment=\"centered\"/>" +
                "   <white-space type=\"vertical\" amount=\"24\"/>" +
                "   <author font=\"Baskerville\" size=\"18/22\"" +
                "   style=\"italic\">Vitam capias</author>" +
                "   <white-space type=\"vertical\" class=\"filler\"/>" +
                "</titlepage>";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        String actual = StreamHelper.toString(response);
        assertEquals(input, actual);
    }

    public void testProcessInstruction() throws Exception {
        // A processing instruction in upper case with spaced attributes must still be passed
        // through as-is.
        String input = "<?XML ENCODING = \"char-set\" VERSION = \"n.n\"?><one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        String actual = StreamHelper.toString(response);
        assertEquals(input, actual);
    }

    public void testComment() throws Exception {
        // Checks that tag-like text inside a comment does not stop a complete document from
        // reading through.
        String input = "<one><two><three blah=\"blah\">this <!--<four>--></three>this too</two>and this one</one>";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        String actual = StreamHelper.toString(response);
        assertEquals(input, actual);
    }

    public void testCdataSection() throws Exception {
        // Same as the comment case, but the tag-like text sits in a CDATA section.
        String input = "<one><two><three blah=\"blah\">this <![CDATA[<four>]]></three>this too</two>and this one</one>";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        String actual = StreamHelper.toString(response);
        assertEquals(input, actual);
    }

    public void testDocType() throws Exception {
        // The DOCTYPE declaration, including its bracketed internal subset, comes before the root
        // element.
        String input = "<!DOCTYPE titlepage SYSTEM \"http://www.foo.bar/dtds/typo.dtd\" [<!ENTITY % active.links \"INCLUDE\">]><one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        String actual = StreamHelper.toString(response);
        assertEquals(input, actual);
    }

    public void testEmptyElements() throws Exception {
        // Self-closing elements with whitespace between them, inside a single root.
        String input = "<numbers>   <one/>   <two/>   <three/></numbers>";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        String actual = StreamHelper.toString(response);
        assertEquals(input, actual);
    }

    public void testCompleteXml() throws Exception {
        String input = "<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        String actual = StreamHelper.toString(response);
        assertEquals(input, actual);
    }

    public void testCompleteXmlByteByByte() throws Exception {
        String input = "<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        StringBuffer actual = new StringBuffer();
        int byteRead = 0;
        // Reads until -1; each returned int is 0 to 255 and the input is ASCII, so casting to char
        // rebuilds the text.
        while (-1 != byteRead) {
            byteRead = response.read();
            if (-1 != byteRead)
                actual.append((char)byteRead);
        }
        assertEquals(input, actual.toString());
    }

    public void testCompleteXmlFromFile() throws Exception {
        // The expected text is read from the same resource without the wrapper, so any change made
        // by the wrapper fails the test.
        String expected = StreamHelper.toString(ClassPathHelper.openStream("junctionResultSet.xml"));
        InputStream response = new AssertCompleteXmlInputStream(ClassPathHelper.openStream("junctionResultSet.xml"));
        String actual = StreamHelper.toString(response);
        assertEquals(expected, actual);
    }

    public void testIncompleteXml() throws Exception {
        // The closing </one> is missing, so reading to the end must throw.
        String input = "<one><two><three></three></two>";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        try {
            StreamHelper.toString(response);
            fail("expected exception");
        } catch (IncompleteXmlException e) {
            assertTrue(true);
        }
    }

    public void testNoXml() throws Exception {
        // Empty input also counts as an incomplete document.
        String input = "";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        try {
            StreamHelper.toString(response);
            fail("expected exception");
        } catch (IncompleteXmlException e) {
            assertTrue(true);
        }
    }

    public void testFlushByteByByte() throws Exception {
        // The <xml> element is never closed; this test checks what happens before the exception.
        String input = "<xml>abcdefghijklmnopqrstuvwxyz";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        StringBuffer actual = new StringBuffer();
        int byteRead = 0;
        try {
            while (-1 != byteRead) {
                byteRead = response.read();
                if (-1 != byteRead)
                    actual.append((char)byteRead);
            }
            fail("expected exception");
        } catch (IncompleteXmlException e) {
            // Reaching this assertion with the full text shows every byte was delivered before the
            // exception was raised.
            assertEquals(input, actual.toString());
            assertTrue(true);
        }
    }

    public void testFlushWithByteBuffer() throws Exception {
        String input = "<xml>abcdefghijklmnopqrstuvwxyz";
        InputStream response = new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        StringBuffer actual = new StringBuffer();
        int bytesRead = 0;
        // The 31-byte input needs several reads into a 10-byte array; only bytesRead bytes of each
        // read are appended.
        byte[] buffer = new byte[10];
        try {
            while (-1 != bytesRead) {
                bytesRead = response.read(buffer);
                if (-1 != bytesRead)
                    actual.append(new String(buffer, 0, bytesRead));
            }
            fail("expected exception");
        } catch (IncompleteXmlException e) {
            assertEquals(input, actual.toString());
            assertTrue(true);
        }
    }
}
