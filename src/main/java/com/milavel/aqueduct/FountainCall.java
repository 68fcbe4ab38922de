/*
 * Posts 10000 random printable characters through a FloodGate to the Echo service and records
 * whether the call passed, so a caller can read isSuccessful and getError once the thread has been
 * joined.
 */
package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

/*

 Runnable used to post to the echo fountain from several threads at
 once. The server url is read from the AqueductTest properties.

*/

class FountainCall implements Runnable {

  public FountainCall() {

    ResourceBundle bundle = ResourceBundle.getBundle( "AqueductTest" );
    server = bundle.getString( "url" );
  }

  public void run() {

    try {

      FloodGate faucet = new FloodGate();

      URL fountain =
        new URL( server + "com.milavel.aqueduct.testhelper.Echo" );

      StringBuffer input = new StringBuffer();
      int size = 10000;

      // Each character is 34 plus an int from 0 to 92, so codes run from 34 to 126; for example,
      // Math.random() of 0.5 gives 34 + 46 = 80.
      for( int i = 0; i < size; i++ )
        input.append( new Character( ( char )
        ( 34 + ( (int)( Math.random() * 93 ) ) ) ) );

      String expected = input.toString();

      InputStream in =
        new ByteArrayInputStream( input.toString().getBytes() );

      InputStream response = faucet.post( fountain, in );
      String result = StreamHelper.toString( response );
      String error = StreamHelper.toString( faucet.getError() );

      // The error stream is checked first, so a call passes only if it contains "No Error" and the
      // echoed text equals what was sent.
      if( -1 == error.indexOf( "No Error" ) ) {

        successful = false;
        this.error = error;

      } else if( !expected.equals( result ) ) {

        successful = false;
        this.error =
          "expected:" + expected + "\n" + "actual:" + result;

      } else
        successful = true;

    } catch( Exception e ) {

      successful = false;
      error = e.toString();
    }
  }

  public boolean isSuccessful() { return successful; }

  public String getError() { return error; }

  /**
   * Starts false, so a worker whose run never finished reports failure.
   */
  private boolean successful = false;
  private String error = "";
  private String server = null;
}
