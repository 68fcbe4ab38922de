package com.milavel.aqueduct;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * <p>Used by RipTide to wrap an InputStream so we have a reference back to the
 * HTTP headers if they are needed by anyone other than RipTide.</p>
 */
public class RipTideInputStream extends InputStream
{
  /**
   * <p>Once this is instantiated it takes over the inputStream and asks for
   * the HTTP response headers.</p>
   */
  public RipTideInputStream(InputStream in_, OutputStream outToServer_, Socket socket_)
	throws IOException
	{
		// All reads go through the header stream, which is also handed this wrapper.
		// getHttpHeaderReader asks that same stream.
		headers = new HttpHeaderInputStream(in_, outToServer_, socket_, this);
    setInputStream(headers);
	}


  ///////////////////////////////////////////////////////////////////////////
  /**
   * Sets the stream we actually read from.
   *
   * @param in_ used to read the HTTP response data.
   */
  protected void setInputStream(InputStream in_)
  {
    in = in_;
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * Get the headers that were included in the response from the HTTP server.
   */
  public HttpHeaderReader getHttpHeaderReader()
  {
    return headers.getHttpHeaderReader();
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * If something goes wrong on the Writer thread we need this information
   * so we can throw it from our InputStream.  This is how we are expected
   * to behave according to the API.
   *
   * @param ioException_ that was thrown on thread that writes the HTTP
   * request.  If this parameter is non-null an IOException is thrown
   * when the stream is complete.
   */
  protected void setException(IOException ioException_)
  {
    // The exception is not thrown at once. read rethrows it only on reaching the end of the
    // stream.
    exception = ioException_;
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * We need to throw our exception if we encounter a problem on the writer
   * thread.
   */
  private void throwIfException() throws IOException
  {
    if(null != exception)
    {
      throw exception;
    }
  }




  ///////////////////////////////////////////////////////////////////////////
  /**
   * Reads the next byte from the stream.
   */
  public int read() throws IOException
  {
    // Zero-length reads are retried so this method never returns 0, which a caller would take as a
    // byte value.
    int number = -1;
    while(0 == (number = read(oneByteArray, 0, 1)));
    if(-1 == number)
    {
      return -1;
    }
    // Masking maps the signed byte to 0..255, so byte 0xFF returns 255 rather than -1, which would
    // mean end of stream.
    return oneByteArray[0] & 0xFF;
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * Reads from this stream.
   */
  public int read(byte b[]) throws IOException
  {
    return read(b, 0, b.length);
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * Reads the requested number of bytes from this stream.
   */
  public int read(byte b[], int off, int len) throws IOException
  {
    // Data already received is delivered first. A writer failure surfaces only once the response
    // is exhausted.
    int size = in.read(b, off, len);
    if(-1 == size)
    {
      throwIfException();
    }
    return size;
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * Returns the number of bytes that can be read (or skipped over) from this
   * stream without blocking.
   * 
   * @throws IOException one should be thrown if an i/o error occurs.
   */
  public int available() throws IOException
  {
    return in.available();
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * Closes the streams.
   */
  public void close() throws IOException
  {
    in.close();
  }


  ///////////////////////////////////////////////////////////////////////////
  // private attributes
  ///////////////////////////////////////////////////////////////////////////
  private IOException exception = null; private InputStream in; public HttpHeaderInputStream headers;
  private byte[] oneByteArray = new byte[1];
}
