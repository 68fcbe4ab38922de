/*
 * A HotPotato subtype built from a message alone or from a message plus a cause.
 */
package com.milavel.aqueduct.exception;

import com.milavel.exception.HotPotato;

public class HttpClientError extends HotPotato
{
	public HttpClientError(String s)
	{
		super(s);
	}

	public HttpClientError(String s, Throwable t)
	{
		super(s, t);
	}

}
