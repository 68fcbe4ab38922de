package com.milavel.aqueduct;

import com.milavel.exception.DuplicateEntryException;
import com.milavel.exception.HotPotato;
import com.milavel.exception.NonExistentEntryException;

import java.util.Iterator;
import java.util.MissingResourceException;

/**
 * A place where values are stored for later retrieval.
 * 
 * To add the Reservoir to the WaterWorks factory:
 * 
 * <pre>
 *  Reservoir reservoir = new MyReservoir();
 *  WaterWorks.rebind("com.company.reservoirs.MyReservoir", reservoir);
 * </pre>
 */
public interface Reservoir
{
    /**
     * In addition to defining behavior for searching a source for a particular criteria,
     * this method can be used to perform any kind of query (a stored proc call,
     * an LDAP search, etc.), to lock a source in preparation for updates/deletion, or
     * to merely retrieve a resource (e.g.- a configuration or a JDBC connection) necessary
     * for performing some kind of functionality.
     * 
     * @param criteria
     * @return It is left up to the implemention as to what type of
     * object to send back, and in what form.  If no match is found or
     * some other error occurs, the implementation can send back an exception, or
     * send back null, or send back an empty collection -- that decision is
     * left to the implementation.
     */
    public Object find(Object criteria) throws HotPotato;
    /**
     * Inserts elements into a source.
     * 
     * @return Number of inserts that were performed.
     */
    public int insert(Object values) throws HotPotato, DuplicateEntryException;

    /**
     * Updates elements in a source.
     */
    public void update(Object values) throws HotPotato;
    /**
     * Delete elements from a source.
     * 
     * @param criteria if criteria is null, then all elements that
     * can be deleted are.
     */
    public void delete(Object criteria) throws HotPotato, NonExistentEntryException;

    /**
     * Deletes all entries from a source.
     * 
     * @return If appropriate, the number of entries that were successfully
     * deleted by the operation.
     */
    public int deleteAll() throws HotPotato;

    /**
     * Get all elements in the source.  If there are no elements, the
     * result value can be null or an empty collection, as the implementer sees
     * appropriate.  That decision is left up to the implementer.
     */
    public Iterator getAll() throws HotPotato;


    /**
     * Get a property name-value pair from the source, if the method
     * makes sense in the context of the implementation of the interface.
     * If the method doesn't make sense, then null can be used -- 
     * it's up to the implementer.
     */
    public String getProperty(String key) throws MissingResourceException;

    /**
     * Gently close the connection with the source.
     *
     */
    public void close();

}
