package com.milavel.aqueduct;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * <p>A thread to copy the client's request nonblocking-style up to the
 * server.</p>
 */
public class RipTideWriter
  extends
  Thread
{
  /**
   * Constructor.
   *
   * @param socket_ on which to write the main part of this request.
   *
   * @param outputChunked_ to which we stream the HTTP body minus the headers.
   *
   * @param request_ input stream passed with the request
   *
   * @param testMode_ tells whether to simulate an exception for testing.
   *
   * @param streamSize_ length of {@code request_} stream in bytes
   */
  public RipTideWriter(Socket socket_,
                       OutputStream outputChunked_,
                       InputStream request_,
                       URL url_,
                       boolean testMode_,
                       long streamSize_,
                       RipTideInputStream ripTideInputStream)
  {
    // The content type defaults to "txt/xml".
    this(socket_, outputChunked_, request_, url_, testMode_,
         streamSize_, "txt/xml", ripTideInputStream);
  }


  /**
   * Constructor.
   *
   * @param socket_ on which to write the main part of this request.
   *
   * @param bodyOutputStream_ Output stream we write to up to the server.
   *
   * @param request_ input stream passed with the request
   *
   * @param testMode_ tells whether to simulate an exception for testing.
   *
   * @param streamSize_ length of {@code request_} stream in bytes
   */
  public RipTideWriter(Socket socket_,
                       OutputStream bodyOutputStream_,
                       InputStream request_,
                       URL url_,
                       boolean testMode_,
                       long streamSize_,
                       String contentType_,
                       RipTideInputStream ripTideInputStream)
  {
    socket = socket_;
    bodyOut = bodyOutputStream_;
    // -1 means not finished, and getFinishTime callers test for it.
    writeDone = -1;
    requestStream = request_;
    url = url_;
    testMode = testMode_;
    streamSize = streamSize_;
    contentType = contentType_;
    this.ripTideInputStream = ripTideInputStream;
  }


  /**
   * Sets the buffer size used to read chunks from the input stream.
   * Small numbers causes more CPU load and network traffic.  To large
   * a number causes unnecessary memory overhead in the JVM.
   */
  public void setBufferSize(int size)
  {
    // isRunning becomes true only once run begins on the new thread, which is also when the buffer
    // is allocated.
    if(isRunning)
    {
      throw new RuntimeException("Buffer cannot be changed once writer thread has started");
    }
    bufferSize = size;
  }


  /**
   * Sets the xslt filter to be placed on the connection-string for
   * the call to the server.
   *
   * @param xslt_ xslt to use to transform the incoming stream before it reaches
   *           the server.
   */
  public void setFilter(String xslt_)
  {
    // The value is wrapped in double quotes here, so callers pass it unquoted. It goes into an
    // HTTP header line as is.
    xslt = '"' + xslt_ + '"';
  }


  /**
   * Sets the xslt filter to be placed on the connection-string for
   * the call to the server.  Includes xslt tag.
   *
   * @param url_ url containing xsl to use to transform the incoming stream before it reaches
   *           the server.
   */
  public void setFilter(URL url_)
  {
    xsltUrl = '"' + url_.toString() + '"';
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * Sets the filter class to be placed on the connection-string for
   * the call to the server.
   * @param packageName_ of the object to use to transform the request stream
   * before it reaches the server.
   * @param fileName_ of the object to use to transform the request stream
   * before it reaches the server.
   */
  public void setFilter(String packageName_, String fileName_)
  {
    xsltPackageName = packageName_;
    xsltFileName = fileName_;
  }


   ///////////////////////////////////////////////////////////////////////////
   /**
    * Writes the HTTP headers on the calling thread before starting; a
    * failure is kept and reported by the thread body.
    */
   public synchronized void start()
   {
     // Headers are written synchronously on the caller's thread, so they always precede the body.
     // A failure is stored instead of thrown and the thread starts anyway, so run reports it
     // through the same path as a copy failure.
     try
     {
       writeHeaderException = null;
       writeHeaders();
     }
     catch(IOException e)
     {
       writeHeaderException = e;
     }
     super.start();
   }


   ///////////////////////////////////////////////////////////////////////////
   /**
    * Thread body that copies the input stream up to the server.
    */
   public void run()
   {
     isRunning = true;
    try
    {
      if(null != writeHeaderException)
      {
        // Rethrowing here lets the catch below close the streams and hand the error to the
        // response stream.
        throw new HotPotato(writeHeaderException);
      }
      byte[] buffer = new byte[bufferSize];
      int bytesRead = -1;
      long totalBytes = -1;
      while( (bytesRead = requestStream.read(buffer) ) != -1)
      {
        // The test failure fires after the first successful read and before any body is written.
        // An empty request never yields data, so it never fires.
        if(testMode)
        {
          throw new HotPotato("A test exception");
        }

        totalBytes += bytesRead;
        bodyOut.write(buffer, 0, bytesRead);
        // Flushing after each buffer pushes data toward the server as it is read, so the response
        // can start while the request is still being sent.
        bodyOut.flush();
      }
      requestStream.close();
      // Closing the body stream also finishes the gzip data when compression wraps it.
      bodyOut.close();

      // note when this finished for thread testing
      writeDone = System.currentTimeMillis();
    }
    catch(Throwable t)
    {
      // Throwable is caught so that even an Error reaches the client. This field is read by
      // RipTide.getError, and a separate wrapper goes to the response stream.
      exception = new HotPotato(t);

      // if we have a major error close streams
      try
      {
        // Each close has its own try so a failure in one does not skip the other.
        requestStream.close();
      }
      catch(Exception ignore){}
      try
      {
        bodyOut.close();
      }
      catch(Exception ignore){}

      // hand the error to the response stream so the client sees it when
      // reading reaches the end
      ripTideInputStream.setException(new HotPotato(t));

      // note when this finished for thread testing
      writeDone = System.currentTimeMillis();
    }
  }


  /**
   * Writes client headers up to the server.
   */
  private void writeHeaders() throws IOException
  {
    try
    {
      OutputStream out = socket.getOutputStream();
      // getFile keeps the query string, so parameters reach the server.
      out.write(("POST " + HttpRequestInputStream.requestTarget(url) + " HTTP/1.1\r\n").getBytes());
      out.write(("HOST: " + url.getHost() + "\r\n").getBytes());
      // testGetHeaderConnectionValues expects these same values back in the response.
      out.write("Keep-Alive: timeout=60, max=100\r\n".getBytes());
      out.write("Connection: keep-alive\r\n".getBytes());
      out.write( ("Content-Type: " + contentType + "\r\n").getBytes());

      // write variables that tell the servlet something about how this
      // piece of data is being passed
      out.write("full-duplex".getBytes());
      out.write(": true\r\n".getBytes());

      // setup to chunk instead of streaming
      out.write("Transfer-Encoding: chunked\r\n".getBytes());

      // write the xslt filter if one is being used
      if(null != xslt)
      {
        out.write( ("xslt-filter: " + xslt + '\r' + '\n').getBytes());
      }
      else if(null != xsltUrl)
      {
        out.write( ("xslt-filter-url: " + xsltUrl + '\r' + '\n').getBytes());
      }
      else if((null != xsltPackageName) &&
              (null != xsltFileName))
      {
        out.write( ("xslt-filter-classpath-package: " +
                    xsltPackageName + '\r' + '\n').getBytes());
        out.write( ("xslt-filter-classpath-file: " +
                    xsltFileName + '\r' + '\n').getBytes());
      }

      // all headers written so deliver them
      out.write("\r\n".getBytes());
      // The blank line ends the header block, and flushing puts every header on the wire before
      // the thread writes any body.
      out.flush();
    }
    catch(Exception e)
    {
      // Any failure, runtime ones included, becomes a HotPotato, which is an IOException since
      // setException accepts one.
      throw new HotPotato(e);
    }
  }


  ///////////////////////////////////////////////////////////////////////////
  /**
   * Get the time we finished writing the request up to the server.  This
   * is used for testing the thread behavior.
   */
  protected long getFinishTime()
  {
    return writeDone;
  }


  ///////////////////////////////////////////////////////////////////////////
  // private attributes
  ///////////////////////////////////////////////////////////////////////////
  private Socket socket = null;
  private int bufferSize = 32 * 1024;
  private URL url;
  private InputStream requestStream;
  private OutputStream bodyOut;
  private String xsltUrl = null;

  /** xslt to apply to the output stream being sent to the server */
  private String xslt = null;

  /** package portion of the classpath resource */
  private String xsltPackageName = null;

  /** file portion of classpath resource */
  private String xsltFileName = null;

  /** tells the time when the thread finished writing the request up to the
      server; volatile, since other threads poll it. */
  private volatile long writeDone = -1;

  /** error raised while writing the request, read by RipTide.getError */
  protected Exception exception = null;

  /** used to test what happens if writing HTTP headers fails */
  private IOException writeHeaderException = null;

  /** use to throw test exception to make sure thread is working */
  private boolean testMode;

  /** length of the submitted request in bytes */
  private long streamSize = 0;

  /** so we figure out from the client that the thread is running */
  private boolean isRunning = false;

  /** Type of content we communicate to the servelet */
  private String contentType = null;

  /** used to set the exception when a stream exception occurs */
  private RipTideInputStream ripTideInputStream = null;
}
