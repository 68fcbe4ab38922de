package com.milavel.utilities.xml;

import java.io.IOException;

/**
 * An IOException, so it passes through stream read methods and can be caught as one.
 */
public class IncompleteXmlException
	extends IOException
{

	/**
	 * Constructor for IncompleteXmlException.
	 * @param message
	 */
	public IncompleteXmlException(String message)
	{
		super(message);
	}

	/**
	 * Constructor for IncompleteXmlException.
	 */
	public IncompleteXmlException()
	{
		super();
	}

}
