/*
 * Holds one process-wide Clock, a SystemClock until setClock replaces it for every later caller.
 */
package com.milavel.aqueduct.lifejacket;

public class ClockWorks
{

	public static Clock getClock()
	{
		return clock;
	}

	public static void setClock(Clock setter)
	{
		clock = setter;
	}

	private static Clock clock = new SystemClock();

}
