/*
 * Checks that ConvertToElementsHandler rebuilds an XML string as a tree of XmlElements. Each test
 * parses a literal document through a Xerces SAX reader with the handler as content handler and
 * takes getRootElement. It then builds by hand the tree the result should equal and asserts
 * equality, printing both trees on failure. The first test covers one level of empty children with
 * attributes; the second covers two levels with several attributes per element.
 */
package com.milavel.utilities.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.TestCase;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * ConvertToElementsHandlerTest.java
 * <p>
 * Tests ConvertToElementsHandler to ensure correct conversion to/from
 * string XML representation. 
 * </p>
 *
 */
public class ConvertToElementsHandlerTest extends TestCase
{

    /**
     * Constructor for ConvertToElementsHandlerTest.
     * @param name
     */
    public ConvertToElementsHandlerTest(String name)
    {
        super(name);
    }
    
    public void testConvert() throws Exception
    {
        // xml to convert to objects
        String input = "<test.set><test id=\"one\"/><test id=\"two\"/></test.set>";
        
        // create a handler
        ConvertToElementsHandler handler = new ConvertToElementsHandler();
               
        XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        parser.setContentHandler(handler);
        parser.parse(new InputSource(new ByteArrayInputStream(input.getBytes())));

        // get the resulting element tree
        XmlElement result = handler.getRootElement();
            
        // now construct the expected element tree
        List subElementList = new ArrayList();
        HashMap attributesOne = new HashMap();
        HashMap attributesTwo = new HashMap();
        // The handler keys attributes by their qualified name, so the expected maps use the names
        // exactly as written in the input.
        attributesOne.put("id", "one");
        attributesTwo.put("id", "two");
        
        // Children are expected in document order, because the handler appends each new element to
        // the parent at the top of its stack when its start tag arrives.
        XmlElement subElement = new XmlElement("test", attributesOne, null);
        subElementList.add( subElement );
        subElement = new XmlElement("test", attributesTwo, null);
        subElementList.add( subElement );

        // null, not an empty map, because the handler creates an attribute map only when an
        // element has at least one attribute, and test.set has none. The self-closing children get
        // no content, since their text buffers stay empty and the handler skips empty text.
        XmlElement expected = new XmlElement("test.set", null, subElementList);
        
        // verify success
        assertTrue( "\nexpected: "+expected+"\n  but was: "+result, expected.equals(result) );
    }

    public void testConvertDeeper() throws Exception
    {
        // xml to convert to objects
        String input = "<junction.set>" +
            "<junction>" +
                "<speaker map.edge.marker=\"?\" delimiter=\".\" ladder=\"1.1.2.3.1\"/>" +
                "<subject map.edge.marker=\"?\" delimiter=\".\" ladder=\"2.1.2.3\"/>" +
            "</junction>" +
            "<junction>" +
                "<speaker map.edge.marker=\"?\" delimiter=\".\" ladder=\"1.1.2.3.1\"/>" +
                "<subject map.edge.marker=\"?\" delimiter=\".\" ladder=\"2.1.2.3\"/>" +
            "</junction>" +
        "</junction.set>";
        
        // create a handler
        ConvertToElementsHandler handler = new ConvertToElementsHandler();
               
        XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        parser.setContentHandler(handler);
        parser.parse(new InputSource(new ByteArrayInputStream(input.getBytes())));

        // get the resulting element tree
        XmlElement result = handler.getRootElement();
            
        // now construct the expected element tree
        List rootSubElementList = new ArrayList();
        HashMap attSpeaker = new HashMap();
        HashMap attSubject = new HashMap();
        attSpeaker.put("map.edge.marker","?");
        attSpeaker.put("delimiter",".");
        attSpeaker.put("ladder","1.1.2.3.1");
        attSubject.put("map.edge.marker","?");
        attSubject.put("delimiter",".");
        attSubject.put("ladder","2.1.2.3");
            
        List junctionSubElementList = new ArrayList();
        XmlElement expected = new XmlElement("junction.set", null, rootSubElementList);
        // junction has no attributes, so null matches the handler's output here as it did for
        // test.set.
        XmlElement junction = new XmlElement("junction", null, junctionSubElementList);
        // Each expected element gets its own copy of the attribute map, so the four expected
        // speaker and subject elements share no map instance.
        XmlElement element = new XmlElement("speaker", new HashMap(attSpeaker), null);
        junctionSubElementList.add(element);
        element = new XmlElement("subject", new HashMap(attSubject), null);
        junctionSubElementList.add(element);
        
        rootSubElementList.add(junction);
        
        // A fresh list for the second junction keeps its two children separate from those of the
        // first junction.
        junctionSubElementList = new ArrayList();
        junction = new XmlElement("junction", null, junctionSubElementList);
        element = new XmlElement("speaker", new HashMap(attSpeaker), null);
        junctionSubElementList.add(element);
        element = new XmlElement("subject", new HashMap(attSubject), null);
        junctionSubElementList.add(element);        
    
        rootSubElementList.add(junction);
        
        // verify success
        assertTrue( "\n expected: "+expected+"\n  but was: "+result, expected.equals(result) );
    }

}
