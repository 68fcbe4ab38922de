package com.milavel.aqueduct;

import java.io.File;

/**
 * Hold a file object
 */
public class FileHolder {
  /**
   * Starts null until a caller assigns a file.
   */
  public File file  = null;
}
