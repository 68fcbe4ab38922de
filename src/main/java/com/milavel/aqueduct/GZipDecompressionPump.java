package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.Pump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**

 This class is used to decompress a source pump using GZIP. It
 can be used to save bandwidth or even enable your source pump to
 function with the GZIP Compreession pump that your client might
 be using.

*/

public class GZipDecompressionPump extends Pump {

  public GZipDecompressionPump( InputStream in )
      throws IOException { super( in ); }

  public void run( InputStream in, OutputStream out )
                   throws IOException {

    StreamWriter streamWriter = new StreamWriter( out );
    streamWriter.write( new GZIPInputStream( in ) );

    streamWriter.close();
  }
}
