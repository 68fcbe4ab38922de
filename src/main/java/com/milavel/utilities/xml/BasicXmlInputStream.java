package com.milavel.utilities.xml;

import java.io.IOException;
import java.io.InputStream;

/**
 * BasicXmlInputStream splits an XML stream into chunks at element boundaries. Between the chunks
 * of data, read(byte[], int, int) returns one of the negative marker values BEGIN_OF_ELEMENT,
 * END_OF_TAG, END_OF_ELEMENT or END_OF_STREAM. The stream does not decode any of the XML data.
 * Comments and CDATA sections are tracked so that markup inside them is not treated as elements.
 */
public class BasicXmlInputStream extends InputStream
{
    private boolean [] specialCharacterArray = null;
    private int beginReadIndex = 3;
    private int endReadIndex = 0;
    protected byte[] readBuffer = null;
    protected int readBufferIndex = 3;
    protected int readBufferBytesRead = 0;
    private boolean assertCompleteXml;

    private byte[] singleByteArray = new byte[1];

    private InputStream in;

    // parser state
    private int depth = 0;
    private boolean hasElements = false;
    private boolean inComment = false;
    private boolean inCdata = false;
    private boolean endOfTag = false;
    private boolean endOfElement = false;
    private boolean beginOfElement = false;
    private boolean emptyElement = false;
    private boolean endOfStream = false;

    /** <code>ASSERT_COMPLETE_XML</code> tells the stream to make sure that all elements presented in
     the XML stream have been properly closed. If the elements are not balanced, or no element was
     found, by the end of the stream, an IncompleteXmlException is thrown. */
    public static final boolean ASSERT_COMPLETE_XML = true;

    /** <code>NO_ASSERT_COMPLETE_XML</code> tells the stream not to throw the IncompleteXmlException
     when not all xml elements are closed before the end of stream. */
    public static final boolean NO_ASSERT_COMPLETE_XML = false;

    /** <code>DEFAULT_BUFFER_SIZE</code> 16384 bytes. */
    public static final int DEFAULT_BUFFER_SIZE = 1024*16;

    /** <code>BEGIN_OF_ELEMENT</code> is returned when the "<" of an element has been reached. */
    public static final int BEGIN_OF_ELEMENT = -4;

    /** <code>END_OF_TAG</code> is returned when the ">" closing a tag has been reached. */
    public static final int END_OF_TAG = -3;

    /** <code>END_OF_ELEMENT</code> is returned when an element ends, either with "</element>"
     or with an empty element "<element/>". */
   public static final int END_OF_ELEMENT = -2;

    /** <code>END_OF_STREAM</code> is returned when there is no more data in the stream. */
    public static final int END_OF_STREAM = -1;

    /**
     * readBufferSize must exceed 3. The first three bytes are look-behind, and a refill asking for
     * zero bytes gets 0 back, so the refill loop would not end.
     */
    public BasicXmlInputStream(InputStream _in, int readBufferSize, boolean assertCompleteXml)
    {
        in = _in;
        initializedReadBuffer(readBufferSize);
        initializedSpecialCharacters();
        this.assertCompleteXml = assertCompleteXml;
    }

    public BasicXmlInputStream(InputStream _in)
    {
        this(_in, DEFAULT_BUFFER_SIZE, NO_ASSERT_COMPLETE_XML);
    }

    @Override
    public int read() throws IOException
    {
        // Skips 0 results. Markers come back as their negative values, so -1 is not the only
        // negative result.
        int num = -1;
        while (0 == (num = read(singleByteArray, 0, 1)));
        if (0 > num)
        {
            return num;
        }
        else
        {
            return singleByteArray[0] & 0xff; // Do not sign extend. 0xff is an int.
        }
    }

    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    /**
     * For "<a>x</a>", the calls return any data before "<a", BEGIN_OF_ELEMENT, "<a>", END_OF_TAG,
     * "x", END_OF_ELEMENT, "</a>", END_OF_TAG. A result of 0 means nothing was ready yet.
     */
    public int read(byte[] b, int offset, int maxLength) throws IOException
    {
        // Pending data is always handed out before any marker is reported.
        if (beginReadIndex < endReadIndex)
        {
            int size = endReadIndex - beginReadIndex;
            size = Math.min(size, maxLength);
            System.arraycopy(readBuffer, beginReadIndex, b, offset, size);
            beginReadIndex += size;
            return size;
        }
        else if (true == beginOfElement)
        {
            beginOfElement = false;
            return BasicXmlInputStream.BEGIN_OF_ELEMENT;
        }
        else if ((true == endOfTag) && (true == emptyElement))
        {
            endOfTag = false;
            return BasicXmlInputStream.END_OF_TAG;
        }
        else if ((true == endOfElement) && (true == emptyElement))
        {
            endOfElement = false;
            return BasicXmlInputStream.END_OF_ELEMENT;
        }
        else if (true == emptyElement)
        {
            emptyElement = false;
            return BasicXmlInputStream.END_OF_TAG;
        }
        else if (true == endOfElement)
        {
            endOfElement = false;
            return BasicXmlInputStream.END_OF_ELEMENT;
        }
        else if (true == endOfTag)
        {
            endOfTag = false;
            return BasicXmlInputStream.END_OF_TAG;
        }
        else if (true == endOfStream)
        {
            endOfStream = false;
            if (true == assertCompleteXml)
            {
                // A stream without any element fails even when depth is 0.
                if ((0 != depth) || (false == hasElements))
                {
                    throw new IncompleteXmlException();
                }
            }

            return BasicXmlInputStream.END_OF_STREAM;
        }
        else // Fill buffer and parse input stream.
        {
            // Data occupies indexes 3 to readBufferBytesRead + 2, so this is true only once every
            // byte has been scanned. The initial state (index 3, zero bytes read) meets it, so the
            // first call fills the buffer.
            if (readBufferIndex == (readBufferBytesRead + 3))
            {
                // Keep the last three bytes in front of the buffer for look-behind.
                readBuffer[0] = readBuffer[readBufferBytesRead];
                readBuffer[1] = readBuffer[readBufferBytesRead+1];
                readBuffer[2] = readBuffer[readBufferBytesRead+2];
                readBufferIndex = 3;
                // Maps the old resume position into the shifted buffer. Normally beginReadIndex
                // equals endReadIndex, so the result is endReadIndex - readBufferBytesRead. Three
                // held-back bytes (endReadIndex = readBufferBytesRead) restart at 0, and a '<' at
                // readBufferBytesRead + 1 restarts at 1. Before the first fill, 3 and 0 give 3,
                // which skips the padding.
                beginReadIndex = Math.max(0, beginReadIndex - endReadIndex) + (endReadIndex - readBufferBytesRead);
                // Repeats while the underlying stream returns 0. A result of -1 ends parsing
                // below.
                do
                {
                    readBufferBytesRead = in.read(readBuffer, 3, readBuffer.length - 3);
                } while (0 == readBufferBytesRead);
            }

            // parse the buffer until a block is found
            if (-1 != readBufferBytesRead)
            {
                byte b0, b1, b2, b3;
                int i = readBufferIndex;
                int end = readBufferBytesRead + 3;
                // The scan stops at the first marker, so one flag is set per pass, except that
                // "/>" sets three at once.
                do
                {
                    b0 = readBuffer[i];
                    b1 = readBuffer[i-1];
                    b2 = readBuffer[i-2];
                    b3 = readBuffer[i-3];
                    if (0x3c == b1) // '<'
                    {
                        // A '<' is recognised one byte later, once the next byte shows whether it
                        // starts a name, "</", "<!" or "<?".
                        if (false == isSpecialCharacter(b0))
                        {
                            if ((false == inComment) && (false == inCdata))
                            {
                                ++depth;
                                hasElements = true;
                                beginOfElement = true;
                            }
                        }
                        else if (0x2f == b0) // '/' in </element_name>
                        {
                            if ((false == inComment) && (false == inCdata))
                            {
                                --depth;
                                endOfElement = true;
                            }
                        }
                    }
                    else if (0x3e == b0) // '>'
                    {
                        if (0x2f == b1) // '/' in <element_name attribute_name='attribute_value'/>
                        {
                            if ((false == inComment) && (false == inCdata))
                            {
                                --depth;
                                endOfTag = true;
                                endOfElement = true;
                                emptyElement = true;
                            }
                        }
                        else if (0x2d == b2 && 0x2d == b1) // '-' '-' in <!-- comment -->
                        {
                            inComment = false;
                        }
                        else if (']' == b2 && ']' == b1) // ']' ']' in <![CDATA[ something ]]>
                        {
                            inCdata = false;
                        }
                        else if ((false == inComment) && (false == inCdata))
                        {
                            endOfTag = true;
                        }
                    }
                    else if ((0x2d == b0) && ('<' == b3) && ('!' == b2) && ('-' == b1)) // '-' '<' '!' '-' in <!-- comment -->
                    {
                        inComment = true;
                    }
                    else if ((0x5b == b0) && ('<' == b2) && ('!' == b1)) // '[' '<' '!' in <![CDATA[ something ]]>
                    {
                        inCdata = true;
                    }
                    ++i;
                } while ((i < end) && (false == endOfTag) && (false == beginOfElement) && (false == endOfElement));
                readBufferIndex = i;
                if (true == endOfTag)
                {
                    // The chunk includes the closing '>', and the '/' of an empty element.
                    endReadIndex = readBufferIndex;
                }
                else if (true == endOfElement)
                {
                    // The chunk ends before the '<', so "</" starts the next chunk.
                    endReadIndex = readBufferIndex - 2;
                }
                else if (true == beginOfElement)
                {
                    endReadIndex = readBufferIndex - 2;
                }
                else
                {
                    // With no marker found, the last three scanned bytes are held back. The next
                    // refill copies them to 0..2 and emits them from there, and the end-of-stream
                    // branch below flushes them.
                    endReadIndex = readBufferIndex - 3;
                }
            }
            else
            {
                endOfStream = true;
                readBufferBytesRead = 0;
                // Exposes the held-back bytes at 0..2 before END_OF_STREAM is reported.
                endReadIndex = 3;
            }

            // Return any data that is ready; otherwise 0 so the caller reads again.
            if (beginReadIndex < endReadIndex)
            {
                int size = endReadIndex - beginReadIndex;
                size = Math.min(size, maxLength);
                System.arraycopy(readBuffer, beginReadIndex, b, offset, size);
                beginReadIndex += size;
                return size;
            }
            else
            {
                // This happens when a marker is found right at the resume point. Callers must call
                // again, as read() does.
                return 0;
            }
        }
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }

    /**
     * Special characters are those that, following a '<', do not start an element name.
     * @param b the byte to check
     * @return true if the byte is a special character
     */
    private boolean isSpecialCharacter(byte b)
    {
        boolean result = false;
        // The table covers 0..93, up to ']' (0x5d). Other bytes, including non-ASCII bytes, which
        // are negative as Java bytes, count as element name starts.
        if ((b >= 0) && (b < 94))
        {
            result = specialCharacterArray[b];
        }

        return result;
    }

    protected void initializedSpecialCharacters()
    {
        specialCharacterArray = new boolean[94];
        for (int i = 0; i < 94; ++i)
        {
            specialCharacterArray[i] = false;
        }
        specialCharacterArray[0x20] = true; // space
        specialCharacterArray[0x3c] = true; // <
        specialCharacterArray[0x3e] = true; // >
        specialCharacterArray[0x2f] = true; // /
        specialCharacterArray[0x3f] = true; // ?
        specialCharacterArray[0x21] = true; // !
        specialCharacterArray[0x2d] = true; // -
        specialCharacterArray[0x5b] = true; // [
        specialCharacterArray[0x5d] = true; // ]
    }

    protected void initializedReadBuffer(int readBufferSize)
    {
        readBuffer = new byte[readBufferSize];
        // This padding matches none of the '<', '!', '-', '/' or ']' tests, so the first bytes of
        // the stream see no false look-behind.
        readBuffer[0] = (byte)'x';
        readBuffer[1] = (byte)'x';
        readBuffer[2] = (byte)'x';
        readBufferIndex = 3;
        readBufferBytesRead = 0;
    }
}
