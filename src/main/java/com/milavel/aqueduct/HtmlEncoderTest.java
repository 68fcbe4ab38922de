/*
 * Checks that encodePreformatted wraps a short XML string in pre tags and turns every angle
 * bracket into its entity, comparing the whole output as one string.
 */
package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

public class HtmlEncoderTest extends TestCase
	{

	/**
	 * @param s
	 *        the test name
	 */
	public HtmlEncoderTest(String s)
		{
		super(s);
		}

	/**
	 *
	 * @throws Exception
	 */
	public void testEncode() throws Exception
		{
		String xml = "<xml><xml1>some junk</xml1></xml>";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HtmlEncoder.encodePreformatted(new ByteArrayInputStream(xml.getBytes()), baos);
		
		String expected = ("<pre>&lt;xml&gt;&lt;xml1&gt;some junk&lt;/xml1&gt;"+
							"&lt;/xml&gt;</pre>"); 
		// Adding the same leading newline to both sides leaves the equality check unchanged.
		assertEquals( "\n" + expected, "\n" + baos.toString());
		}
	}
