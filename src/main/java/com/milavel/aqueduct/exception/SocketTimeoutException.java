/*
 * A SocketException subtype that can be built from a message alone or with a cause.
 */
package com.milavel.aqueduct.exception;

public class SocketTimeoutException extends SocketException
{
	public SocketTimeoutException(String message)
	{
		super(message);
	}

	public SocketTimeoutException(String message, Throwable t)
	{
		super(message, t);
	}

}
