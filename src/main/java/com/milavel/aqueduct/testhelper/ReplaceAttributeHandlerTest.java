/*
 * JUnit tests that drive ReplaceAttributeHandler with a Xerces SAX parser over in-memory XML and
 * compare the captured output with the expected serialisation.
 */
package com.milavel.aqueduct.testhelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import junit.framework.TestCase;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ReplaceAttributeHandlerTest extends TestCase
{
    public ReplaceAttributeHandlerTest(String name)
    {
        super(name);
    }

    public void testReplaceAttribute()
        throws Exception
    {
        String input = "<xml id=\"123\"><abc id=\"123\"></abc></xml>";

        HashMap map = new HashMap();
        // Only the xml element's id is keyed, so the nested abc keeps id="123".
        map.put("xml id", "??");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReplaceAttributeHandler handler = new ReplaceAttributeHandler(map, out);

        ByteArrayInputStream in = new ByteArrayInputStream(input.getBytes());
        // Names the Xerces parser class explicitly; createXMLReader fails with a SAXException if
        // that class is not on the classpath.
        XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        parser.setContentHandler(handler);
        parser.parse(new InputSource(in));

        String expected = "<xml id=\"??\"><abc id=\"123\"></abc></xml>";

        // Prefixing both sides with a newline leaves the comparison unchanged.
        assertEquals("\n" + expected, "\n" + out.toString());
    }

    public void testReplaceCdata()
        throws Exception
    {
        // Covers four placements of the xml element: directly under test, nested inside abc,
        // holding an abc child, and without attributes. The text of each xml becomes "???", while
        // abc text is kept, including the abc inside an xml.
        String input = "<test><xml id=\"123\">replace me</xml><abc id=\"123\">hello<xml id=\"123\">replace me</xml> world</abc><xml id=\"123\">replace<abc id=\"123\">hello world</abc> me</xml><xml>replace me</xml></test>";

        HashMap map = new HashMap();
        map.put("xml id", "??");
        // "xml cdata" replaces the text of each xml element, and "xml id" separately rewrites its
        // id.
        map.put("xml cdata", "???");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReplaceAttributeHandler handler = new ReplaceAttributeHandler(map, out);

        ByteArrayInputStream in = new ByteArrayInputStream(input.getBytes());
        XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        parser.setContentHandler(handler);
        parser.parse(new InputSource(in));

        String expected = "<test><xml id=\"??\">???</xml>"
                          + "<abc id=\"123\">hello<xml id=\"??\">???</xml> world</abc>"
                          + "<xml id=\"??\"><abc id=\"123\">hello world</abc>???</xml>"
                          + "<xml>???</xml></test>";

        assertEquals(expected, out.toString());
    }
}
