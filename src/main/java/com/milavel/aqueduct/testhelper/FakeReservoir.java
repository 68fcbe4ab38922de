/*
 * Reservoir whose data methods all throw UnsupportedOperationException while close does nothing,
 * so code that merely holds or closes it runs and any data access fails loudly.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Reservoir;
import com.milavel.exception.DuplicateEntryException;
import com.milavel.exception.HotPotato;
import com.milavel.exception.NonExistentEntryException;

import java.util.Iterator;
import java.util.MissingResourceException;

/**
 * Reservoir stand-in for tests; every operation except close() is
 * unsupported.
 */
public class FakeReservoir implements Reservoir {

  public String test;
  public FakeReservoir() {}

  /**
   * Each lookup or change throws before touching its argument, so null keys and values get the
   * same UnsupportedOperationException.
   */
  public Object find(Object key) throws HotPotato {
    throw new UnsupportedOperationException();
  }

  public int insert(Object value) throws HotPotato, DuplicateEntryException {
    throw new UnsupportedOperationException();
  }

  public void update(Object value) throws HotPotato {
    throw new UnsupportedOperationException();
  }

  public void delete(Object key) throws HotPotato, NonExistentEntryException {
    throw new UnsupportedOperationException();
  }

  public int deleteAll() throws HotPotato {
    throw new UnsupportedOperationException();
  }

  public Iterator getAll() throws HotPotato {
    throw new UnsupportedOperationException();
  }

  public String getProperty(String name) throws MissingResourceException {
    throw new UnsupportedOperationException();
  }

  /**
   * Closing has no effect and can be repeated any number of times.
   */
  public void close() {
  }
}
