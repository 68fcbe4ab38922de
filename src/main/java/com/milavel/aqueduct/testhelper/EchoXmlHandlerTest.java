/*
 * Parses a small document of elements alone with the Xerces SAX parser and checks that
 * EchoXmlHandler writes back exactly the original text.
 */
package com.milavel.aqueduct.testhelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class EchoXmlHandlerTest extends TestCase
{
    public EchoXmlHandlerTest(String name)
    {
        super(name);
    }

    /**
     * A document of elements alone, with no character data, is echoed from its element events.
     */
    public void testEchoElementsWithoutText()
        throws Exception
    {
        String input = "<a><b/></a>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        // The handler gets its own stream over the same bytes that the parser reads, and it writes
        // its echo into out.
        parser.setContentHandler(new EchoXmlHandler(new ByteArrayInputStream(input.getBytes()), out));
        parser.parse(new InputSource(new ByteArrayInputStream(input.getBytes())));

        assertEquals(input, out.toString());
    }
}
