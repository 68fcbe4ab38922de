/*
 * Pairs a generated id with the unique string it was digested from, so a duplicate can be reported
 * with its source.
 */
package com.milavel.aqueduct.lifejacket;

class SnowflakeInfo {
    public SnowflakeInfo( String identifier, String uniqueString ) {
      this.identifier = identifier;
      this.uniqueString = uniqueString;
    }

    public String identifier;
    public String uniqueString;
  }
