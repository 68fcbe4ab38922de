/*
 * Drives BasicXmlInputStream over small XML documents to check two things. First, the bytes it
 * hands back, with every zero and negative result dropped, rebuild the input exactly. Second, its
 * negative event codes arrive at the right points between those bytes. Echo tests drain through
 * the private toString helper, and event tests loop until a chosen code appears and then check
 * what was echoed so far. Other tests wrap the source in ByteByByteInputStream,
 * DawdlingInputStream or ExceptionPump to vary how the underlying reads behave. Tests built with
 * ASSERT_COMPLETE_XML expect IncompleteXmlException on truncated or empty input.
 */
package com.milavel.utilities.xml;

import com.milavel.aqueduct.testhelper.ExceptionPump;
import com.milavel.utilities.ClassPathHelper;
import com.milavel.utilities.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import junit.framework.TestCase;

/**
 * Besides byte counts, read() of BasicXmlInputStream reports events as
 * negative values: -1 end of stream, -2 end of element, -3 end of tag,
 * -4 begin of element.
 */
public class BasicXmlInputStreamTest extends TestCase {

	/**
	 * JUnit 3 constructor that hands the test method name to TestCase, which uses it to pick the
	 * method to run.
	 */
	public BasicXmlInputStreamTest(String name) {

		super(name);
	}

	public void testReadAfterEndOfStream() throws Exception {
		// toString has already read to the end and closed the stream, so the read() below checks
		// that a further read still reports -1 rather than throwing or returning an event code.
		String input = "<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()));
		String actual = toString(response);
		assertTrue(-1 == response.read());
		response.close();

		assertEquals(input, actual);
	}
	
	public void testReadAfterIncompleteXmlException() throws Exception {
		// The closing </one> is missing, so with ASSERT_COMPLETE_XML the drain fails at end of
		// input instead of returning -1.
		String input = "<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()), BasicXmlInputStream.DEFAULT_BUFFER_SIZE, BasicXmlInputStream.ASSERT_COMPLETE_XML);
		String actual = null;
		try {
			actual = toString(response);
			fail("expected IncompleteXmlException");
		}
		catch (IncompleteXmlException e) {
		}
		// Checks that the failure repeats on a later read rather than turning into a plain -1.
		// toString closes only when it reaches -1, so the stream is still open here and is closed
		// below.
		try {
			response.read();
			fail("expected IncompleteXmlException");
		}
		catch (IncompleteXmlException e) {
		}
		response.close();
	}
	
	public void testByteByByte() throws Exception {
		// Sizes 1 to 4 cap how many bytes each underlying read delivers, so tags, attributes and
		// comments in 48A.xml get split across reads at different points.
		for (int size = 1; size < 5; size++) {
			InputStream inputStream = ClassPathHelper.openStream("48A.xml");
			BasicXmlInputStream xis = new BasicXmlInputStream(new ByteByByteInputStream(inputStream, size));
			byte[] buffer = new byte[32768];
			int bytesRead = 0;
			File actual = File.createTempFile("test", ".xml");
			OutputStream out = new FileOutputStream(actual);
			try {
				// Stops only at -1, and only positive counts are written, so zero-length results
				// and the negative event codes leave no trace in the echoed file.
				while ((bytesRead = xis.read(buffer)) != -1) {
					if (bytesRead > 0) {
						out.write(buffer, 0, bytesRead);
					}
				}
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			out.close();
			boolean equal = FileHelper.compare(ClassPathHelper.getFile("48A.xml"), actual);
			assertTrue(equal);
			xis.close();
		}
	}

	public void testEchoInputWithDifferentInternalReadBufferSizes()
		throws Exception {

		// The same 83-character document is replayed with every internal buffer size.
		String input =
			"<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
		// Sizes run from 5, smaller than most tags here, up to input.length() + 1, one past the
		// whole document. This covers buffers that split a tag, buffers that hold it exactly, and
		// buffers that hold everything at once.
		for (int bufferSize = 5; bufferSize < input.length() + 2; bufferSize++) {
			// The third argument sits where other tests pass ASSERT_COMPLETE_XML; false here
			// leaves the complete-document check off.
			InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()), bufferSize, false);
			String actual = toString(response);
			response.close();

			assertEquals(input, actual);
		}
	}

	/**
	 * The first -3 comes right after the bytes of the opening tag, so the loop stops with
	 * "<hello>" echoed and nothing of "<world>" yet.
	 */
	public void testEndOfTag() throws Exception {
		String input = "<hello><world></world></hello>";
		BasicXmlInputStream xmlInput =
			new BasicXmlInputStream(new ByteArrayInputStream(input.toString().getBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[input.length()];

		int bytesRead = 0;
		do {
			bytesRead = xmlInput.read(buffer);
			if (bytesRead > 0) {
				out.write(buffer, 0, bytesRead);
			}
		} while (-3 != bytesRead && -1 != bytesRead);
		xmlInput.close();
		out.flush();

		assertEquals(-3, bytesRead);
		assertEquals("<hello>", out.toString());
	}
	
	/**
	 * For a self-closing element, -3 comes only after the whole "<hello/>" has been delivered.
	 */
	public void testEndOfTagEmptyElement() throws Exception {
		String input = "<hello/>";
		BasicXmlInputStream xmlInput =
			new BasicXmlInputStream(new ByteArrayInputStream(input.toString().getBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[input.length()];

		int bytesRead = 0;
		do {
			bytesRead = xmlInput.read(buffer);
			if (bytesRead > 0) {
				out.write(buffer, 0, bytesRead);
			}
		} while (-3 != bytesRead && -1 != bytesRead);
		xmlInput.close();
		out.flush();

		assertEquals(-3, bytesRead);
		assertEquals("<hello/>", out.toString());
	}

	/**
	 * The -3 after "<hello>" does not end this loop. The -2 for the element arrives after "world"
	 * but before any byte of "</hello>", so only "<hello>world" is echoed.
	 */
	public void testEndOfElement() throws Exception {
		String input = "<hello>world</hello>";
		BasicXmlInputStream xmlInput =
			new BasicXmlInputStream(new ByteArrayInputStream(input.toString().getBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[input.length()];

		int bytesRead = 0;
		do {
			bytesRead = xmlInput.read(buffer);
			if (bytesRead > 0) {
				out.write(buffer, 0, bytesRead);
			}
		} while (-2 != bytesRead && -1 != bytesRead);
		xmlInput.close();
		out.flush();

		assertEquals(-2, bytesRead);
		assertEquals("<hello>world", out.toString());
	}

	/**
	 * Fixes the exact call sequence for "<hello/>". The first read yields 0 bytes, then -4 comes
	 * before the tag, then the tag bytes, then -3, -2 and a second -3. A self-closing tag
	 * therefore reports end of tag on both sides of its end of element.
	 */
	public void testEndOfEmptyElement() throws Exception {
		String input = "<hello/>";
		BasicXmlInputStream xmlInput =
			new BasicXmlInputStream(new ByteArrayInputStream(input.toString().getBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[input.length()];

		int bytesRead = 0;
		bytesRead = xmlInput.read(buffer);
		assertEquals(0, bytesRead);
		bytesRead = xmlInput.read(buffer);
		assertEquals(-4, bytesRead);
		bytesRead = xmlInput.read(buffer);
		assertTrue(bytesRead > 0);
		bytesRead = xmlInput.read(buffer);
		assertEquals(-3, bytesRead);
		bytesRead = xmlInput.read(buffer);
		assertEquals(-2, bytesRead);
		bytesRead = xmlInput.read(buffer);
		assertEquals(-3, bytesRead);
	}

	/**
	 * -4 for the first element comes before its "<" is delivered, so nothing has been echoed when
	 * the loop stops.
	 */
	public void testBeginOfElement() throws Exception {
		String input = "<hello one=\"1\">world</hello>";
		BasicXmlInputStream xmlInput =
			new BasicXmlInputStream(new ByteArrayInputStream(input.toString().getBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[input.length()];

		int bytesRead = 0;
		do {
			bytesRead = xmlInput.read(buffer);
			if (bytesRead > 0) {
				out.write(buffer, 0, bytesRead);
			}
		} while (-4 != bytesRead && -1 != bytesRead);
		xmlInput.close();
		out.flush();

		assertEquals(-4, bytesRead);
		assertEquals("", out.toString());
	}

	/**
	 * The second -4, for <world/>, arrives after the text "big" and before the bytes of
	 * "<world/>". The loop stops on that event, so bytesRead is still -4 when checked below.
	 */
	public void testSecondBeginOfElement() throws Exception {
		String input = "<hello>big<world/></hello>";
		BasicXmlInputStream xmlInput =
			new BasicXmlInputStream(new ByteArrayInputStream(input.toString().getBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[input.length()];

		int bytesRead = 0;
		// Counts begin-of-element events; the loop exits when the count reaches 2.
		int beginElementCount = 0;
		do {
			bytesRead = xmlInput.read(buffer);
			if (bytesRead > 0) {
				out.write(buffer, 0, bytesRead);
			} else if (bytesRead == -4) {
				beginElementCount++;
			}
		} while (2 != beginElementCount && -1 != bytesRead);
		xmlInput.close();
		out.flush();

		assertEquals(-4, bytesRead);
		assertEquals("<hello>big", out.toString());
	}

	public void testIncompleteXml() throws Exception {
		// The root element is opened but never closed, which ASSERT_COMPLETE_XML reports once the
		// source runs dry.
		String input = "<one><two><three></three></two>";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()), BasicXmlInputStream.DEFAULT_BUFFER_SIZE, BasicXmlInputStream.ASSERT_COMPLETE_XML);

		try {
			toString(response);
			fail("expected exception");
		} catch (IncompleteXmlException e) {
			assertTrue(true);
		}
	}

	/**
	 * Only len = 5 of the 10 buffer bytes may be filled. Reads that return 0 or an event code are
	 * retried until a positive count arrives, and then exactly "<one>" must occupy the first five
	 * bytes, with the rest left as zeros.
	 */
	public void testReadLessThanBufferLength() throws Exception {
		String input =
			"<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()));
		byte[] buffer = new byte[10];

		int bytesRead = 0;
		while (bytesRead < 1) {
			bytesRead = response.read(buffer, 0, 5);
		}

		assertEquals("<one>\0\0\0\0\0", new String(buffer));
	}

	/**
	 * Same as the test above, but the five bytes must land at offset 5, leaving the first half of
	 * the buffer untouched.
	 */
	public void testUsingOffset() throws Exception {
		String input =
			"<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()));
		byte[] buffer = new byte[10];
		int bytesRead = 0;
		while (bytesRead < 1) {
			bytesRead = response.read(buffer, 5, 5);
		}

		assertEquals("\0\0\0\0\0<one>", new String(buffer));
	}

	/**
	 * With a 15-byte buffer, bytes on both sides of the [5, 10) window must stay zero, so no write
	 * runs past off + len.
	 */
	public void testFillMiddleOfBuffer() throws Exception {
		String input =
			"<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()));
		byte[] buffer = new byte[15];
		int bytesRead = 0;
		while (bytesRead < 1) {
			bytesRead = response.read(buffer, 5, 5);
		}

		assertEquals("\0\0\0\0\0<one>\0\0\0\0\0", new String(buffer));
	}

	/**
	 * Mixes an XML declaration, a DOCTYPE with an internal subset, a comment, and attribute values
	 * holding "/" such as "24/30". All of it must pass through unchanged.
	 */
	public void testCombinedMarkup() throws Exception {
		String input =
			"<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>"
				+ "<!DOCTYPE titlepage SYSTEM \"http://www.foo.bar/dtds/typo.dtd\""
				+ "[ <!ENTITY % active.links \"INCLUDE\">]>"
				+ "<titlepage id=\"BG12273624\">"
				+ "   <white-space type=\"vertical\" amount=\"36\"/>"
				+ "   <title font=\"Baskerville\" size=\"24/30\""
				+ "   alignment=\"centered\">"
				+ "Hello, world!"
				+ "</title>"
				+ "   <white-space type=\"vertical\" amount=\"12\"/>"
				+ "   <!-- In some copies the following decoration is"
				+ "hand-colored, presumably by the author -->"
				+ "   <image location=\"http://www.foo.bar/fleuron.eps\""
				+ "   type=\"URL\" alignment=\"centered\"/>"
				+ "   <white-space type=\"vertical\" amount=\"24\"/>"
				+ "   <author font=\"Baskerville\" size=\"18/22\""
				+ "   style=\"italic\">"
				+ "Vitam capias"
				+ "</author>"
				+ "   <white-space type=\"vertical\" class=\"filler\"/>"
				+ "</titlepage>";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()));
		String actual = toString(response);
		assertEquals(input, actual);
	}

	/**
	 * A processing instruction in upper case with spaces around "=" must be echoed byte for byte.
	 */
	public void testProcessInstruction() throws Exception {
		String input =
			"<?XML ENCODING = \"char-set\" VERSION = \"n.n\"?><one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()));
		String actual = toString(response);
		assertEquals(input, actual);
	}

	/**
	 * A comment holding "<four>" sits inside <three>; the echo must be unchanged.
	 */
	public void testComment() throws Exception {
		String input =
			"<one><two><three blah=\"blah\">this <!--<four>--></three>this too</two>and this one</one>";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()));
		String actual = toString(response);
		assertEquals(input, actual);
	}

	/**
	 * The "<four/>" inside the comment raises no -4. The first -4 comes only after the whole
	 * comment has been echoed, before "<hello".
	 */
	public void testIgnoreBeginOfElementInComment() throws Exception {
		String input = "<!--<four/>--><hello one=\"1\">world</hello>";
		BasicXmlInputStream xmlInput =
			new BasicXmlInputStream(new ByteArrayInputStream(input.toString().getBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[input.length()];

		int bytesRead = 0;
		do {
			bytesRead = xmlInput.read(buffer);
			if (bytesRead > 0) {
				out.write(buffer, 0, bytesRead);
			}
		} while (-4 != bytesRead && -1 != bytesRead);
		xmlInput.close();
		out.flush();

		assertEquals(-4, bytesRead);
		assertEquals("<!--<four/>-->", out.toString());
	}

	/**
	 * CDATA content that looks like a tag must be echoed unchanged.
	 */
	public void testCdataSection() throws Exception {
		String input =
			"<one><two><three blah=\"blah\">this <![CDATA[<four>]]></three>this too</two>and this one</one>";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()));
		String actual = toString(response);
		assertEquals(input, actual);
	}

	/**
	 * The internal subset closes with "]>"; the echo must be unchanged.
	 */
	public void testDocType() throws Exception {
		String input =
			"<!DOCTYPE titlepage SYSTEM \"http://www.foo.bar/dtds/typo.dtd\" [<!ENTITY % active.links"
				+ " \"INCLUDE\">]><one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()));
		String actual = toString(response);
		assertEquals(input, actual);
	}

	/**
	 * Whitespace between self-closing children must be preserved exactly.
	 */
	public void testEmptyElements() throws Exception {
		String input =
			"<numbers>   <one/>   <two/>   <three/></numbers>";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()));
		String actual = toString(response);
		assertEquals(input, actual);
	}

	public void testCompleteXml() throws Exception {
		String input =
			"<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()));
		String actual = toString(response);
		assertEquals(input, actual);
	}

	/**
	 * read() also returns event codes as negative ints, and the > 0 filter drops them. The input
	 * has no NUL byte, so nothing real is lost by that filter.
	 */
	public void testCompleteXmlByteByByte() throws Exception {
		String input =
			"<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()));
		StringBuffer actual = new StringBuffer();
		int byteRead = 0;
		while (-1 != byteRead) {
			byteRead = response.read();
			if (byteRead > 0) {
				actual.append((char) byteRead);
			}
		}
		assertEquals(input, actual.toString());
	}

	/**
	 * An empty source counts as incomplete under ASSERT_COMPLETE_XML: the drain must throw rather
	 * than return -1 at once.
	 */
	public void testNoXml() throws Exception {

		String input = "";

		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()), BasicXmlInputStream.DEFAULT_BUFFER_SIZE, BasicXmlInputStream.ASSERT_COMPLETE_XML);

		try {
			toString(response);
			fail("expected exception");
		} catch (IncompleteXmlException e) {
			assertTrue(true);
		}
	}

	/**
	 * The exception raised through ExceptionPump must reach the caller with its message intact.
	 * fail() throws a JUnit assertion error, which is an Error, so the catch (Exception) below
	 * does not hide a missing exception.
	 */
	public void testException() throws Exception {
		try {
			String input = "exception thrown on purpose";
			BasicXmlInputStream xmlInput =
				new BasicXmlInputStream(
					new ExceptionPump(new ByteArrayInputStream(input.toString().getBytes())));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[input.length()];

			int bytesRead = 0;
			do {
				bytesRead = xmlInput.read(buffer);
				if (bytesRead > 0) {
					out.write(buffer, 0, bytesRead);
				}
			} while (-2 != bytesRead && -1 != bytesRead);
			xmlInput.close();
			out.flush();

			fail("expected exception");
		} catch (Exception e) {
			assertEquals("exception thrown on purpose", e.getMessage());
		}
	}

	/**
	 * Every byte of the truncated input must be handed out before IncompleteXmlException is
	 * raised. The catch block therefore checks that the full 31 characters were echoed.
	 */
	public void testFlushByteByByte() throws Exception {
		String input = "<xml>abcdefghijklmnopqrstuvwxyz";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()), BasicXmlInputStream.DEFAULT_BUFFER_SIZE, BasicXmlInputStream.ASSERT_COMPLETE_XML);
		StringBuffer actual = new StringBuffer();
		int byteRead = 0;
		try {
			while (-1 != byteRead) {
				byteRead = response.read();
				if (byteRead > 0) {
					actual.append((char) byteRead);
				}
			}
			fail("expected exception");
		} catch (IncompleteXmlException e) {
			assertEquals(input, actual.toString());
			assertTrue(true);
		}
	}

	/**
	 * Same as the test above, but with 10-byte reads, so the last chunk is partial when the
	 * incompleteness is detected.
	 */
	public void testFlushWithByteBuffer() throws Exception {
		String input = "<xml>abcdefghijklmnopqrstuvwxyz";
		InputStream response = new BasicXmlInputStream(new ByteArrayInputStream(input.getBytes()), BasicXmlInputStream.DEFAULT_BUFFER_SIZE, BasicXmlInputStream.ASSERT_COMPLETE_XML);
		StringBuffer actual = new StringBuffer();
		int bytesRead = 0;
		byte[] buffer = new byte[10];
		try {
			while (-1 != bytesRead) {
				bytesRead = response.read(buffer);
				if (bytesRead > 0) {
					actual.append(new String(buffer, 0, bytesRead));
				}
			}
			fail("expected exception");
		} catch (IncompleteXmlException e) {
			assertEquals(input, actual.toString());
			assertTrue(true);
		}
	}

	/**
	 * Drains to -1 while ignoring every event code; the echo must match the input whatever read
	 * pattern DawdlingInputStream produces.
	 */
	public void testWithDawdlingInputStream() throws Exception {
		String input = "<hello><world>this <bold>is</bold> a test</world></hello>";
		BasicXmlInputStream xmlInput =
			new BasicXmlInputStream(
				new DawdlingInputStream(new ByteArrayInputStream(input.toString().getBytes())));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[input.length()];

		int bytesRead = 0;
		do {
			bytesRead = xmlInput.read(buffer);
			if (bytesRead > 0) {
				out.write(buffer, 0, bytesRead);
			}
		} while (-1 != bytesRead);
		xmlInput.close();
		out.flush();

		assertEquals(-1, bytesRead);
		String expected = "<hello><world>this <bold>is</bold> a test</world></hello>";
		String actual = out.toString();
		assertEquals(expected, actual);
	}

	/**
	 * For "<hello><world/></hello>" the expected counts are 2 begins and 2 element ends. End of
	 * tag totals 4: 1 for <hello>, 2 for <world/> (which reports -3 on both sides of its -2, as
	 * testEndOfEmptyElement shows) and 1 for </hello>.
	 */
	public void testTagEventCounts() throws Exception {
		String input = "<hello><world/></hello>";
		BasicXmlInputStream xmlInput =
			new BasicXmlInputStream(new ByteArrayInputStream(input.toString().getBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[input.length()];

		int bytesRead = 0;
		int beginOfElementCount = 0;
		int endOfTagCount = 0;
		int endOfElementCount = 0;
		do {
			bytesRead = xmlInput.read(buffer);
			if (bytesRead > 0) {
				out.write(buffer, 0, bytesRead);
			} else if (-4 == bytesRead) {
				beginOfElementCount++;
			} else if (-3 == bytesRead) {
				endOfTagCount++;
			} else if (-2 == bytesRead) {
				endOfElementCount++;
			}
		} while (-1 != bytesRead);
		xmlInput.close();
		out.flush();

		assertEquals(-1, bytesRead);
		assertEquals(4, endOfTagCount);
		assertEquals(2, endOfElementCount);
		assertEquals(2, beginOfElementCount);
		String expected = "<hello><world/></hello>";
		String actual = out.toString();
		assertEquals(expected, actual);
	}

	/**
	 * Drains with full-length reads, keeps only positive counts and decodes each chunk with the
	 * platform default charset, which is enough for the ASCII inputs used here. It closes the
	 * stream only after reaching -1, so a stream that throws is left open.
	 */
	private String toString(InputStream input) throws IOException {
		StringBuffer value = new StringBuffer();

		int bytesRead = 0;
		byte[] buffer = new byte[1024];
		while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
			if (bytesRead > 0) {
				value.append(new String(buffer, 0, bytesRead));
			}
		}
		input.close();

		return value.toString();
	}

}
