/*
 * Fans each SAX callback, plus cleanUp, out to every added XmlHandler in the order they were
 * added, so several handlers consume one parse. Every handler gets the same argument objects: the
 * char array, the Attributes and the Locator. An exception from one handler stops dispatch to the
 * handlers after it and propagates to the parser.
 */
package com.milavel.utilities.xml;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Composite handler for strategies xml parsing
 */
public final class CompositeHandler extends XmlHandler {

	/**
	 * Raw list of XmlHandler entries, with no duplicate check. A handler added twice receives
	 * every event twice.
	 */
	private ArrayList handlerArray = new ArrayList();
	
	public CompositeHandler()throws IOException, HotPotato {
		super();
	}

	/**
	 * Each dispatch loop reads the size before it starts, so a handler added during a callback
	 * first hears from the next callback on.
	 */
	public void add(XmlHandler handler){
		handlerArray.add(handler);
	}
	
	public void startDocument() throws SAXException {
		int size = handlerArray.size();
		for(int i=0; i<size; i++){
			((XmlHandler)handlerArray.get(i)).startDocument();
		}
	}
	
	public void cleanUp(){
		int size = handlerArray.size();
		for(int i=0; i<size; i++){
			((XmlHandler)handlerArray.get(i)).cleanUp();
		}
	}
	
	public void endDocument() throws SAXException {
		int size = handlerArray.size();
		for(int i=0; i<size; i++){
			((XmlHandler)handlerArray.get(i)).endDocument();
		}
	}

	/**
	 * Every handler sees the same array slice. Under SAX the parser may reuse that array after the
	 * callback returns, so a handler that keeps text must copy it.
	 */
	public void characters(char[] chars, int offset, int length) throws SAXException {
		int size = handlerArray.size();
		for(int i=0; i<size; i++){
			((XmlHandler)handlerArray.get(i)).characters(chars, offset, length);
		}
	}

	public void startElement(
		String namespaceURI,
		String localName,
		String qName,
		Attributes atts)
		throws SAXException {
		int size = handlerArray.size();
		for(int i=0; i<size; i++){
			((XmlHandler)handlerArray.get(i)).startElement(namespaceURI, localName, qName, atts);
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
		throws SAXException {
		int size = handlerArray.size();
		for(int i=0; i<size; i++){
			((XmlHandler)handlerArray.get(i)).endElement(namespaceURI, localName, qName);
		}
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		int size = handlerArray.size();
		for(int i=0; i<size; i++){
			((XmlHandler)handlerArray.get(i)).endPrefixMapping(prefix);
		}
	}

	public void ignorableWhitespace(char[] chars, int offset, int length)
		throws SAXException {

		int size = handlerArray.size();
		for(int i=0; i<size; i++){
			((XmlHandler)handlerArray.get(i)).ignorableWhitespace(chars, offset, length);
		}
	}

	public void processingInstruction(String target, String data)
		throws SAXException {
		int size = handlerArray.size();
		for(int i=0; i<size; i++){
			((XmlHandler)handlerArray.get(i)).processingInstruction(target, data);
		}
	}

	public void skippedEntity(String name) throws SAXException {
		int size = handlerArray.size();
		for(int i=0; i<size; i++){
			((XmlHandler)handlerArray.get(i)).skippedEntity(name);
		}
	}

	public void startPrefixMapping(String prefix, String uri)
		throws SAXException {

		int size = handlerArray.size();
		for(int i=0; i<size; i++){
			((XmlHandler)handlerArray.get(i)).startPrefixMapping(prefix, uri);
		}
	}

	/**
	 * Handlers added after this call never receive the locator, so add them before parsing starts.
	 */
	public void setDocumentLocator(Locator locator) {
		int size = handlerArray.size();
		for(int i=0; i<size; i++){
			((XmlHandler)handlerArray.get(i)).setDocumentLocator(locator);
		}
	}

}
