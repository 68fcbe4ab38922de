/*
 * Holds a single test with an empty body, so it passes whenever it runs.
 */
package com.milavel.aqueduct;

import junit.framework.TestCase;

public class TestRepeatedly extends TestCase
{
	public TestRepeatedly(String name){ super(name); }

	public void testRepeatedly() 
	{  
		// nothing test
	}
	
}
