/*
 * Rebuilds the WaterWorks registry and looks up TEST a thousand times. It keeps any Throwable so
 * the caller can read it through getException after join.
 */
package com.milavel.aqueduct;

class WaterWorksLookupThread
	extends Thread
{
	public WaterWorksLookupThread()
	{ }
	
	public void run()
	{
		try
		{
			for(int index = 0; index < 1000; index++)
			{
				WaterWorks.defaultSetup("WaterWorks");
				Object object = WaterWorks.lookup("TEST");
				if(false == "com.milavel.aqueduct.testhelper.FakeReservoir".equals(object.getClass().getName()))
					throw new RuntimeException("lookup did not return FakeReservoir");
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			exception = t;
		}
	}
	
	public Throwable getException(){ return this.exception; }
	
	Throwable exception = null;
}
