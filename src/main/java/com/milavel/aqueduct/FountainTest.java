/*
 * Tests Fountain in three ways: its DTD rendering through a test subclass, concurrent posts to a
 * running server, and a gzip request on a kept-alive connection. The last two read the server url
 * from the AqueductTest bundle. clearDb and getConnection reach the lifejacket database through
 * the keys in the LifeJacketGenericReservoir properties.
 */
package com.milavel.aqueduct;

import com.milavel.aqueduct.testhelper.SimFountainDefault;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ResourceBundle;
import java.util.zip.GZIPOutputStream;

import junit.framework.TestCase;

public class FountainTest extends TestCase {

  private static final String database = "lifejacket";
  private static final String properties ="properties.LifeJacketGenericReservoir";

  public FountainTest( String name ) {
    super( name );
  }

  //simple test to exercise the SimFountainDefault test methods
  public void testDefaultFountainDtdRendering() throws Exception {

    Fountain defaultFountain = new SimFountainDefault();
    assertEquals( "a test description", defaultFountain.getDescription() );
    assertEquals( "unitTestInputDtd", defaultFountain.getInputDtd() );
    assertEquals( "unitTestOutputDtd", defaultFountain.getOutputDtd() );

    String expectedDefaultRender =
      "<p><u>testHeader</u><br>" +
      "<a href=\"com.milavel.aqueduct.testhelper.InClassPath?package=&file=testResource\">" +
      "testResource</a>";

    // "testResource" has no '/', so renderDtd takes the whole string as the file name and leaves
    // the package empty, which gives "package=&file=testResource".
    assertEquals( expectedDefaultRender, defaultFountain.renderDtd( "testResource", "testHeader" ) );
  }

  /*
     Will send a string to the server using four threads and the echo
     fountain. If any thread fails - test fails.
  */
  public void testDoPostThreadSafety() throws Exception {

    // Each worker builds its own FloodGate, and all four run at once against the same Echo
    // servlet.
    FountainCall workerOne = new FountainCall();
    Thread threadOne = new Thread( workerOne );
    threadOne.start();

    FountainCall workerTwo = new FountainCall();
    Thread threadTwo = new Thread( workerTwo );
    threadTwo.start();

    FountainCall workerThree = new FountainCall();
    Thread threadThree = new Thread( workerThree );
    threadThree.start();

    FountainCall workerFour = new FountainCall();
    Thread threadFour = new Thread( workerFour );
    threadFour.start();

    // Each thread is joined before any assert, so every worker's result fields are final when they
    // are read.
    threadOne.join();
    threadTwo.join();
    threadThree.join();
    threadFour.join();

    assertTrue( "workerOne: " + workerOne.getError(),
      workerOne.isSuccessful() );

    assertTrue( "workerTwo: " + workerTwo.getError(),
      workerTwo.isSuccessful() );

    assertTrue( "workerThree: " + workerThree.getError(),
      workerThree.isSuccessful() );

    assertTrue( "workerFour: " + workerFour.getError(),
      workerFour.isSuccessful() );
  }

  /*
     A gzip body ends at its trailer, before the request's last chunk. The
     connection must stay open for the client to send that chunk, and then
     another request.
  */
  public void testConnectionKeptAfterAGzipBody() throws Exception {

    ByteArrayOutputStream body = new ByteArrayOutputStream();
    OutputStream gzip = new GZIPOutputStream( body );
    gzip.write( "<joke>knock knock</joke>".getBytes() );
    gzip.close();

    URL url = new URL( ResourceBundle.getBundle( "AqueductTest" ).getString( "url" ) +
                       "com.milavel.aqueduct.testhelper.KnockKnock" );
    Socket socket = new Socket( url.getHost(), url.getPort() );
    OutputStream out = socket.getOutputStream();
    // The request is written by hand so the last chunk can be held back. Content-Type gzip/xml
    // makes doPost read the body through GZIPInputStream, and the full-duplex header stops it from
    // waiting for the input to close. The chunk size is the gzip body length in hex.
    out.write( ( "POST " + url.getPath() + " HTTP/1.1\r\nHost: " + url.getHost() +
                 "\r\nContent-Type: gzip/xml\r\nfull-duplex: true\r\nTransfer-Encoding: chunked\r\n\r\n" +
                 Integer.toHexString( body.size() ) + "\r\n" ).getBytes() );
    body.writeTo( out );
    out.write( "\r\n".getBytes() );
    out.flush();

    //by now the fountain has read the whole gzip stream
    Thread.sleep( 1000 );
    // The zero-length closing chunk and a GET go out together on the same socket, and Connection:
    // close lets the server end the stream so the read below can finish.
    out.write( ( "0\r\n\r\nGET " + url.getPath() + " HTTP/1.1\r\nHost: " + url.getHost() +
                 "\r\nConnection: close\r\n\r\n" ).getBytes() );
    String responses = StreamHelper.toString( socket.getInputStream() );
    socket.close();
    // doGet's page contains "<html>", so finding it shows that the second request was served on
    // the same connection.
    assertTrue( responses, -1 != responses.indexOf( "<html>" ) );
  }

  protected void clearDb() throws Exception {

    Connection connection = getConnection();
    Statement deleteStatement = connection.createStatement();

    try {
      // Removes every row; the finally block closes the connection even if the delete throws.
      deleteStatement.execute( "delete from xwalk.lifejacket" );
    }
    finally {
      connection.close();
    }
  }

  public Connection getConnection() throws Exception {

    ResourceBundle bundle = null;
    bundle = ResourceBundle.getBundle( properties );

    // Keys take the form "lifejacket.user", "lifejacket.password" and so on; the database name is
    // also appended to the url value when connecting.
    String user = bundle.getString( database + "." + "user" );
    String password = bundle.getString( database + "." + "password" );
    String url = bundle.getString( database + "." + "url" );
    String driver = bundle.getString( database + "." + "driver" );

    // Loads the driver class so DriverManager can find it.
    Class.forName( driver );
    return DriverManager.getConnection( url + database, user, password );
  }
}
