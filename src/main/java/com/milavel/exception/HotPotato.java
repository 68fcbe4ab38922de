package com.milavel.exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * <p>The HotPotato exception is a way to add another Throwable object to a new
 * exception without losing the original stack trace. This allows communicating a
 * new meaning, or providing a different message, and still providing the old
 * information and the true length stack.</p>
 * 
 * <p>You can print the Exception using the printStackTrace() method, the
 * printStackTrace(PrintWriter) method or the printStackTrace(PrintStream)
 * method. The embedded trace is printed first, without the lines it shares
 * with this exception's own trace.</p>
 * 
 * 
 * <p><b color="red">Be aware that this class is a work in progress. While we
 * know that what is here is tested and works, we are not yet confident that it
 * will be used consistently and universally in our code. One must still look
 * deeper the first two lines that get printed out and make sure there is no
 * embedded HotPotato.</b></p>
 * 
 */
public class HotPotato extends IOException {

    /**
     * When set, this throwable's trace is printed in place of this object's own; see
     * getMyStackTrace.
     */
    private Throwable exception = null;
    /**
     * The embedded throwable, printed before the own trace. It is never passed to the superclass,
     * so getCause() does not return it. It shows up only through the overridden printStackTrace
     * methods.
     */
    private Throwable hotPotato = null;

    /**
     * Constructs a new instance with no detail message.
     */
    public HotPotato() {
        super();
    }

    /**
     * Constructs a new instance with the specified detail message.
     * 
     * 
     * @param message
     *            a <code>String</code> value
     */
    public HotPotato(String message) {
        super(message);
    }

    /**
     * Constructs a new instance with the specified cause and the detail message
     * of the cause's <code>getMessage()</code>. This means that the new hot
     * potato will have the same getMessage() but the stack will have been
     * enhanced.
     * 
     * @param cause
     *            a potential exception that is already masquerading as a hot
     *            potato (if this causes too much confusion, just use the
     *            detailed constructor).
     */
    public HotPotato(Throwable cause) {
        // Copies the cause's message, which may be null. A null cause throws a
        // NullPointerException.
        super(cause.getMessage());
        this.hotPotato = cause;
    }

    /**
     * Constructs a new instance with the specified detail message and cause.
     * Use this to change the detail message to communicate more information to
     * the application about the problem.
     * 
     * @param message
     *            a <code>String</code> value
     * @param cause
     *            this is the causing <code>Throwable</code> instance.
     */
    public HotPotato(String message, Throwable cause) {
        super(message);
        hotPotato = cause;
    }

    /**
     * A two throwables wrapped into one exception.
     * 
     * @param onePotato
     *            the exception that should be the "current" exception, but the
     *            stack trace will put this later so others identifying the last
     *            executing element won't look here.
     * @param twoPotato
     *            and the second potato is the same theme, but an extra
     *            variation on the recipe.
     */
    public HotPotato(Throwable onePotato, Throwable twoPotato) {
        super(onePotato.getMessage());
        exception = onePotato;
        hotPotato = twoPotato;
    }

    /**
     * Get a printable version of the current exception's stack trace.
     * 
     * @param s
     *            the stream to print to.
     */
    public void getCurrentExceptionStackTrace(PrintStream s) {
        // Prints only this object's own trace through Throwable, ignoring both stored throwables.
        super.printStackTrace(s);
    }

    /**
     * Ability to print the stack trace if needed.
     * 
     * @return the full stack trace.
     */
    public String printStackTraceToString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(out, true);
        printStackTrace(writer);
        return new String(out.toByteArray());
    }

    /**
     * Prints the stack trace for this object and any 'embeded' or
     * 'e'xception's details.
     */
    public void printStackTrace() {
        // Goes to System.out, not to System.err as Throwable does.
        printStackTrace(System.out);
    }

    /**
     * Prints the stack trace for this object --- prefixed by the embedded
     * object's stack trace.
     * 
     * @param s
     *            <code>PrintStream</code> to use for output.
     */
    public void printStackTrace(PrintStream s) {
        // The final flush in printStackTrace(PrintWriter) pushes the text through to the stream.
        printStackTrace(new PrintWriter(s));
    }

    /**
     * Prints the stack trace for this object --- prefixed by the embedded
     * object's stack trace.
     * 
     * @param writer
     *            Print writer to use for output.
     */
    public void printStackTrace(PrintWriter writer) {
        // Trimming drops the trailing line separator, so both traces end on a frame line and their
        // suffixes line up.
        String myStackTrace = getMyStackTrace().trim();
        if (null != hotPotato) {
            // An embedded HotPotato uses its own override, so nested traces arrive already
            // trimmed.
            String potatoStackTrace = getStackTrace(hotPotato).trim();
            int common = commonSuffixLines(myStackTrace, potatoStackTrace);
            // Example with \n separators: own "HotPotato: hi\n\tat b\n\tat main" and embedded "X:
            // hello\n\tat a\n\tat main" share the 9 characters "\n\tat main". Only "X: hello\n\tat
            // a" is printed. common never exceeds the shorter length, so the substring stays in
            // range.
            int length = potatoStackTrace.length();
            // Get rid of the 'end' of the string. It 'probably' is a stack line
            // that's the same as the current object's trace (but I don't know
            // that for sure, it just has the same last line.)

            String uniqueStack = potatoStackTrace.substring(0, length - common)
                    .trim();
            // Nothing is printed for the embedded trace when all of it is shared, for example when
            // both exceptions were created on one line.
            if (0 != uniqueStack.length()) {
                writer.println(uniqueStack);
            }
        }
        if (0 != myStackTrace.length()) {
            writer.println(myStackTrace);
        }
        writer.flush();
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
        // Walks both strings from the end. Matching characters are counted, then cut back to the
        // last matched CR or LF, so a partial line is never counted. For example, "abcd\r\nefgh"
        // and "bbcd\r\nefgh" match 9 characters but return 6.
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
                if (indexOne > -1)
                    charOne = one.charAt(indexOne);
                if (indexTwo > -1)
                    charTwo = two.charAt(indexTwo);
            }
            // The whole match also counts when the shorter string runs out where the longer one
            // starts a line. For example, "efgh" against "abcd\r\nefgh" gives 4.
            if (count == characterCount && (charOne == '\r' || charOne == '\n'
                    || charTwo == '\r' || charTwo == '\n')) {
                countByLine = count;
            }
            // Only two equal strings use up both indexes and keep the raw count.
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
        if (null != exception) {
            exception.printStackTrace(writer);
        } else {
            // This is Throwable's printing, not the override, so it does not recurse.
            super.printStackTrace(writer);
        }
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
