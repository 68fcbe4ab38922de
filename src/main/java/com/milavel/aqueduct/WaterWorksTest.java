/*
 * Exercises the WaterWorks registry set up from the WaterWorks bundle: a lookup of a bundle-bound
 * name, the LifeJacket reservoir binding with a store-and-find round trip, and a concurrent lookup
 * check.
 */
package com.milavel.aqueduct;

import com.milavel.aqueduct.lifejacket.LifeJacket;
import com.milavel.aqueduct.lifejacket.LifeJacketOracleReservoir;
import com.milavel.aqueduct.lifejacket.Snowflake;

import java.sql.Date;

import junit.framework.TestCase;

public class WaterWorksTest extends TestCase
{
	public WaterWorksTest(String name){ super(name); }

	public void testDefaultSetup()
		throws Exception
	{
		WaterWorks.defaultSetup("WaterWorks");
		// TEST is bound to a class, so lookup returns a fresh instance of it, and the check is on
		// that instance's class name.
		Object object = WaterWorks.lookup("TEST");
		assertEquals("com.milavel.aqueduct.testhelper.FakeReservoir", object.getClass().getName());
	}

	public void testDefaultLifeJacketReservoirBinding() throws Exception {
    /*
     * NOTE: Needs the LifeJacket Oracle repository available and configured
     */
		WaterWorks.defaultSetup("WaterWorks");
    Reservoir reservoir = (Reservoir)WaterWorks.lookup(WaterWorks.LIFEJACKET_RESERVOIR);
		assertTrue(reservoir instanceof LifeJacketOracleReservoir);
    // test inserting a lifejacket
    String uuid = Snowflake.generateId();
    // Dividing and then multiplying by 1000 drops the milliseconds, so 1234567 becomes 1234000 and
    // the expected value holds whole seconds.
    LifeJacket expected = new LifeJacket(uuid, "hello world", new Date(System.currentTimeMillis()/1000*1000)); 
    reservoir.insert(expected);
    LifeJacket actual = (LifeJacket)reservoir.find(uuid);
    assertEquals(expected, actual);
	}

	/**
	 * JUnit 3 runs only methods whose names start with test, so the x prefix keeps this method
	 * from running.
	 */
	public void xtestMultipleThreads()
		throws Exception
	{
		WaterWorks.defaultSetup("WaterWorks");
		int threadCount = 10;
		WaterWorksLookupThread [] threadArray = new WaterWorksLookupThread[threadCount];
		for(int index = 0; index < threadCount; index++)
			threadArray[index] = new WaterWorksLookupThread();
		
		for(int index = 0; index < threadCount; index++)
			threadArray[index].start();
			
		for(int index = 0; index < threadCount; index++)
			threadArray[index].join();
		
		for(int index = 0; index < threadCount; index++)
			assertEquals(null, threadArray[index].getException());
	}
}
