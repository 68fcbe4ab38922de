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
import java.util.zip.GZIPOutputStream;

/**
 * <p> This is a Faucet implementation that uses streams over HTTP for IO.  The
 * request is written up to the server on a separate thread while the
 * response is read.</p>
 *
 * <p> This library allows IO streams over HTTP. </p>
 */
public class RipTide implements Faucet
{
  /**
   * Creates a RipTide that does not simulate writer exceptions.
   */
  public RipTide()
  {
    // TEST_EXCEPTION_IN_WRITER is true, so its negation passes false and the writer copies the
    // request with no simulated failure.
    this(!TEST_EXCEPTION_IN_WRITER);
  }


  /**
   * <p>Creates a RipTide object.  The inputStreamLength parameter tells
   * how many bytes we expect to send up to the server.</p>
   *
   * @param inputStreamLength number of bytes we expect to send up.
   */
  public RipTide(long inputStreamLength)
  {
    this(!TEST_EXCEPTION_IN_WRITER, inputStreamLength);
  }


  /**
   * Protected constructor used for unit tests.
   *
   * @param testExceptionInWriter_ used to make the streams throw an exception.
   */
  protected RipTide(boolean testExceptionInWriter_)
  {
    // A length of 0 is passed when the request size is not given.
    this(testExceptionInWriter_, 0);
  }


  /**
   * Protected constructor used for unit tests.
   *
   * @param testExceptionInWriter_ used to make the streams throw an exception
   * @param inputStreamLength number of bytes we expect to send up.
   */
  protected RipTide(boolean testExceptionInWriter_,
                    long inputStreamLength)
  {
    testExceptionInWriter = testExceptionInWriter_;
    this.inputStreamLength = inputStreamLength;
    // This is the default content type. A post with compression on sends "gzip/xml" instead, for
    // that post alone.
    contentType = "txt/xml";
  }


  /**
   * Sets the XSLT filter for filtering the xml input stream being ripped
   * to the other service.
   *
   * @param packageName of the xslt classpath filter.
   * @param fileName of the xslt classpath filter.
   */
  public void setFilter(String packageName, String fileName)
  {
    xsltPackageName = packageName;
    xsltFileName = fileName;
  }


  /**
   * Use an xslt inside a string to filter a xml stream on it's way to
   * the server.
   *
   * @param xslt_ xslt string to pass to server to filter a xml stream
   * before it reaches it's destination.
   */
  public void setFilter(String xslt_)
  {
    xslt = xslt_;
  }


  /**
   * Use an xsl inside a URL to filter a xml stream on it's way to
   * the server.
   *
   * @param url_ xsl string to pass to server to filter a xml stream
   * before it reaches it's destination.
   */
  public void setFilter(URL url_)
  {
    xsltUrl = url_;
  }


  /**
   * Turns on gzip compression.
   *
   * @param useCompression_ set true to use gzip compression when
   * sending data up to the other server.
   */
  public void setCompression(boolean useCompression_)
  {
    useCompression = useCompression_;
  }


  /**
   * Sets the value of the mime header sent along with the mime type
   * stream.  Defaults to "txt/xml";
   */
  public void setContentType(String contentType_)
  {
    contentType = contentType_;
  }


  /**
   * Sets the buffer size used to read chunks from the input stream.
   * Small numbers causes more CPU load and network traffic.  To large
   * a number causes unnecessary memory overhead in the JVM.
   */
  public void setBufferSize(int size)
  {
    bufferSize = size;
  }


  /**
   * Streams the request up to server and returns the server's
   * response in an input stream.  This makes calls to this service
   * able to be blocking-capable like JDBC or anywhere else streams
   * are used.
   *
   * @param url_ to the services that will process this request stream.
   * @param requestStream_ containing HTTP data
   */
  public InputStream post(URL url_, InputStream requestStream_) throws IOException
  {
    url = url_;

    // get port number
    int port = url.getPort();
    // getPort returns -1 when the URL names no port. Because a plain socket is opened, port 80 is
    // then used whatever the protocol.
    if(-1 == port)
    {
      port = 80;
    }

    // create socket and get output stream
    Socket socket = new Socket(url.getHost(), port);
    NoCloseOutputStream nco = new NoCloseOutputStream(socket.getOutputStream());
    // Only the body goes through chunked encoding. The writer puts the headers straight onto the
    // socket's own output stream before its thread runs.
    OutputStream chunkedOutputStream = new
                                       BufferedChunkedOutputStream(nco, bufferSize);


    // wrap in compression stream if told to reduce network traffic (GZIP).
    String postContentType = contentType;
    if(useCompression)
    {
      // Compression wraps the chunked stream, so data is gzipped first and then chunked. Closing
      // the gzip stream also closes the chunked one.
      chunkedOutputStream = new GZIPOutputStream(chunkedOutputStream);
      postContentType = "gzip/xml";
    }

    // start writer thread
    response = new RipTideInputStream(socket.getInputStream(), chunkedOutputStream, socket);
    writerThread = new RipTideWriter(socket, chunkedOutputStream, requestStream_, url,
      testExceptionInWriter, inputStreamLength, postContentType, response);
    writerThread.setBufferSize(bufferSize);
    // Only one filter is sent. An xslt string wins over a URL, which wins over the classpath pair,
    // and the pair needs both names. Setting one filter does not clear the others.
    if(null != xslt)
    {
      writerThread.setFilter(xslt);
    }
    else if(null != xsltUrl)
    {
      writerThread.setFilter(xsltUrl);
    }
    else if((null != xsltPackageName) &&
            (null != xsltFileName))
    {
      writerThread.setFilter(xsltPackageName, xsltFileName);
    }
    // start writes the headers on this thread, so the buffer size and filter must be set on the
    // writer before this call.
    writerThread.start();
    // Only the most recent post or get is kept, so cancel affects that one alone.
    cancelableResponse = new CancelableInputStream(response);
    return cancelableResponse;
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * Sends a HTTP GET to the server then returns the result in an
   * input stream.
   *
   * @param url to the services that will handle this GET.
   */
  public InputStream get(URL url) throws IOException
  {
    // get sets neither response nor writerThread, so getLifeJacket, getHeader and getError still
    // depend on an earlier post.
    cancelableResponse = new CancelableInputStream(url.openStream());
    return cancelableResponse;
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * Cancels the current conversation on this faucet.
   */
  public void cancel()
  {
    try
    {
      // Before any post or get this field is null. The resulting exception is swallowed, so cancel
      // then does nothing.
      cancelableResponse.cancel();
    }
    catch(Exception ignore) {}
  }


  ///////////////////////////////////////////////////////////////////////////
  public String getLifeJacket()
  {
    HttpHeaderReader headers = response.getHttpHeaderReader();
    if(null == headers)
    {
      throw
        new RuntimeException("The HTTP response headers are not available, make sure post is called first");
    }
    return headers.getHeaderField("life-jacket");
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * HTTP has a way for servers to communicate error conditions.  A service
   * can return a "life-jacket" header in its HTTP response.
   * <br><br>
   * This method posts that life-jacket value to com.milavel.aqueduct.GetError
   * on the same server to retrieve the related error information.  If the
   * server reports no errors but the writer thread failed, the writer's
   * exception is thrown instead.
   */
  public InputStream getError() throws IOException
  {
    // "No Errors" stands when there is no life-jacket header, and the writer check below looks for
    // this text.
    String response = "No Errors";
    String errorRequest = getLifeJacket();
    if(null != errorRequest)
    {
      

      // turn the RipTide request urn into a Riptide error urn by taking off the
      // request and putting on the error
      StringTokenizer uri = new StringTokenizer(url.getPath(), "/");
      String token = null;
      StringBuffer path = new StringBuffer();
      // Every segment but the last is kept, and GetError is appended in place of the last.
      // Example: "/app/servlet/com.milavel.aqueduct.testhelper.Fail" gives "app/servlet/", and the
      // error URL ends in "/app/servlet/com.milavel.aqueduct.GetError". A path with one segment or
      // none gives "/com.milavel.aqueduct.GetError".
      while(uri.hasMoreTokens())
      {
        token = uri.nextToken();
        if(uri.hasMoreTokens())
        {
          path.append(token + "/");
        }
      }
      int port = url.getPort();
      if(port < 0)
      {
        port = 80;
      }
      // The port is always written out. The protocol and host are kept, but any query string is
      // dropped because getPath excludes it.
      URL errorUrl = new URL(url.getProtocol() + "://" +
                             url.getHost() + ":" +
                             port + "/" + path + "com.milavel.aqueduct.GetError");

      // post as txt/xml to com.milavel.aqueduct.GetError
      URLConnection errorConnection = errorUrl.openConnection();
      errorConnection.setDoOutput(true);
      errorConnection.setDoInput(true);
      // The error request is always sent as "txt/xml", whatever content type or compression the
      // post used.
      errorConnection.setRequestProperty("Content-Type", "txt/xml");
      OutputStream errorOut = errorConnection.getOutputStream();
      // String.getBytes uses the platform default charset.
      errorOut.write(("<life.jacket>" + errorRequest +
                      "</life.jacket>").getBytes());
      errorOut.flush();
      // Closing the output before getInputStream completes the request body.
      errorOut.close();

      // return the response from the ErrorPost
      response = StreamHelper.toString(errorConnection.getInputStream());
    }

    // A server-side error takes priority. The writer's exception is thrown only when the server
    // text contains "No Errors", which covers the case of no life-jacket header.
    if( (-1 != response.indexOf("No Errors")) &&
        (null != writerThread.exception) )
    {
      throw new HotPotato(writerThread.exception);
    }

    return new ByteArrayInputStream(response.getBytes());
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * Get any value from a header in the response from the server.
   *
   * @param name to use when searching for the header value.
   */
  protected String getHeader(String name)
  {
    HttpHeaderReader headers = response.getHttpHeaderReader();
    if(null == headers)
    {
      throw
        new RuntimeException("The HTTP response headers are not available, make sure post is called first");
    }
    return headers.getHeaderField(name);
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * Timeouts are not supported; this method does nothing.
   *
   * @param millis ignored.
   */
  public void setTimeout(long millis)
  {
  }


  // request url
  protected URL url = null;

  /** xslt filter string */
  private String xslt = null;

  /** url to xslt script */
  private URL xsltUrl = null;

  /** Package portion of xslt classpath object */
  private String xsltPackageName = null;

  /** File portion of xslt classpath object */
  private String xsltFileName = null;

  /** whether to gzip the request stream */
  private boolean useCompression = false;

  /** tells the content type we setup the servlet to read */
  private String contentType = null;

  /** used to copy request from client to server */
  protected RipTideWriter writerThread = null;

  /** length of the request input stream in bytes */
  private long inputStreamLength = 0;

  /** number of bytes in read buffer */
  private int bufferSize = 32 * 1024;

  /** http response input stream wrapper */
  private RipTideInputStream response = null;

  /** wrapper for the response stream */
  private CancelableInputStream cancelableResponse = null;

  /** set to true to cause the writer to simulate an exception for testing only */
  protected static final boolean TEST_EXCEPTION_IN_WRITER = true;

  /** set to true to cause the writer to simulate an exception for testing only */
  private boolean testExceptionInWriter = false;
}
