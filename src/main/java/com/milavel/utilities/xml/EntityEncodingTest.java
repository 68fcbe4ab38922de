/*
 * Exercises the string codec in EntityEncoding. encode turns $ into $$ and & into $#. decode
 * reverses that and throws when a $ is followed by anything other than $ or #. Because decode
 * looks only at $ characters, a raw & passes through untouched.
 */
package com.milavel.utilities.xml;

import junit.framework.TestCase;

/**
 * EntityEncodingTest
 */
public class EntityEncodingTest extends TestCase
{

	public EntityEncodingTest(String name)
	{
		super(name);
	}

	public void testEncode() throws Exception
	{

		String input =
			"<element>apples &amp; oranges cost $12.00.</element>";

		String expected =
			"<element>apples $#amp; oranges cost $$12.00.</element>";

		String actual = EntityEncoding.encode(input);

		assertEquals("\n" +expected, "\n" +actual);
	}

	public void testDecode() throws Exception
	{

		String input =
			"<element>apples $#amp; oranges cost $$12.00.</element>";

		String expected =
			"<element>apples &amp; oranges cost $12.00.</element>";

		String actual = EntityEncoding.decode(input);

		assertEquals("\n" +expected, "\n" +actual);
	}

	/**
	 * The first $ sits at index 0, so decode appends nothing before it, writes "&" and resumes at
	 * index 2.
	 */
	public void testStartsWithEntity() throws Exception
	{

		String input =
			"$#beginquote;Threshold$#endquote; requirement in general";

		String expected =
			"&beginquote;Threshold&endquote; requirement in general";

		String actual = EntityEncoding.decode(input);

		assertEquals("\n" +expected, "\n" +actual);
	}

	public void testNoEntity() throws Exception
	{

		String input =
			"hello world";

		String expected =
			"hello world";

		String actual = EntityEncoding.decode(input);

		assertEquals("\n" +expected, "\n" +actual);
	}

	/**
	 * Here "$1" makes decode throw IllegalArgumentException; the raw "&amp;" earlier in the same
	 * string is never checked.
	 */
	public void testDecodeNonEncodedDollarSign() throws Exception
	{

		// not properly encoded

		String input =
			"<element>apples &amp; oranges cost $12.00.</element>";

		try
		{
			EntityEncoding.decode(input);

			fail("expected exception");

		} catch (Exception e)
		{

			assertTrue(-1 != e.getMessage().indexOf("input does not appear to be entity encoded"));
		}
	}

	/**
	 * decode finds no $ at all, so it copies the input whole, raw & included, without complaint.
	 */
	public void testNoCheckForDecodeNonEncodedEntities() throws Exception
	{

		// not properly encoded

		String input =
			"<element>apples &amp;.</element>";

		String expected =
			"<element>apples &amp;.</element>";

		String actual = EntityEncoding.decode(input);

		assertEquals("\n" +expected, "\n" +actual);
	}

}
