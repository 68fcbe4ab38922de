package com.milavel.aqueduct.pipedream;

import com.milavel.aqueduct.BaseInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A <code>ShadowedInputStream</code> is a <code>InputStream</code>
 * to which multiple clients can connect at anytime.
 * <p/>
 * This provides a simple way to have a single producer
 * and multiple consumers.
 * <p/>
 * The streams that are created by ShadowedInputStream are non duplex.
 *
 */
public class ShadowedInputStream extends BaseInputStream implements AqueductInputStream
{
    /**
     * Reading this stream is what feeds the shadows. Each chunk read is copied to every shadow, so
     * a shadow sees only data read after it was created.
     */
    public ShadowedInputStream(InputStream in)
        throws IOException
    {
        super(in);
    }

    /**
     * Fails once the stream is closed. Each shadow is a FatPipe written through a 1024-byte
     * buffer, so up to 1024 bytes may sit unflushed until a flush, a close or end of input.
     */
    public synchronized InputStream getNewShadow(String shadowName)
    {
        if (isClosed)
            throw new RuntimeException("shadow could not be created since shadowed stream is closed");

        FatPipe pipe = new FatPipe(shadowName);
        FatPipeInputStream shadowIn = pipe.getInputStream();
        FatPipeOutputStream shadowOut = pipe.getOutputStream();

        // prevent overuse of memory while writing
        OutputStream bufferedShadowOut = new TransparentBufferedOutputStream(shadowOut, 1024);
        // Only the buffered writer side is tracked; the reader side goes to the caller.
        bufferedShadowOutList.add(bufferedShadowOut);

        return shadowIn;
    }

    /**
     * Closes and drops every shadow writer and ignores close failures. The shadowed stream itself
     * stays open.
     */
    public synchronized void closeShadows()
        throws IOException
    {
        Iterator iterator = bufferedShadowOutList.iterator();
        OutputStream shadowOut = null;
        while(iterator.hasNext())
        {
            shadowOut = (OutputStream)iterator.next();
            try {shadowOut.close();}catch(IOException ignore){}
            iterator.remove();
        }
    }

    // call this method to clean up, if a shadow has been closed for reading...
    protected synchronized void flushShadows()
        throws IOException
    {
        // A shadow whose reader has gone is known by the "closed for reading" message; it is
        // closed and dropped. Any other flush failure is thrown and leaves later shadows
        // unflushed.
        Iterator iterator = bufferedShadowOutList.iterator();
        OutputStream shadowOut = null;

        while(iterator.hasNext())
        {
            shadowOut = (OutputStream)iterator.next();
            try
            {
                shadowOut.flush();
            }
            catch(IOException e)
            {
                if (e.getMessage().startsWith("closed for reading"))
                {
                    try
                    {
                        shadowOut.close();
                        iterator.remove();
                    }
                    // could catch exception but not much to do with it
                    catch (IOException ignore){}
                }
                else
                    throw e;
            }
        }
    }

    /**
     * A failure here is recorded and passed to the shadows, as in read.
     */
    public synchronized int available() throws IOException
    {
        try
        {
            return super.available();
        }
        catch (IOException e)
        {
            exception = e;
            // pass the failure on to the shadows
            setExceptionOnShadows(exception);
            throw e;
        }
    }

    public synchronized void close() throws IOException
    {
        isClosed = true;
        // these should be closed first because they write to their shadows
        // before the shadows are closed, the shadows will be flushed in the read() method
        Iterator iterator = bufferedShadowOutList.iterator();
        OutputStream shadowOut = null;

        while(iterator.hasNext())
        {
            shadowOut = (OutputStream)iterator.next();
            try
            {
                // A failure other than "closed for reading" is rethrown. That leaves later shadows
                // and the source stream open.
                shadowOut.close();
            }
            catch(IOException e)
            {
                if (e.getMessage().startsWith("closed for reading"))
                {
                    try
                    {
                        shadowOut.close();
                        iterator.remove();
                    }
                    catch (IOException ignore){}
                }
                else
                    throw e;
            }
        }
        // cleanup list
        bufferedShadowOutList.clear();

        // The source is closed last, after every shadow has been closed.
        super.close();
    }

    /**
     * Reads from the source and copies the bytes read to every shadow. A write failure other than
     * "closed for reading" reaches the caller even though the bytes were already taken from the
     * source.
     */
    public synchronized int read(byte cbuf[], int off, int len)
        throws IOException
    {
        int result = 0;
        try
        {
            result = in.read(cbuf, off, len);
        }
        catch (IOException e)
        {
            // remember the failure
            exception = e;
            // pass the failure on to the shadows
            setExceptionOnShadows(exception);
            throw e; // the host's input stream will have end (-1) or an exception
        }

        // A read of 0 bytes copies nothing.
        if (result > 0)
        {
            Iterator iterator = bufferedShadowOutList.iterator();
            OutputStream shadowOut = null;
            while(iterator.hasNext())
            {
                shadowOut = (OutputStream)iterator.next();
                try
                {
                    shadowOut.write(cbuf, off, result);
                }
                catch(IOException e)
                {
                    if (e.getMessage().startsWith("closed for reading"))
                    {
                        try
                        {
                            shadowOut.close();
                            iterator.remove();
                        }
                        // could catch exception but not much to do with it
                        catch (IOException ignore){}
                    }
                    else
                        throw e;
                }
            }
        }

        // The writers are closed but stay in the list, so a later close() closes them a second
        // time.
        if (-1 == result)
        {
            // end of input: close all shadows
            Iterator iterator = bufferedShadowOutList.iterator();
            OutputStream shadowOut = null;
            while(iterator.hasNext())
            {
                shadowOut = (OutputStream)iterator.next();
                shadowOut.close();
            }
        }

        return result;
    }

    /**
     * Skips by reading, so skipped bytes still reach every shadow. n = 5000 reads 2048, 2048, then
     * 904.
     */
    public long skip(long n)
        throws IOException
    {
        long remaining = n;

        if (skipBuffer == null)
        {
            // Initialize skip buffer only when needed
            skipBuffer = new byte[SKIP_BUFFER_SIZE];
        }
        byte[] localSkipBuffer = skipBuffer;

        // n <= 0 skips nothing and reads nothing.
        if (n <= 0)
        {
            return 0;
        }

        while (remaining > 0)
        {
            // The chunk never exceeds 2048, so the int cast is safe even when remaining is above
            // the int range.
            int count = read(localSkipBuffer, 0, (int)Math.min(SKIP_BUFFER_SIZE, remaining));
            // At end of input it stops early and returns the count actually skipped.
            if (count < 0)
            {
                break;
            }
            remaining -= count;
        }

        return n - remaining;
    }

    /**
     * The last failure from read or available, or null if none occurred.
     */
    public IOException getException()
    {
        return exception;
    }

    /**
     * Each shadow's FatPipe gets the failure, so its reader fails too. The shadow is then dropped
     * and gets no more data. The casts hold because getNewShadow adds only buffered FatPipe
     * writers.
     */
    protected void setExceptionOnShadows(IOException e)
    {
        Iterator iterator = bufferedShadowOutList.iterator();
        FatPipeOutputStream shadowOut = null;
        TransparentBufferedOutputStream transparentBuf = null;
        while(iterator.hasNext())
        {
            transparentBuf = (TransparentBufferedOutputStream)iterator.next();
            shadowOut = (FatPipeOutputStream)transparentBuf.getOutputStream();
            shadowOut.setException(e);
            iterator.remove();
        }
    }

    private IOException exception = null;
    private boolean isClosed = false;
    private List bufferedShadowOutList = new ArrayList();

    private static final int SKIP_BUFFER_SIZE = 2048;
    private byte[] skipBuffer;

}
