/*
 * Holds a message with its uuid and creation date as a value object. equals compares all three
 * fields, and setMessage swaps every single quote in the message for a double quote before storing
 * it.
 */
package com.milavel.aqueduct.lifejacket;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.util.Date;

public class LifeJacket
{
	public LifeJacket(LifeJacket copy) throws HotPotato
	{
		// The copy shares the same Date instance as the original, because the reference is passed
		// on rather than cloned.
		this(copy.uuid, copy.message, copy.creationDate);
	}

	public LifeJacket(String uuid, String message, Date date)
	{
		this.uuid = uuid;

		// Routed through setMessage, so constructor input gets the same quote replacement as later
		// updates.
		setMessage(message);

		creationDate = date;
	}

	public boolean equals(Object other)
	{
		if (other instanceof LifeJacket)
		{
			LifeJacket otherJacket = (LifeJacket) other;

			// A null uuid, message or creation date on this jacket makes this throw
			// NullPointerException.
			return uuid.equals(otherJacket.uuid) && message.equals(otherJacket.message)
					&& getCreationDate().equals(otherJacket.getCreationDate());
		} else
		{
			return false;
		}
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setMessage(String newMessage)
	{
		if (null == newMessage)
			message = null;
		else
		{
			// For example, it's is stored as it"s, so a stored message never contains a single
			// quote.
			message = newMessage.replace('\'', '"');
		}
	}

	public String getMessage()
	{
		return message;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public String toString()
	{
		// Produces text such as uuid="a1" message="hi" date="..."; null fields print as null.
		StringBuffer lifeJacketString = new StringBuffer("uuid=\"");

		lifeJacketString.append(uuid);

		lifeJacketString.append("\" message=\"");

		lifeJacketString.append(message);

		lifeJacketString.append("\" date=\"");

		lifeJacketString.append(creationDate);

		lifeJacketString.append("\"");

		return lifeJacketString.toString();

	}

	private LifeJacket() throws IOException
	{
	}

	private String uuid = null;
	private String message = null;
	private Date creationDate = null;
}
