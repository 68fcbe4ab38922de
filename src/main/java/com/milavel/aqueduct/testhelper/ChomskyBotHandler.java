/*
 * SAX handler that verifies output in the form ChomskyBotPump writes. Each chomsky.bot start tag
 * resets the text buffer and stores its digest attribute, and character data is appended to the
 * buffer. Every closing tag compares Md5.getDigest of the buffer with the stored digest and raises
 * an error on mismatch.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.lifejacket.Md5;
import com.milavel.exception.SAXException;
import com.milavel.utilities.xml.XmlHandler;

import org.xml.sax.Attributes;

public class ChomskyBotHandler extends XmlHandler {

	public void startElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException {
		try{
			if ("chomsky.bot".equals(name)){
				expectedDigest = atts.getValue("digest");
				paragraph.setLength(0);
			}
		}catch(Exception e){
			throw new SAXException(e);
		}
	}
	public void endElement(String namespaceURI, String localName, String name) throws SAXException {
		try{
			// This runs for every closing tag, the enclosing set included; a closing tag that
			// comes before any chomsky.bot start leaves expectedDigest null, and the resulting
			// NullPointerException is wrapped in SAXException.
			String actualDigest = Md5.getDigest(paragraph.toString());
			if (!expectedDigest.equals(actualDigest)){
				System.err.println(paragraph.toString());
				System.err.println(expectedDigest);
				System.err.println(actualDigest);
				throw new RuntimeException("expectedDigest mismatch");
			}
		}catch(Exception e){
			throw new SAXException(e);
		}
	}
	
	 public void characters(char[] ch, int start, int length) throws SAXException{
		try{
			paragraph.append(ch,start,length);
		}catch(Exception e){
			throw new SAXException(e);
		}
	 }
	
	private String expectedDigest = null;
	
	private StringBuffer paragraph = new StringBuffer();
	
	
}
