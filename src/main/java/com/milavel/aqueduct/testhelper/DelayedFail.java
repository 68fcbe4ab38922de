package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Fountain;

import java.io.InputStream;

/**
 * This fountain throws an unchecked exception rather than returning
 * an InputStream.
 */
public class DelayedFail extends Fountain {
  public InputStream action(InputStream xml) throws Exception {
    byte[] b = new byte[1024];
    xml.read(b);                       // Only used for testing delayed action
    Thread.sleep(10000);
    throw new RuntimeException("An exception was thrown on purpose "
                               + "to test exception handling");
  }

  protected String getInputDtd() {
    return "any.dtd";
  }

  protected String getOutputDtd() {
    return "any.dtd";
  }

  protected String getDescription() {
    return "Dont know";
  }
}
