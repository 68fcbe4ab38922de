/*
 * Another HotPotato subtype, likewise built from a message with or without a cause.
 */
package com.milavel.aqueduct.exception;

import com.milavel.exception.HotPotato;

public class HttpServerError extends HotPotato
{
	public HttpServerError(String s)
	{
		super(s);
	}

	public HttpServerError(String s, Throwable t)
	{
		super(s, t);
	}
}
