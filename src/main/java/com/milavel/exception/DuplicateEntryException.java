package com.milavel.exception;

/**
 * An exception thrown when there is a duplicate entry
 * 
 */
public class DuplicateEntryException extends Exception {
    /**
     * Comma delimited list of the duplicate values; null when built with the no-argument
     * constructor.
     */
    private String duplicates;

    /**
     * Creates a new <code>DuplicateEntryException</code> instance.
     * 
     */
    public DuplicateEntryException() {
        duplicates = null;
    }

    /**
     * Creates a new <code>DuplicateEntryException</code> instance.
     * 
     * @param duplicates
     *            a comma delimited list of duplicates.
     */
    public DuplicateEntryException(String duplicates) {
        // Stored as given, with no splitting or checking.
        this.duplicates = duplicates;
    }

    /**
     * Get the duplicates.
     * 
     * @return a <code>String</code> containing a comma delimited list of
     *         duplicate values.
     */
    public String getDuplicates() {
        return duplicates;
    }

}
