/*
 * Signals a refused connection as a SocketException carrying a message and underlying cause.
 */
package com.milavel.aqueduct.exception;

public class ConnectionRefusedException extends SocketException
{
	public ConnectionRefusedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
