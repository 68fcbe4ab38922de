package com.milavel.aqueduct.exception;

import com.milavel.exception.HotPotato;

/**
 * Not java.net.SocketException; a catch for that type misses this.
 */
public class SocketException extends HotPotato
{
	public SocketException(String s)
	{
		super(s);
	}

	public SocketException(String s, Throwable t)
	{
		super(s, t);
	}

}
