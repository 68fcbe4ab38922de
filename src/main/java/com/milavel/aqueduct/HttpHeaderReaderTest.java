/*
 * Exercises HttpHeaderReader by feeding canned server replies through in-memory streams, calling
 * read(), then checking the parsed status code, header values and raw header text. The cases are a
 * plain chunked reply, a reply without Transfer-Encoding, an empty stream, a second read(), a 204
 * reply whose body must be drained, an interim 100 reply followed by the real one, name lookup
 * under a Turkish default locale, and a no-content reply that must not be read past its headers.
 * Getters are only called after read() has returned.
 */
package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Locale;

import junit.framework.TestCase;

/**
 * JUnit 3 style: methods whose names start with test are run, and the name passed to the
 * constructor selects which one.
 */
public class HttpHeaderReaderTest extends TestCase
{

  //----------------------------------------------------------------------------
  public HttpHeaderReaderTest(String name)
  {
    super(name);
  }
  
  //----------------------------------------------------------------------------
  public void testReadHeaders() throws Exception
  { 
    // The body is chunked: 15E and 15F are hex chunk sizes and the final 0 line ends it. Only the
    // text before the blank line is header.
    String serverResponse = 
      "HTTP/1.1 200 OK\r\n" +
      "Date: Thu, 15 Nov 2001 21:53:47 GMT\r\n" +
      "Server: Apache/1.3.20 (Darwin) mod_jk/1.1.0\r\n" +
      "life-jacket: ad98af-f25b-9ea2-491f-9456e48dbeafb5\r\n" +
      "Keep-Alive: timeout=15, max=100\r\n" +
      "Connection: Keep-Alive\r\n" +
      "Transfer-Encoding: chunked\r\n" +
      "Content-Type: text/xml\r\n" +
      "\r\n" +
      "15E\r\n<request><echo><somedata>0</somedata><somedata>1</somedata><somedata>2</somedata>" +
      "<somedata>3</somedata><somedata>4</somedata><somedata>5</somedata><somedata>6</somedata>" +
      "<somedata>7</somedata><somedata>8</somedata><somedata>9</somedata><somedata>10</somedata>" +
      "<somedata>11</somedata><somedata>12</somedata><somedata>13</somedata><somedata>14</somedata>\r\n" +
      "15F\r\n<echo><somedata>0</somedata><somedata>1</somedata><somedata>2</somedata>" +
      "<somedata>3</somedata><somedata>4</somedata><somedata>5</somedata><somedata>6</somedata>" +
      "<somedata>7</somedata><somedata>8</somedata><somedata>9</somedata><somedata>10</somedata>" +
      "<somedata>11</somedata><somedata>12</somedata><somedata>13</somedata><somedata>14</somedata></request>\r\n" +
      "0\r\n\r\n";

    // Holds the status line and each header line with its CRLF, but not the blank line or the
    // body. Only its length is compared, further down.
    String expected = 
      "HTTP/1.1 200 OK\r\n" +
      "Date: Thu, 15 Nov 2001 21:53:47 GMT\r\n" +
      "Server: Apache/1.3.20 (Darwin) mod_jk/1.1.0\r\n" +
      "life-jacket: ad98af-f25b-9ea2-491f-9456e48dbeafb5\r\n" +
      "Keep-Alive: timeout=15, max=100\r\n" +
      "Connection: Keep-Alive\r\n" +
      "Transfer-Encoding: chunked\r\n" +
      "Content-Type: text/xml\r\n";


    // The reply is plain ASCII, so getBytes() gives one byte per character.
    HttpHeaderReader hr = new HttpHeaderReader(new ByteArrayInputStream(serverResponse.getBytes()));
    hr.read();
    
    // Names are looked up in lower case while the reply capitalises them, so lookup has to ignore
    // case. The "\n" is added to both sides, so equality is unchanged, and a null result would
    // show as "\nnull".
    assertEquals("\nThu, 15 Nov 2001 21:53:47 GMT", "\n" + hr.getHeaderField("date"));
    assertEquals("\nApache/1.3.20 (Darwin) mod_jk/1.1.0", "\n" + hr.getHeaderField("server"));
    assertEquals("\nad98af-f25b-9ea2-491f-9456e48dbeafb5", "\n" + hr.getHeaderField("life-jacket"));
    assertEquals("\ntimeout=15, max=100", "\n" + hr.getHeaderField("keep-alive"));
    assertEquals("\nKeep-Alive", "\n" + hr.getHeaderField("connection"));
    assertEquals("\nchunked", "\n" + hr.getHeaderField("transfer-encoding"));
    assertEquals("\ntext/xml", "\n" + hr.getHeaderField("content-type"));
    
    // Passes only if the header text holds exactly the status line and the header lines, with no
    // blank line and none of the body.
    assertTrue(expected.length() == hr.getHeadersAsString().length());
    
    // The status comes from the first line, "HTTP/1.1 200 OK".
    assertTrue(200 == hr.getStatusCode());
  }
  
  public void testNoTransferEncoding() throws Exception
  {
    String serverResponse = 
      "HTTP/1.1 200 OK\r\n" +
      "Date: Thu, 15 Nov 2001 21:53:47 GMT\r\n" +
      "Server: Apache/1.3.20 (Darwin) mod_jk/1.1.0\r\n" +
      "life-jacket: ad98af-f25b-9ea2-491f-9456e48dbeafb5\r\n" +
      "Keep-Alive: timeout=15, max=100\r\n" +
      "Connection: Keep-Alive\r\n" +
      "Content-Type: text/xml\r\n" +
      "\r\n" +
      "15E\r\n<request><echo><somedata>0</somedata><somedata>1</somedata><somedata>2</somedata>" +
      "<somedata>3</somedata><somedata>4</somedata><somedata>5</somedata><somedata>6</somedata>" +
      "<somedata>7</somedata><somedata>8</somedata><somedata>9</somedata><somedata>10</somedata>" +
      "<somedata>11</somedata><somedata>12</somedata><somedata>13</somedata><somedata>14</somedata>\r\n" +
      "15F\r\n<echo><somedata>0</somedata><somedata>1</somedata><somedata>2</somedata>" +
      "<somedata>3</somedata><somedata>4</somedata><somedata>5</somedata><somedata>6</somedata>" +
      "<somedata>7</somedata><somedata>8</somedata><somedata>9</somedata><somedata>10</somedata>" +
      "<somedata>11</somedata><somedata>12</somedata><somedata>13</somedata><somedata>14</somedata></request>\r\n" +
      "0\r\n\r\n";
      
    HttpHeaderReader hr = new HttpHeaderReader(new ByteArrayInputStream(serverResponse.getBytes()));
    hr.read();
    
    // The body still looks chunked, but with no Transfer-Encoding header the getter must return
    // null rather than infer the encoding from the body.
    assertEquals(null, hr.getTransferEncoding());
  }
  
  //----------------------------------------------------------------------------
  public void testEmptyStream() throws Exception
  { 
    // -- test setup stuff
    String serverResponse = "";
    HttpHeaderReader hr = new HttpHeaderReader(new ByteArrayInputStream(serverResponse.getBytes()));
    
    // -- read the headers
    try{
      // fail() runs only if read() returned normally on an empty stream. The message is compared
      // exactly, so its wording is part of what this test fixes.
      hr.read();
      fail();
    }catch(IOException e){
      assertTrue(e.getMessage().equals("EOS encountered, no HTTP headers found"));
    }
  }

  //----------------------------------------------------------------------------
  public void testReadHeadersTwice() throws Exception
  { 
    // -- test setup stuff
    String serverResponse = 
      "HTTP/1.1 200 OK\r\n" +
      "Date: Thu, 15 Nov 2001 21:53:47 GMT\r\n" +
      "Server: Apache/1.3.20 (Darwin) mod_jk/1.1.0\r\n" +
      "life-jacket: ad98af-f25b-9ea2-491f-9456e48dbeafb5\r\n" +
      "Keep-Alive: timeout=15, max=100\r\n" +
      "Connection: Keep-Alive\r\n" +
      "Content-Type: text/xml\r\n" +
      "\r\n" +
      "15E\r\n<request><echo><somedata>0</somedata><somedata>1</somedata><somedata>2</somedata>" +
      "<somedata>3</somedata><somedata>4</somedata><somedata>5</somedata><somedata>6</somedata>" +
      "<somedata>7</somedata><somedata>8</somedata><somedata>9</somedata><somedata>10</somedata>" +
      "<somedata>11</somedata><somedata>12</somedata><somedata>13</somedata><somedata>14</somedata>\r\n" +
      "15F\r\n<echo><somedata>0</somedata><somedata>1</somedata><somedata>2</somedata>" +
      "<somedata>3</somedata><somedata>4</somedata><somedata>5</somedata><somedata>6</somedata>" +
      "<somedata>7</somedata><somedata>8</somedata><somedata>9</somedata><somedata>10</somedata>" +
      "<somedata>11</somedata><somedata>12</somedata><somedata>13</somedata><somedata>14</somedata></request>\r\n" +
      "0\r\n\r\n";
      
    HttpHeaderReader hr = new HttpHeaderReader(new ByteArrayInputStream(serverResponse.getBytes()));
    
    // -- read the headers twice
    try{
      // The first read succeeds on a full reply and the second must throw. If the first one threw
      // instead, its message would not match and the test would still fail.
      hr.read();
      hr.read();
      fail();
    }catch(IOException e){
      assertTrue(e.getMessage().equals("Headers already read"));
    }
  }
  
  //----------------------------------------------------------------------------
  /**
   * If the status code is one that doesn't return content a get on the input 
   * stream should always return -1 (end stream).  Make sure the stream is not left
   * in a state with unread data.
   */  
  public void testConsumeContentWithNoContentResponseCode() throws Exception
  {  
    String serverResponse = 
      "HTTP/1.1 204 OK\r\n" +
      "Date: Thu, 15 Nov 2001 21:53:47 GMT\r\n" +
      "Server: Apache/1.3.20 (Darwin) mod_jk/1.1.0\r\n" +
      "life-jacket: ad98af-f25b-9ea2-491f-9456e48dbeafb5\r\n" +
      "Keep-Alive: timeout=15, max=100\r\n" +
      "Connection: Keep-Alive\r\n" +
      "Content-Type: text/xml\r\n" +
      "Content-length: 350\r\n" +
      "\r\n" +
      "<request><echo><somedata>0</somedata><somedata>1</somedata><somedata>2</somedata>" +
      "<somedata>3</somedata><somedata>4</somedata><somedata>5</somedata><somedata>6</somedata>" +
      "<somedata>7</somedata><somedata>8</somedata><somedata>9</somedata><somedata>10</somedata>" +
      "<somedata>11</somedata><somedata>12</somedata><somedata>13</somedata><somedata>14</somedata>" +
      "<echo><somedata>0</somedata><somedata>1</somedata><somedata>2</somedata>" +
      "<somedata>3</somedata><somedata>4</somedata><somedata>5</somedata><somedata>6</somedata>" +
      "<somedata>7</somedata><somedata>8</somedata><somedata>9</somedata><somedata>10</somedata>" +
      "<somedata>11</somedata><somedata>12</somedata><somedata>13</somedata><somedata>14</somedata></request>";

    // -- test setup stuff
    InputStream in = new ByteArrayInputStream(serverResponse.getBytes());
    // The test keeps its own reference to the source stream so it can see what read() left unread.
    HttpHeaderReader hr = new HttpHeaderReader(in);
    hr.read();
    
    // -- verify
    byte[] buffer = new byte[100];
    // Getting -1 on the very first read means read() consumed the declared Content-length body as
    // well as the headers, even though a 204 carries no content.
    assertTrue(-1 == in.read(buffer));
  }
  
  //----------------------------------------------------------------------------
  /**
   * If multiple status headers are returned, this should be transparent to the
   * client.  The last status code returned is the status code that is returned
   * to the client.
   * This test tests status code 100 followed by 200
   */
  public void testHttpStatusEquals100() throws Exception
  { 
    // There are two header blocks: an interim 100 Continue with its own Date and Server, then the
    // final 200 reply.
    String serverResponse = 
      "HTTP/1.1 100 Continue\r\n" +
      "Server: Microsoft-IIS/4.0\r\n" +
      "Date: Fri, 07 Dec 2001 16:30:22 GMT\r\n" +
      "\r\n" +
      "HTTP/1.1 200 OK\r\n" +
      "Date: Thu, 15 Nov 2001 21:53:47 GMT\r\n" +
      "Server: Apache/1.3.20 (Darwin) mod_jk/1.1.0\r\n" +
      "life-jacket: ad98af-f25b-9ea2-491f-9456e48dbeafb5\r\n" +
      "Keep-Alive: timeout=15, max=100\r\n" +
      "Connection: Keep-Alive\r\n" +
      "Transfer-Encoding: chunked\r\n" +
      "Content-Type: text/xml\r\n" +
      "\r\n" +
      "15E\r\n<request><echo><somedata>0</somedata><somedata>1</somedata><somedata>2</somedata>" +
      "<somedata>3</somedata><somedata>4</somedata><somedata>5</somedata><somedata>6</somedata>" +
      "<somedata>7</somedata><somedata>8</somedata><somedata>9</somedata><somedata>10</somedata>" +
      "<somedata>11</somedata><somedata>12</somedata><somedata>13</somedata><somedata>14</somedata>\r\n" +
      "15F\r\n<echo><somedata>0</somedata><somedata>1</somedata><somedata>2</somedata>" +
      "<somedata>3</somedata><somedata>4</somedata><somedata>5</somedata><somedata>6</somedata>" +
      "<somedata>7</somedata><somedata>8</somedata><somedata>9</somedata><somedata>10</somedata>" +
      "<somedata>11</somedata><somedata>12</somedata><somedata>13</somedata><somedata>14</somedata></request>\r\n" +
      "0\r\n\r\n";

    String expected = 
      "HTTP/1.1 200 OK\r\n" +
      "Date: Thu, 15 Nov 2001 21:53:47 GMT\r\n" +
      "Server: Apache/1.3.20 (Darwin) mod_jk/1.1.0\r\n" +
      "life-jacket: ad98af-f25b-9ea2-491f-9456e48dbeafb5\r\n" +
      "Keep-Alive: timeout=15, max=100\r\n" +
      "Connection: Keep-Alive\r\n" +
      "Transfer-Encoding: chunked\r\n" +
      "Content-Type: text/xml\r\n";
      
    // The 100 block's Date and Server differ from the final ones, so the checks below pass only if
    // that block's headers were dropped. The expected length also leaves that block out.
    HttpHeaderReader hr = new HttpHeaderReader(new ByteArrayInputStream(serverResponse.getBytes()));
    hr.read();
    
    // -- verify
    assertEquals("\nThu, 15 Nov 2001 21:53:47 GMT", "\n" + hr.getHeaderField("date"));
    assertEquals("\nApache/1.3.20 (Darwin) mod_jk/1.1.0", "\n" + hr.getHeaderField("server"));
    assertEquals("\nad98af-f25b-9ea2-491f-9456e48dbeafb5", "\n" + hr.getHeaderField("life-jacket"));
    assertEquals("\ntimeout=15, max=100", "\n" + hr.getHeaderField("keep-alive"));
    assertEquals("\nKeep-Alive", "\n" + hr.getHeaderField("connection"));
    assertEquals("\nchunked", "\n" + hr.getHeaderField("transfer-encoding"));
    assertEquals("\ntext/xml", "\n" + hr.getHeaderField("content-type"));
    assertTrue(expected.length() == hr.getHeadersAsString().length());
    // The status reported is the last one seen, 200, not 100.
    assertTrue(200 == hr.getStatusCode());
  }

  //----------------------------------------------------------------------------
  public void testHeaderNamesMatchInATurkishLocale() throws Exception
  {
    // The default locale is JVM-wide, so it is saved here and restored in finally to keep other
    // tests unaffected.
    Locale locale = Locale.getDefault();
    // Under Turkish rules, String.toLowerCase() turns "I" into a dotless i, so "LIFE-JACKET" does
    // not lower-case to "life-jacket". The lookup must match anyway.
    Locale.setDefault(new Locale("tr", "TR"));
    try {
      HttpHeaderReader hr = new HttpHeaderReader(new ByteArrayInputStream("HTTP/1.1 200 OK\r\nLIFE-JACKET: abc\r\n\r\n".getBytes()));
      hr.read();
      assertEquals("abc", hr.getHeaderField("life-jacket"));
    } finally {
      Locale.setDefault(locale);
    }
  }

  //----------------------------------------------------------------------------
  public void testNoContentReadsNoFurtherThanItsLength() throws Exception
  {
    // the connection stays open after the reply: reading past it would wait for the next one
    InputStream open = new InputStream() {
      // Any read that gets past the reply's bytes lands here and fails the test with this
      // IOException.
      public int read() throws IOException {
        throw new IOException("read past the reply");
      }
    };
    // SequenceInputStream moves on to the throwing stream only once the reply bytes are used up.
    // So read() must stop after the blank line that follows Content-length: 0, rather than trying
    // to read a body the way the 204 test above requires.
    HttpHeaderReader hr = new HttpHeaderReader(new SequenceInputStream(new ByteArrayInputStream("HTTP/1.1 204 No Content\r\nContent-length: 0\r\n\r\n".getBytes()), open));
    hr.read();
    // The status still parses as 204 when no body follows the headers.
    assertEquals(204, hr.getStatusCode());
  }
}
