package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The raw HTTP GET request for a URL, as HttpRequestInputStream builds it, with an Authorization
 * header.
 */
public class AuthorizatingHttpRequestInputStream extends HttpRequestInputStream
{
	public AuthorizatingHttpRequestInputStream(URL url, String authorization) throws IOException
	{
		String request = StreamHelper.toString(buildGetRequest(url));
		// the request ends with a blank line; the header goes in before it
		request = request.substring(0, request.length() - 2) + "Authorization: " + authorization + "\r\n\r\n";
		this.input = new ByteArrayInputStream(request.getBytes());
	}

	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		return input.read(buffer, offset, length);
	}

	public void close() throws IOException
	{
		input.close();
	}

	private InputStream input = null;
}
