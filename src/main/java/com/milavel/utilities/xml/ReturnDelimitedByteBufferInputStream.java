package com.milavel.utilities.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Input stream that reads data out one line at a time, using
 * the return character to signal the end of the data buffer.
 * Line terminators are not included in the returned data.
 */
public class ReturnDelimitedByteBufferInputStream extends InputStream {

    // ---------------------------------------- Public Constructors

     /**
      * Constructs an input stream from the given input stream.
      *
      *@param in the source input stream from which to read.
      */
    public ReturnDelimitedByteBufferInputStream(InputStream in)
    {
        // InputStreamReader uses the default charset, and read(byte[], int, int) encodes lines
        // back to bytes with it.
        reader = new BufferedReader(new InputStreamReader(in));
    }

    // ---------------------------------------- Public InputStream Methods

      /**
       * Reads a single byte from this stream.
       *
       *@return The byte read.
       *@exception IOException if any kind of I/O error occured.
       */
      public int read() throws IOException
      {
          int bytesRead = -1;
          // Empty lines return 0 and are skipped. A line longer than one character makes this
          // one-byte read throw an IOException.
          while (0 == (bytesRead = read(oneByteArray, 0, 1)))
              ;
          if (-1 == bytesRead) {
              return -1;
          } else {
              // Mask so bytes above 127 come back as 128 to 255 rather than as negative values.
              return oneByteArray[0] & 0xff;
          }
      }

    // ---------------------------------------- Public InputStream Methods

    /**
     * Read data a line at a time.
     *
     *@param b The buffer into which the data is read.
     *@return The number of bytes read, or -1 if the end
     *           of the stream has been reached.
     *@exception IOException if any kind of I/O error occured.
     */
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    /**
     * Read data a line at a time.
     *
     *@param b The buffer into which the data is read.
     *@param off The start offset of the data.
     *@param len The amximum number of bytes read.
     *@return The number of bytes read, or -1 if the end
     *           of the stream has been reached.
     *@exception IOException if any kind of I/O error occured.
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        // Each call consumes exactly one line, whatever len is, and never splits a line across
        // calls. readLine strips the terminator, and an empty line yields 0 rather than -1.
        String line = reader.readLine();
        if (null == line) {
            return -1;
        }
        byte[] bytes = line.getBytes();
        if (bytes.length > len) {
            throw new IOException("line size is greater than buffer capacity");
        }
        System.arraycopy(bytes, 0, b, off, bytes.length);
        return bytes.length;
    }

    /**
     * Closes the reader and the stream it reads.
     */
    public void close() throws IOException
    {
        reader.close();
    }

    // ---------------------------------------- Attributes

    byte[] oneByteArray = new byte[1];
    BufferedReader reader = null;
}
