package com.milavel.utilities.xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * When an xml stream comes through with accompanying xml
 * markup such as &lt;prolog, &lt;declaration> and &lt;doctype> then all of these tags are
 * removed from the stream and discarded before the data is sent through for processing xml.
 */
public class XmlPrologDeclarationFilterInputStream
    extends FilterInputStream
{
    /**
     * Constructor.
     */
    public XmlPrologDeclarationFilterInputStream(InputStream in)
    {
        // The prolog scan reads one byte at a time, so the source is buffered.
        super(new BufferedInputStream(in, 1024));
    }

    /** {@inheritDoc} */
    public int read()
        throws IOException
    {
        // keep reading until a byte or end of stream is returned
        int bytesRead = 0;
        do
        {
            bytesRead = read(oneByteArray, 0, 1);
        } while (0 == bytesRead);

        // Masking returns a 0xFF byte as 255, not -1, which would read as end of stream.
        return (-1 == bytesRead) ? -1: oneByteArray[0] & 0x000000ff;
    }


    public int read(byte[] b)
        throws IOException
    {
        return read(b, 0, b.length);
    }

    public int read(byte[] buffer, int offset, int length)
        throws IOException
    {
        // Filtering runs on the first read, not in the constructor, so building the stream reads
        // nothing.
        if (firstRead)
        {
            filterPrologAndDeclaration();
            firstRead = false;
        }
        return in.read(buffer, offset, length);
    }

    /**
     * Skips comments, processing instructions and declarations up to the first element,
     * then puts back that element's '<' and first character in front of the rest of the stream.
     */
    private void filterPrologAndDeclaration()
        throws IOException
    {
        boolean done = false;
        int depth = 0;
        int prev = -1;
        StringBuffer preservationBuffer = new StringBuffer(2);
        // Depth rises at '!' and at a '?' directly after '<', and falls at '>'. The first other
        // character seen at depth 0, white space aside, is the start of the first element's name.
        int c = in.read();
        // On an empty stream, or one that ends inside a declaration, nothing is put back and reads
        // return -1.
        while (!done && (-1 != c))
        {
            switch(c)
            {
                case '<':
                {
                    prev = c;
                    break;
                }
                case '?':
                {
                    if ('<' == prev)
                    {
                        ++depth;
                    }
                    break;
                }
                case '>':
                {
                    --depth;
                    prev = c;
                    break;
                }
                case '!':
                {
                    depth++;
                    prev = c;
                    break;
                }
                default:
                {
                    prev = c;
                    // White space between declarations, or before the first element, is dropped.
                    if (0 == depth && !Character.isWhitespace((char)c))
                    {
                        // The scan has already consumed '<' and this character, so both are put
                        // back. Example: "<!-- x --><a/>" continues as "<a" then "/>".
                        done = true;
                        preservationBuffer.append('<');
                        preservationBuffer.append((char)c);
                    }
                }
            }
            if (!done)
            {
                c = in.read();
            }
        }
        in = new SequenceInputStream(new ByteArrayInputStream(preservationBuffer.toString().getBytes()), in);
    }

    boolean firstRead = true;
    private byte[] oneByteArray = new byte[1];

}
