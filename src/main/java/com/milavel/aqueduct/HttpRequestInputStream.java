/*
 * Produces the raw bytes of an HTTP/1.1 request as a stream: either a GET with only a Host header,
 * or a POST whose header block is followed by the caller's body passed through
 * ChunkedEncodingPump. The public constructors build the request once into input, and every read
 * and close is passed straight to that stream.
 */
package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;

public class HttpRequestInputStream extends InputStream
{

  //----------------------------------------------------------------------------
  public HttpRequestInputStream(URL url, InputStream body) throws IOException
  {
    this.input = buildPostRequest(url, body);
  }
  
  //----------------------------------------------------------------------------
  public HttpRequestInputStream(URL url) throws IOException
  {
    this.input = buildGetRequest(url);
  }
  
  //----------------------------------------------------------------------------
  protected HttpRequestInputStream() throws IOException
  {
    // for subclasses; no request stream is built here
  }
    
  //----------------------------------------------------------------------------
  protected InputStream buildGetRequest(URL url)
  {
    String host = url.getHost();
    int port = url.getPort();
    if(-1 != port) host += ":" + String.valueOf(port);
    
    String path = requestTarget(url);

    // The blank line ends the headers, and a GET sends no body.
    byte[] buffer = ("GET " + path + " HTTP/1.1\r\n" +
                    "Host: " + host + "\r\n" +
                    "\r\n").getBytes();
    
    return new ByteArrayInputStream(buffer);
  }
  
  //----------------------------------------------------------------------------
  protected InputStream buildPostRequest(URL url, InputStream body) throws IOException
  {
    String host = url.getHost();
    int port = url.getPort();
    if(-1 != port) host += ":" + String.valueOf(port);

    String contentType = "txt/xml";

    // construct the headers
    StringBuffer buffer = new StringBuffer();
    buffer.append("POST " + requestTarget(url) + " HTTP/1.1\r\n");
    buffer.append("HOST: " + host + "\r\n");
    buffer.append("Content-Type: " + contentType + "\r\n");
    // No Content-Length is sent; this header announces that the body follows in chunked form.
    buffer.append("Transfer-Encoding: chunked\r\n");
    buffer.append("\r\n");

    InputStream header = new ByteArrayInputStream(buffer.toString().getBytes());
    // The header bytes are read out completely before the first byte of the body.
    return new SequenceInputStream(header, new ChunkedEncodingPump(body, false));
  }
  
  //----------------------------------------------------------------------------
  /**
   * The target of a request line: the URL's path with its query; a URL with no path asks for the
   * root, "/".
   */
  static String requestTarget(URL url)
  {
    return (0 == url.getPath().length() ? "/" : "") + url.getFile();
  }

  //----------------------------------------------------------------------------
  public int read() throws IOException
  {
    // Loops while the array read returns 0, so a zero-length result is never reported as a byte or
    // as end of stream.
    int bytesRead = -1;
    
    while(0 == (bytesRead = read(singleByteArray, 0, 1))) ;
    
    if(bytesRead < 0) return bytesRead;
    
    // Masking maps a signed byte to 0..255, so 0xFF becomes 255 instead of -1, which would mean
    // end of stream.
    return singleByteArray[0] & 0xff;
  }

  //----------------------------------------------------------------------------
  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  //----------------------------------------------------------------------------
  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    // Results, including -1 at the end and any IOException, come straight from the built stream.
    return input.read(buffer, offset, length);
  }
  
  //----------------------------------------------------------------------------
  public void close() throws IOException
  {
    input.close();
  }

  // --------------------------------------------------------------------------
  // Instance Variables
  private byte[] singleByteArray = new byte[1];
  private InputStream input = null;
}
