package com.milavel.aqueduct.lifejacket;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest of a string, as 32 lower-case hex characters. An instance is not thread safe;
 * getDigest is.
 */
public class Md5
{
	public void setMessage(String message)
	{
		this.message = message;
	}

	public void processString()
	{
		stringDigest = getDigest(message);
	}

	public String getStringDigest()
	{
		return stringDigest;
	}

	public static String getDigest(String message)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(message.getBytes("UTF-8"));
			StringBuffer hex = new StringBuffer(32);
			for(int i = 0; i < digest.length; i++)
			{
				hex.append(HEX_DIGITS[(digest[i] >> 4) & 0xf]).append(HEX_DIGITS[digest[i] & 0xf]);
			}
			return hex.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			// every Java platform has MD5
			throw new IllegalStateException(e.getMessage());
		}
		catch(UnsupportedEncodingException e)
		{
			// every Java platform has UTF-8
			throw new IllegalStateException(e.getMessage());
		}
	}

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private String message = null;
	private String stringDigest = null;
}
