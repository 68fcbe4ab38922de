package com.milavel.exception;

/**
 * An exception thrown when there an entry does not exist.
 * 
 */
public class NonExistentEntryException extends Exception {
    /**
     * Creates a new <code>NonExistentEntryException</code> instance.
     * 
     */
    public NonExistentEntryException() {
    }

    /**
     * Creates a new <code>NonExistentEntryException</code> instance.
     * 
     * @param str
     *            a message about the error.
     */
    public NonExistentEntryException(String str) {
        // This extends Exception, not HotPotato, so it is not an IOException and prints a standard
        // trace.
        super(str);
    }
}
