package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.btree.BTree;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Filter out duplicate lines passed into an input stream
 */
public class FilterDuplicatePump extends Pump {


  /**
   * workFolder must be assigned before start(), because run() creates its temp file there.
   */
  public FilterDuplicatePump( InputStream in, File workFolder ) throws IOException {
    super.setInputStream( in );
    this.workFolder = workFolder;
    super.start();
  } // FilterDuplicatePump()

  public void run( InputStream in, OutputStream out ) throws IOException {
    File dataFile = null;
    BTree tree = null;
    String myLine = null;
    try {
      BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
      dataFile = File.createTempFile( "btree.", ".temp", this.workFolder );
      tree = new BTree( dataFile, 924, 33);
      int count = 0;
      while( null != ( myLine = br.readLine() ) ) {
        // Lines are trimmed and blank lines dropped, so "a " and "a" count as the same line.
        myLine = myLine.trim();
        if ( myLine.length() > 0 ) {
          // Lines are compared as bytes in the platform default charset.
          if( null == tree.insert( myLine.getBytes() ) ) {         // insert the line, if the line was not already in the tree, the return will be null which means it is not a duplicate
            out.write( myLine.getBytes() );    // output the line
            out.write('\n');
          }
          count++;
          // Only non-blank lines are counted, so this commits once per 100000 kept lines.
          if ( 100000 == count ) {
            tree.commitTransaction();    //every so often free up big memory chunks and reduce the risk of an OutOfMemoryError
            count = 0;
          }
        }
      } // myLine
      tree.commitTransaction();
      tree.close();
    } catch ( Exception e ) {
      throw new HotPotato( e );
    } finally {
      try {
        // The tree may be null here if temp file creation failed, or already closed at the end of
        // the try. Either failure is ignored.
        tree.close();
      } catch ( Exception e ) {
        // ignore, the tree may be missing or already closed
      }
      try {
        dataFile.delete();    // does not have to exist, we might never have gotten here
      } catch ( Exception e2 ) {
        //don't worry, someone will be along to clean up the temp directory later
      }
    }
  } // run()

  private File workFolder = null;
}
