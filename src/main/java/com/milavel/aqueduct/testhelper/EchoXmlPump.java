/*
 * Pump that echoes XML by parsing the input and writing it back out from the parse events. run
 * hands the input to a ValidatingXmlParser whose content handler is the nested
 * InternalEchoXmlHandler, which writes start tags with escaped attribute values, end tags and
 * escaped text to the output stream. Any failure during setup or parsing is rethrown as HotPotato.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;
import com.milavel.exception.SAXException;
import com.milavel.utilities.xml.ValidatingXmlParser;
import com.milavel.utilities.xml.XmlHandler;
import com.milavel.utilities.xml.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.Attributes;

public class EchoXmlPump
    extends Pump {


  public EchoXmlPump(InputStream inputStream) throws IOException {
    super(inputStream);
  }

  public void run(InputStream inputStream, OutputStream outStream) throws IOException {
    try {
      ValidatingXmlParser parser = new ValidatingXmlParser(inputStream, null);
      parser.setContentHandler(new InternalEchoXmlHandler(outStream));
      parser.parseXml();
    } catch (Exception e) {
      throw new HotPotato(e);
    }
  }


  /**
   * Only startElement, endElement and characters are overridden here, so the echoed output is
   * rebuilt from elements, attributes and text alone.
   */
  static class InternalEchoXmlHandler
      extends XmlHandler {

    private OutputStream out;


    /**
     * Writes the parsed elements and text back out as XML.
     *
     * @param outIn stream the echoed XML is written to
     */
    public InternalEchoXmlHandler(OutputStream outIn) {
      super();
      out = outIn;
    }


    public void startElement(String namespaceURI, String localName,
                             String rawName, Attributes attributes) throws SAXException {
      try {
        // Each attribute is written as its qualified name and its value run through
        // XmlHelper.escape, always in double quotes; an item element with id 7 comes out as <item
        // id="7">.
        out.write(("<" + rawName).getBytes());
        int len = attributes.getLength();
        for (int i = 0; i < len; ++i) {
          out.write((" " + attributes.getQName(i) + "=\"" +
                     XmlHelper.escape(attributes.getValue(i)) + "\"").getBytes());
        }
        out.write((">").getBytes());

      } catch (Exception e) {
        throw new SAXException(e);
      }
    }

    public void endElement(String namespaceURI, String localName, String rawName)
        throws SAXException {
      try {
        out.write(("</" + rawName + ">").getBytes());
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
      try {
        // The parser delivers text unescaped, so it is escaped again before writing; any write
        // failure becomes a SAXException.
        String chars = new String(ch, start, length);
        out.write(XmlHelper.escape(chars).getBytes());
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }
  }
}
