package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;
import java.net.URL;

import junit.framework.TestCase;

/**
 * The request text that the request streams build for a URL.
 */
public class HttpRequestInputStreamTest extends TestCase
{
	public HttpRequestInputStreamTest(String name)
	{
		super(name);
	}

	/**
	 * A URL that names only its host asks for the root.
	 */
	public void testUrlWithNoPath() throws Exception
	{
		URL site = new URL("http://testlab.example");
		assertTrue(StreamHelper.toString(new HttpRequestInputStream(site)).startsWith("GET / HTTP/1.1\r\n"));
		assertTrue(StreamHelper.toString(new Http10RequestInputStream(site, new ByteArrayInputStream("<a/>".getBytes()))).startsWith("POST / HTTP/1.0\r\n"));
	}

	/**
	 * Given a URL alone, the request is a POST with an empty chunked body.
	 */
	public void testAqueductRequestWithUrlAlone() throws Exception
	{
		String request = StreamHelper.toString(new AqueductRequestInputStream(new URL("http://testlab.example/app/Echo")));
		assertTrue(request, request.startsWith("POST /app/Echo HTTP/1.1\r\n"));
		assertTrue(request, request.endsWith("\r\n\r\n0\r\n\r\n"));
	}
}
