/*
 * Exception whose message holds the wrapped exception's whole printed stack trace as text rather
 * than as a cause; getMessage and toString both return that text, optionally prefixed by a caller
 * message and a "\n\r" separator.
 */
package com.milavel.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ServiceException extends Exception {
    String message;
    
    public ServiceException(String message) { this.message = message; }
    
    public ServiceException(Exception exception) {
        StringWriter traceWriter = new StringWriter();
        exception.printStackTrace(new PrintWriter(traceWriter));
            
        this.message = traceWriter.toString();
    }
    
    public ServiceException(String message, Exception exception) {
        this(exception);
        this.message = message +"\n\r"+ this.message;
    }
    
    public String getMessage() { return message; }
    
    public String toString() { return message; }
}
