/*
 * Wraps another Faucet and forwards each call to it, except post, which goes through a
 * NonBlockingFaucetDelegatePump. The pump reads the caller's whole request into memory, posts an
 * in-memory copy to the wrapped faucet, and copies the faucet's reply to its own output; the
 * caller reads that output from the pump that post returns. get bypasses the pump and returns the
 * wrapped faucet's stream directly.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Faucet;
import com.milavel.aqueduct.StreamHelper;
import com.milavel.aqueduct.StreamWriter;
import com.milavel.aqueduct.pipedream.Pump;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class NonBlockingFaucetDelegate implements Faucet
{
    private Faucet faucet = null;

    public NonBlockingFaucetDelegate(Faucet faucet)
    {
        this.faucet = faucet;
    }

    public InputStream getError() throws IOException
    {
        return faucet.getError();
    }

    public InputStream post(URL url, InputStream request)
        throws IOException
    {
        return new NonBlockingFaucetDelegatePump(url, this.faucet, request);
    }

    public InputStream get(URL url)
        throws IOException
    {
        return faucet.get(url);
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
        faucet.setTimeout(timeout);
    }
    
    public void cancel()
    {
        faucet.cancel();
    }

    static class NonBlockingFaucetDelegatePump extends Pump
    {
        private URL url = null;
        private Faucet faucet = null;

        public NonBlockingFaucetDelegatePump(URL url, Faucet faucet, InputStream request)
            throws IOException
        {
            setInputStream(request);

            this.url = url;
            this.faucet = faucet;

            // Started only after url and faucet are stored, because run uses both.
            start();
        }

        public void run(InputStream in, OutputStream out)
            throws IOException
        {
            // The request is read to its end before posting, so the wrapped faucet receives a
            // finished byte-array stream instead of the caller's stream.
            String request = StreamHelper.toString(in);
            InputStream response = faucet.post(url, new ByteArrayInputStream(request.getBytes()));

            StreamWriter writer = new StreamWriter(out);
            writer.write(response);
            writer.close();
            response.close();
        }
    }
}
