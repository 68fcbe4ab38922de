package com.milavel.aqueduct;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream to an output stream on its own thread. closeOutput says whether the
 * output is closed when the input ends.
 */
public class WriteToStreamThread implements Runnable
{
	public WriteToStreamThread(InputStream in, OutputStream out, boolean closeOutput)
	{
		this.in = in;
		this.out = out;
		this.closeOutput = closeOutput;
	}

	public void run()
	{
		try
		{
			new StreamWriter(out).write(in);
			out.flush();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				in.close();
				if(closeOutput) out.close();
			}
			catch(IOException ignore)
			{
			}
		}
	}

	private InputStream in = null;
	private OutputStream out = null;
	private boolean closeOutput;
}
