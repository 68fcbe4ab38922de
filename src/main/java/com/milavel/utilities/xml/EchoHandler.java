package com.milavel.utilities.xml;

import com.milavel.exception.SAXException;

import java.io.OutputStream;

import org.xml.sax.Attributes;

/**
 * EchoHandler is like a filter, but it doesn't produce any events of
 * its own.  It merely echos the events it's given to the contained
 * output stream.
 *
 */
public class EchoHandler extends XmlHandler 
{
    /**
     * @param echoOutputStream the output stream to write all events to.
     */
    public EchoHandler(OutputStream echoOutputStream) 
    {
        // Every event handled here writes straight to this stream.
        this.echoOutputStream = echoOutputStream;
    }

    public void startElement(String namespaceURI, String localName,String qName, Attributes atts) throws SAXException 
    {
        try {
        
            // Names, values and text are converted with the platform default charset; values and
            // text are escaped again, as the parser resolved their entities.
            echoOutputStream.write("<".getBytes());
            echoOutputStream.write(qName.getBytes());
            for (int i=0;i<atts.getLength();i++) {
                // Attributes with a null qualified name are left out.
                if ( null != atts.getQName(i) ) {
                    echoOutputStream.write(" ".getBytes());
                    echoOutputStream.write(atts.getQName(i).getBytes());
                    echoOutputStream.write("=\"".getBytes());
                    echoOutputStream.write(XmlHelper.escape(atts.getValue(i)).getBytes());
                    echoOutputStream.write("\"".getBytes());
                }
            }
            // The start tag always ends with ">", so an empty element <a/> echoes as <a></a>.
            echoOutputStream.write(">".getBytes());
        
        } catch (Exception e)
        {
            // Write failures, including a null stream, surface as the package's SAXException.
            throw new SAXException(e);
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException 
    {
        try 
        {
            echoOutputStream.write(XmlHelper.escape(new String(ch,start,length)).getBytes());
        } catch (Exception e) 
        {
            throw new SAXException(e);
        }

    }

    public void endElement(String uri, String localName, String qName) throws SAXException 
    {
        try 
        {
            echoOutputStream.write("</".getBytes());
            echoOutputStream.write(qName.getBytes());
            echoOutputStream.write(">".getBytes());
        } catch (Exception e) 
        {
            throw new SAXException(e);
        }
    }

    /**
     * Mutator for the echoOutputStream.
     * @param echoOutputStream the event stream to write to
     */
    public void setEchoOutputStream(OutputStream echoOutputStream)
    {
        this.echoOutputStream = echoOutputStream;
    }

    protected OutputStream echoOutputStream = null;

}
