package com.milavel.utilities.xml;

import java.util.HashMap;
import java.util.HashSet;

import junit.framework.TestCase;

/**
 * ElementIndexTest.java
 * <p>
 * Tests ElementIndex
 * </p>
 *
 */
public class ElementIndexTest extends TestCase
{
    public void testIndexElement() throws Exception
    {
        // create an ElementIndex
        ElementIndex element = new ElementIndex("key", 1, 50);

        // verify its values
        assertEquals("key", element.key);
        // The int literal widens to long, matching the long field.
        assertEquals(1, element.beginIndex);
        assertEquals(50, element.endIndex);
    }

    public void testIndexElementsEqual() throws Exception
    {
        // create two ElementIndexes
        ElementIndex element1 = new ElementIndex("key", 4, 25);
        ElementIndex element2 = new ElementIndex("key", 4, 25);

        // ensure that they're equal
        assertTrue(element1.equals(element2));
    }
    public void testEqualIndexesHashAlike() throws Exception
    {
        HashSet indexes = new HashSet();
        indexes.add(new ElementIndex("key", 4, 25));
        assertTrue(indexes.contains(new ElementIndex("key", 4, 25)));
    }

    public void testIndexElementsEqualWithHashMap() throws Exception
    {
        HashMap attributes1 = new HashMap();
        // The same entries go into the two maps in a different order. HashMap equality ignores
        // order, so the two indexes are equal.
        attributes1.put("map.edge.marker", "?");
        attributes1.put("delimiter", ".");
        attributes1.put("reachable", "yes");
        attributes1.put("ladder", "speaker.1");

        ElementIndex element1 = new ElementIndex(
            "key", 
            attributes1, 
            4, 25);

        HashMap attributes2 = new HashMap();
        attributes2.put("map.edge.marker", "?");
        attributes2.put("delimiter", ".");
        attributes2.put("ladder", "speaker.1");
        attributes2.put("reachable", "yes");

        ElementIndex element2 = new ElementIndex(
            "key", 
            attributes2, 
             4, 25);

        // ensure that they're equal
        assertTrue(element1.equals(element2));

    }

    public void testIndexElementsNotEqual() throws Exception
    {
        // create some "different" elements
        ElementIndex element1 = new ElementIndex("key", 4, 25);
        ElementIndex element2 = new ElementIndex("different", 4, 25);
        // Each of these differs from element1 in exactly one field.
        ElementIndex element3 = new ElementIndex("key", 1, 25);
        ElementIndex element4 = new ElementIndex("key", 4, 10);


        // e2 is different because of key
        assertFalse(element1.equals(element2));

        // e3 is different because of beginIndex
        assertFalse(element1.equals(element3));

        // e4 is different because of endIndex
        assertFalse(element1.equals(element4));
    }

    public void testIndexElementsEqualWithNullValues() throws Exception
    {
        // create some *similar* elements
        ElementIndex element1 = new ElementIndex("key", 4, 25);
        // A null key against "key" is unequal in both directions. Two null keys compare as equal.
        ElementIndex element2 = new ElementIndex(null, 4, 25);
        ElementIndex element3 = new ElementIndex(null, 4, 25);

        // e1 and e2 are not equal
        assertFalse(element1.equals(element2));
        assertFalse(element2.equals(element1));

        // e2 and e3 hold the same values, so they are equal
        assertEquals(element2, element3);
    }

    public void testToString() throws Exception
    {
        // create some *similar* elements
        ElementIndex element1 = new ElementIndex("key", 4, 25);
        ElementIndex element2 = new ElementIndex(null, 4, 25);

        // now, verify their string values
        assertEquals("key=key beginIndex=4 endIndex=25 attributes=null", element1.toString());
        // A null field prints as "null".
        assertEquals("key=null beginIndex=4 endIndex=25 attributes=null", element2.toString());

    }
}
