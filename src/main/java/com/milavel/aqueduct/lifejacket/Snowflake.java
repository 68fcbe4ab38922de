package com.milavel.aqueduct.lifejacket;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Generates uuids.
 *
 */

public final class Snowflake {

  /**
   * The id is the MD5 digest of a unique string; generation and digesting share one lock because
   * the counter and the md5 instance are shared static state.
   */
  public static String generateId() {
    String id = null;
    synchronized( mutex ) {
      String uniqueString = generateUniqueString();
      md5.setMessage(uniqueString);
      md5.processString();
      id = md5.getStringDigest();
    }

    return id;
  }

  /**
   * Generates an id and also returns the string it was digested from.
   */
  public static SnowflakeInfo debugGenerateId() {
    String id = null;
    String uniqueString = null;
    synchronized( mutex ) {
      uniqueString = generateUniqueString();
      md5.setMessage(uniqueString);
      md5.processString();
      id = md5.getStringDigest();
    }

    return new SnowflakeInfo( id, uniqueString );
  }

  /**
   * Builds processID-startTime-countHex-address, with the count in hex, for example 255 gives
   * "ff". The caller must hold mutex.
   */
  protected static String generateUniqueString() {
    long myCount = 0;

    // At Long.MAX_VALUE the start time is refreshed and the count restarts at 0, so restarted
    // counts get a new prefix.
    if (count == Long.MAX_VALUE) {
      startTime = getCurrentDateTime();
      count = 0;
    }

    myCount = count++;

    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append( processID ).
      append( "-" ).
      append( startTime ).
      append( "-" ).
      append( Long.toString( myCount, 16 ) ).
      append( "-" ).
      append( address );
    return stringBuffer.toString();
  }

  protected static String getCurrentDateTime() {
    try {
      Clock clock = ClockWorks.getClock();
      long now = clock.getTime();
      // Formatted in GMT so the string does not depend on the local time zone; SnowflakeTest
      // expects this pattern.
      SimpleDateFormat formater = new SimpleDateFormat( "MMMM dd, yyyy, HH:mm:ss z" );
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeZone( TimeZone.getTimeZone( "GMT+00:00" ) );
      formater.setCalendar( calendar );
      return formater.format( new Date( now ) );
    }
    catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Creates a 'unique' temporary file path string.
   *
   * @return the 'unique' temporary file path string.
   */

  private static String getUniqueFilePath() throws java.io.IOException {
    // createTempFile picks a name not yet in use; the file is deleted and only its path is kept as
    // this JVM's identifier.
    long startTime = ClockWorks.getClock().getTime();

    // get the formatted starting date time.
    Date now = new Date(startTime);
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy_HH.mm.ss.SSS");
    String sTime = dateFormat.format(now);

    java.io.File tmpFile = java.io.File.createTempFile(sTime + "_", ".jvm");

    java.io.FileOutputStream outputStream = new java.io.FileOutputStream(tmpFile);

    // make sure we don't leave without a 'sufficient' time delta to help ensure file path will be different.
    while (System.currentTimeMillis() == startTime) {
    }

    outputStream.close();
    String filePath = tmpFile.getAbsolutePath();

    tmpFile.delete();

    return filePath;
  }

  static {
    try {
      // Class loading fails with a RuntimeException if the temp file or the local address cannot
      // be obtained.
      processID = getUniqueFilePath();
    }
    catch (Exception e) {
      // Don't know how to how to recover from this.
      throw new RuntimeException(e.toString());
    }
    startTime = getCurrentDateTime();
    String address = null;

    // get the local address

    try {
      address = java.net.InetAddress.getLocalHost().getHostAddress();
    }

    catch (java.net.UnknownHostException ex) {
      throw new RuntimeException("an IP address is required to " +
				 "generate unique identifiers");
    }

    Snowflake.address = address;
  }

  /**
   * The local host address, part of every unique string.
   */
  private static String address;

  /**
   * Path of a temporary file created at class load; identifies this JVM.
   */
  private static String processID;
  private static String startTime;

  /**
   * For the md5 generation of these ids
   */
  private static Md5 md5 = new Md5();
// thread safe access control

  static private Object mutex = new Object();
  /**
   * Changed only inside generateUniqueString, under mutex.
   */
  private static long count = 0;

}
