package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

/**
 * Given a path to a folder, return the contents of each file in the
 * folder, each followed by a newline.  A filter limits which files
 * in the folder are read.
 */
public class FolderInputStream extends InputStream {


  /**
   * Make an inputStream which reads over the contenst of each file in a folder
   * and return the contents.  A filter will be used to limit which files in
   * the folder are read.
   * @param folder pointing to the folder to be read
   * @param filter to limit which files are read
   */
  public FolderInputStream( File folder, FilenameFilter filter ) throws FileNotFoundException {
    File[] fileList = folder.listFiles( filter );
    Vector v = new Vector();
    // Files come in listFiles order, which is unspecified. Each is followed by "\n", so files
    // holding "a" and "b" read as "a\nb\n".
    for (int i = 0; i < fileList.length; i++ ) {
      // Every matching file is opened here, at construction. SequenceInputStream closes each one
      // as it reaches that file's end, and close closes those not yet reached.
      v.add( new FileInputStream( fileList[i] ) );
      v.add( new ByteArrayInputStream( "\n".getBytes() ) );
    }
    // With no matching files the enumeration is empty and the first read returns -1.
    this.in = new SequenceInputStream( v.elements() );
  }


  /**
   * Read one byte. This is fairly inefficient.  Try to minimize how many
   * times this method gets called.
   */
  public int read() throws IOException {
    int bytesRead = -1;
    // Retries zero-byte reads, so the result is only ever one byte or end of stream.
    while( 0 ==  (bytesRead = this.read( oneByteArray, 0, 1 )) ) {
      // loop until one byte is read or the end of the stream is reached
    }
    // Masking gives 0 to 255, so a 0xFF byte is not mistaken for end of stream.
    return -1 == bytesRead ? -1 : 0xff & this.oneByteArray[0];
  } // read()


  /**
   * Read into a byte array.  Same as read( data, 0, data.length );
   * @param data the byte array to read into
   * @return the number of bytes read, or -1 at the end of the stream
   */
  public int read( byte[] data ) throws IOException {
    return this.read(data, 0, data.length);
  }


  /**
   * Read bytes into the byte array.
   * @param data the byte array to read into
   * @param start position into byte array
   * @param len length of buffer of this read
   * @return the number of bytes read, or -1 at the end of the stream
   */
  public int read( byte[] data, int start, int len ) throws IOException {
    // A read stops at the end of the current file, so it can return fewer than len bytes before
    // the stream is done.
    int bytesRead = in.read(data, start, len);
    return bytesRead;
  } // read()


  /**
   * Close every file still open, read to its end or not.
   */
  public void close() throws IOException {
    in.close();
  }


  private InputStream in = null;
  private byte[] oneByteArray = new byte[1];
}
