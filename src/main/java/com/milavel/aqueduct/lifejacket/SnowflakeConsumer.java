/*
 * A worker thread for the thread-safety test: it draws 10000 ids through Snowflake.debugGenerateId
 * and records each one in a map shared with the other consumers, stopping at the first repeated
 * id.
 */
package com.milavel.aqueduct.lifejacket;

import java.util.HashMap;

class SnowflakeConsumer extends Thread {
  public SnowflakeConsumer( HashMap table ) {
    this.table = table;
  }

  public void run() {

    try {
      for( int k = 0; k < 10000; ++k ) {

	SnowflakeInfo info = Snowflake.debugGenerateId();

	// the consumers share one map, so each check and put is done under its lock
	synchronized( table ) {
	  if( table.containsKey( info.identifier ) ) {
	    // The error shows both source strings that produced the same id.
	    throw new RuntimeException( "\n" +
	      "existing: " + table.get( info.identifier ) + "\n" +
	      "new     : " + info.uniqueString );
	  }
	  else {
	    table.put( info.identifier, info.uniqueString );
	  }
	}
      }
    }
    catch( Exception error ) {
      // The exception is stored rather than thrown, because one leaving run would not reach the
      // test thread; the test reads it through getException after join.
      exception = error;
    }
  }

  public Exception getException() {
    return exception;
  }

  private HashMap table = null;
  private Exception exception = null;
}
