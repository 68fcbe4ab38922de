package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.FatPipeOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides public streams connecting to an aqueduct fountain.
 */
public interface FaucetPool {
  /**
   * The outputStream through which a connection request can be fed to a fountain
   * @return public outputStream to the request stream of the fountain
   */
  public FatPipeOutputStream getOutputStream(int index) throws IOException;
  
  
  /**
   * The inputStream through which a connection response is returned
   * from the fountain to the requesting outputStream
   * @return public inputStream connected to the response stream of the fountain
   */
  public InputStream getInputStream(int index);
  
  
  /**
   * Reset the faucet pool for another call to the fountain.
   */
  public void reset();
  
  
  /**
   * How many faucets where generated with this faucet pool
   */
   int getFaucetCount();
}
