package com.milavel.aqueduct;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The response body of a faucet's connection. Reads come from the body; close() closes the body,
 * the request stream and the socket.
 */
public class FaucetInputStream extends FilterInputStream
{
	public FaucetInputStream(InputStream body, OutputStream request, Socket socket)
	{
		super(body);
		this.request = request;
		this.socket = socket;
	}

	public void close() throws IOException
	{
		try
		{
			in.close();
		}
		finally
		{
			try
			{
				if(null != request) request.close();
			}
			catch(IOException ignore)
			{
			}
			if(null != socket) socket.close();
		}
	}

	private OutputStream request = null;
	private Socket socket = null;
}
