/*
 * Keeps LifeJackets in an in-memory map keyed by uuid, so Reservoir code can run without a
 * database connection. insert stores by uuid, find and delete look up by uuid, and getAll and
 * deleteAll act on every entry. The only property it answers is the trigger count.
 */
package com.milavel.aqueduct.lifejacket;

import com.milavel.aqueduct.Reservoir;
import com.milavel.exception.DuplicateEntryException;
import com.milavel.exception.HotPotato;
import com.milavel.exception.NonExistentEntryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;

public class FakeLifeJacketReservoir implements Reservoir
{
	/**
	 * Maps uuid string to LifeJacket; a plain HashMap with no synchronization.
	 */
	private HashMap dbList = new HashMap();

	public String getProperty(String key) throws MissingResourceException
	{
		String value = null;

		// Any other key throws MissingResourceException, and a null key throws
		// NullPointerException.
		if (key.equals("reservoir.trigger.count"))
		{
			value = "25";
		} else
			throw new MissingResourceException("not found", this.getClass().getName(), key);

		return value;
	}

	public Iterator getAll() throws HotPotato
	{

		Collection all = dbList.values();

		return all.iterator();
	}

	public void delete(Object pk) throws HotPotato, NonExistentEntryException
	{

		// Removing an absent uuid is silently ignored, and a non-String key throws
		// ClassCastException.
		dbList.remove((String) pk);
	}

	public int insert(Object entity) throws HotPotato, DuplicateEntryException
	{

		if (!(entity instanceof LifeJacket))
		{
			throw new HotPotato("Invalid object passed to LifeJacketGenericReservoir insert.  Need a LifeJacket.");
		}

		LifeJacket jacket = (LifeJacket) entity;

		// A jacket whose uuid is already present replaces the old entry, so no
		// DuplicateEntryException arises and 1 is still returned.
		dbList.put(jacket.getUuid(), jacket);

		return 1;
	}

	public int deleteAll() throws HotPotato
	{

		int numberDeleted = dbList.size();

		dbList.clear();

		return numberDeleted;
	}

	public void update(Object entity) throws HotPotato
	{

		throw new HotPotato("update() method is not implemented yet.");
	}

	public Object find(Object pk) throws HotPotato
	{
		LifeJacket jacket = (LifeJacket) dbList.get((String) pk);

		return jacket;
	}

	public void close()
	{

		// we didn't open any connection ... don't need to do anything in here.
	}

}
