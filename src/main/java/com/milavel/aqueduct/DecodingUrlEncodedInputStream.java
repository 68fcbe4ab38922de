package com.milavel.aqueduct;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that decodes a URL encoded stream.  This class is
 * non-performant, but works.
 *
 */
public class DecodingUrlEncodedInputStream extends FilterInputStream {
    
    public DecodingUrlEncodedInputStream(InputStream urlEncodedInputStream) {
        // The decoder pulls one byte at a time from in, so the buffer keeps that from reaching the
        // source stream each time.
        super(new BufferedInputStream(urlEncodedInputStream, 1024));
    }

    public void close() throws IOException {
        super.close();
    }

    public int read() throws IOException {

// this hack only works because I'm talking to in.read not
// by invoking _this.read
        int bytesRead = -1;
        do {
            // Goes through the three-argument read so the decoding applies; it repeats only while
            // that read returns 0.
            bytesRead = this.read(oneByteArray, 0, 1);
        } while (0 == bytesRead);

        if (-1 == bytesRead) {
            return -1;
        }

        return oneByteArray[0] & 0xff;
    }


    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    
    public int read(byte[] b, int off, int len) throws IOException {

        int bytesRead = 0;
        boolean endOfStream = false;
        byte bite;
        byte[] hexBuffer = new byte[2];

        // Fills until len decoded bytes or end of stream, so a short return means the stream
        // ended.
        while ((bytesRead < len) && (false == endOfStream)) {

            // End of stream, -1, stays -1 after the cast to byte and is handled by case -1.
            bite = (byte) in.read();


            switch (bite) {
                // "%3C" reads "3C", parses as 60 and stores '<'.
                case '%':
                    // the next two characters are the hex representation of the byte
                    // read two and convert from hex to integer
                    for (int i = 0; i < 2; i++) {
                        hexBuffer[i] = (byte) in.read();
                        // Only end of stream is checked here; non-hex digits make parseInt throw
                        // NumberFormatException.
                        if (hexBuffer[i] == -1) {
                            throw new IOException(
                                    "Unexpected End of Stream - data may not have been url-encoded");
                        }
                    }
                    String hex = new String(hexBuffer);
                    int bithex = Integer.parseInt(hex, 16);
                    b[off + bytesRead] = (byte) bithex;
                    bytesRead++;
                    break;
                case '+':
                    // used for space
                    b[off + bytesRead] = (byte) ' ';
                    bytesRead++;
                    break;
                case -1:
                    endOfStream = true;
                    break;
                default:
                    b[off + bytesRead] = bite;
                    bytesRead++;
            }
        }

        // -1 is returned only when the stream ended before any byte was decoded.
        if (endOfStream && (0 == bytesRead)) {
            bytesRead = -1;
        }

        return bytesRead;
    }


    /**
     * The data is just read into the skip buffer.
     * This is the behavior given back by the standard InputStream class.
     */
    public long skip(long n) throws IOException {
        long remaining = n;
        if (skipBuffer == null) {
            skipBuffer = new byte[SKIP_BUFFER_SIZE];
        }
        byte[] localSkipBuffer = skipBuffer;

        if (n <= 0) {
            return 0;
        }

        while (remaining > 0) {
            // At most 2048 bytes per read; n counts decoded bytes, not encoded ones.
            int bytesRead = read(localSkipBuffer, 0, (int) Math.min(SKIP_BUFFER_SIZE, remaining));
            if (bytesRead < 0) {
                break;
            }
            remaining -= bytesRead;
        }

        return n - remaining;
    }

    private byte[] oneByteArray = new byte[1];

    private final static int SKIP_BUFFER_SIZE = 2048;
    /**
     * Shared by all instances; what is read into it is never looked at.
     */
    private static byte[] skipBuffer;

}
