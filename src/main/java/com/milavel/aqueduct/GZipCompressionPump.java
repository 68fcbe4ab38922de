package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.Pump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/*

 This class is used to compress a source pump using GZIP. It
 can be used to save bandwidth or even enable your source pump to
 function with the GZIP Decompression pump that your client might
 be using. The construction order for this would be to use the given
 source pump as the "in" paramter for the GZIP Decompression pump.
 In other words this class does the opposite of the GZIP Decompression
 pump.

*/

public class GZipCompressionPump extends Pump {

  public GZipCompressionPump( InputStream in )
      throws IOException { super( in ); }

  public GZipCompressionPump( InputStream inputStream,
    boolean allowOverflow ) throws IOException {
      super( inputStream, allowOverflow );
  }

  public void run( InputStream in, OutputStream out )
                   throws IOException {

    GZIPOutputStream gZipOutputStream = new GZIPOutputStream( out );
    StreamWriter streamWriter = new StreamWriter( gZipOutputStream );
    streamWriter.write( in );
    streamWriter.close();
  }
}
