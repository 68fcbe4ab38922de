package com.milavel.exception;

/**
 * A subclass of HotPotato for just general WEST application-specific
 * exceptions.
 * <p>Here is a basic start...just to be complete.</p>
 * 
 * 
 */
public class ApplicationException extends HotPotato {

    /**
     * Create a new ApplicationException without a detail message.
     */
    public ApplicationException() {
    }

    /**
     * Create a new ApplicationException with the specified detail message.
     * 
     * @param s
     *            the detail message.
     */
    public ApplicationException(String s) {
        super(s);
    }

    /**
     * Create a new ApplicationException with the specified cause.
     * 
     * @param ex
     *            the cause.
     */
    public ApplicationException(Throwable ex) {
        // The cause's message becomes this exception's message. A null cause throws a
        // NullPointerException in HotPotato.
        super(ex);
    }

    /**
     * Create a new ApplicationException with the specified detail message and
     * cause.
     * 
     * @param s
     *            the detail message.
     * @param ex
     *            the cause.
     */
    public ApplicationException(String s, Throwable ex) {
        super(s, ex);
    }

    /**
     * A two throwables wrapped into one exception.
     * 
     * @param onePotato
     *            the exception that should be the "current" exception, but the
     *            stack trace will put this later so others identifying the last
     *            executing element won't look here.
     * @param twoPotato
     *            the embedded exception whose trace is printed first.
     */
    public ApplicationException(Throwable onePotato, Throwable twoPotato) {
        // onePotato's trace is printed as this exception's own and supplies the message.
        // twoPotato's trace is printed before it, minus the lines the two share.
        super(onePotato, twoPotato);
    }
}
