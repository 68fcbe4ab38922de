/*
 * Pump that runs its input through a Xerces SAX parse with a ReplaceAttributeHandler, so its
 * output is the input XML with mapped attribute values and element text replaced. The constructor
 * stores the map before start because run builds the handler from it.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.xml.EntityDecodedOutputStream;
import com.milavel.utilities.xml.EntityEncodedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ReplaceAttributesPump extends Pump
{
    private HashMap attributeTranslation = null;

    public ReplaceAttributesPump(InputStream in, HashMap attributeTranslation)
        throws IOException
    {
        setInputStream(in);
        this.attributeTranslation = attributeTranslation;
        start();
    }
    
    public void run(InputStream in, OutputStream out)
        throws IOException
    {
        try
        {
            // The entity-encoding input and entity-decoding output wrappers are paired. The tests
            // expect &amp; in text to come out as &amp;.
            ReplaceAttributeHandler handler = new ReplaceAttributeHandler(this.attributeTranslation, new EntityDecodedOutputStream(out));

            XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            parser.setContentHandler(handler);
            // A failure from the parser or the handler, including IO errors from the streams, is
            // rethrown as HotPotato.
            parser.parse(new InputSource(new EntityEncodedInputStream(in)));
        }
        catch(Exception ex)
        {
            throw new HotPotato(ex);
        }
    }
}
