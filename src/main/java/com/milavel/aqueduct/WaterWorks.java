package com.milavel.aqueduct;

import com.milavel.aqueduct.lifejacket.DefaultLifeJacketReservoir;
import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * WaterWorks is very much like JNDI except it is specific to beanworks.
 *
 */
public class WaterWorks 
{
	/**
	 * Single shared registry. It is created lazily by the first lookup or rebind, or replaced
	 * outright by defaultSetup.
	 */
	private static WaterWorks instance = null;
	private HashMap bindings = new HashMap();
	
	/**
	 * <p>A WaterWorks Faucet binding is used by the framework to decide
	 * which derived implementation to instantiate when processing 
	 * inbound and outbound requests.
	 */
	public static final String FAUCET = "FAUCET";
	
	/**
	 * <p>A WaterWorks FULL_DUPLEXING_FAUCET binding 
	 * is used by the framework to decide which derived implementation
	 * to instantiate when a high performance I/O pipe is required.
	 */
	public static final String FULL_DUPLEXING_FAUCET = "FULL_DUPLEXING_FAUCET";

	/**
	 * <p>
	 * A WaterWorks LIFEJACKET_RESERVOIR binding is used by the framework to
	 * decide which derived implementation to instantiate when a LifeJacket is
	 * required.
	 */
	public static final String LIFEJACKET_RESERVOIR = "LIFEJACKET_RESERVOIR";
	
	/**
	 * <p>Specifies the location of the default set of properties that are
	 * to be used to bind objects in the WaterWorks registery.
	 *
	 */
	public static final String DEFAULT_PROPERTIES = "properties.WaterWorks";
	
	/**
	 * Constructor - initializes the default settings.
	 * @throws IOException
	 */
	public WaterWorks(String properties)
	throws IOException
	{
		privateDefaultSetup(properties);		
	}
	
	/**
	 * defaultSetup will rebuild the registry so that it is consistant
	 * with the contents of the specified properties location.
	 * 
	 * @throws IOException
	 */
	public static synchronized void defaultSetup(String properties)
	throws IOException
	{
		// Builds a fresh instance, so anything added through rebind since the last setup is lost.
		setInstance(properties);
	}

	public synchronized void privateDefaultSetup(String properties)
	throws IOException
	{		
		// Built-in bindings go in first, so bundle entries put afterwards override them.
		try
		{	
			// set essential defaults
			privateRebind(FAUCET, RipTide.class);
			privateRebind(FULL_DUPLEXING_FAUCET, RipTide.class);
			privateRebind(LIFEJACKET_RESERVOIR, DefaultLifeJacketReservoir.class);

			// override defaults with properties file
			ResourceBundle bundle = null;
			String key = null;
		    String bindingClassName = null;
		    Class bindingClass = null;
		    
		    try
		    {
		    	// A missing bundle leaves only the defaults. A value naming a class that cannot be
		    	// loaded ends setup with a HotPotato.
		    	bundle = ResourceBundle.getBundle(properties);
		    	Enumeration bundleKeys = bundle.getKeys();
			    while(bundleKeys.hasMoreElements())
			    {
				    key = (String)bundleKeys.nextElement();
				    bindingClassName = bundle.getString(key);
				    // Bundle values are bound as classes, so every lookup of such a key builds a
				    // new instance.
				    bindingClass = Class.forName(bindingClassName);
			    
				    privateRebind(key, bindingClass);
			    }
		    }
		    catch (MissingResourceException mre)
		    {
		    	// no properties - we'll just use the default ones
		    }
		}
		catch (Exception e)
		{
			// wrap anything thrown from above in an HotPotato and rethrow
			throw new HotPotato(e);
		}
		
	}
	
	/**
	 * rebind will bind specified object to the WaterWorks registry
	 * 
	 * @param name - the name used to store into the registry
	 * @param object - the object or class that will be stored
	 * at the name specified.
	 * 
	 * @throws IOException
	 */
	public static synchronized void rebind(String name, Object object)
	throws IOException
	{
		rebind(name, object, DEFAULT_PROPERTIES);
	}
	
	/**
	 * rebind will bind the specified object to the WaterWorks registry
	 * 
	 * @param name - the name used to store into the registry
	 * @param object - the object or class that will be stored
	 * @param properties - the location of the settings
	 * 
	 * @throws IOException
	 */
	public static synchronized void rebind(String name, Object object, String properties)
	throws IOException
	{
		WaterWorks instance = getInstance(properties);
		instance.privateRebind(name, object);
	}
	
	protected void privateRebind(String name, Object object)
	{
		bindings.put(name, object);
	}
	
	/**
	 * lookup will find the object that are bound in the WaterWorks registry 
	 * and return it.
	 * 
	 * @param name
	 * @return - object bound to what is found in the WaterWorks registry
	 * @throws IOException
	 */
	public static synchronized Object lookup(String name)
	throws IOException
	{
		return lookup(name, DEFAULT_PROPERTIES);
	}
	
	/**
	 * lookup will find the object that are bound in the WaterWorks registry 
	 * and return it.
	 * 
	 * @param name
	 * @param properties - the location of the settings
	 * @return - object bound to what is found in the WaterWorks registry
	 * @throws IOException
	 */
	public static synchronized Object lookup(String name, String properties)
	throws IOException
	{
		WaterWorks instance = getInstance(properties);
		return instance.privateLookup(name);
	}
	
	protected Object privateLookup(String name)
	throws IOException
	{
		// An unbound name yields null. A bound Class is instantiated through its no-argument
		// constructor on every call; any other object is returned as the same shared instance each
		// time.
		Object object = bindings.get(name);
		if(object instanceof Class)
		{
			try
			{
				// if its a class, bring it to life
				object = ((Class)object).newInstance();
			}
			catch (Exception e)
			{
				// wrap anything thrown from above in an HotPotato and rethrow
				throw new HotPotato(e);
			}
		}
		return object;
	}
	
	private static WaterWorks getInstance(String properties)
	throws IOException
	{
		// properties is used only when no instance exists yet. Once the registry exists, later
		// calls with a different location still get it.
		if(null == instance)
		{
			instance = new WaterWorks(properties);
		}			
		return instance;
	}
	
	private static WaterWorks setInstance(String properties)
	throws IOException
	{
		instance = new WaterWorks(properties);			
		return instance;
	}
	
}
