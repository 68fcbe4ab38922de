/*
 * Reads from a FilterXmlInputStream that starts with an empty filter, setting a new target element
 * only when it changes, then reading up to buffer.length bytes.
 */
package com.milavel.utilities.xml;

import java.io.IOException;
import java.io.InputStream;

public class XmlInputStream
{
	public XmlInputStream(InputStream inputStream)
	{
		in = new FilterXmlInputStream("", inputStream);
	}
	
	public int readElement(String targetElement, byte[] buffer) throws IOException
	{
		// currentFilter starts as null, so the first call always sets the filter.
		if (targetElement.equals(currentFilter) == false)
		{
			in.setFilter(targetElement);
			currentFilter = targetElement;
		}
		
		return in.read(buffer, 0, buffer.length);
	}
	
	public void close() throws IOException
	{
		in.close();
	}
	
	private String currentFilter = null;
	private FilterXmlInputStream in;
	
	public static final int END_OF_TAG = -3;
	public static final int END_OF_ELEMENT = -2;
	public static final int END_OF_STREAM = -1;		
}
