package com.milavel.utilities.xml;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes what passes through as EntityEncoding.encode does: a dollar becomes "$$" and an
 * ampersand "$#".
 */
public class EntityEncodedOutputStream extends FilterOutputStream
{
	public EntityEncodedOutputStream(OutputStream out)
	{
		super(out);
	}

	public void write(int b) throws IOException
	{
		if('$' == b)
		{
			out.write('$');
			out.write('$');
		}
		else if('&' == b)
		{
			out.write('$');
			out.write('#');
		}
		else
		{
			out.write(b);
		}
	}
}
