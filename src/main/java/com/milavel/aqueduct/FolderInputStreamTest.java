/*
 * Checks that closing a FolderInputStream after reading one byte leaves the process with as many
 * open file descriptors as before, counting the entries of /proc/self/fd around the read and the
 * close.
 */
package com.milavel.aqueduct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

import junit.framework.TestCase;

public class FolderInputStreamTest extends TestCase
{
	public FolderInputStreamTest(String name)
	{
		super(name);
	}

	/**
	 * Closing the stream before its end closes the files it opened.
	 */
	public void testCloseBeforeTheEnd() throws Exception
	{
		// createTempFile reserves a unique name, and deleting that file and making a folder under
		// the name gives a fresh, empty folder.
		File folder = File.createTempFile("folder", "");
		folder.delete();
		folder.mkdir();
		for (int i = 0; i < 3; i++) {
			FileOutputStream out = new FileOutputStream(new File(folder, i + ".txt"));
			out.write("text".getBytes());
			out.close();
		}
		FilenameFilter all = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return true;
			}
		};

		int openFiles = new File("/proc/self/fd").list().length;
		FolderInputStream in = new FolderInputStream(folder, all);
		in.read();
		in.close();
		assertEquals(openFiles, new File("/proc/self/fd").list().length);

		File[] files = folder.listFiles();
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
		folder.delete();
	}
}
