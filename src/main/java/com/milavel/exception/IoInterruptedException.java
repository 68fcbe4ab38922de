package com.milavel.exception;

/**
 * <p>
 * Thrown when thread.interrupted() occurs while in an IO processing.
 * </p>
 * 
 */
public class IoInterruptedException extends HotPotato {
    /**
     * Creates a new <code>IoInterruptedException</code> instance.
     * 
     */
    public IoInterruptedException() {
    }
    
    /**
     * Creates a new <code>IoInterruptedException</code> instance.
     * 
     * @param cause
     *            the cause for the hot potato.
     */
    public IoInterruptedException(final Throwable cause) {
        // Uses the cause's message. A null cause throws a NullPointerException in HotPotato.
        super(cause);
    }
}
