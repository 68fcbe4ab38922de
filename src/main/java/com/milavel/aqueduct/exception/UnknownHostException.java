/*
 * A SocketException subtype built from a message together with an underlying cause.
 */
package com.milavel.aqueduct.exception;

public class UnknownHostException extends SocketException
{
	public UnknownHostException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
