package com.milavel.exception;

/**
 * A RetryException is thrown when the operation should be tried again.
 * 
 * 
 */
public class RetryException extends HotPotato {
    public RetryException(Exception cause) {
        // The message comes from the cause. A null cause throws a NullPointerException.
        super(cause);
    }

}
