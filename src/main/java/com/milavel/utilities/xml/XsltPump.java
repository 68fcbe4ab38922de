/*
 * Runs an XSLT transform as a Pump: the constructor compiles the stylesheet into a Transformer and
 * hands the XML stream to the superclass, and run transforms the input stream into the output
 * stream. The factory enables secure processing and, where supported, blocks external DTD access.
 * Any setup failure is wrapped in HotPotato. When a transform fails, an IOException recorded by an
 * AqueductInputStream input is rethrown in preference to the transform error.
 */
package com.milavel.utilities.xml;

import com.milavel.aqueduct.pipedream.AqueductInputStream;
import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XsltPump
    extends Pump
{
    private Transformer transformer;


    /**
     * Constructor.
     */
    public XsltPump(InputStream xml, InputStream xsl)
        throws IOException
    {
        try
        {
            TransformerFactory factory = TransformerFactory.newInstance();
            // Under JAXP an unrecognised attribute makes setAttribute throw
            // IllegalArgumentException, which the outer catch wraps in HotPotato.
            factory.setAttribute("http://xml.apache.org/xalan/features/incremental", Boolean.TRUE);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            try
            {
                // An empty value allows no protocols for external DTDs; processors that do not
                // know this property throw IllegalArgumentException, which is ignored so that
                // construction goes on.
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            }
            catch (IllegalArgumentException ignore)
            {}
            transformer = factory.newTransformer(new StreamSource(xsl));
            // Errors end the transform, so that run reports them; the processor would only print them.
            transformer.setErrorListener(new ErrorListener()
            {
                // Warnings are only printed to standard error, and the transform continues.
                public void warning(TransformerException e)
                {
                    System.err.println(e.getMessageAndLocation());
                }

                public void error(TransformerException e) throws TransformerException
                {
                    throw e;
                }

                public void fatalError(TransformerException e) throws TransformerException
                {
                    throw e;
                }
            });
        }
        catch(Throwable e)
        {
            throw new HotPotato(e);
        }

        // The transformer is assigned before the input stream is set and start is called, so it is
        // ready when run uses it.
        super.setInputStream(xml);
        start();
    }

    public void run(InputStream in, OutputStream out)
        throws IOException
    {
        try
        {
            transformer.transform(
                new StreamSource(in),
                new StreamResult(out));
        }
        catch( TransformerException e)
        {
            // If the input is an AqueductInputStream that recorded an IOException, that exception
            // is thrown instead of the transform error that followed from it.
            if (in instanceof AqueductInputStream)
            {
                IOException aqueductInputStreamException = ((AqueductInputStream)in).getException();
                if (null != aqueductInputStreamException)
                {
                    // throw the stream's original exception
                    throw aqueductInputStreamException;
                }
            }

            throw new HotPotato(e);
        }

    }
}
