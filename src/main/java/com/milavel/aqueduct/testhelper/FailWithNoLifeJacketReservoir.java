/*
 * Fountain whose action fails while the WaterWorks binding for LIFEJACKET_RESERVOIR is null.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Fountain;
import com.milavel.aqueduct.WaterWorks;

import java.io.InputStream;

/**
 * This fountain removes the Lifejacket Reservoir from WaterWorks, but
 * puts it back after throwing the exception
 */
public class FailWithNoLifeJacketReservoir extends Fountain {
  /**
   * The lookup has to come before the rebind so the bound object can be restored; the finally
   * block puts it back even though the try always throws, leaving the binding as it was.
   */
  public InputStream action(InputStream xml) throws Exception {

    Object reservoir = WaterWorks.lookup("LIFEJACKET_RESERVOIR");
    try {
      WaterWorks.rebind("LIFEJACKET_RESERVOIR", null);
      throw new RuntimeException("An exception was thrown on purpose "
                                 + "to test exception handling");
    } finally {
      WaterWorks.rebind("LIFEJACKET_RESERVOIR", reservoir);
    }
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
