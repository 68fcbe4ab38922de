package com.milavel.utilities.xml;

import com.milavel.aqueduct.BaseInputStream;
import com.milavel.exception.HotPotato;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * EntityEncodedInputStream - This is simply what it sounds like, given any
 *                            input stream we encode all of the special
 *                            characters in the input and then we present the
 *                            distorted version to users.
 */
public class EntityEncodedInputStream extends BaseInputStream
{
    /**
     * wraps the given stream in a buffered stream
     */
    public EntityEncodedInputStream(InputStream source)
    {
        // read pulls one byte per call from the source, so the 1024-byte buffer keeps those
        // single-byte calls off the raw stream.
        super(new BufferedInputStream(source, 1024));
    }


	/**
	 * read will read some number characters from the source, map them
     * over (encoding them as we go) and then we'll copy everything into the
     * buffer.
     *
	 * @param buffer - the place to put everything
	 * @param offset - where to start adding characters in the buffer that
     *                 was provided.
	 * @param limit  - the maximum number of characters that we can put
     *                 into this buffer.
	 *
	 * @exception IOException
     *
	 * @see InputStream#read(byte[], int, int)
	 */
	public int read(byte[] buffer, int offset, int limit) throws IOException
    {
        // Each "&" becomes "$#" and each "$" becomes "$$", so output can be longer than input, and
        // a pair cut off by limit is finished on the next call. A limit of 0 returns 0; -1 comes
        // only when the source is exhausted and nothing was written in this call.
        int	numRead = 0;
        boolean isDone = false;


        while (	(numRead < limit) &&
                (false == isDone)                 )
        {

            // If we encoded a character into a pair and the last time through
            // there wasn't enough room in the buffer then the first
            // character goes to the stream and we still have another
            // character waiting in the suite case. If we don't have room to
            // add one more character to the buffer then we can't do anything.
            // So round #1 the buffer is 100% and we'll write the overflow
            // value. Second times a charm because there is room in the
            // buffer.

            if (true == this.hasOverflow)
            {
            	// Example: with limit 1 and input "&", the first call gives "$", the second gives
            	// "#", and the third gives -1.
            	buffer[offset +numRead] = (byte)this.overflowChar;

                numRead += 1;

                this.hasOverflow = false;


                // The pending byte alone may fill the buffer, so stop before reading a new byte
                // that would have nowhere to go.
                if (numRead >= limit)
                {
                    break;
                }
            }


            int readValue = this.in.read();
            byte readByte = (byte)readValue;

            // Switching on the int keeps a real 0xFF byte, which is -1 once cast to byte, in the
            // default branch instead of taking it for end of stream.
            switch (readValue)
            {
            	case '&':

                    // encode the ampersand

                    buffer[offset +numRead] = (byte)'$';

                    numRead += 1;


                    // If nothing in this buffer will fit then we'll put
                    // one of the characters in the encoding in the buffer
                    // if and only if there is room for one more. Then
                    // we'll set this as a suitcase character so we can
                    // put it in the buffer in the next round.

                    if (numRead >= limit)
                    {
                    	// Only the second byte of a pair can carry over, so a single pending char
                    	// is enough state.
                    	this.hasOverflow = true;
                    	this.overflowChar = '#';
                    }

                    else
                    {
                        // Second time around we'll add the # character to
                        // the buffer.

                    	buffer[offset +numRead] = (byte)'#';

                        numRead += 1;
                    }
            		break;


            	case '$':

                    // encode the dollar sign

                    buffer[offset +numRead] = (byte)'$';

                    numRead += 1;


                    // If nothing in this buffer will fit then we'll put
                    // one of the characters in the encoding in the buffer
                    // if and only if there is room for one more. Then
                    // we'll set this as a suitcase character so we can
                    // put it in the buffer in the next round.

                    if (numRead >= limit)
                    {
                    	this.hasOverflow = true;
                    	this.overflowChar = '$';
                    }

                    else
                    {
                        // Second time around we'll add the $ character to
                        // the buffer.

                    	buffer[offset +numRead] = (byte)'$';

                        numRead += 1;
                    }
            		break;


            	case -1:

                    // We're done, the caller will just get the stuff that
                    // was already in the buffer and they'll have to call
                    // again to check for an empty stream. If the number read
                    // is 0 then they'll know that we were empty, otherwise
                    // they'll have all of the characters remaining in the
                    // buffer.

                    isDone = true;
            		break;

                default:

                    try
                    {
                        buffer[offset +numRead] = readByte;

                        numRead += 1;
                    }
                    catch (Throwable throwable)
                    {
                        throw new HotPotato(throwable);
                    }
            }
        }


        // if we're done and there wasn't anything to read then we should
        // let them know that we are at the end of everything.

        if ((true == isDone) &&
            (0 == numRead)         )
        {
        	numRead = -1;
        }


        return numRead;
    }


	/**
	 * These carry the second byte of a split pair from one read call to the next.
	 */
	private boolean	hasOverflow = false;		// needed for encoding
	private char	overflowChar;				// needed for encoding

}
