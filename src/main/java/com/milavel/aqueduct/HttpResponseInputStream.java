package com.milavel.aqueduct;

import com.milavel.aqueduct.exception.HttpClientError;
import com.milavel.aqueduct.exception.HttpServerError;
import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Wraps a raw response. Headers are parsed on the first read, and after that only the body is
 * returned, framed by chunking, by length or by connection close.
 */
public class HttpResponseInputStream extends InputStream
{

  //----------------------------------------------------------------------------
  public HttpResponseInputStream(URL url, InputStream response) throws IOException
  {
    this.url = url;
    // No I/O happens here; header parsing waits until the first read.
    input = new HttpHeaderInputStream(this, response);
  }

  //----------------------------------------------------------------------------
  public int read() throws IOException
  {
    int bytesRead = -1;
    
    while(0 == (bytesRead = read(singleByteArray, 0, 1))) ;
    
    if(bytesRead < 0) return bytesRead;
    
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
    // This is first the header stream, then the body stream that the header stream puts in its
    // place.
    return input.read(buffer, offset, length);
  }
    
  //----------------------------------------------------------------------------
  public void close() throws IOException
  {
    input.close();
  }
  
  //----------------------------------------------------------------------------
  protected InputStream buildResponse(HttpHeaderReader httpResponseHeaders, 
    InputStream response) throws IOException
  {
    // Chunked framing takes priority over any Content-Length.
    String encoding = httpResponseHeaders.getTransferEncoding();
    boolean isChunked = false;
    // No header gives null and non-chunked; the comparison ignores case.
    if(null != encoding) isChunked = encoding.equalsIgnoreCase("chunked");

    InputStream inputStream = null;
    
    if(isChunked){
      inputStream = new ChunkedInputStream(response);
      
    }else {
      // A negative value is treated as no length; 0 gives an empty body.
      int contentLength = httpResponseHeaders.getContentLength();
            
      if(contentLength >= 0){
        inputStream = new ByteLimitInputStream(response, contentLength);
        
      }else {
        String connectionOption = httpResponseHeaders.getHeaderField("Connection");

        
        // Without a length, the body runs until the server closes the stream. The value is matched
        // exactly as "close".
        if("close".equals(connectionOption)){
          inputStream = response;
        
        }else if("HTTP/1.0".equals(httpResponseHeaders.getProtocol())){
          // HTTP/1.0 response without a length: the body runs to the end of the stream
          inputStream = response;
          
        }else {
          // With no chunking, no length and no close, the end of the body cannot be found, so the
          // response is refused.
          throw new HotPotato("Content-length header is expected when the Connection header "
            + "is not set to close: " + httpResponseHeaders.getHeadersAsString());
        }
      }
    }
    
    return inputStream;
  }  

  //----------------------------------------------------------------------------
  // Instance Variables - note the input variable is initalized in the constructor
  // to an instance of HttpHeaderInputStream.  On the first read it is replaced
  // with the stream built from the response headers.


  private URL url = null;
  private byte[] singleByteArray = new byte[1];
  private InputStream input = null;

  
  //----------------------------------------------------------------------------
  // inner class
  
  static class HttpHeaderInputStream extends InputStream
  {
    /**
     * A one-shot placeholder: the first read parses headers, checks the status and then puts the
     * body stream in its place on the outer stream.
     */
    public HttpHeaderInputStream(HttpResponseInputStream outer, InputStream response)
    {
      this.outer = outer;
      this.singleByteArray = new byte[1];
      this.response = response;
    }
  
    private byte[] singleByteArray;
    private InputStream response;
    
    private final HttpResponseInputStream outer;

    public int read() throws IOException
    {
      int bytesRead = -1;
      
      while(0 == (bytesRead = read(singleByteArray, 0, 1))) ;
      
      if(bytesRead < 0) return bytesRead;
      
      return singleByteArray[0] & 0xff;
    }
  
    public int read(byte[] b) throws IOException
    {
      return read(b, 0, b.length);
    }
  
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
      // read the headers from the stream
      HttpHeaderReader httpResponseHeaders = new HttpHeaderReader(response);
      // Parse failures, such as an empty stream, propagate from the first read.
      httpResponseHeaders.read();
  
      // Currently what's excepted is that only 400 and 500 series error codes should throw
      // an exception.  Other error codes should be handled transparently by this wrapper.
      int status = httpResponseHeaders.getStatusCode();
      
      // 4xx becomes HttpClientError, with a message like "HTTP/1.1 404 Not Found <url>".
      if(status >= 400 && status <= 499) {
        String definition = (String)httpErrorDefinitions.get(new Integer(status));
        if(null != definition) {
          throw new HttpClientError(httpResponseHeaders.getProtocol() + " " + status + " " +
            definition + " " + outer.url.toString());
        }
        // Codes with no entry in the table, e.g. 418, get no reason phrase.
        throw new HttpClientError(httpResponseHeaders.getProtocol() + " " + status + " " +
          outer.url.toString());
          
      }else if (status >= 500 && status <= 599) {
        // 5xx becomes HttpServerError, built the same way as the 4xx case.
        String definition = (String)httpErrorDefinitions.get(new Integer(status));
        
        if(null != definition) {
          throw new HttpServerError(httpResponseHeaders.getProtocol() + " " + status + " " +
            definition + " " + outer.url.toString());
        }
        throw new HttpServerError(httpResponseHeaders.getProtocol() + " " + status + " " +
          outer.url.toString());
      }
 
      // As we have a valid Http response we need to swap out this stream and get and return
      // the correct input stream.
  
      outer.input = outer.buildResponse(httpResponseHeaders, response);
      // The body stream is put in place before reading, so this read and all later ones go
      // straight to it. Statuses other than 4xx and 5xx pass through unchanged.
      return outer.input.read(buffer, offset, length);
    }
    
    public void close() throws IOException
    {
      // Closing before the first read closes the raw response.
      response.close();
    }
   
  }
  
  
  //----------------------------------------------------------------------------
  private static HashMap httpErrorDefinitions = new HashMap();
  static{
    // client error definitions    
    httpErrorDefinitions.put(new Integer(400), "Bad Request"); // syntax not understood by server
    httpErrorDefinitions.put(new Integer(401), "Unauthorized"); // auth error
    httpErrorDefinitions.put(new Integer(402), "Payment Required"); // reserved for future use
    httpErrorDefinitions.put(new Integer(403), "Forbidden"); // server refuses.
    httpErrorDefinitions.put(new Integer(404), "Not Found"); // no match on URI
    httpErrorDefinitions.put(new Integer(405), "Method Not Allowed"); // Resource refuse request method
    httpErrorDefinitions.put(new Integer(406), "None Acceptable");
    httpErrorDefinitions.put(new Integer(407), "Proxy Authentication Required");
    httpErrorDefinitions.put(new Integer(408), "Request Timeout"); // Client connected to long.
    httpErrorDefinitions.put(new Integer(409), "Conflict"); // conflict with current state
    httpErrorDefinitions.put(new Integer(410), "Gone");  // Specified resource is no longer available.
    httpErrorDefinitions.put(new Integer(411), "Length Required"); // Requires content length header
    httpErrorDefinitions.put(new Integer(412), "Precondition Failed");
    httpErrorDefinitions.put(new Integer(413), "Request Entity Too Large"); // either too big or too much time
    httpErrorDefinitions.put(new Integer(414), "Request-URI Too Long"); // too large
    httpErrorDefinitions.put(new Integer(415), "Unsupported Media Type");
    httpErrorDefinitions.put(new Integer(416), "Requested Range Not Satisfiable");
    httpErrorDefinitions.put(new Integer(417), "Expectation Failed");
    
    // server error definitions
    httpErrorDefinitions.put(new Integer(500), "Internal Server Error");
    httpErrorDefinitions.put(new Integer(501), "Not Implemented");
    httpErrorDefinitions.put(new Integer(502), "Bad Gateway");
    httpErrorDefinitions.put(new Integer(503), "Service Unavailable"); // busy
    httpErrorDefinitions.put(new Integer(504), "Gateway Timeout");
    httpErrorDefinitions.put(new Integer(505), "HTTP Version Not Supported"); // not supported by the server
    
    // please note there are no extensions currently implemented.
  }
}
