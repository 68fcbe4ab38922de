/*
 * A HotPotato subtype built from a message and an underlying cause.
 */
package com.milavel.aqueduct.exception;

import com.milavel.exception.HotPotato;

public class FileNotFoundException extends HotPotato
{
	public FileNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
