package com.milavel.aqueduct;

import java.io.File;
import java.io.InputStream;

/**
  * Filter duplicate lines. All data is assumed to be line delimited.
  * This method can handle either large or small amounts of data.
  * as long as the data is line delimited and all of the data can fit on the local disk.
 */
public class FilterDuplicates extends Fountain {

  public FilterDuplicates() {
  } // FilterDuplicates()
  

  public InputStream action( InputStream request ) throws Exception
  {
    // Each request gets a new pump whose work file sits in the JVM temp folder, so free disk space
    // there limits the input size.
    return new FilterDuplicatePump( request, new File( System.getProperty("java.io.tmpdir")) );
  } // action()
          

  /**
   * No DTD is given, since requests and responses are plain lines.
   */
  protected String getInputDtd() {
    return "";
  }

  protected String getOutputDtd() {
    return "";
  }

  protected String getDescription() {
    return "FilterDuplicates will remove duplicate identifiers, given a line delimited request of equal length identifiers";
  }

  
}
