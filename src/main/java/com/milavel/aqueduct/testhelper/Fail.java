/*
 * Fountain whose action throws a RuntimeException before reading any input, so every call fails at
 * once; both DTD getters return any.dtd.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Fountain;

import java.io.InputStream;

public class Fail extends Fountain {
  public InputStream action(InputStream xml) throws Exception {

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
