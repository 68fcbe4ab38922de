package com.milavel.utilities.xml;

import java.io.IOException;
import java.io.InputStream;

public class AssertCompleteXmlInputStream extends InputStream {

    BasicXmlInputStream in = null;

    /**
     * create Input stream if xml document is incomplete, then IOException is thrown
     * To tell if it is completely read, Since it is reading the inputstream as you read it,
     * it insists on reading the inputstream to the end, which can take a long time
     *
     * @param in InputStream
     */
    public AssertCompleteXmlInputStream(InputStream in) {
        this.in = new BasicXmlInputStream(in, BasicXmlInputStream.DEFAULT_BUFFER_SIZE, BasicXmlInputStream.ASSERT_COMPLETE_XML);
    }

    public int read() throws IOException {
        int bytesRead = -1;
        while (0 == (bytesRead = read(singleByteArray, 0, 1))) {}
        if (bytesRead < 0) {
            return bytesRead;
        }
        return singleByteArray[0] & 0xff;
    }

    private byte[] singleByteArray = new byte[1];

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int bytesRead = 0;
        do {
            bytesRead = in.read(buffer, offset, length);
        } while (bytesRead != -1 && bytesRead <= 0);
        return bytesRead;
    }

    public void close() throws IOException {
        in.close();
    }
}
