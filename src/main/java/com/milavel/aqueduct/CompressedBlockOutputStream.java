package com.milavel.aqueduct;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * The "jet" compression: bytes are gathered into blocks of blockSize, and each block is written as
 * its compressed length followed by the deflated block, so that every block can be decompressed as
 * soon as it arrives. flush() sends the part gathered so far as a block. CompressedBlockInputStream
 * reads it back.
 */
public class CompressedBlockOutputStream extends OutputStream
{
	public CompressedBlockOutputStream(OutputStream out, int blockSize)
	{
		this.out = new DataOutputStream(out);
		this.block = new byte[blockSize];
	}

	public void write(int b) throws IOException
	{
		write(new byte[] {(byte)b}, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		while(len > 0)
		{
			int part = Math.min(len, block.length - count);
			System.arraycopy(b, off, block, count, part);
			count += part;
			off += part;
			len -= part;
			if(count == block.length) writeBlock();
		}
	}

	public void flush() throws IOException
	{
		writeBlock();
		out.flush();
	}

	public void close() throws IOException
	{
		flush();
		deflater.end();
		out.close();
	}

	private void writeBlock() throws IOException
	{
		if(0 == count) return;
		deflater.reset();
		deflater.setInput(block, 0, count);
		deflater.finish();
		compressed.reset();
		while(!deflater.finished())
		{
			compressed.write(buffer, 0, deflater.deflate(buffer));
		}
		out.writeInt(compressed.size());
		compressed.writeTo(out);
		count = 0;
	}

	private DataOutputStream out = null;
	private byte[] block = null;
	private int count = 0;
	private Deflater deflater = new Deflater();
	private ByteArrayOutputStream compressed = new ByteArrayOutputStream();
	private byte[] buffer = new byte[8192];
}
