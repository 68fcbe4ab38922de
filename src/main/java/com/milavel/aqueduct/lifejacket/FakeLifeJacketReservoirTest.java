/*
 * Runs FakeLifeJacketReservoir through insert, delete, deleteAll and find as JUnit 3 test cases,
 * using jackets with generated ids and the current time. Each test checks the values the fake
 * returns, such as 1 for every insert and the count of entries cleared.
 */
package com.milavel.aqueduct.lifejacket;

import java.util.Date;

import junit.framework.TestCase;

public class FakeLifeJacketReservoirTest extends TestCase
{

	/**
	 * Constructs a test case with the given name.
	 */
	public FakeLifeJacketReservoirTest(String name)
	{

		super(name);
	}

	/**
	 * Tests the insert method
	 */
	public void testInsert() throws Exception
	{
		// Each test builds its own reservoir, so no entries carry over between tests.
		FakeLifeJacketReservoir fakeReservoir = new FakeLifeJacketReservoir();

		assertEquals(1, fakeReservoir.insert(new LifeJacket(Snowflake.generateId(),
				"test lifejacket message - for testInsert", new Date(System.currentTimeMillis()))));

	}

	/**
	 * Tests insert and delete using the fake reservoir
	 */
	public void testDelete() throws Exception
	{
		FakeLifeJacketReservoir fakeReservoir = new FakeLifeJacketReservoir();

		LifeJacket testLifeJacket = new LifeJacket(Snowflake.generateId(), "test lifejacket message - for testInsert",
				new Date(System.currentTimeMillis()));

		assertEquals(1, fakeReservoir.insert(testLifeJacket));

		fakeReservoir.delete(testLifeJacket.getUuid());

		// After delete, find returns null instead of throwing, since the fake simply looks up a
		// missing map key.
		assertEquals(null, fakeReservoir.find(testLifeJacket.getUuid()));

	}

	/**
	 * Tests insert and deleteAll using the fake reservoir
	 */
	public void testDeleteAll() throws Exception
	{
		FakeLifeJacketReservoir fakeReservoir = new FakeLifeJacketReservoir();

		LifeJacket testLifeJacket = new LifeJacket(Snowflake.generateId(), "test lifejacket message - for testDeleteAll",
				new Date(System.currentTimeMillis()));

		assertEquals(1, fakeReservoir.insert(testLifeJacket));

		// This relies on generateId giving a new id; with the same uuid the map would hold one
		// entry and deleteAll would return 1, not 2.
		testLifeJacket = new LifeJacket(Snowflake.generateId(), "test lifejacket message - for testDeleteAll", new Date(System.currentTimeMillis()));

		// insert a second record
		assertEquals(1, fakeReservoir.insert(testLifeJacket));

		// then delete both records
		assertEquals(2, fakeReservoir.deleteAll());

	}

	/**
	 * Tests insert and find using the fake reservoir
	 */
	public void testFind() throws Exception
	{
		FakeLifeJacketReservoir fakeReservoir = new FakeLifeJacketReservoir();

		LifeJacket testLifeJacket = new LifeJacket(Snowflake.generateId(), "test lifejacket message - for testInsert",
				new Date(System.currentTimeMillis()));

		assertEquals(1, fakeReservoir.insert(testLifeJacket));

		// The same object stored by insert comes back, since the fake keeps the reference rather
		// than a copy.
		LifeJacket foundLifeJacket = (LifeJacket) fakeReservoir.find(testLifeJacket.getUuid());

		// Equality goes through LifeJacket.equals, which compares uuid, message and creation date;
		// on failure the message shows both toString forms.
		assertTrue("\n expected: " + testLifeJacket.toString() + "\n" + foundLifeJacket.toString(), testLifeJacket.equals(foundLifeJacket));

	}

}
