package com.milavel.utilities.xml;

import com.milavel.aqueduct.ByteCountingOutputStream;
import com.milavel.exception.SAXException;

import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * 
 * IndexElementHandler produces an object stream of element indexes and written output.
 */
public class IndexElementHandler extends XmlHandler
{
    /**
     * key and attributes come from the most recent keyOnElementName element and are cleared after
     * each index is written, so an indexed element with no such element before its end gets null
     * for both.
     */
    private String key;
    private HashMap attributes;
    private String keyOnElementName;
    private String keyOnAttributeName;
    private String indexElementName;
    private long beginIndex;
    private long endIndex;
    private DataOutputStream dataStream;
    private ByteCountingOutputStream byteCountingStream;
    private ObjectOutputStream elementIndexOut;

    /**
     * Constructor for IndexElementHandler.
     * @param indexElementName the element to be indexed
     * @param keyOnElementName the element in which the key attribute value is to be found in
     * @param keyOnAttributeName the attribute whose value will be the key for looking up the indexed element
     * @param elementIndexObjectOutputStream the element indexes will be written to this stream
     * @param indexedOutput the indexed data will be written to this output stream
     */
    public IndexElementHandler(String indexElementName, String keyOnElementName, String keyOnAttributeName, ObjectOutputStream elementIndexObjectOutputStream, OutputStream indexedOutput) {
        super();
        // Every byte of indexed output passes through byteCountingStream, so its count is the
        // offset of the next byte written.
        byteCountingStream = new ByteCountingOutputStream(indexedOutput);
        elementIndexOut = elementIndexObjectOutputStream;
        dataStream = new DataOutputStream(byteCountingStream);
        this.keyOnElementName = keyOnElementName;
        this.keyOnAttributeName = keyOnAttributeName;
        this.indexElementName = indexElementName;
        beginIndex = 0;
        endIndex = 0;
        attributes = null;
    }
    
    /**
     * 
     * Writes tag name, attribute strings to indexedOutput.  
     * Notify on start of indexElementName and record index, set key on keyOnElementName.
     * @see XmlHandler#startElement(String, String, String, Attributes)
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException{
        try {
            // beginIndex is taken before the start tag is written and endIndex after the end tag,
            // so the range covers the whole element. Because of the else-if, an element named
            // indexElementName never sets the key, even when keyOnElementName is the same name.
            if (qName.equals(indexElementName)) {
                beginIndex = byteCountingStream.getByteCount();
            } else if (qName.equals(keyOnElementName)) {
                key = atts.getValue(keyOnAttributeName);
                attributes = new HashMap();
                for (int i = 0; i < atts.getLength(); i++) {
                    if (null != atts.getQName(i)) {
                        attributes.put(atts.getQName(i), atts.getValue(i));
                    }
                }
            }
            
            StringBuffer buffer = new StringBuffer();
            buffer.append("<");
            buffer.append(qName);
        
            for (int i = 0; i < atts.getLength(); i++) {
                if (null != atts.getQName(i)) {
                    buffer.append(" ").append(atts.getQName(i)).append("=\"").append(XmlHelper.escape(atts.getValue(i))).append("\"");
                }
            }
        
            buffer.append(">");
            // writeBytes keeps only the low eight bits of each char, so each character counts as
            // exactly one byte in the offsets.
            dataStream.writeBytes(buffer.toString());
       } catch (Exception e) {
            throw new SAXException(e);
        }
    }

    /**
     * 
     * Writes character strings to indexedOutput.
     * @see XmlHandler#characters(char[], int, int)
     */
    public void characters(char ch[], int start, int length) throws SAXException {
        try {
            String characters = new String(ch, start, length);
            // Whitespace-only text is not written and so does not move the offsets.
            if (characters.trim().length() > 0) {
                dataStream.writeBytes(XmlHelper.escape(characters));
            }
        } catch (Exception e) {
            throw new SAXException(e);
        }        
    }

    /**
     * 
     * Writes end of element to indexedOutput.
     * Notify on end of indexElementName and create the element index.
     * @see XmlHandler#endElement(String, String, String)
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        try {
            dataStream.writeBytes("</");
            dataStream.writeBytes(qName);
            dataStream.writeBytes(">");
            if (qName.equals(indexElementName)) {
                endIndex = byteCountingStream.getByteCount();
                elementIndexOut.writeObject(new ElementIndex(key, attributes, beginIndex, endIndex));
                // reset clears the stream's table of objects already written, so each ElementIndex
                // and its map are written in full and earlier ones are not kept referenced.
                elementIndexOut.reset();
                key = null;
                attributes = null;
                beginIndex = 0;
                endIndex = 0;
            }
        } catch (Exception e) {
            throw new SAXException(e);
        }
        
    }

    /**
     * 
     * Close the indexedOutput.
     * @see XmlHandler#endDocument()
     */
    public void endDocument() throws SAXException
    {
        try
        {
			// Each close has its own try so one failure does not skip the other; errors are
			// ignored. Closing dataStream also closes byteCountingStream beneath it.
			elementIndexOut.close();
		} catch (Exception e)
		{
		}
        try
        {
			dataStream.close();
		} catch (Exception e)
		{
		}
    }
    /**
     * Performs the same two closes as endDocument, with errors likewise ignored.
     */
    public void cleanUp() {
        try
        {
			elementIndexOut.close();
		} catch (Exception e)
		{
		}
        try
        {
			dataStream.close();
		} catch (Exception e)
		{
		}
    }
}
