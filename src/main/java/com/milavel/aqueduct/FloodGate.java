package com.milavel.aqueduct;

import com.milavel.exception.HotPotato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A client connection to a fountain.  Requests are posted
 * over http using chunked transfer encoding, optionally
 * gzip compressed.
 */
public class FloodGate implements Faucet {
  /**
   * Defaults: no filter, no compression, content type txt/xml.
   */
  public FloodGate() {
    url = null;
    lifeJacket = null;
    xslt = null;
    xsltUrl = null;
    xsltPackageName = null;
    xsltFileName = null;
    contentType = "txt/xml";
  } // FloodGate()


  /**
   * Implemented for you using http streaming
   * @param packageName to look to for file
   * @param fileName name of xslt file, minus .xsl
   */
  public void setFilter( String packageName, String fileName ) {
    this.xsltPackageName = packageName;
    this.xsltFileName = fileName;
  } // setFilter()


  /**
   * Implemented for you using http streaming
   * @param xslt - the xlst to use when filtering
   */
  public void setFilter( String xslt ) {
    // Wrapped in double quotes to form the xslt-filter header value, e.g. abc becomes "abc".
    this.xslt = "\"" + xslt + "\"";
  } // setFilter()


  /**
   * Implemented for you using http streaming
   * @param location of the xslt
   */
  public void setFilter( URL url ) {
    // Quoted the same way for the xslt-filter-url header.
    this.xsltUrl = "\"" + url.toString() + "\"";
  } // setFilter()


  /**
   * Use compression on both the inbound and outbound streams.
   * @param isCompressed - whether to use compression
   */
  public void setCompression( boolean isCompressed ) {
    this.useCompression = isCompressed;
  } // setCompression()
  

  /**
   * Use a different contentType from the default, txt/xml
   * @param contentType
   */
  public void setContentType( String contentType ) {
    this.contentType = contentType;
  } // setContentType()


  /**
   * In the event of an error, retrieve diagnostic information, from a pipline connector. The diagnostic infromation
   * will match the success or failure of the most recent post call.  For example, if the most recent post call failed,
   * then the content of this stream will contain the details of the failure.
   * @return - a stream containing diagnostic information
   * @exception IOException - if a communication error occurs
   */
  public InputStream getError() throws IOException {
    // lifeJacket is set only by post, so a non-null value also means this.url is set. Without it
    // the answer is "No Errors" and no request is made.
    String response = "No Errors";
    String errorRequest = this.lifeJacket;
    if ( null != errorRequest ) {
      StringTokenizer st = new StringTokenizer( this.url.getPath(), "/");
      String token = null;
      StringBuffer path = new StringBuffer();
    
      // Drops the last path segment. For /a/b/Conn the path becomes "a/b/", giving
      // /a/b/com.milavel.aqueduct.GetError.
      while ( st.hasMoreTokens() ) {
          token = st.nextToken();
          if ( st.hasMoreTokens() ) {
            path.append( token + "/");
          }
      } // while
      int port = this.url.getPort();
      // The URL has no explicit port.
      if (port < 0 ) {
        port = 80;
      }
      URL url2 =  new URL( this.url.getProtocol() + "://" + this.url.getHost() + ":" + port + "/" + path + "com.milavel.aqueduct.GetError");
      URLConnection conn = url2.openConnection();
      conn.setDoOutput(true);
      conn.setDoInput(true);
      conn.setRequestProperty( "Content-Type", "txt/xml" );
      OutputStream out = conn.getOutputStream();
      out.write( ("<life.jacket>" + errorRequest + "</life.jacket>").getBytes() );
      out.flush();
      out.close();
      response = StreamHelper.toString( conn.getInputStream() );
    }
    return new ByteArrayInputStream( response.getBytes() );
  } // getError()


  /**
   * Synchronously send a request to the fountain and
   * get the response back.  You cannot send another
   * request until the first one has completed.
   * @param url - the connector to post data to
   * @param request - the data to post to the connector
   * @return a cancelable stream of the data received from the connector
   * @exception IOException - if a communication error occurs
   */
  public InputStream post( URL url, InputStream request ) throws IOException {
    // Writes HTTP/1.1 by hand on a raw socket. Headers go straight to the socket stream, and the
    // body goes through the chunked, optionally gzip, wrapper.
    byte[] buffer = null;
    this.url = url;

    int port = url.getPort();
    if ( -1 == port ) {
      port = 80;
    }
    Socket socket = new Socket( url.getHost(), port );
    
    OutputStream out = socket.getOutputStream();
    OutputStream dos = new BufferedChunkedOutputStream(new NoCloseOutputStream(socket.getOutputStream()), bufferSize);
    String postContentType = this.contentType;
    if ( this.useCompression ) {
      dos = new GZIPOutputStream( dos );
      // The content type of this post alone; the one that was set stays for later posts.
      postContentType = "gzip/xml" ;
    }
    
    out.write( ("POST " + HttpRequestInputStream.requestTarget( url ) + " HTTP/1.1\r\n").getBytes() );
    out.write( ("HOST: " + url.getHost() + "\r\n").getBytes() );
    out.write( ("Keep-Alive: timeout=60, max=100\r\n").getBytes() );
    out.write( ("Connection: keep-alive\r\n").getBytes() );
    out.write( ("Content-Type: " + postContentType + "\r\n").getBytes() );
    out.write( ("Transfer-Encoding: chunked\r\n").getBytes() );
    
    // Only one filter header is sent. A string filter beats a URL, which beats a classpath package
    // and file pair; that pair needs both parts.
    if ( null != xslt ) {
      out.write( ("xslt-filter: " + xslt + "\r\n").getBytes() );
    }    
    else if ( null != xsltUrl ) {
      out.write( ("xslt-filter-url: " + xsltUrl + "\r\n").getBytes() );
    }
    else if ( null != xsltPackageName && null != xsltFileName ) {
      out.write( ("xslt-filter-classpath-package: " + xsltPackageName + "\r\n").getBytes() );
      out.write( ("xslt-filter-classpath-file: " + xsltFileName + "\r\n").getBytes() );
    }
    
    // The blank line ends the headers. It is flushed so every header byte reaches the socket
    // before any body chunk.
    out.write( "\r\n".getBytes() );
    out.flush();
    
    
    int read = -1;
    long totalBytes = -1;
    buffer = new byte[this.bufferSize];
    try {
      while ( -1  != (read = request.read( buffer ) ) ) {
        totalBytes = totalBytes + read;
        // Flushing after each read pushes each block out instead of holding it until close.
        dos.write( buffer, 0, read );  //write out only the bytes returned by read
        dos.flush();
      }
      // Closing ends the gzip stream and the chunked body. The socket must stay open, because the
      // response is read from it next.
      dos.close();
    }
    catch ( IOException ioe ) {
      // keep chugging along... worry about errors later, if there are any.
    }
    
    // Reached even if sending the body failed, so a server error still shows up through the status
    // code.
    HttpHeaderReader headers = new HttpHeaderReader( socket.getInputStream() );
    headers.read();
    int statusCode = headers.getStatusCode();
    // Statuses 400 to 599 throw with all headers as the message. lifeJacket is not updated, so
    // getError still reflects the previous post.
    if (statusCode >= HTTP_ERROR_LOWER_BOUND && statusCode <= HTTP_ERROR_UPPER_BOUND) {
      socket.close();
      throw new IOException( headers.getHeadersAsString() );
    }
    
    // Null when the header is absent, which makes getError return "No Errors".
    this.lifeJacket = headers.getHeaderField("life-jacket");
    String encoding = headers.getTransferEncoding();
    boolean isChunked = false;
    if ( null != encoding ) {
      isChunked = encoding.equalsIgnoreCase("chunked");
    }
    
    InputStream input = null;
    // Response framing: chunked first, then Content-Length, then read until the server closes.
    // Anything else is rejected.
    if ( isChunked ) {
      input = new ChunkedInputStream( socket.getInputStream() );
    } else {
      int contentLength = headers.getContentLength();
      if (contentLength >= 0) {
         input = new ByteLimitInputStream( socket.getInputStream(), contentLength );
      } else {
         //if the content length was not present in the header, the server must close the connection
         String connection = headers.getHeaderField("Connection");
   	    if ( ! ("close".equals(connection))) {
   	     socket.close();
   	     throw new HotPotato("The Content-length header is expected when the Connection header is not set to close: " + headers.getHeadersAsString() );
        } else {
         input = socket.getInputStream();
         // if it was close and there was no content-length, then read until the server closes the stream
        }
      }
    }
    
      
    InputStream response = new FaucetInputStream( input, dos, socket );

    if ( this.useCompression ) {
      // Gzip is decoded outside the transfer framing, the mirror of the request side, where gzip
      // sits inside the chunking.
      response = new GZIPInputStream( response );
    }
        

    // Kept so cancel() acts on the most recent response.
    this.cancelableResponse = new CancelableInputStream( response );

    return this.cancelableResponse;
  } // post()



  /**
   * Make a get request to the url.
   * @param url - the url to retrieve data from
   * @return a cancelable stream of the data retrieved from the url
   * @exception IOException - if a communication error occurs
   */
  public InputStream get( URL url ) throws IOException {
    // A plain URL fetch that ignores compression, content type and filters.
    this.cancelableResponse = new CancelableInputStream( url.openStream() );
    return this.cancelableResponse;
  } // get()


  
  public void cancel() {
    // Before any get or post there is nothing to cancel, and the resulting exception is ignored.
    try { this.cancelableResponse.cancel(); } catch ( Exception ignore ) {} // keep going
  } //cancel()


  /**
   * No timeout set on the connection, always returns
   */
  public void setTimeout( long millis ) {
  }
  

  protected URL url;

  private boolean    useCompression = false;
  private String contentType;
  protected String lifeJacket;
  private String xsltUrl;
  private String xslt;
  private String xsltPackageName;
  private String xsltFileName;
  /**
   * 32768 bytes, the size of each request read and of the chunk buffer.
   */
  private int    bufferSize = 32768;
  private CancelableInputStream cancelableResponse = null;

 /**
  * Status codes from 400 through 599 inclusive count as failures.
  */
 private static final int HTTP_ERROR_LOWER_BOUND = 400;
 private static final int HTTP_ERROR_UPPER_BOUND = 599;
 

}  //FloodGate
