/*
 * Parses a small XML string with the Xerces SAX parser, sends its events to an EchoHandler writing
 * into a byte buffer, and expects the buffer to equal the input exactly.
 */
package com.milavel.utilities.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class EchoHandlerTest extends TestCase
{
    public EchoHandlerTest(String name)
    {
        super(name);
    }

    /**
     * Attribute values and text whose entities the parser resolved are echoed escaped again.
     */
    public void testEchoEscapesResolvedEntities() throws Exception
    {
        // The parser resolves &quot;, &amp; and &lt; to plain characters before the handler sees
        // them, so equality holds only if they are escaped back exactly as written here.
        String input = "<a b=\"x &quot;&amp; y\">1 &lt; 2</a>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        parser.setContentHandler(new EchoHandler(out));
        parser.parse(new InputSource(new ByteArrayInputStream(input.getBytes())));

        assertEquals(input, out.toString());
    }
}
