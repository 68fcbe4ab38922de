package com.milavel.exception;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * <p>
 * A subclass of SAXException which is a little more chatty about its exeption.
 * This should be used when a more serious and extensive exception should be
 * thrown.
 * </p>
 */
public class SAXException extends org.xml.sax.SAXException {

    /**
     * Creates a new <code>SAXException</code> instance.
     * 
     * @param e
     *            an <code>Exception</code> value
     */
    public SAXException(Exception e) {
        // getException() returns the wrapped exception, which is printed before this exception's
        // own trace. The message is the wrapped exception's message, not its toString().
        super(e.getMessage(), e);
    }

    /**
     * Creates a new <code>SAXException</code> instance.
     * 
     * @param message
     *            a <code>String</code> usually with fully qualified names so
     *            someone reading the error output knows where it came from.
     * @param e
     *            an <code>Exception</code> value
     */
    public SAXException(String message, Exception e) {
        super(message, e);
    }

    /**
     * Creates a new <code>SAXException</code> instance.
     * 
     * @param message
     *            a <code>String</code> usually with fully qualified names so
     *            someone reading the error output knows where it came from.
     */
    public SAXException(String message) {
        super(message);
    }

    /**
     * Get the stack trace for all methods and internals of this exception.
     * 
     * @return the complete stack trace as a String.
     */
    public String printStackTraceToString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(out, true);
        printStackTrace(writer);
        return new String(out.toByteArray());
    }

    /**
     * Convert this exception to its String representation: the class name
     * followed by the message.
     * 
     * @return a String representation of this exception.
     */
    public String toString() {
        // The header is always this class name and getMessage(), even when an exception is
        // wrapped.
        return getClass().getName() + ": " + getMessage();
    }

    /**
     * The wrapped exception is not reported as the cause: printStackTrace prints it once itself,
     * and Throwable's own printing would repeat it as "Caused by".
     */
    public Throwable getCause() {
        return null;
    }

    /**
     * Prints the stack trace for this object.
     */
    public void printStackTrace() {
        // Goes to System.out, not System.err.
        printStackTrace(System.out);
    }

    /**
     * Prints the stack trace for this object.
     * 
     * @param s
     *            <code>PrintStream</code> to use for output.
     */
    public void printStackTrace(PrintStream s) {
        // The final flush in printStackTrace(PrintWriter) pushes the text through to the stream.
        printStackTrace(new PrintWriter(s));
    }

    /**
     * Prints the stack trace for this object.
     * 
     * @param s
     *            <code>PrintWriter</code> to use for output.
     */
    public void printStackTrace(PrintWriter s) {
        // Trimmed so both traces end on a frame line and their shared suffix lines up.
        String myStackTrace = getMyStackTrace().trim();
        if (null != getException()) {
            String potatoStackTrace = getStackTrace(getException()).trim();
            // Shared trailing lines are removed from the wrapped trace, so common frames print
            // once.
            int common = commonSuffixLines(myStackTrace, potatoStackTrace);
            int length = potatoStackTrace.length();
            String uniqueStack = potatoStackTrace.substring(0, length - common)
                    .trim();
            // Skipped when the wrapped trace is entirely shared.
            if (0 != uniqueStack.length()) {
                s.println(uniqueStack);
            }
        }
        if (0 != myStackTrace.length()) {
            s.println(myStackTrace);
        }
        s.flush();
    }

    /**
     * Returns the number of suffixed lines which are common to both Strings.
     * 
     * <pre>
     * If the lines end in '&lt;cr&gt;&lt;lf&gt;' but the characters match then the last full identical line correctly returned.
     * If the lines do not end in '&lt;cr&gt;&lt;lf&gt;&lt;cr&gt;&lt;lf&gt;' but the characters match then the last full identical line has the trimmed amount correctly returned.
     * If the character match and there are no newline characters, we'll then just return the amount of common.
     * </pre>
     * 
     * @param one
     *            one string.
     * @param two
     *            another string.
     * @return count of similar suffix characters.
     */
    protected int commonSuffixLines(String one, String two) {
        // Mirrors HotPotato.commonSuffixLines, which HotPotatoTest covers; a change to one does
        // not reach the other. Counts matching trailing characters, cut back to the last matched
        // CR or LF unless the strings are equal in full. For example,
        // "abc\r\n\tdefghijklmnopqrstuvwxyz\r\n" against "xyz\r\n" gives 2, since "xyz" is only
        // the tail of a line.
        int lengthOne = one.length();
        int lengthTwo = two.length();
        int indexOne = lengthOne - 1;
        int indexTwo = lengthTwo - 1;
        int count = 0;
        int countByLine = 0;
        int characterCount = Math.min(lengthOne, lengthTwo);
        if (characterCount > 0) {
            char charOne = one.charAt(indexOne);
            char charTwo = two.charAt(indexTwo);

            while (count < characterCount && charOne == charTwo) {
                count++;
                if (charOne == '\r' || charOne == '\n') {
                    countByLine = count;
                }
                indexOne--;
                indexTwo--;
                if (indexOne > -1) {
                    charOne = one.charAt(indexOne);
                }
                if (indexTwo > -1) {
                    charTwo = two.charAt(indexTwo);
                }
            }
            // The whole match also counts when the shorter string runs out where the longer one
            // starts a line. For example, "d\r\n" against "c\r\nd\r\n" gives 3.
            if (count == characterCount && (charOne == '\r' || charOne == '\n'
                    || charTwo == '\r' || charTwo == '\n')) {
                countByLine = count;
            }
            if (-1 != indexOne || -1 != indexTwo) {
                count = countByLine;
            }
        }
        return count;
    }

    /**
     * Gets the stack trace for 'my' personal stack trace (not the embedded
     * trace).
     * 
     * @return <code>String</code> containing 'my' stack trace.
     */
    private String getMyStackTrace() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(out, true);
        // This is Throwable's printing, not the override, so it does not recurse.
        super.printStackTrace(writer);
        return new String(out.toByteArray());
    }

    /**
     * Get the stack trace for the given throwable as a String. This has to be
     * done since we override the default printStackTrace methods.
     * 
     * @param e
     *            <code>Throwable</code> to be printed.
     * @return <code>String</code> containing the stack trace.
     */
    private String getStackTrace(Throwable e) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(out, true);
        e.printStackTrace(writer);
        return new String(out.toByteArray());
    }
}
