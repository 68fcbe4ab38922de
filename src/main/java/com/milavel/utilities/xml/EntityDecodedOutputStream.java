package com.milavel.utilities.xml;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decodes what passes through as EntityEncoding.decode does: "$$" becomes a dollar and "$#" an
 * ampersand. A dollar at the end of one write is kept until the next, since text may be split
 * anywhere.
 */
public class EntityDecodedOutputStream extends FilterOutputStream
{
	public EntityDecodedOutputStream(OutputStream out)
	{
		super(out);
	}

	public void write(int b) throws IOException
	{
		if(pendingDollar)
		{
			pendingDollar = false;
			if('$' == b)
			{
				out.write('$');
			}
			else if('#' == b)
			{
				out.write('&');
			}
			else
			{
				throw new IllegalArgumentException("input does not appear to be entity encoded");
			}
		}
		else if('$' == b)
		{
			pendingDollar = true;
		}
		else
		{
			out.write(b);
		}
	}

	private boolean pendingDollar = false;
}
