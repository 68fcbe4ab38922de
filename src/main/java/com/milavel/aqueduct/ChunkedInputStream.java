package com.milavel.aqueduct;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
* Filtered InputStream consumes the encoding
* characters that are returned with a chunk-size value.
* I.e.. this implements the HTTP 1.1 'Transfer-Encoding: Chunked'
* standard.
**/

public class ChunkedInputStream extends BaseInputStream {

   // array holding the chunk currently being read
   byte[] chunk;
   
   /**
    * Creates new ChunkedInputStream connected to the
    * given input stream
   **/
   public ChunkedInputStream (InputStream in) throws IOException {
      super(in);
   }
   
   private int readChunkSize() throws IOException {
      int chunkSize = -1;
      String line = null;
      try {
         line = readLine();
         if (null == line) {
            throw new EOFException("stream ended before a chunk size");
         }
         int loop;
         for (loop=0; loop<line.length(); loop++) {
            char ch = line.charAt(loop);
            if (Character.digit(ch, 16) == -1) {
               break;
            }
         }
         chunkSize = Integer.parseInt(line.substring(0, loop), 16);
      } catch (NumberFormatException e) {
         throw new IOException("bad chunk size format: " + chunkSize +
                               " while parsing: " + line);
      }
      return chunkSize;
   }

   private char lineBuffer[];

   private String readLine() throws IOException {
      InputStream stream = in;
      if (lineBuffer == null) {
        lineBuffer = new char[128];
      }
      int roomLeft = lineBuffer.length;
      int offset = 0;

      boolean line_end = false;
      int next = -1;

      while (!line_end) {
        switch (next = stream.read()) {
        case '\r':
          // Check for \r\n; otherwise push the character back
          int next2 = stream.read();
          if ((next2 != '\n') && (next2 != -1)) {
            if (!(stream instanceof PushbackInputStream)) {
              // kept as this stream's source, so the byte pushed back is read next
              stream = in = new PushbackInputStream(stream);
            }
            ((PushbackInputStream) stream).unread(next2);
          }
          // Purposely fall through
        case '\n':
        case -1:
          line_end = true;
          break;
        default:
          roomLeft--;
          if (roomLeft < 0) {
            char newlinebuffer[] = new char[offset + 128];
            roomLeft = lineBuffer.length - offset - 1;
            System.arraycopy(lineBuffer, 0, newlinebuffer, 0, offset);
            lineBuffer = newlinebuffer;
          }
          lineBuffer[offset++] = (char) next;
          break;
        }
      }

      if (next == -1 && offset == 0) { 
        return null;
      }

      return String.copyValueOf(lineBuffer, 0, offset);
   }

    /**
     * Read a subset of data within the current chunk or read the next chunk if
     * required. When there is no more data to read, -1 is returned. The caller
     * should monitor every read for the -1 condition.
     */ 
   public int read(byte b[], int off, int len) throws IOException {
     if(0 == availableBytesInChunk) {
        bytesReadFromChunk = 0;
        availableBytesInChunk = readNextChunk();
     }
     if (-1 == availableBytesInChunk)
        return -1;
   
     int bytesToCopy = Math.min(len, availableBytesInChunk);
     // the data section of the chunk is read straight into the caller's buffer
     readChunk(b, off, bytesToCopy);
     bytesReadFromChunk += bytesToCopy;
     availableBytesInChunk -= bytesToCopy;

     if (0 == availableBytesInChunk) {
        // finally the \r\n terminator
        readCRLF();
     }
   
     return bytesToCopy;
   }

     private int readNextChunk() throws IOException {
    // first a line with the chunk length (in hex)
    int nextChunkSize = readChunkSize();
    if (nextChunkSize == 0) return -1;
        
    return nextChunkSize;
  }

     private void readChunk(byte[] data, int offset, int chunkSize) throws IOException {
        InputStream inputstream = in;
        int ptr = 0;
        while (ptr < chunkSize) {
          int i = inputstream.read(data, offset + ptr, chunkSize - ptr);
          if (i >= 0)
            ptr += i;
          else {
            throw new EOFException("expected chunk of size " + chunkSize +
                   " but was " + ptr);
          }
        }
     }

     private void readCRLF() throws IOException {
        int ch = in.read();
        if (ch != '\r') {
           throw new IOException("missing CRLF");
        }
        ch = in.read();
        if (ch != '\n') {
      throw new IOException("missing CRLF");
        }
     }

  public int available() throws IOException {
    return this.availableBytesInChunk;
  }
  
   public void close() throws IOException {
    in.close();
   }
   
    private int availableBytesInChunk = 0;
    private int bytesReadFromChunk = 0;

}
