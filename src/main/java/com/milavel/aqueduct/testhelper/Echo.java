/*
 * Fountain whose action wraps the incoming stream in an EchoPump, so the caller reads back the
 * same bytes; both DTD getters name any.dtd.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Fountain;

import java.io.IOException;
import java.io.InputStream;

public class Echo extends Fountain {

  /**
   * Returns a pump that copies the input back out.
   */
  public InputStream action(InputStream xml) throws IOException {
    return new EchoPump(xml);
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
