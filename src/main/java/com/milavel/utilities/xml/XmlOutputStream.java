package com.milavel.utilities.xml;

import com.milavel.aqueduct.pipedream.FatPipe;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * XmlOutputStream buffers and filters an xml stream and only writes
 * the output enclosed by the targeted element.
 */
public class XmlOutputStream
    extends FilterOutputStream
{
    /**
     * Constructor.
     */
    public XmlOutputStream(OutputStream out, String targetElement)
    {
        super(out);
        // pipe and outputPipe are field initializers, which run after super(out) and before this
        // line, so pipe is already built here. The thread reads the pipe's other end and writes
        // matched elements to out.
        this.thread = new XmlInputStreamThread(pipe.getInputStream(), targetElement, out);
        thread.start();
    }

    /**
     * Gets Thread: The thread reading data from an input stream.
     */
    public Thread getThread()
    {
        return thread;
    }

    /** {@inheritDoc} */
    public void write(byte[] b, int off, int len)
        throws IOException
    {
        // Bytes go into the pipe, not to out; only the thread writes to out.
        outputPipe.write(b, off, len);
    }

    /** {@inheritDoc} */
    public void write(byte[] b)
        throws IOException
    {
        write(b, 0, b.length);
    }


    /** {@inheritDoc} */
    public void write(int b)
        throws IOException
    {
        oneByteArray[0] = (byte)b;
        write(oneByteArray, 0, 1);
    }

    /**
     * Closes the pipe only; the wrapped output stream is closed by the reading thread.
     */
    public void close()
        throws IOException
    {
        // Returns before the thread has finished filtering; join getThread() before reading what
        // out received. Errors closing the pipe are ignored.
        try
        {
            outputPipe.close();
        }
        catch (Exception ignore)
        {}
    }

    private byte[] oneByteArray = new byte[1];

    private FatPipe pipe = new FatPipe(getClass().getName());
    private OutputStream outputPipe = pipe.getOutputStream();

    private XmlInputStreamThread thread;


    /**
     * Reads the piped data and writes the target elements to the wrapped output stream.
     */
    static class XmlInputStreamThread extends Thread
    {
        /**
         * Constructor.
         */
        public XmlInputStreamThread(
            InputStream in, String targetElement, OutputStream out)
        {
            super();

            this.xmlInput = new XmlInputStream(in);
            this.targetElement = targetElement;
            this.out = out;
        }

        /** {@inheritDoc} */
        public void run()
        {
            try
            {

                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                // Looping until -1 passes the -2 after each element, so every matching element in
                // the stream is written.
                do
                {
                    bytesRead = xmlInput.readElement(targetElement, buffer);
                    if (bytesRead > 0)
                    {
                        out.write(buffer, 0 , bytesRead);
                    }
                } while (-1 != bytesRead);

                xmlInput.close();
                out.close();

            }
            catch (Exception e)
            {
                // Any failure ends the thread without reporting it; both streams are still closed.
                try
                {
                    xmlInput.close();
                }
                catch (Exception ignore)
                {}

                try
                {
                    out.close();
                }
                catch (Exception ignore)
                {}

            }
        }

        private OutputStream out;
        private XmlInputStream xmlInput;
        private String targetElement;
    }
}
