/*
 * Runs RipTide against live helper services whose base URL setUp reads from the "url" key of the
 * AqueductTest resource bundle, appending a service name such as KnockKnock, Echo, Fail or
 * AmplifiedEcho directly to it. The tests cover plain and gzip posts, a request fed through a pipe
 * while the response is read, the timing of the writer thread, and how errors reach the client
 * through getError or an IOException. JUnit 3 runs only public methods whose names begin with
 * "test", so the methods prefixed "xtest" are skipped.
 */
package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.FatPipe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.zip.GZIPOutputStream;

import junit.framework.TestCase;

/**
 * <p>unit tests for RipTide.<p>
 */
public class RipTideTest extends TestCase
{
  /**
   * Constructor to call super.
   */
  public RipTideTest(String name)
  {
    super(name);
  }


  /**
   * Initializes the test cases.
   */
  public void setUp()
  {
    // get servlet
    if(null == server)
    {
      // The bundle is read only while server is still null; service names are appended with no
      // separator, so the configured URL has to end in "/".
      ResourceBundle bundle = null;
      bundle = ResourceBundle.getBundle("AqueductTest");
      server = bundle.getString("url");
    }
  }


  /**
   * Write data on a thread while reading input stream.
   */
  public void testThreadedInput() throws Exception
  {
    FatPipe pipe = new FatPipe("testThreadedInput");
    String input = "<joke>knock knock</joke>";
    String expected = "<joke>who's there?</joke>";

    // post returns before any request bytes exist, so the writer thread is already running when
    // the pipe is filled below.
    Faucet faucet = new RipTide();
    InputStream response = faucet.post(new URL(server + "com.milavel.aqueduct.testhelper.KnockKnock"),
                                         pipe.getInputStream());
    pipe.getOutputStream().write(input.getBytes());
    // The writer's copy loop stops only when the request stream's read returns -1, and only then
    // closes the chunked body that ends the request.
    pipe.getOutputStream().close();

    assertEquals(expected, StreamHelper.toString(response));
  }

  /**
   * Tests a simple server call.
   */
  public void testUncompressedPost() throws Exception
  {
    String input = "<joke>knock knock</joke>";
    String expected = "<joke>who's there?</joke>";

    ByteArrayInputStream request = new ByteArrayInputStream(input.getBytes());
    Faucet faucet = new RipTide();
    InputStream response = faucet.post(new URL(server + "com.milavel.aqueduct.testhelper.KnockKnock"),
                                         request);
    assertEquals(expected, StreamHelper.toString(response));
  }


  /**
   * Tests a simple server call with GZIP compression on an incoming stream.
   */
  public void testCompressedPost() throws Exception
  {
    String input = "<joke>knock knock</joke>";
    String expected = "<joke>who's there?</joke>";

    ByteArrayInputStream request = new ByteArrayInputStream(input.getBytes());
    Faucet faucet = new RipTide();
    // With compression on, post wraps the chunked stream in a GZIPOutputStream and sends the
    // content type "gzip/xml" for this post only.
    faucet.setCompression(true);
    InputStream response = faucet.post(new URL(server + "com.milavel.aqueduct.testhelper.KnockKnock"),
                                         request);
    assertEquals(expected, StreamHelper.toString(response));
  }


  /**
   * A post without compression, after one with it, is sent plain and labeled so.
   */
  public void testUncompressedPostAfterACompressedOne() throws Exception
  {
    String input = "<joke>knock knock</joke>";
    String expected = "<joke>who's there?</joke>";
    URL url = new URL(server + "com.milavel.aqueduct.testhelper.KnockKnock");

    Faucet faucet = new RipTide();
    faucet.setCompression(true);
    assertEquals(expected, StreamHelper.toString(faucet.post(url, new ByteArrayInputStream(input.getBytes()))));
    // post copies the content type into a local variable, so turning compression off makes the
    // second post plain and labelled "txt/xml" again; each post also opens its own socket.
    faucet.setCompression(false);
    assertEquals(expected, StreamHelper.toString(faucet.post(url, new ByteArrayInputStream(input.getBytes()))));
  }


  /**
   * Tests a server call that takes a different content type.
   */
  public void testSetContentType() throws Exception
  {
    String input = "<joke>knock knock</joke>";
    String expected = "<joke>who's there?</joke>";

    FatPipe pipe = new FatPipe("compressedData");
    // The request is gzipped here by the test while RipTide's own compression stays off, so the
    // bytes go up unchanged and only setContentType tells the server to inflate them.
    OutputStream out = new GZIPOutputStream(pipe.getOutputStream());
    out.write(input.getBytes());
    out.close();
    InputStream request = pipe.getInputStream();
    
    Faucet faucet = new RipTide();
    faucet.setContentType("gzip/xml");
    InputStream response = faucet.post(new URL(server + "com.milavel.aqueduct.testhelper.KnockKnock"),
                                         request);
    assertEquals(expected, StreamHelper.toString(response));
  }


  /**
   * Checks that the writer thread is still writing when the first byte of
   * the response is read.
   */
  public void testWriteOnThread() throws Exception
  {
    ResourceBundle bundle = ResourceBundle.getBundle("AqueductTest");
    String server = bundle.getString("url");
    URL url = new URL(server + "com.milavel.aqueduct.testhelper.Echo");
    StringBuffer request = new StringBuffer("<request><echo>");
    // 30000 elements make a request large enough that the writer cannot finish before the first
    // response byte is read.
    for(int index = 0; index < 30000;  index++)
    {
      request.append("<somedata>");
      request.append(Integer.toString(index));
      request.append("</somedata>");
    }
    request.append("</echo></request>");
    // request.length() counts chars, which equals the byte count here because all the text is
    // ASCII.
    RipTide accessor = new RipTide(request.length());
    InputStream response = accessor.post(url, new ByteArrayInputStream(request.toString().getBytes()));
    byte[] buffer = new byte[1000];

    // writeDone stays at -1 until run finishes, so -1 after the first read proves the response was
    // being read while the request was still going up.
    response.read();
    assertTrue("writerThread finished before read began",
      -1 == accessor.writerThread.getFinishTime());
    // The rest of the response is drained so the writer can finish and the socket can close.
    while(response.read(buffer) != -1)
    {
    }
    response.close();
  }


  /**
   * Test that we can get the error information from the threaded object
   * on the client side.
   */
  public void xtestGetErrorFromFile() throws Exception
  {
    // get servlet
    ResourceBundle bundle = null;
    bundle = ResourceBundle.getBundle("AqueductTest");
    String configurationErrorServer = bundle.getString("url");
    URL url = new URL(configurationErrorServer + "com.milavel.aqueduct.testhelper.FailWithNoLifeJacketReservoir");

    // make the service fail
    RipTide faucet = new RipTide();
    // An empty request is posted so that the service fails, and the reason is then fetched through
    // getError.
    InputStream response = faucet.post(url,
                                       new ByteArrayInputStream("".getBytes()));
    StreamHelper.toString(response);
    assertTrue(StreamHelper.toString(faucet.getError()).
      indexOf("An exception was thrown on purpose to test exception handling") > -1);
  }


  /**
   * Test that we can get the error information from the threaded object
   * on the client side.
   */
  public void testGetServerError() throws Exception
  {
    URL url = new URL(server + "com.milavel.aqueduct.testhelper.Fail");
    StringBuffer request = new StringBuffer("<request><echo>");
    for(int index = 0; index < 5000;  index++)
    {
      request.append("<somedata>");
      request.append(Integer.toString(index));
      request.append("</somedata>");
    }
    request.append("</echo></request>");
    RipTide faucet = new RipTide();
    InputStream response = faucet.post(url,
                                       new ByteArrayInputStream(request.toString().getBytes()));
    byte[] buffer = new byte[1000];

    // The response is read to the end before getError is called, because getError needs the
    // response headers to find the life-jacket value.
    response.read();
    while(response.read(buffer) != -1)
    {
    }
    response.close();
    // getError posts the life-jacket value to GetError at the same path, with the last segment
    // replaced, and returns that service's text.
    String error = StreamHelper.toString(faucet.getError());
    assertTrue("expected ...\"An exception was thrown on purpose\".... but was " + error,
      error.indexOf("An exception was thrown on purpose") > -1);
  }


  /**
   * Test that an exception on the writer thread reaches the client.
   */
  public void testGetThreadError() throws Exception
  {
    URL url = new URL(server + "com.milavel.aqueduct.testhelper.Echo");
    StringBuffer request = new StringBuffer("<request><echo>");
    for(int index = 0; index < 5000;  index++)
    {
      request.append("<somedata>");
      request.append(Integer.toString(index));
      request.append("</somedata>");
    }
    request.append("</echo></request>");

    // The true flag makes the writer throw "A test exception" after its first read of the request,
    // before anything is sent.
    RipTide faucet = new RipTide(true);

    try
    {
      InputStream response = faucet.post(url,
                                         new ByteArrayInputStream(request.toString().getBytes()));
      byte[] buffer = new byte[1000];

      // The failure can surface here, when reading reaches -1 and the stored exception is thrown,
      // or from getError, which throws the writer's exception when the server reports "No Errors";
      // both paths end in the catch.
      response.read();
      while(response.read(buffer) != -1)
      {
      }
      response.close();
      String error = StreamHelper.toString(faucet.getError());
      fail("getError should have thrown Exception not " + error);
    }
    catch(IOException e)
    {
      assertTrue(e.getMessage().indexOf("test exception") > -1);
    }
  }


  /**
   * Tests that a large response is returned when a very small request is
   * posted.
   */
  public void testSmallWriteBigRead() throws Exception
  {
    URL url = new URL(server + "com.milavel.aqueduct.testhelper.AmplifiedEcho");

    // create a small request and send
    StringBuffer request = new StringBuffer("<a><echo>");
    // The loop runs once, so the request is "<a><echo><b>0</b></echo></a>", 28 chars long.
    for(int index = 0; index < 1; index++)
    {
      request.append("<b>");
      request.append(Integer.toString(index));
      request.append("</b>");
    }
    request.append("</echo></a>");
    long requestSize = request.length();
    RipTide accessor = new RipTide(requestSize);
    InputStream response = accessor.post(url, new ByteArrayInputStream(request.toString().getBytes()));
    byte[] buffer = new byte[1000];
    long responseSize = 0;
    int length = -1;
    while((length = response.read(buffer)) != -1)
    {
      responseSize += length;
    }
    response.close();

    // AmplifiedEcho is expected to return 100 times the request, so 28 chars give 2800 bytes.
    assertEquals(100 * requestSize, responseSize);
  }


  public void xtestGetHeaderConnectionValues() throws Exception
  {
    URL url = new URL(server + "com.milavel.aqueduct.testhelper.Echo");

    // create a small request and send
    StringBuffer request = new StringBuffer("<a><echo>");
    for(int index = 0; index < 1; index++)
    {
      request.append("<b>");
      request.append(Integer.toString(index));
      request.append("</b>");
    }
    request.append("</echo></a>");
    long requestSize = request.length();
    RipTide faucet = new RipTide(requestSize);
    InputStream response = faucet.post(url, new ByteArrayInputStream(request.toString().getBytes()));
    byte[] buffer = new byte[1000];
    long responseSize = 0;
    int length = -1;
    while((length = response.read(buffer)) != -1)
    {
      responseSize += length;
    }
    response.close();

    // getHeader is protected but visible from this package; it throws if the response headers were
    // never read.
    assertEquals("Keep-Alive", faucet.getHeader("Connection"));
    assertEquals("timeout=60, max=100", faucet.getHeader("Keep-Alive"));
    assertEquals(requestSize, responseSize);
  }


  /**
   * Tests that an HTTP 404 is reported to the client as an IOException.
   */
  public void testHttpError() throws Exception
  {
    // error on client
    URL url = new URL(server + "/FileNotFound");
    // The path "/FileNotFound" has no service behind it, so the server answers 404.
    String request = "<request>";
    RipTide accessor = new RipTide(request.length());
    try
    {
      InputStream response = accessor.post(url,
                                           new ByteArrayInputStream(request.getBytes()));
      // The 404 surfaces as an IOException while the response is read, so fail() is reached only
      // if no exception is thrown.
      StreamHelper.toString(response);
      fail();
    }
    catch(IOException ioe)
    {
      // No life-jacket header comes back with the 404 and the writer thread has no exception, so
      // getError returns "No Errors" instead of throwing.
      assertTrue(StreamHelper.toString(accessor.getError()).indexOf("No Errors") > -1);
      assertTrue(ioe.getMessage().indexOf("404") > -1);
    }
  }


  ///////////////////////////////////////////////////////////////////////////
  // private attributes
  ///////////////////////////////////////////////////////////////////////////
  private String server = null;
}
