package com.milavel.aqueduct;

import com.milavel.exception.SAXException;
import com.milavel.utilities.xml.XmlHandler;

import java.io.StringWriter;

import org.xml.sax.Attributes;

/**
 *
 * This class consumes a "life.jacket" xml document. The character
 * data of the document is placed into the supplied StringWriter object.
 *
 */
public class GetErrorHandler extends XmlHandler
	{

	/**
	 * constructor
     *
     * @param lifejacket
     *        the stringwriter to place the error text in.
	 *
	 */
	public GetErrorHandler(StringWriter lifejacket)
		{
		// The writer is kept by reference and must not be null, or the first characters() call
		// throws NullPointerException.
		this.lifejacket = lifejacket;
		}

	/* ------------------------------------------------------------ */
    /** This method is called when a start tag or empty element tag is
     * encountered. Only "life.jacket" elements are accepted.
     * 
     *
     * @param namespaceURI
     * @param localName
     * @param qName
     * @param atts
     *
     * @throws SAXException
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    	throws SAXException
		{
		// Every element must be named life.jacket, nested ones included; any other name stops the
		// parse with an exception.
		if ( !qName.equals("life.jacket") )
			{
			throw new SAXException("Invalid xml. Unexpected element name: " + qName);
			}
		}
    
    /* ------------------------------------------------------------ */
    /** This method place the consume characters into the StringWriter
     *  object supplied with the constructor
     * 
     *
     * @param ch
     * @param start
     * @param length
     *
     * @throws SAXException
     */
    public void characters(char[] ch, int start, int length) throws SAXException
		{
		// Character data from all elements is appended in document order, with no separator
		// between chunks.
		this.lifejacket.write(ch, start, length);
		}

	/* ------------------------------------------------------------ */
	/** A holder for the error string.
	 */
	private StringWriter lifejacket = null;
	
	}
