/*
 * Tests that ExceptionWriter.getXml returns one error element with host, class, message and
 * timestamp attributes, a newline, and a stack.trace element holding the printed stack trace. Each
 * test prints the exception's trace itself, formats the same Date with the same pattern, and
 * builds the expected string by hand, so the result can be compared exactly. A SAX parser then
 * checks well-formedness. The first two tests parse the expected string, and the third parses the
 * actual output.
 */
package com.milavel.exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import junit.framework.TestCase;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ExceptionWriterTest extends TestCase {

    /**
     * Creates a new <code>ExceptionWriterTest</code> instance.
     * 
     * @param name
     *            the name of the test case.
     */
    public ExceptionWriterTest(String name) {
        super(name);
    }

    /**
     * Neither the message nor the host holds any of the five escaped characters, so they appear
     * unchanged.
     */
    public void testExceptionWriter() throws Exception {
        ExceptionWriter eWriter = new ExceptionWriter();
        Exception e = new RuntimeException("ExceptionWriter test");
        ByteArrayOutputStream sTraceBuffer = new ByteArrayOutputStream();
        // The expected string embeds this trace unescaped, so equality holds only while the
        // printed trace contains none of the five characters that getXml escapes.
        e.printStackTrace(new PrintStream(sTraceBuffer));
        sTraceBuffer.close();
        // Passing an explicit Date lets the test format the same instant. The two-argument getXml
        // would take its own time, and the timestamp would not match.
        Date currentDateTime = new Date(System.currentTimeMillis());
        String actual = eWriter.getXml(e, "http.hosturl.com", currentDateTime);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "MMMM dd, yyyy HH:mm:ss.SSS");
        StringBuffer dateTime = new StringBuffer(dateFormatter
                .format(currentDateTime));
        String expected = (new StringBuffer()
                .append(
                        "<error host=\"http.hosturl.com\" class=\"java.lang.RuntimeException\" message=\"ExceptionWriter test\" timestamp=\"")
                .append(dateTime.toString()).append("\">\n")
                .append("<stack.trace>").append(sTraceBuffer.toString())
                .append("</stack.trace>").append("</error>")).toString();

        // Get an XML parser and parse the XML document
        XMLReader parser = XMLReaderFactory
                .createXMLReader("org.apache.xerces.parsers.SAXParser");
        parser.parse(new InputSource(new ByteArrayInputStream(expected
                .getBytes())));
        assertEquals(expected, actual);
    }

    /**
     * With RuntimeException() the message is null. getXml skips appending it, so the attribute
     * comes out as message="" rather than the text "null".
     */
    public void testExceptionWriterWithNullMessage() throws Exception {
        ExceptionWriter eWriter = new ExceptionWriter();
        Exception e = new RuntimeException();
        ByteArrayOutputStream sTraceBuffer = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(sTraceBuffer));
        sTraceBuffer.close();
        Date currentDateTime = new Date(System.currentTimeMillis());
        String actual = eWriter.getXml(e, "http.hosturl.com", currentDateTime);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "MMMM dd, yyyy HH:mm:ss.SSS");
        StringBuffer dateTime = new StringBuffer(dateFormatter
                .format(currentDateTime));
        String expected = (new StringBuffer()
                .append(
                        "<error host=\"http.hosturl.com\" class=\"java.lang.RuntimeException\" message=\"\" timestamp=\"")
                .append(dateTime.toString()).append("\">\n")
                .append("<stack.trace>").append(sTraceBuffer.toString())
                .append("</stack.trace>").append("</error>")).toString();

        // Get an XML parser and parse the XML document
        XMLReader parser = XMLReaderFactory
                .createXMLReader("org.apache.xerces.parsers.SAXParser");
        parser.parse(new InputSource(new ByteArrayInputStream(expected
                .getBytes())));
        assertEquals(expected, actual);
    }

    /**
     * The message holds all five XML special characters. The first line of the printed trace
     * repeats that message, so the trace needs escaping too.
     */
    public void testExceptionWriterWithXmlSpecialCharacters() throws Exception {
        ExceptionWriter eWriter = new ExceptionWriter();
        Exception e = new RuntimeException(
                "ExceptionWriter test's was \"> 1 & < 2\"");
        ByteArrayOutputStream sTraceBuffer = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(sTraceBuffer));
        sTraceBuffer.close();
        // Applies the same per-character escaping as ExceptionWriter to the trace. For example, >
        // 1 & becomes &gt; 1 &amp;, and the quotes become &quot;.
        StringReader sr = new StringReader(sTraceBuffer.toString());
        StringBuffer buffer = new StringBuffer();
        int charRead = 0;
        while ((charRead = sr.read()) > -1) {
            switch (charRead) {
            case '&':
                buffer.append("&amp;");
                break;
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '\'':
                buffer.append("&apos;");
                break;
            case '\"':
                buffer.append("&quot;");
                break;
            default:
                buffer.append((char) charRead);
            }
        }

        Date currentDateTime = new Date(System.currentTimeMillis());
        String actual = eWriter.getXml(e, "http.hosturl.com", currentDateTime);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "MMMM dd, yyyy HH:mm:ss.SSS");
        StringBuffer dateTime = new StringBuffer(dateFormatter
                .format(currentDateTime));
        // ' becomes &apos;, " becomes &quot;, > becomes &gt;, & becomes &amp;, and < becomes &lt;.
        String expected = (new StringBuffer()
                .append(
                        "<error host=\"http.hosturl.com\" class=\"java.lang.RuntimeException\" message=\"ExceptionWriter test&apos;s was &quot;&gt; 1 &amp; &lt; 2&quot;\" timestamp=\"")
                .append(dateTime.toString()).append("\">\n")
                .append("<stack.trace>").append(buffer)
                .append("</stack.trace>").append("</error>")).toString();

        // Get an XML parser and parse the XML document
        XMLReader parser = XMLReaderFactory
                .createXMLReader("org.apache.xerces.parsers.SAXParser");
        // Parsing the actual output proves that getXml's escaping yields well-formed XML even with
        // quotes and angle brackets in both the attribute and the element text.
        parser.parse(new InputSource(
                new ByteArrayInputStream(actual.getBytes())));
        assertEquals(expected, actual);
    }

}
