/*
 * Decides whether two XML documents are equivalent by parsing each with a Xerces SAX parser into
 * an XmlElement tree through ConvertToElementsHandler, then comparing the roots with equals. The
 * String and two-argument overloads all end up in the stream version. Each call stores both trees'
 * toString output in the static comparison field, which getComparison decodes and returns.
 */
package com.milavel.utilities.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlHelper {

	/**
	 * used to hold the last compared xml strings
	 */
	protected static String comparison;

	public static boolean equivalent(String setOne, String setTwo) throws Exception {
		return equivalent(new ByteArrayInputStream(setOne.getBytes()), new ByteArrayInputStream(setTwo.getBytes()), null);
	}

	public static boolean equivalent(String setOne, String setTwo, String docType) throws Exception {
		return equivalent(new ByteArrayInputStream(setOne.getBytes()), new ByteArrayInputStream(setTwo.getBytes()), docType);
	}

	public static boolean equivalent(InputStream setOne, InputStream setTwo) throws Exception {
		return equivalent(setOne, setTwo, null);
	}

	public static boolean equivalent(InputStream setOne, InputStream setTwo, String docType) throws Exception {

		// Both inputs are wrapped before parsing, and getComparison reverses this with
		// EntityEncoding.decode; XmlHelperTest expects an undeclared &thinsp; to parse and come
		// back literally.
		setOne = new EntityEncodedInputStream(setOne);
		setTwo = new EntityEncodedInputStream(setTwo);

		XmlElement rootOne;
		XmlElement rootTwo;
		ConvertToElementsHandler handler = new ConvertToElementsHandler();

		XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		parser.setEntityResolver(new ClassPathEntityResolver());
		parser.setContentHandler(handler);

		// When docType is given, its bytes are streamed ahead of the document through a
		// SequenceInputStream, so the parser sees them first.
		if (null == docType) {
			parser.parse(new InputSource(setOne));
		} else {
			parser.parse(new InputSource(new SequenceInputStream(new ByteArrayInputStream(docType.getBytes()), setOne)));
		}

		rootOne = handler.getRootElement();

		// The same parser is reused, but a fresh handler keeps the second tree from being built on
		// state left by the first parse.
		handler = new ConvertToElementsHandler();

		parser.setContentHandler(handler);

		if (null == docType) {
			parser.parse(new InputSource(setTwo));
		} else {
			parser.parse(new InputSource(new SequenceInputStream(new ByteArrayInputStream(docType.getBytes()), setTwo)));
		}

		rootTwo = handler.getRootElement();

		// This is overwritten on every call, so it only describes the most recent comparison.
		comparison = "\nexpected: " + rootOne.toString() + "\n     actual: " + rootTwo.toString();

		return rootOne.equals(rootTwo);
	}

	/**
	 * Escapes the characters that cannot stand as they are in element text or in an attribute
	 * value between double quotes.
	 */
	public static String escape(String text) {
		// "&" is replaced first so that entities made by the later replacements are not escaped
		// again: "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static String getComparison() {
		return EntityEncoding.decode(comparison);
	}
}
