/*
 * Stands in for a Faucet in tests, in one of two modes chosen by the constructor: pass-through to
 * a wrapped Faucet, or answering each request by parsing its XML with a MockFaucetHandler that
 * writes the reply. Both post and get return a MockFaucetPump, which holds the faucet and handler
 * and produces the response in its run method; get passes no request body. getError, cancel and
 * most setters go straight to the wrapped faucet.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Faucet;
import com.milavel.aqueduct.StreamWriter;
import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.xml.ValidatingXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.xml.sax.SAXException;

public class MockFaucet implements Faucet
{
    /**
     * Only one of faucet and handler is set, depending on which constructor ran; the pump tests
     * faucet for null to pick its mode.
     */
    private Faucet faucet = null;
    private MockFaucetHandler handler = null;

    public MockFaucet(Faucet faucet)
    {
        this.faucet = faucet;
    }

    public MockFaucet(MockFaucetHandler handler)
    {
        this.handler = handler;
    }

    public InputStream getError() throws IOException
    {
        return faucet.getError();
    }

    public InputStream post(URL url, InputStream request)
        throws IOException
    {
        return new MockFaucetPump(this.faucet, this.handler, url, request);
    }

    public InputStream get(URL url)
        throws IOException
    {
        return new MockFaucetPump(this.faucet, this.handler, url, null);
    }

    public void setCompression(boolean useCompression)
    {
        faucet.setCompression(useCompression);
    }

    public void setContentType(String contentType)
    {
        faucet.setContentType(contentType);
    }

    public void setFilter(String packagename, String filename)
    {
        faucet.setFilter(packagename, filename);
    }

    public void setFilter(String xslt)
    {
        faucet.setFilter(xslt);
    }

    public void setFilter(URL url)
    {
        faucet.setFilter(url);
    }

    public void setTimeout(long timeout)
    {
    }
    
    public void cancel()
    {
        faucet.cancel();
    }

    static class MockFaucetPump extends Pump
    {
        private URL url = null;
        private Faucet faucet = null;
        private MockFaucetHandler handler = null;

        public MockFaucetPump(Faucet faucet, MockFaucetHandler handler, URL url, InputStream request)
            throws IOException
        {
            setInputStream(request);

            this.url = url;
            this.faucet = faucet;
            this.handler = handler;

            // start is called last, after url, faucet and handler are stored, because run reads
            // all three.
            start();
        }

        public void run(InputStream in, OutputStream out)
            throws IOException
        {
            // Pass-through mode: the pump's input is posted to the wrapped faucet and its reply is
            // copied to out. A null reply leaves the output empty.
            if(null != faucet)
            {
                InputStream response = faucet.post(url, in);
                if(null != response)
                {
                    StreamWriter writer = new StreamWriter(out);
                    writer.write(response);
                    response.close();
                }
            }
            else
            {
                try
                {
                    ValidatingXmlParser parser = new ValidatingXmlParser(in, null);
                    // The handler gets the output stream before parsing begins, so its SAX
                    // callbacks have somewhere to write the reply.
                    handler.setOutputStream(out);
                    parser.setContentHandler(handler);
                    parser.parseXml();
                }
                catch(SAXException ex)
                {
                    // run declares only IOException, so the checked SAXException is wrapped in
                    // HotPotato.
                    throw new HotPotato(ex);
                }
            }
        }
    }
}
