/*
 * Checks that a CompositeHandler holding two handlers delivers a full parse's events to both. Two
 * TestContentHandler recorders are added, the composite is set as the content handler of a Xerces
 * SAX reader, and a short document is parsed. Each recorder's list of callback names is then
 * checked against the eight expected events, once for membership and once for count. The order of
 * events is not compared.
 */
package com.milavel.utilities.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * CompositeHandlerTest.java
 * <p>
 * Verifies that CompositeHandler passes every event on to each of its
 * contained handlers.
 * </p>
 */
public class CompositeHandlerTest extends TestCase
{

    /**
     * Constructor for CompositeHandlerTest.
     * @param name
     */
    public CompositeHandlerTest(String name)
    {
        super(name);
    }

    public void testCompositeHandler() throws Exception
    {
        TestContentHandler handlerOne = new TestContentHandler();
        TestContentHandler handlerTwo = new TestContentHandler();

        CompositeHandler handler = new CompositeHandler();
        handler.add(handlerOne);
        handler.add(handlerTwo);

        String input = "<root><one>hello world</one></root>";
        // Loads the Xerces parser class by name, so the test needs Xerces on the classpath; if the
        // class can't be loaded, createXMLReader throws a SAXException and the test errors rather
        // than fails.
        XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        parser.setContentHandler(handler);
        // getBytes uses the platform default charset, which makes no difference here since the
        // input is plain ASCII.
        parser.parse(new InputSource(new ByteArrayInputStream(input.getBytes())));

        // now verify that both internal handlers did their job
        ArrayList expectedCallTrace = new ArrayList();
        // Trace of the input: the locator, document start, start of root, start of one, the text
        // hello world, end of one, end of root and document end, giving eight names.
        expectedCallTrace.add("setDocumentLocator");
        expectedCallTrace.add("startDocument");
        expectedCallTrace.add("startElement");
        expectedCallTrace.add("startElement");
        expectedCallTrace.add("characters");
        expectedCallTrace.add("endElement");
        expectedCallTrace.add("endElement");
        expectedCallTrace.add("endDocument");

        // Passes when every name a recorder logged appears in the expected list; a callback
        // missing from a recorder would not fail this check, so the sizes are compared next.
        assertTrue(expectedCallTrace.containsAll(handlerOne.getCallTrace()));
        assertTrue(expectedCallTrace.containsAll(handlerTwo.getCallTrace()));

        // ensure that the sizes of each are equal too.  This catches the case
        // of duplicate calls.
        assertEquals(expectedCallTrace.size(), handlerOne.getCallTrace().size());
        assertEquals(expectedCallTrace.size(), handlerTwo.getCallTrace().size());
    }

    /**
     * Records the name of every ContentHandler callback it receives, in arrival order. The prefix
     * mapping, whitespace, processing instruction and skipped entity names are not in the expected
     * list, so any such event during the parse would fail the membership check.
     */
    static class TestContentHandler extends XmlHandler
    {
        private ArrayList callTrace;

        public TestContentHandler()
        {
            callTrace = new ArrayList();
        }

        /**
         * Returns the live list itself, so later callbacks still grow the list the caller holds.
         */
        public List getCallTrace()
        {
            return callTrace;
        }

        /**
         * Overridden so the locator call is logged like the other events; the locator itself is
         * ignored.
         */
        public void setDocumentLocator(Locator locator)
        {
            callTrace.add("setDocumentLocator");
        }

        /**
         * @see org.xml.sax.ContentHandler#characters(char[], int, int)
         */
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            callTrace.add("characters");

        }

        /**
         * @see org.xml.sax.ContentHandler#endDocument()
         */
        public void endDocument() throws SAXException
        {
            callTrace.add("endDocument");

        }

        /**
         * @see org.xml.sax.ContentHandler#endElement(String, String, String)
         */
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            callTrace.add("endElement");

        }

        /**
         * @see org.xml.sax.ContentHandler#endPrefixMapping(String)
         */
        public void endPrefixMapping(String prefix) throws SAXException
        {
            callTrace.add("endPrefixMapping");

        }

        /**
         * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
         */
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
        {
            callTrace.add("ignorableWhitespace");

        }

        /**
         * @see org.xml.sax.ContentHandler#processingInstruction(String, String)
         */
        public void processingInstruction(String target, String data) throws SAXException
        {
            callTrace.add("processingInstruction");

        }

        /**
         * @see org.xml.sax.ContentHandler#skippedEntity(String)
         */
        public void skippedEntity(String name) throws SAXException
        {
            callTrace.add("skippedEntity");

        }

        /**
         * @see org.xml.sax.ContentHandler#startDocument()
         */
        public void startDocument() throws SAXException
        {
            callTrace.add("startDocument");

        }

        /**
         * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
         */
        public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException
        {
            callTrace.add("startElement");

        }

        /**
         * @see org.xml.sax.ContentHandler#startPrefixMapping(String, String)
         */
        public void startPrefixMapping(String prefix, String uri) throws SAXException
        {
            callTrace.add("startPrefixMapping");
        }
    }
}
