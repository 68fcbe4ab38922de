package com.milavel.utilities.xml;

import com.milavel.aqueduct.BaseInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * EntityDecodedInputStream decodes entity-encoded inputstreams.  In the
 * encoded form a dollar (&#036;) escapes the next character: &#036;&#036;
 * decodes to a dollar and &#036;# decodes to an ampersand (&amp;).  A raw
 * ampersand in the input means the input is not entity encoded.
 *
 */
public class EntityDecodedInputStream extends BaseInputStream
{
    /**
     * @param in the encoded inputstream to work with
     */
    public EntityDecodedInputStream(InputStream in)
    {
        // Buffering is needed because decoding reads the source one byte at a time.
        super(new BufferedInputStream(in, 1024) );
    }

    /**
     * read decoded bytes off the inputstream into the given buffer.
     * @return the number of decoded bytes read, or -1 at EOF.
     * @throws IOException if reading fails
     */
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int bytesRead = 0;
        boolean endOfStream = false;
        int character = -1;

        while (bytesRead  < length && !endOfStream)
        {
            // on startup, we'll get a read...
            // otherwise, we'll have to emulate read with peekAhead
            if ( -1 == peekAhead )
            {
                character = in.read();
            } else
            {
                character = peekAhead;
                peekAhead = -1;
            }

            switch (character)
            {
                // EOF stops the loop. Decoded bytes are still returned, and -1 only when there are
                // none.
                case -1:
                    endOfStream = true;
                    break;

                case '&':
                    // Unchecked, so callers that catch only IOException will not see it. Bytes
                    // already decoded in this call are not returned.
                    throw new IllegalArgumentException("input does not appear to be entity encoded");

                case '$':
                    // Consumes the second byte of the escape. For example, "a$$b$#c" decodes to
                    // "a$b&c". A '$' at EOF reads -1, which matches neither case, so it throws.
                    peekAhead = (byte) in.read();
                    if ( '$' == peekAhead )
                    {
                        buffer[offset+bytesRead] = (byte) '$';
                        peekAhead = -1;
                    } else if ( '#' == peekAhead )
                    {
                        buffer[offset+bytesRead] = (byte) '&';
                        peekAhead = -1;
                    } else
                    {
                        throw new IllegalArgumentException("input does not appear to be entity encoded");
                    }

                    // now track that we have a character
                    bytesRead ++;
                    break;

                default:
                    // Any other byte is copied unchanged.
                    buffer[offset+bytesRead] = (byte) character;
                    bytesRead ++;
            }
        }

        // if we've found the end of the stream, then we should return -1 if
        // we've read nothing
        if ( endOfStream && 0 == bytesRead )
        {
            // A request for zero bytes reads nothing and returns 0.
            bytesRead = -1;
        }

        return bytesRead;
    }

    /**
     * internal variable for storing a "peek ahead" character.
     */
    private byte peekAhead = -1;
}
