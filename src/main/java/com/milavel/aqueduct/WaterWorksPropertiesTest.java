/*
 * Checks that every value in the named resource bundle, which defaults to WaterWorks, names a
 * class that can be loaded.
 */
package com.milavel.aqueduct;

import java.util.Enumeration;
import java.util.ResourceBundle;

import junit.framework.TestCase;

public class WaterWorksPropertiesTest extends TestCase 
{
	private String properties;
	public WaterWorksPropertiesTest(String name){ 
		super(name); 
		this.properties = "WaterWorks";
	}
	public WaterWorksPropertiesTest(String name, String properties){ 
		super(name); 
		this.properties = properties;
	}
  
  public void testProperties()
      throws Exception
  {
    String key = null;
    String bindingClassName = null;
    Class reservoir = null;
    
    ResourceBundle bundle = ResourceBundle.getBundle(properties);
    Enumeration bundleKeys = bundle.getKeys();
    while(bundleKeys.hasMoreElements())
    {
      key = (String)bundleKeys.nextElement();
      bindingClassName = bundle.getString(key);
      // Class.forName throws rather than returning null for a missing class, so a bad binding
      // fails the test through that exception and not through the assertion.
      reservoir = Class.forName(bindingClassName);
      assertTrue(null != reservoir);
    }
  }
  
    
}
