package com.milavel.aqueduct;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wonderful simple html encoder.
 * 
 * This classes sole responsiblity is to surrounded text with &lt;pre&gt;&lt;/pre&gt; tags
 * and replace all tag brackets. 
 * 
 */
public class HtmlEncoder
	{
	
	/**
	 * encodePreformatted
	 * <p>
     * A simple encoding method that enclosed the text of the input
     * stream in &lt;pre&gt; tags and replaces all tag brackets &lt; &gt;
     * with html encoded bracket values.
     * </p>
     *
     * @param in
     * An input stream to read. Cannot be null.
     *
     * @param out
     * The output stream to write to. Cannot be null
     * 
     * @throws IOException
     */
    public static void encodePreformatted(InputStream in, OutputStream out) 
        throws IOException
		{
        // Each stream gets a 1024-byte buffer, so the single-byte reads and writes below go to the
        // buffers rather than to the underlying streams.
        BufferedInputStream bis  = new BufferedInputStream(in, 1024);
		BufferedOutputStream bos = new BufferedOutputStream(out, 1024);
		// getBytes() encodes the tags and entities in the platform default charset.
		String lt = "&lt;";
		String gt = "&gt;";
		
		/* write the prepend pre tag
		 */
		bos.write("<pre>".getBytes());
		
		/* read the entire input stream.
		 * Note. Characters that are read that do not
		 * match a bracket are directly written to the
		 * the stream while characters that do are 
		 * replaced with their html encoded values.
		 */
		for ( int b = 0; -1 != ( b = bis.read()); )
			{
			// Input is handled byte by byte, so only the single bytes '<' and '>' are replaced;
			// every other byte is copied unchanged.
			if( '<' == b )
			    {
			    bos.write(lt.getBytes());
                }
			else if( '>' == b )
			    {
			    bos.write(gt.getBytes());
                }
			else
			    {
			    bos.write(b);
                }
			}
		
		/* write the append pre tag and flush the 
		 * buffer.
		 */
		bos.write("</pre>".getBytes());
		// Only the buffer is flushed; neither stream is closed, and closing them is left to the
		// caller.
		bos.flush();
		}
		
	}
