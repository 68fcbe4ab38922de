package com.milavel.exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Convert an Excpetion into an XML snippet.
 * 
 */
public class ExceptionWriter {

    /**
     * Get the exception as XML.
     * 
     * @param e
     *            the exception
     * @return a <code>String</code> containing the XML structure for the
     *         exception.
     * @exception IOException
     *                if a problem occurs convering the stack trace into a
     *                String.
     */
    public String getXml(Exception e) throws IOException {
        return getXml(e, null);
    }

    /**
     * Get the exception as XML.
     * 
     * @param e
     *            the exception
     * @param uri
     *            the uri where the execption occurred.
     * @return a <code>String</code> containing the XML structure for the
     *         exception.
     * @exception IOException
     *                if a problem occurs convering the stack trace into a
     *                String.
     */
    public String getXml(Exception e, String uri) throws IOException {
        return getXml(e, uri, new Date(System.currentTimeMillis()));
    }

    /**
     * Get the exception as XML.
     * 
     * @param e
     *            the exception
     * @param uri
     *            the uri where the execption occurred.
     * @param currentDateTime
     *            the current time.
     * @return a <code>String</code> containing the XML structure for the
     *         exception.
     * @exception IOException
     *                if a problem occurs convering the stack trace into a
     *                String.
     */
    public String getXml(Exception e, String uri, Date currentDateTime)
            throws IOException {
        // Output shape: <error host=.. class=.. message=.. timestamp=..>, a newline,
        // <stack.trace>escaped trace</stack.trace></error>. host is left out when uri is null.
        StringBuffer resultXml = new StringBuffer();

        resultXml.append("<error ");
        if (null != uri) {
            resultXml.append("host=\"" + convertXmlSpecialCharsToEntities(uri) + "\" ");
        }
        // A null exception throws a NullPointerException here.
        Class c = e.getClass();
        resultXml.append("class=\"" + c.getName() + "\" ");
        resultXml.append("message=\"");
        String message = e.getMessage();
        // A null message leaves an empty attribute, message="", never the word null.
        if (null != message) {
            resultXml.append(convertXmlSpecialCharsToEntities(message));
        }
        // Uses the default locale and time zone, so month names depend on the platform. The test
        // builds its expected value with the same pattern.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "MMMM dd, yyyy HH:mm:ss.SSS");
        resultXml.append("\" timestamp=\"" + dateFormatter.format(currentDateTime) + "\">");
        resultXml.append("\n");

        // display the exception
        ByteArrayOutputStream sTraceBuffer = new ByteArrayOutputStream();
        // A HotPotato writes its combined, trimmed trace here through its overridden
        // printStackTrace(PrintStream).
        e.printStackTrace(new PrintStream(sTraceBuffer));
        // Closing a ByteArrayOutputStream has no effect, and its bytes stay readable.
        sTraceBuffer.close();
        // Stick the stack trace into the stack.trace element
        resultXml
                .append("<stack.trace>"
                        + convertXmlSpecialCharsToEntities(sTraceBuffer
                                .toString()) + "</stack.trace>");

        resultXml.append("</error>");
        return resultXml.toString();
    }

    /**
     * Escapes the five XML special characters so the text fits in both attributes and element
     * content. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The input must not be
     * null; getXml checks uri and message before calling.
     */
    private String convertXmlSpecialCharsToEntities(String characterData)
            throws IOException {
        StringReader sr = new StringReader(characterData);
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
        return buffer.toString();
    }
}
