/*
 * Tests Snowflake's time formatting and the uniqueness of its ids, both on one thread and across
 * four SnowflakeConsumer threads. The test class also acts as a Clock that always reports the same
 * fixed time.
 */
package com.milavel.aqueduct.lifejacket;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import junit.framework.TestCase;

public class SnowflakeTest extends TestCase implements Clock {
    public SnowflakeTest( String name ) {
	super( name );
    }

    public void testCurrentDateTime() throws Exception {
	// With this test installed as the clock, getCurrentDateTime formats the instant parsed from
	// simTime with the same pattern in GMT, so it should reproduce simTime exactly.
	ClockWorks.setClock( this );
	String actualTime = Snowflake.getCurrentDateTime();
	assertEquals( simTime, actualTime );

    }

    public void testUnique() throws Exception {
	int count = 10000;
	HashMap table = new HashMap( count );

	long start = System.currentTimeMillis();
	for( int k = 0; k < count; ++k ) {

	  String id = Snowflake.generateId();

	  if( table.containsKey( id ) ) {
	    throw new RuntimeException( "not unique" );
	  }
	  else {
	    table.put( id, new String("") );
	  }
	}
    }

    public void testThreadSafety() throws Exception {
	int count = 10000;
	// The capacity allows for the 40000 ids that the four consumers produce together.
	HashMap table = new HashMap( count * 4 );

	long start = System.currentTimeMillis();

	SnowflakeConsumer consumer1 = new SnowflakeConsumer( table );
	SnowflakeConsumer consumer2 = new SnowflakeConsumer( table );
	SnowflakeConsumer consumer3 = new SnowflakeConsumer( table );
	SnowflakeConsumer consumer4 = new SnowflakeConsumer( table );

	consumer1.start();
	consumer2.start();
	consumer3.start();
	consumer4.start();

	// Joining all four threads before reading getException ensures that each one has finished
	// writing its exception field.
	consumer1.join();
	consumer2.join();
	consumer3.join();
	consumer4.join();

	assertEquals( null, consumer1.getException() );
	assertEquals( null, consumer2.getException() );
	assertEquals( null, consumer3.getException() );
	assertEquals( null, consumer4.getException() );

    }

    /**
     * Allways returns the same time.
     */
    public long getTime() {

	SimpleDateFormat formater = new SimpleDateFormat( "MMMM dd, yyyy, HH:mm:ss z" );
	Date date = formater.parse( simTime, new ParsePosition( 0 ) );

	return date.getTime();
    }

    private String simTime = "January 29, 2004, 15:20:30 GMT+00:00";
}
