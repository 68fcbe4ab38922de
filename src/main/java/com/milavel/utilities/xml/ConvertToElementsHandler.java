package com.milavel.utilities.xml;

import com.milavel.exception.SAXException;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * ConvertToElementsHandler is a content handler that will convert an XML
 * file to a hierarchy of XmlElements.  The base/root XmlExlement can then
 * be retrieved using the getRootElement() method.
 *
 */
public class ConvertToElementsHandler extends XmlHandler
{
    /**
     * elementStack holds the open elements from root to innermost. cdataStack holds one text
     * buffer per open element, and the two stacks grow and shrink together.
     */
    private Stack elementStack;
    private Stack cdataStack;

    public ConvertToElementsHandler()
    {
        elementStack = new Stack();
        cdataStack = new Stack();
    }

    /** 
     * get the base/root element for the converted xml document.
     * @return the root element.
     */
    public XmlElement getRootElement()
    {
        return rootElement;
    }
    //-------------------------------------------------------------------------
    // ContentHandler Interface Methods
    //-------------------------------------------------------------------------
    
    /**
     * Receive notification of the start of an element.
     * <p>
     * Parser will invoke this method at the beginning of every element in 
     * the XML document; there will be a corresponding endElement() event for 
     * every startElement() event (even when the element is empty). All the 
     * attributes for the element are also passed in as part of this method.
     * </p>
     * @param uri The Namespace URI or the empty string if the element has not Namespace URI or if Namespace processing is not being performed.
     * @param name The local name (without prefix), or the empty string if Namespace processing is not being performed.
     * @param qualifierName The qualified name (with prefix), or the empty string if qualified names are not available.
     * @param atts The attributes attached to the element.  If there are no attributes, it shall be an empty Attributes object.
     * @throws SAXException Any SAX exception, possibly wrapping another 
     *                      exception.
     * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
     */
    public void startElement(String uri, String name, String qualifierName, Attributes atts)
        throws SAXException
    {
        try
        {
        
            // grab the current element if it exists
            if (!elementStack.isEmpty())
            {
                // Before a child starts, the parent's text so far is flushed as its own content
                // piece. For example, "a<b/>c" gives the parent two content pieces, "a" and "c".
                XmlElement currentElement = (XmlElement) elementStack.peek();
                
                // now give the current element any cdata that may exist
                if (!cdataStack.isEmpty())
                {
                    // get the character data
                    StringWriter cdata = (StringWriter) cdataStack.pop();
                    
                    // don't bother with elements that have zero length
                    String content = cdata.toString();
                    // Empty buffers add nothing, so an element with no text gets no addContent
                    // call.
                    if ( content.length() > 0 )
                    {
                        currentElement.addContent(content);
                    }
                       
                    // clear our the existing cdata
                    cdataStack.push(new StringWriter());
                }
            }
            // attributes stays null, not an empty map, when the element has none. The tests build
            // their expected elements the same way.
            HashMap attributes = null;
            StringWriter cdata = new StringWriter();
            int len = atts.getLength();            
            if ( len > 0)
            {
                attributes = new HashMap();
        
                // capture the attributes
                for (int i = 0; i < len; i++)
                {
                  // Keys are qualified names, so prefixed and dotted names are kept exactly as
                  // written.
                  String attname = atts.getQName(i);
                  String value   = atts.getValue(i);
                  attributes.put(attname, value);
                }
            }
        
            // create the new element with the specified attributes
            XmlElement currentElement = new XmlElement(name, attributes, null);
            
            // add this element as a subelement to its parent
            if (null == rootElement)
            {
                // set the root element since the "element stack" is empty
                rootElement = currentElement;
            }
            else
            {
                // get the parent element and set this element as a subelement
                XmlElement element = (XmlElement)elementStack.peek();
                element.addSubElement(currentElement);
            }
            
            // push this new element onto the stack so it can get children
            elementStack.push(currentElement);
            
            // push a new cdata buffer
            cdataStack.push(cdata);
        } catch (Exception e)
        {
            // Any failure, including an empty-stack error, is wrapped in the package's
            // SAXException.
            throw new SAXException(e);
        }
    }
 
    /**
     * Receive notification of character data.
     * <p>
     * Parser can invoke startElement(), characters(), and endElement() events
     * in any order it wants and it depends on what it is reading from the 
     * input source and not how elegant the author was at constructing the XML 
     * document. It is often not the case that there will be only one 
     * characters() event for all the data in an element.
     * </p>
     * @param ch The characters from the XML document.
     * @param start The start position in the array.
     * @param length The number of characters to read from the array.
     * @throws SAXException Any SAX exception, possibly wrapping another 
     *                      exception.
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        try
        {
            // One run of text can arrive in several calls, so each call appends to the innermost
            // element's buffer rather than replacing it.
            String characters = new String(ch, start, length);
            StringWriter cdata = (StringWriter) cdataStack.peek();
            cdata.write(characters);
        } catch (Exception e)
        {
            throw new SAXException(e);
        }

    }
 
    /**
     * Receive notification of the end of an element.
     * <p>
     * Parser will invoke this method at the end of every element in the XML 
     * document; there will be a corresponding startElement() event for every 
     * endElement() event (even when the element is empty).
     * </p>
     * @param namespaceURI The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not being performed.
     * @param localName The local name (without prefix), or the empty string if Namespace processing is not being performed.
     * @param qName The qualified name (with prefix), or the empty string if qualified names are not available.
     * @throws SAXException Any SAX exception, possibly wrapping another 
     *                      exception.
     * @see org.xml.sax.ContentHandler#endElement(String, String, String)
     */
    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException
    {
        try
        {
        
            // get the current element
            XmlElement currentElement = (XmlElement) elementStack.pop();
                  
            // now give the current element any cdata that may exist
            if (!cdataStack.isEmpty())
            {
                // get the character data
                StringWriter cdata = (StringWriter) cdataStack.pop();
                
                // don't include empty elements, just loop past them...
                String content = cdata.toString();
                if ( content.length() > 0 )
                {
                     // Adds the text after the last child, or all of the text if the element has
                     // no children.
                     currentElement.addContent(content);
                }
            }
        } catch (Exception e)
        {
            throw new SAXException(e);
        }
    }
 
    //-------------------------------------------------------------------------
    // Class Variables
    //-------------------------------------------------------------------------
    private XmlElement rootElement = null;
}
