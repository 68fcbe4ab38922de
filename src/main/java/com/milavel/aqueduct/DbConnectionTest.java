/*
 * Checks that a DbConnection built from a missing properties bundle fails in its constructor with
 * a HotPotato whose stack trace carries the ResourceBundle lookup message.
 */
package com.milavel.aqueduct;

import com.milavel.exception.HotPotato;

import junit.framework.TestCase;

/**
 * A test that exercises the DbConnection.
 *
 */
public class DbConnectionTest extends TestCase {
    public void testPropertyFileNotFound() throws Exception {
        DbConnection connection = null;

        try {
            connection = new DbConnection("notfound");
            fail("expected exception");
        } catch (HotPotato e) {
            assertTrue(e.printStackTraceToString(), 
                    e.printStackTraceToString().indexOf("Can't find bundle for base name notfound") != -1);
        }

        // The constructor threw, so the variable was never assigned.
        assertTrue(null == connection);

    }
}
