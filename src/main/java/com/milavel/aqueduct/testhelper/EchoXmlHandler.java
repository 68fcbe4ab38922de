/*
 * SAX handler that echoes the raw XML by copying bytes from a second stream rather than rebuilding
 * markup from events. On each start tag, text run and end tag it drains whatever shadowStream
 * reports as available into outputStream and flushes it, so output advances in step with parsing.
 * Errors, warnings and fatal errors are each turned into a SAXException carrying the locator's
 * line and column, which ends the parse.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.exception.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class EchoXmlHandler
    extends DefaultHandler {

  /**
   * Set by the parser through setDocumentLocator; the three error methods read the current line
   * and column from it.
   */
  Locator locator;

  /**
   * an InputStream will be used to shadow the XML stream passed in
   * so we can echo the stream back unchanged
   */
  private InputStream shadowStream;

  /**
   * The OutputStream returned to the calling client
   */
  private OutputStream outputStream;


  /**
   * The shadow stream has to carry the same bytes the parser reads, since echo copies from it and
   * ignores every event argument.
   */
  public EchoXmlHandler(InputStream inputStream, OutputStream outStream) {
    shadowStream = inputStream;
    outputStream = outStream;
  }


  public void setDocumentLocator(Locator locatorIn) {
    locator = locatorIn;
    super.setDocumentLocator(locatorIn);
  }

  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    echo();
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    echo();
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    echo();
  }

  public void error(SAXParseException e) throws SAXException {
    String s = "Error (non-fatal) parsing XML: LineNumber=" +
               locator.getLineNumber() + "  ColumnNumber=" +
               locator.getColumnNumber() + "\r\n" +
               " SAXParseException: " + e;
    throw new SAXException(s);
  }

  /**
   * Warnings are not tolerated: like the other two error methods, this one throws and stops
   * parsing.
   */
  public void warning(SAXParseException e) throws SAXException {
    String s = "Warning error parsing XML: LineNumber=" +
               locator.getLineNumber() + "  ColumnNumber=" +
               locator.getColumnNumber() + "\r\n" +
               " SAXParseException: " + e;
    throw new SAXException(s);
  }

  public void fatalError(SAXParseException e) throws SAXException {
    String s = "Fatal error parsing XML: LineNumber=" +
               locator.getLineNumber() + "  ColumnNumber=" +
               locator.getColumnNumber() + "\r\n" +
               " SAXParseException: " + e;
    throw new SAXException(s);
  }


  /**
   * Copies only what available() reports at that moment, so bytes not yet buffered wait for a
   * later event, and when nothing is available nothing is written. IOException is wrapped in
   * SAXException so it can leave a SAX callback.
   */
  private void echo() throws SAXException {
    try {
      if (shadowStream.available() > 0) {
        byte[] bytes = new byte[shadowStream.available()];
        int bytesRead = shadowStream.read(bytes);
        outputStream.write(bytes, 0, bytesRead);
        outputStream.flush();
      }
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }
}
