/*
 * Pump that copies its whole input to the output, pauses half a second, then always throws
 * IOException, so failure arrives after data has flowed.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.StreamWriter;
import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExceptionPump extends Pump {

  public ExceptionPump(InputStream inputStream) throws IOException {
    super(inputStream);
  }

  public void run(InputStream inputStream, OutputStream outputStream) throws
      IOException {
    StreamWriter out = new StreamWriter(outputStream);
    out.write(inputStream);
    try {
      Thread.currentThread().sleep(500);
    } catch (InterruptedException ie) {
      // An interrupt during the pause is rethrown as HotPotato instead of the IOException.
      throw new HotPotato(ie);
    }
    throw new IOException("exception thrown on purpose");
  }
}
