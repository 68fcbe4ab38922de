package com.milavel.utilities.xml;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
 * EntityEncoding
 */
public class EntityEncoding
{

	/**
	 * Reverses encode: "$$" gives "$" and "$#" gives "&"; any other "$", including a trailing one,
	 * throws. Raw "&" passes unchecked. Example: "a$#b$$" gives "a&b$".
	 */
	public static String decode(String string) throws IllegalArgumentException
	{
		StringBuffer encoded = new StringBuffer();

		int lastIndex	= 0;
		int idx			= string.indexOf('$');

		while (idx >= 0)
		{
			encoded.append(string.substring(lastIndex, idx));

			if ( idx +1 < string.length() && '$' ==
					string.charAt(idx +1) )
			{
				encoded.append("$");

				// Skipping both characters keeps the second "$" of a pair from starting a new one,
				// so "$$$#" gives "$&".
				lastIndex =
					idx +2;
			}

			else if( idx +1 < string.length() && '#' ==
					string.charAt(idx +1) )
			{
				encoded.append("&");

				lastIndex =
					idx +2;
			}

			else
			{
                // a dollar sign that is not followed by $ or # means the
                // input was never encoded.

				throw new IllegalArgumentException("input does not appear to be entity encoded");
			}


			// search for another instance of an unencoded dollar

			idx = string.indexOf('$', lastIndex);
		}


		// build up the string with what ever was left.

		encoded.append(string.substring(lastIndex));


		// and then we have it

		return encoded.toString();
	}

	/**
	 * Example: "$&" gives "$$$#", and decode of that returns "$&".
	 */
	public static String encode(String string)
	{
		// dollar signs become $$ and ampersands become $#

		StringBuffer found = new StringBuffer();

		StringCharacterIterator iter = new StringCharacterIterator(string);

		for (char ch = iter.first(); CharacterIterator.DONE != ch; ch = iter.next())
		{
			switch (ch)
			{
				case '$':
					found.append("$$");
					break;

				case '&':
					found.append("$#");
					break;

				default :
					found.append(ch);
			}
		}

		return found.toString();
	}


}
