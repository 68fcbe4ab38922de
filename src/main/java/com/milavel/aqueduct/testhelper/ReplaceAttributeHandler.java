/*
 * SAX handler that writes parsed XML straight back to an output stream and substitutes values from
 * a translation map. A key of the form "element attribute" replaces that attribute's value, and
 * "element cdata" replaces the element's text. A stack of pending text replacements and the
 * translateCharacterData flag, both updated in startElement and endElement, decide whether
 * characters writes text or drops it. The replacement text is written just before the matching
 * close tag.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.exception.SAXException;
import com.milavel.utilities.xml.XmlHandler;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;

public class ReplaceAttributeHandler extends XmlHandler
{
    /**
     * Values are cast to String on lookup, so the map must hold String values.
     */
    private HashMap attributeTranslation = null;
    private OutputStream out = null;
    private boolean translateCharacterData = false;
    /**
     * Holds one Translate per open element whose text is being replaced, with the innermost on
     * top.
     */
    private Stack replaceCdataElementStack = new Stack();

    public ReplaceAttributeHandler(HashMap attributeTranslation, OutputStream out)
    {
        this.attributeTranslation = attributeTranslation;
        this.out = out;
    }
    
    public void cleanUp()
    {
        super.cleanUp();

        try
        {
            out.close();
        }
        catch(Exception ignore) {}
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        try
        {
            out.write("<".getBytes());
            out.write(qName.getBytes());

            String name = null;
            String value = null;
            for(int i = 0; i < atts.getLength(); i++)
            {
                name = atts.getQName(i);
                if(null != name)
                {
                    out.write(" ".getBytes());
                    out.write(name.getBytes());
                    out.write("=\"".getBytes());
                    // The lookup key is the element name, a space, then the attribute name. For
                    // <xml id="123"> with "xml id" mapped to "??", the output is id="??"; unmapped
                    // attributes keep their parsed value.
                    value = (String)attributeTranslation.get(qName + " " + name);
                    if(null != value)
                    {
                        out.write(value.getBytes());
                    }
                    else
                    {
                        out.write(atts.getValue(i).getBytes());
                    }
                    out.write("\"".getBytes());
                 }
            }

            // An element without a cdata key turns suppression off, so the text of a nested
            // unmapped child is written. In <xml>replace<abc>hello world</abc> me</xml> with "xml
            // cdata" mapped, "hello world" is kept.
            value = (String)attributeTranslation.get(qName + " cdata");
            if(null != value)
            {
                translateCharacterData = true;
                replaceCdataElementStack.push(new Translate(qName, value));
            }
            else
            {
                translateCharacterData = false;
            }
            
            out.write(">".getBytes());
            out.flush();
        }
        catch(Exception ex)
        {
            throw new SAXException(ex);
        }
    }

    public void characters(char[] chars, int start, int length)
        throws SAXException
    {
        try
        {
            // Text is dropped while a replacement is active; otherwise it is written as decoded
            // characters with no re-escaping.
            if(!translateCharacterData)
            {
                out.write(new String(chars, start, length).getBytes());
            }
        }
        catch(Exception ex)
        {
            throw new SAXException(ex);
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException
    {
        try
        {
            // Only the top Translate is checked. Closing its element writes the replacement and
            // pops it. Closing any other element while a replacement is pending turns suppression
            // back on, so in the example above " me" after </abc> is dropped and "???" is written
            // before </xml>.
            if(replaceCdataElementStack.size() > 0)
            {
                Translate translate = (Translate)replaceCdataElementStack.peek();
                if(qName.equals(translate.element))
                {
                    translate = (Translate)replaceCdataElementStack.pop();
                    out.write(translate.value.getBytes());

                    translateCharacterData = false;
                }
                else
                {
                    translateCharacterData = true;
                }                
            }
            
            out.write("</".getBytes());
            out.write(qName.getBytes());
            out.write(">".getBytes());
            out.flush();
        }
        catch(Exception ex)
        {
            throw new SAXException(ex);
        }
    }
}
