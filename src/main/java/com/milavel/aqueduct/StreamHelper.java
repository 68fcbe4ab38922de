package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.ShadowedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelper
{
	/**
	 * Shared counter for spill file names; because it is static, it keeps climbing across all
	 * calls in the JVM.
	 */
	private static int spillIndex = 0;

	public static InputStream spill(InputStream in)
        	throws IOException
  {
		StringBuffer spillBuffer = new StringBuffer();
    	spillIndex++;
    	// Pads to two digits, e.g. 7 gives "07-" and 12 gives "12-". This also keeps the temp file
    	// prefix at the three characters createTempFile requires.
    	if(spillIndex < 10)
    		spillBuffer.append("0");
    	spillBuffer.append(Integer.toString(spillIndex));
        ShadowedInputStream shadowedIn = new ShadowedInputStream(in);
        // The shadow is taken before the stream is drained into the file, and it is the shadow
        // that goes back to the caller.
        InputStream shadow = shadowedIn.getNewShadow(in.getClass().getName());
        
        File file = File.createTempFile(spillBuffer.toString() + "-" + in.getClass().getName(), ".spill");
        file.deleteOnExit();
        StreamWriter out = new StreamWriter(new FileOutputStream(file));
        
        out.write(shadowedIn);
        out.close();
        shadowedIn.close();
                
		return shadow;
	}
	
	/**
	 * Both holders are out-parameters, so the caller can find the file and join the writer thread.
	 * name must be at least three characters for createTempFile.
	 */
	public static InputStream shadowToFile(InputStream input, String name, FileHolder fileHolder, ThreadHolder threadHolder)
			throws IOException
	{
		// create shadowed stream
		ShadowedInputStream shadowedStream = new ShadowedInputStream(input);

		// create output stream
		fileHolder.file = File.createTempFile(name, ".xml");
		fileHolder.file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(fileHolder.file);

		// start a writer thread to the new stream
		threadHolder.thread = new Thread(new WriteToStreamThread(shadowedStream.getNewShadow("shadowToFileShadow"), out, true));
		threadHolder.thread.start();

		// return shadow
		return shadowedStream;
	}

	public static InputStream shadowToFile(InputStream input, String name)
			throws IOException
	{
		FileHolder fileHolder = new FileHolder();
		ThreadHolder threadHolder = new ThreadHolder();

		return shadowToFile(input, name, fileHolder, threadHolder);
	}

	public static InputStream shadowToStream(InputStream input, OutputStream output)
			throws IOException
  {
		ThreadHolder threadHolder = new ThreadHolder();
		return shadowToStream(input, output, threadHolder);
	}

	public static InputStream shadowToStream(InputStream input, OutputStream output, ThreadHolder threadHolder)
			throws IOException
	{
		// create shadowed stream
		ShadowedInputStream shadowedStream = new ShadowedInputStream(input);

		// start a writer thread to the new stream
		threadHolder.thread = new Thread(new WriteToStreamThread(shadowedStream.getNewShadow("StreamHelper-shadowToStream"), output, false));
		threadHolder.thread.start();

		// return shadow
		return shadowedStream;
	}
	
	public static String toString(InputStream input)
		throws IOException
	{
		ByteArrayOutputStream value = new ByteArrayOutputStream();

		int bytesRead = 0;
		byte [] buffer = new byte[1024];
		// read returns -1 only at end of stream, so this keeps reading until the source ends. The
		// input is closed here as well. The bytes are decoded together, so no character is split.
		while(0 <= (bytesRead = input.read(buffer, 0, buffer.length)))
		{
			value.write(buffer, 0, bytesRead);
		}
		
		input.close();
		return value.toString();
	}


}
