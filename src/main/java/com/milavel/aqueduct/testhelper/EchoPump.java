package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.pipedream.Pump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pump that copies its input unchanged to its output.
 */
public class EchoPump extends Pump {
  public EchoPump(InputStream inputStream) throws IOException {
    super(inputStream);
  }

  /**
   * Copies bytes until the input ends or the pump is no longer running.
   */
  public void run(InputStream inputStream, OutputStream outputStream) throws
      IOException {
    byte[] b = new byte[1024];
    int bytesRead = 0;
    while (isRunning && (bytesRead = inputStream.read(b)) != -1) {
      outputStream.write(b, 0, bytesRead);
    }
  }
}
