package com.milavel.utilities.xml;

import com.milavel.exception.HotPotato;
import com.milavel.exception.SAXException;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that treats every parser warning and error as fatal, plus helpers that write tag
 * fragments straight to a stream.
 */
public class XmlHandler extends DefaultHandler {

	/**
	 * Set by the parser through setDocumentLocator; the error callbacks read it, so they throw
	 * NullPointerException if no locator was supplied.
	 */
	Locator locator;

	/**
	 * cleanup the object before destroying it
	 */
	public void cleanUp() {
	}

	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
		super.setDocumentLocator(locator);
	}

	/**
	 * trap any non-fatal parsing errors
	 *
	 * @param e
	 * @throws SAXException
	 */
	public void error(SAXParseException e) throws SAXException {
		String errorMessage =
			"Error (non-fatal) parsing XML: " +
			"LineNumber=" + locator.getLineNumber() + "  ColumnNumber=" + locator.getColumnNumber() + "\r\n" +
			" SAXParseException: " + e;

		throw new SAXException(errorMessage);
	}

	/**
	 * trap any warning during parsing
	 * @param e
	 * @throws SAXException
	 */
	public void warning(SAXParseException e) throws SAXException {
		// Warnings are escalated as well, so any warning stops the parse.
		String errorMessage =
			"Warning error parsing XML: " +
			"LineNumber=" + locator.getLineNumber() + "  ColumnNumber=" + locator.getColumnNumber() + "\r\n" +
			" SAXParseException: " + e;

		throw new SAXException(errorMessage);
	}

	/**
	 * trap any fatal parsing errors
	 *
	 * @param e
	 * @throws SAXException
	 */
	public void fatalError(SAXParseException e) throws SAXException {

		String errorMessage =
			"Fatal error parsing XML: " +
			"LineNumber=" + locator.getLineNumber() + "  ColumnNumber=" + locator.getColumnNumber() + "\r\n" +
			" SAXParseException: " + e;

		throw new SAXException(errorMessage);
	}
	/**
	 * writes an opening element tag using a 'closed' symbol for finishing. Basically put a '>' at the end of the
	 * open tag.
	 *
	 * @param element
	 * @param out
	 * @throws IOException
	 */
	public void writeBeginClosedElement(String element, OutputStream out) throws IOException {
		try {
			// getBytes uses the platform default charset, so non-ASCII names are encoded according
			// to that setting.
			out.write("<".getBytes());
			out.write(element.getBytes());
			out.write(">".getBytes());
		} catch (Exception e) {
			// Any failure, including an IOException from the stream, reaches the caller wrapped in
			// HotPotato rather than as the declared IOException.
			throw new HotPotato(e);
		}
	}

	/**
	 * write a begining element tag using a open symbol for the closing. Baiscaly stops at '<tag'
	 * using this method w/o the close method will result in an invalid xml doc
	 *
	 * @param element
	 * @param out
	 * @throws IOException
	 */
	public void writeBeginOpenElement(String element, OutputStream out) throws IOException {
		// Leaves the tag open for writeAttribute calls; the caller must then finish it with '>' or
		// '/>'.
		try {
			out.write("<".getBytes());
			out.write(element.getBytes());
		} catch (Exception e) {
			throw new HotPotato(e);
		}
	}

	/**
	 * write a tag attribute
	 *
	 * @param attributeName
	 * @param attributeValue
	 * @param out
	 * @throws IOException
	 */
	public void writeAttribute(String attributeName, String attributeValue, OutputStream out) throws IOException {
		try {
			// A null value writes nothing, so the attribute is left out entirely. Name and value
			// are written as given, with no escaping.
			if (null != attributeValue) {
				out.write(" ".getBytes());
				out.write(attributeName.getBytes());
				out.write("=\"".getBytes());
				out.write(attributeValue.getBytes());
				out.write("\"".getBytes());
			}

		} catch (Exception e) {
			throw new HotPotato(e);
		}
	}

	/**
	 * write an end element
	 *
	 * @param element
	 * @param out
	 * @throws IOException
	 */
	public void writeEndElement(String element, OutputStream out) throws IOException {
		try {
			out.write("</".getBytes());
			out.write(element.getBytes());
			out.write(">".getBytes());
		} catch (Exception e) {
			throw new HotPotato(e);
		}
	}
}
