package com.milavel.utilities.xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DawdlingInputStream returns 0 on every other read() call.  The input is
 * returned if a subsequent read() call is performed.  This basically
 * means that reads are paired.  Used for work with low level parsers
 * (Xerces) that are getting caught up on paused/throttled reads.
 *
 */
public class DawdlingInputStream extends FilterInputStream
{
    public DawdlingInputStream(InputStream in)
    {
        super(in);
    }

    public int read() throws IOException
    {
        int bytesRead = -1;
        do
        {
            // Skips the 0 that a dawdling call returns, so single-byte reads return a byte or -1,
            // never 0.
            bytesRead = read(singleByteArray, 0, 1);
        } while ( 0 == bytesRead );

        // EOF?
        if (bytesRead < 0)
        {
            return bytesRead;
        }
        
        // before returning, convert byte to a proper int value
        return 0xFF & singleByteArray[0];
    }

    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        // Calls alternate between passing through and returning 0. isDawdling starts false, so the
        // first call returns data.
        if ( isDawdling )
        {
            // return nothing, and reset to "read" next time
            isDawdling = false;
            return 0;
        }

        // now go through to the next stream and return data
        isDawdling = true;
        return super.read(buffer, offset, length);
    }

    /**
     * flag to determine if we should be returning 0 or not.  This
     * flip-flops back and forth.
     */
    boolean isDawdling = false;

    /**
     * single byte array for reads.
     */
    private byte[] singleByteArray = new byte[1];
}
