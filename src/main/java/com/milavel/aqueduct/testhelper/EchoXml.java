package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Fountain;

import java.io.IOException;
import java.io.InputStream;

public class EchoXml extends Fountain {

  /**
   * Returns a pump that echoes the input through an XML parser.
   */
  public InputStream action(InputStream xml) throws IOException {
    return new EchoXmlPump(xml);
  }

  protected String getInputDtd() {
    return "any.dtd";
  }

  protected String getOutputDtd() {
    return "any.dtd";
  }

  protected String getDescription() {
    return "Echo is achived using a XML parser.";
  }

}
