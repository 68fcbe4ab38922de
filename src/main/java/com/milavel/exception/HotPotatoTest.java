/*
 * Tests HotPotato's trace printing, its message choice, its output routes and commonSuffixLines.
 * The embedded trace must print first, and lines it shares with the outer trace must not repeat.
 * The writer, stream and string routes must produce the same text. The commonSuffixLines cases
 * show that a matching tail counts only up to the last line break inside it, unless the whole of
 * the shorter string matches.
 */
package com.milavel.exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

import junit.framework.TestCase;

public class HotPotatoTest extends TestCase {

    /**
     * Creates a new <code>HotPotatoTest</code> instance.
     * 
     * @param name
     *            a <code>String</code> value
     */
    public HotPotatoTest(String name) {
        super(name);
    }

    /**
     * PlayHotPotato.start throws HotPotato("hi") wrapping RuntimeException("hello world"). The
     * catch is the only place stackTrace gets assigned.
     */
    public void testStackTrace() {
        String stackTrace = null;
        try {
            PlayHotPotato.start();
        } catch (Throwable e) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintWriter writer = new PrintWriter(out, true);
            e.printStackTrace(writer);
            stackTrace = new String(out.toByteArray());
        }

        int indexOfRuntimeException = stackTrace
                .indexOf("java.lang.RuntimeException: hello world");
        int indexOfHotPotato = stackTrace
                .indexOf("com.milavel.exception.HotPotato: hi");

        assertTrue("could not find runtime exception message\n"
                + stackTrace,
                indexOfRuntimeException > -1);
        assertTrue("could not find hotpotato exception message\n"
                + stackTrace, indexOfHotPotato > -1);
        // The embedded RuntimeException trace is printed before the HotPotato's own trace, so its
        // header must come at the smaller index.
        assertTrue("runtime exception should be first\n" + stackTrace,
                indexOfHotPotato > indexOfRuntimeException);

        // Both traces pass through this test method. It should appear once because the shared tail
        // of the embedded trace is trimmed. Searching from index + 1 moves past each match.
        int count = 0;
        int index = stackTrace
                .indexOf("com.milavel.exception.HotPotatoTest.testStackTrace");
        while (index > -1) {
            count++;
            index = stackTrace
                    .indexOf("com.milavel.exception.HotPotatoTest.testStackTrace",
                            index + 1);
        }
        assertTrue(
                "com.milavel.exception.HotPotatoTest.testStackTrace should only appear once\n"
                        + stackTrace, count == 1);

    }

    /**
     * Both potatoes are built on the same line with the same message, so their traces match
     * exactly. commonSuffixLines returns the full length, the embedded part becomes empty and is
     * skipped, and one header remains, at index 0.
     */
    public void testDuplicateEmbedded() {
        HotPotato hp = new HotPotato(new HotPotato("hello"));
        String stackTrace = hp.printStackTraceToString();
        String expected = "com.milavel.exception.HotPotato: hello";
        assertEquals(0, stackTrace.indexOf(expected));
        assertEquals(-1, stackTrace.indexOf(expected, 1));
    }

    /**
     * The same as testDuplicateEmbedded, but the message is given explicitly through the (String,
     * Throwable) constructor.
     */
    public void testTwiceBaked() {
        HotPotato hp = new HotPotato("hello", new HotPotato("hello"));
        String stackTrace = hp.printStackTraceToString();
        String expected = "com.milavel.exception.HotPotato: hello";
        assertEquals(0, stackTrace.indexOf(expected));
        assertEquals(-1, stackTrace.indexOf(expected, 1));
    }

    public void testHotPotato() {
        HotPotato hp = new HotPotato("hello", new HotPotato("hello"));
        String stackTrace = hp.printStackTraceToString();
        String expected = "com.milavel.exception.HotPotato: hello";
        assertEquals(0, stackTrace.indexOf(expected));
        assertEquals(-1, stackTrace.indexOf(expected, 1));
    }

    public void testStackTraceUsingAStreamAWriterAndAGet() {
        HotPotato hp = new HotPotato(new HotPotato());
        // To a writer, with the flush
        ByteArrayOutputStream outOne = new ByteArrayOutputStream();
        PrintWriter writerOne = new PrintWriter(outOne, true);
        hp.printStackTrace(writerOne);
        String traceOne = new String(outOne.toByteArray());
        // to a stream, with the flush
        ByteArrayOutputStream outTwo = new ByteArrayOutputStream();
        // This PrintStream is not auto-flushing. printStackTrace wraps it in a PrintWriter and
        // flushes at the end, so outTwo already holds the whole text.
        hp.printStackTrace(new PrintStream(outTwo));
        String traceTwo = new String(outTwo.toByteArray());
        // compare
        assertEquals(hp.printStackTraceToString(), traceOne);
        assertEquals(hp.printStackTraceToString(), traceTwo);
    }

    public void testNoPotato() {
        HotPotato potato = new HotPotato();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(out, true);
        potato.printStackTrace(writer);
        String stackTrace = new String(out.toByteArray());
        assertTrue(stackTrace.length() > 0);
    }

    public void testExtendsIOException() {
        HotPotato e = new HotPotato();
        assertTrue(e instanceof IOException);
    }

    public void testCommonSuffixByLine() {
        HotPotato potato = new HotPotato();
        // The two strings match backwards for nine characters, up to "bcd", then a differs from b.
        // The last line break counted was at character six, so the result is 6 and the partial
        // line "bcd" is dropped.
        int common = potato.commonSuffixLines("abcd\r\nefgh", "bbcd\r\nefgh");
        assertEquals(6, common);

        common = potato.commonSuffixLines("bbcd\r\nefgh", "abcd\r\nefgh");
        assertEquals(6, common);

        common = potato.commonSuffixLines("abcd\r\nefgh", "abcd\r\nefgh");
        assertEquals(10, common);

        // All four characters of the shorter string match, and the next character of the longer
        // string is a line break. So the whole count of 4 stands.
        common = potato.commonSuffixLines("efgh", "abcd\r\nefgh");
        assertEquals(4, common);

        common = potato.commonSuffixLines("abcd\r\nefgh", "efgh");
        assertEquals(4, common);

        common = potato.commonSuffixLines("abcd", "abcd");
        assertEquals(4, common);

        // A partial match of "bcd" with no line break inside it gives 0.
        common = potato.commonSuffixLines("abcd", "bbcd");
        assertEquals(0, common);

        common = potato.commonSuffixLines("a\r\nb\r\nc\r\nd\r\n",
                "b\r\nb\r\nc\r\nd\r\n");
        assertEquals(11, common);

        common = potato.commonSuffixLines("a\r\nb\r\nc\r\nd\r\n", "d\r\n");
        assertEquals(3, common);

        // The tail \n, \r and d matches, then b differs, so only the 2 line-break characters count
        // and the partial line with d is dropped.
        common = potato.commonSuffixLines("a\r\nb\r\nc\r\nd\r\n", "bd\r\n");
        assertEquals(2, common);

        // All of "xyz\r\n" matches, but the next characters, w and x, are not line breaks. So only
        // the trailing \r\n, 2 characters, counts.
        common = potato.commonSuffixLines("abc\r\n\tdefghijklmnopqrstuvwxyz\r\n",
                "xyz\r\n");
        assertEquals(2, common);

        // An empty string on either side gives a zero minimum length, so the loop never runs and
        // the result is 0.
        common = potato.commonSuffixLines("abc\r\n\tdefghijklmnopqrstuvwxyz\r\n",
                "");
        assertEquals(0, common);

        common = potato.commonSuffixLines("",
                "abc\r\n\tdefghijklmnopqrstuvwxyz\r\n");
        assertEquals(0, common);
    }

    public void testUsingCommonSuffix() {
        HotPotato potato = new HotPotato();
        String one = "abc\r\n\tdefghijklmnopqrstuvwxyz\r\n";
        String two = "xyz\r\n";
        int common = potato.commonSuffixLines(one, two);
        String expected = "abc\r\n\tdefghijklmnopqrstuvwxyz";
        // Removing the 2 counted characters leaves the long line whole. Only its line break is
        // dropped.
        assertEquals(expected, one.substring(0, one.length() - common));
    }

    public void testSubstring() {
        String test = "abcd";
        // When commonSuffixLines returns 0, printStackTrace calls substring(0, length). This
        // confirms that such a call keeps the whole string.
        String substring = test.substring(0, test.length());
        assertEquals(test.length(), substring.length());
    }

    public void testOffByOneErrorSmallVersion() {
        String one = "com.milavel.exception.HotPotato\r\n\t";
        String two = "com.milavel.exception.HotPotato: hello\r\n\t";
        HotPotato hp = new HotPotato();
        // The strings match for \t, \n and \r, then for one more o, then t differs from l. The
        // count drops back to 3, so removing it leaves "...HotPotato: hello" intact.
        int common = hp.commonSuffixLines(one, two);
        String expected = "com.milavel.exception.HotPotato: hello";
        assertEquals(expected, two.substring(0, two.length() - common));
    }

    public void testUsesEmbeddedMessage() {
        // The cause-only constructor takes the embedded exception's message.
        HotPotato e = new HotPotato(new HotPotato("Hello"));
        assertTrue(e.getMessage().equals("Hello"));
    }

    public void testUsesOwnMessage() {
        HotPotato e = new HotPotato("hi", new HotPotato("Hello"));
        assertTrue(e.getMessage().equals("hi"));
    }

    public void testOnePotatoTwoPotato() {
        Exception twoPotato = new RuntimeException("hello");
        IOException onePotato = new IOException("hi");
        // The first throwable supplies the outer trace and the second the embedded trace, so both
        // headers appear in the output.
        HotPotato e = new HotPotato(onePotato, twoPotato);
        String stack = e.printStackTraceToString();
        assertTrue(stack.indexOf("RuntimeException: hello") > -1);
        assertTrue(stack.indexOf("IOException: hi") > -1);
    }
}
