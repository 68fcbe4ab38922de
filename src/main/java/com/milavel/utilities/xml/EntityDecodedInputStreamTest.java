/*
 * Checks that EntityDecodedInputStream reverses the $$ and $# escapes. Three tests expect reading
 * to fail with the "input does not appear to be entity encoded" message: a lone $ before a digit,
 * a lone $ at the very end, and a raw &amp; that was never escaped. The other tests read byte by
 * byte and compare the result with the decoded text.
 */
package com.milavel.utilities.xml;

import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

public class EntityDecodedInputStreamTest extends TestCase
{

	public EntityDecodedInputStreamTest(String name)
	{
		super(name);
	}

	public void testDecodeNonEncodedDollarSign() throws Exception
	{

		// not properly encoded

		String input = "<element>oranges cost $12.00.</element>";

		ByteArrayInputStream in = new ByteArrayInputStream(input.getBytes());
		EntityDecodedInputStream decoder = new EntityDecodedInputStream(in);

		try
		{
			StreamHelper.toString(decoder);

			// fail throws a JUnit assertion error, which is not an Exception, so the catch below
			// cannot swallow it; the test passes only if reading threw.
			fail("expected exception");

		} catch (Exception e)
		{

			assertTrue(-1 != e.getMessage().indexOf("input does not appear to be entity encoded"));
		}
	}

	/**
	 * The "$$12" part is valid and decodes to "$12", so only the trailing $ with nothing after it
	 * makes this input invalid.
	 */
	public void testDecodeNonEncodedDollarSignAtEnd() throws Exception
	{

		// not properly encoded

		String input = "<element>oranges cost $$12.00.</element>$";

		ByteArrayInputStream in = new ByteArrayInputStream(input.getBytes());
		EntityDecodedInputStream decoder = new EntityDecodedInputStream(in);

		try
		{
			StreamHelper.toString(decoder);

			fail("expected exception");

		} catch (Exception e)
		{

			assertTrue(-1 != e.getMessage().indexOf("input does not appear to be entity encoded"));
		}
	}

	/**
	 * Unlike EntityEncoding.decode, the stream decoder is expected to reject a raw & as well as a
	 * stray $.
	 */
	public void testDecodeNonEncodedEntities() throws Exception
	{

		// not properly encoded

		String input = "<element>apples &amp;.</element>";

		ByteArrayInputStream in = new ByteArrayInputStream(input.getBytes());
		EntityDecodedInputStream decoder = new EntityDecodedInputStream(in);

		try
		{
			StreamHelper.toString(decoder);

			fail("expected exception");

		} catch (Exception e)
		{

			assertTrue(-1 != e.getMessage().indexOf("input does not appear to be entity encoded"));
		}
	}

	public void testDecodeAmpersandDollarSign() throws Exception
	{

		// Tokens decode left to right: "$#" gives "&" and the next "$$" gives "$", so "$#$$amp;"
		// becomes "&$amp;".
		String input =
				"<element>apples $#$$amp; oranges cost $$12.00.</element>";

		String expected =
				"<element>apples &$amp; oranges cost $12.00.</element>";

		ByteArrayInputStream in = new ByteArrayInputStream(input.getBytes());
		EntityDecodedInputStream decoder = new EntityDecodedInputStream(in);

		int byteRead = 0;
		StringBuffer buffer = new StringBuffer();

		while (-1 != (byteRead = decoder.read()))
		{
			// Zero values returned by read are dropped rather than appended, so only nonzero bytes
			// reach the comparison.
			if (0 != byteRead)
			{
				buffer.append((char)byteRead);
			}
		}

		// Prefixing both sides with the same newline leaves the comparison unchanged; it only
		// starts each string on its own line in a failure message.
		assertEquals('\n' +expected, '\n' +buffer.toString());
	}

	public void testDecodeDollarSignAmpersand() throws Exception
	{

		String input =
				"<element>apples $$$#amp; oranges cost $$12.00.</element>";

		String expected =
				"<element>apples $&amp; oranges cost $12.00.</element>";

		ByteArrayInputStream in = new ByteArrayInputStream(input.getBytes());
		EntityDecodedInputStream decoder = new EntityDecodedInputStream(in);

		int byteRead = 0;
		StringBuffer buffer = new StringBuffer();

		while (-1 != (byteRead = decoder.read()))
		{
			if (0 != byteRead)
			{
				buffer.append((char)byteRead);
			}
		}

		assertEquals('\n' +expected, '\n' +buffer.toString());
	}

	public void testDecodeEntities() throws Exception
	{

		String input =
			"<element>apples $#amp; oranges cost $$12.00.</element>";

		String expected =
			"<element>apples &amp; oranges cost $12.00.</element>";

		ByteArrayInputStream in = new ByteArrayInputStream(input.getBytes());
		EntityDecodedInputStream decoder = new EntityDecodedInputStream(in);

		int byteRead = 0;
		StringBuffer buffer = new StringBuffer();

		while (-1 != (byteRead = decoder.read()))
		{
			if (0 != byteRead)
			{
				buffer.append((char)byteRead);
			}
		}

		assertEquals('\n' +expected, '\n' +buffer.toString());
	}
}
