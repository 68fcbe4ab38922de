/*
 * Exception type adding nothing of its own: each constructor passes its arguments unchanged to the
 * matching HotPotato constructor, including the two-Throwable form.
 */
package com.milavel.exception;

public class ServiceFailureException extends HotPotato {
    public ServiceFailureException() {}
    
    public ServiceFailureException(String s) {
        super(s);
    }
    
    public ServiceFailureException(Throwable throwable) {
        super(throwable);
    }
    
    public ServiceFailureException(String s, Throwable throwable) {
        super(s, throwable);
    }
    
    public ServiceFailureException(Throwable throwable, Throwable cause) {
        super(throwable, cause);
    }
}
