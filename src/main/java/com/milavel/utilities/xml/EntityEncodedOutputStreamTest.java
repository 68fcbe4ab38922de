package com.milavel.utilities.xml;

import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

public class EntityEncodedOutputStreamTest extends TestCase
{

	public EntityEncodedOutputStreamTest(String name)
	{
		super(name);
	}

	public void testEncodedOutputStream() throws Exception
	{
		String output = "<element>apples &amp; oranges cost $12.00.</element>";

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EntityEncodedOutputStream encoder = new EntityEncodedOutputStream(out);

		encoder.write(output.getBytes());
		// Closing before reading out ensures the encoder has written everything; "&amp;" becomes
		// "$#amp;" because only the "&" is rewritten.
		encoder.close();

		String expected = "<element>apples $#amp; oranges cost $$12.00.</element>";

		assertEquals('\n' +expected, '\n' +out.toString());
	}
}
