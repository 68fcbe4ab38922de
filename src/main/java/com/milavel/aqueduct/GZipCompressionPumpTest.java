/*
 * Checks that the output of GZipCompressionPump decompresses back to its input, both when read
 * directly and when read through a DawdlingInputStream.
 */
package com.milavel.aqueduct;

import com.milavel.utilities.xml.DawdlingInputStream;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

import junit.framework.TestCase;

public class GZipCompressionPumpTest extends TestCase {

  public GZipCompressionPumpTest( String name ) {
    super( name );
  }

  public void testCompression() throws Exception {

    String input = "this is a test";

    GZipCompressionPump pump =
      new GZipCompressionPump( new ByteArrayInputStream(
        input.getBytes() ) );

    // Reading the pump through GZIPInputStream reverses the compression, so matching text shows
    // that the pump wrote a complete gzip stream.
    String actual =
      StreamHelper.toString( new GZIPInputStream( pump ) );

    assertEquals( input, actual );
  }

  public void testWithDawdlingInputStream() throws Exception {

    String input = "this is a test";

    GZipCompressionPump pump =
      new GZipCompressionPump( new ByteArrayInputStream(
        input.getBytes() ) );

    // The same round trip, with the pump wrapped in a DawdlingInputStream before decompression.
    DawdlingInputStream dawdling =
      new DawdlingInputStream( pump );

    String actual =
      StreamHelper.toString( new GZIPInputStream( dawdling ) );

    assertEquals( input, actual );
  }
}
