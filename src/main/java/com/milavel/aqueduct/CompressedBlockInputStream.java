/*
 * Reads a run of blocks, each a four-byte big-endian length followed by that many bytes of deflate
 * data, and inflates them in turn into the caller's buffer. read() loads the next block when none
 * is loaded yet or the current one is finished, and reports the end of the stream once no further
 * length can be read.
 */
package com.milavel.aqueduct;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the blocks that CompressedBlockOutputStream writes, one after another, until the end of
 * the stream.
 */
public class CompressedBlockInputStream extends BaseInputStream
{
	public CompressedBlockInputStream(InputStream in)
	{
		super(new DataInputStream(in));
		this.data = (DataInputStream)this.in;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if(0 == len) return 0;
		try
		{
			while(!ended)
			{
				if(null == compressed || inflater.finished())
				{
					nextBlock();
					continue;
				}
				int bytesRead = inflater.inflate(b, off, len);
				if(bytesRead > 0) return bytesRead;
				// If the inflater wants more input before its data has ended, the block was cut
				// short.
				if(inflater.needsInput() && !inflater.finished()) throw new EOFException("The compressed block is incomplete.");
			}
			return -1;
		}
		catch(DataFormatException e)
		{
			throw new IOException("Corrupt compressed block: " + e.getMessage());
		}
	}

	public void close() throws IOException
	{
		inflater.end();
		in.close();
	}

	private void nextBlock() throws IOException
	{
		int length;
		try
		{
			length = data.readInt();
		}
		catch(EOFException e)
		{
			// A length that cannot be read marks the end, while a block cut short after its length
			// fails in readFully instead.
			ended = true;
			return;
		}
		compressed = new byte[length];
		data.readFully(compressed);
		inflater.reset();
		inflater.setInput(compressed);
	}

	private DataInputStream data = null;
	private Inflater inflater = new Inflater();
	private byte[] compressed = null;
	private boolean ended = false;
}
