/*
 * Exercises FloodGate against a live server whose base url comes from the "url" key of the
 * AqueductTest resource bundle. Plain and gzip posts go to the KnockKnock connector and must
 * return its reply, and a post to a missing path must fail with a 404 and leave no socket open.
 */
package com.milavel.aqueduct;

import com.milavel.exception.HotPotato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import junit.framework.TestCase;

/**
 * For testing the flood gate
 */
public class FloodGateTest extends TestCase {
  public FloodGateTest( String name ) {
      super( name );
  }

  /**
   * Loads the server url only while the field is still unset.
   */
  public void setUp() {
    if ( null == server ) {
      ResourceBundle rb = null;
      rb = ResourceBundle.getBundle("AqueductTest");
      server = rb.getString("url");
    }
  } // setUp()
  
  public void testUncompressedPost()
    throws Exception {
    String request = "<joke>knock knock</joke>";
    String expected = "<joke>who's there?</joke>";

    ByteArrayInputStream bais = new ByteArrayInputStream( request.getBytes() );

    Faucet flow = new FloodGate();
    InputStream response  =
            flow.post( new URL(server + "com.milavel.aqueduct.testhelper.KnockKnock"), bais );
    String actual = StreamHelper.toString( response );
    assertEquals( expected, actual );
  }
  
  
  /**
   * Compression gzips both the chunked request body and the response, and the post sends the
   * gzip/xml content type.
   */
  public void testCompressedPost()
    throws Exception {
    String request = "<joke>knock knock</joke>";
    String expected = "<joke>who's there?</joke>";

    ByteArrayInputStream bais = new ByteArrayInputStream( request.getBytes() );


    Faucet flow = new FloodGate();
    flow.setCompression(true);
    
    InputStream response  =
            flow.post( new URL(server + "com.milavel.aqueduct.testhelper.KnockKnock"), bais );
            
    String actual = StreamHelper.toString( response );

    // getError returns "No Errors" unless the post's response carried a life-jacket header, in
    // which case it asks the server's GetError connector for diagnostics.
    String error =
      StreamHelper.toString( flow.getError() );
    
    if (-1 == error.indexOf("No Error")) {
      throw new HotPotato( error );
    }
    
    assertEquals( expected, actual );
  }
  
  public void testHttpError() throws Exception {
    Faucet flow = new FloodGate();
    // Counts this process's open file descriptors through /proc/self/fd, so this test needs a
    // Linux-style /proc.
    int openFiles = new File( "/proc/self/fd" ).list().length;
    try {
      // A 404 falls within the 400 to 599 range, so post closes the socket and throws an
      // IOException carrying the response headers.
      flow.post( new URL( server + "/FileNotFound" ), new ByteArrayInputStream( "<request>".getBytes() ) );
      fail();
    } catch ( IOException ioe ) {
      // The failed post threw before it could store a life-jacket, so this new FloodGate still
      // reports no errors.
      assertTrue( StreamHelper.toString( flow.getError() ).indexOf("No Errors") > -1 );
      assertTrue( ioe.getMessage().indexOf( "404" ) > -1 );
      // The socket of the failed post is closed.
      assertEquals( openFiles, new File( "/proc/self/fd" ).list().length );
    }
  }
  
  private String server = null;
}
