/*
 * Unit tests for the LifeJacket value type covering the copy constructor, equals, the getters,
 * setMessage and the exact toString format. Each test builds its jackets from a Snowflake id, a
 * message and a creation date.
 */
package com.milavel.aqueduct.lifejacket;

import java.util.Date;

import junit.framework.TestCase;

public class LifeJacketTest extends TestCase {


  public LifeJacketTest( String s ) {
    super( s );
  }

  public void testConstructorWithDate() throws Exception {
    LifeJacket lifeJacket1 = new LifeJacket(
      Snowflake.generateId(),
      "1 and 2 error message",
      new Date( System.currentTimeMillis() ) );
      
    // The copy constructor must produce an object that is equal to its source.
    LifeJacket lifeJacket2 = new LifeJacket( lifeJacket1 );

    assertTrue( lifeJacket1.equals( lifeJacket2 ) );
  }

  public void testEquals() throws Exception {
    Date now = new Date( System.currentTimeMillis() );
    LifeJacket lifeJacket2 = new LifeJacket(
      Snowflake.generateId(), "1 and 2 error message", now );
    LifeJacket lifeJacket1 = new LifeJacket( lifeJacket2 );

    // This pair shares the creation date of the first pair but has a different id and message, so
    // the assertFalse checks show that a matching date alone does not make two jackets equal.
    LifeJacket lifeJacket3 = new LifeJacket(
      Snowflake.generateId(), "3 and 4 error message", now );
    LifeJacket lifeJacket4 = new LifeJacket( lifeJacket3 );

    assertTrue( lifeJacket1.equals( lifeJacket2 ) );
    assertTrue( lifeJacket3.equals( lifeJacket4 ) );

    assertFalse( lifeJacket1.equals( lifeJacket3 ) );
    assertFalse( lifeJacket2.equals( lifeJacket4 ) );
  }

  public void testGetUuid() throws Exception {
    Date now = new Date( System.currentTimeMillis() );
    String uuid = Snowflake.generateId();
    LifeJacket lifeJacket = new LifeJacket( uuid, "lifeJacket message", now );
    String actualUuid = lifeJacket.getUuid();

    assertTrue( "wrong uuid retrieved",
		uuid.equals( actualUuid ) );

  }

  public void testGetMessage() throws Exception {
    Date now = new Date( System.currentTimeMillis() );
    String message = "lifeJacket message";
    LifeJacket lifeJacket = new LifeJacket(Snowflake.generateId(), message, now );
    String actualMessage = lifeJacket.getMessage();

    assertTrue( "wrong message retrieved",
		message.equals( actualMessage ) );

  }

  public void testToString() throws Exception {
    Date creationDate = new Date( System.currentTimeMillis() );
    LifeJacket lifeJacket = new LifeJacket(Snowflake.generateId(), "test message", creationDate );
    StringBuffer expected = new StringBuffer();
    // toString must be exactly uuid="…" message="…" date="…", with the date in Date.toString form
    // and single spaces between the fields.
    expected.append( "uuid=\"" ).append( lifeJacket.getUuid() );
    expected.append( "\" message=\"" ).append( lifeJacket.getMessage() );
    expected.append( "\" date=\"" ).append(
      lifeJacket.getCreationDate() );
    expected.append( "\"" );

    assertTrue( lifeJacket.toString().equals( expected.toString() ) );
  }

  public void testCreationDate() throws Exception {
    Date testDate = new Date( System.currentTimeMillis() );
    LifeJacket lifeJacket = new LifeJacket(Snowflake.generateId(), "test message", testDate );
    Date lifeJacketTime = lifeJacket.getCreationDate();
    assertTrue( lifeJacketTime != null );

    Date myTestTime = new Date( System.currentTimeMillis() );

    // The stored date was created before myTestTime, so it can be no later; if the check fails,
    // the message shows both times.
    assertTrue(
      "\n" + lifeJacketTime + "\n" +
      myTestTime,
      lifeJacketTime.compareTo( myTestTime ) <= 0 );
  }

  public void testSetMessage() throws Exception {
    Date now = new Date( System.currentTimeMillis() );
    // A null message is accepted at construction and is later replaced through setMessage.
    LifeJacket lifeJacket = new LifeJacket( "testuuid", null, now );
    lifeJacket.setMessage( "test message" );

    assertEquals( "test message", lifeJacket.getMessage() );
  }

}
