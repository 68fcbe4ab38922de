package com.milavel.aqueduct;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole line from an InputStream. Lines are delimited by \n; \r characters are dropped.
 * An empty line or the end of the stream returns null.
 * 
 * example usage:
 * 
 * <code><pre>
 * 
 *       String multiLineStream = "I00000000000000000000000000000001,I00000000000000000002,I000000000000000000003,9\n"+
 *                                "I0000000000000000000000000000000000000000000000000000006,I00000000000000000000000000000007,9\n"+
 *                                "I00000000000000000000000000000008,I00000000000000000000000000000009,I00000000000000000000000000000000,7\n"; 
 *       String line = null;
 *       ReadLineInputStream readLineInStream = new ReadLineInputStream(new ByteArrayInputStream(multiLineStream.getBytes()));
 *       while(( line = readLineInStream.readLine()) != null){
 *         ... do something with the line
 *       }
 * 
 * 
 * </pre></code>
 *
 */
public class ReadLineInputStream extends BaseInputStream
{

    public ReadLineInputStream(InputStream in) {
        super(in);
    }

	 /**
	  * Bulk reads go straight to the wrapped stream and skip the line buffer.
	  */
	 public int read(byte[] b, int off, int len) throws IOException {
	        return in.read(b, off, len);
	        
	    }


    /**
     * Reads one byte at a time and turns each byte into one char, so only single-byte encodings
     * come through intact.
     */
    public String readLine() throws IOException {


        buffer.setLength(0);

        int c=0;        
        while((c = in.read())  != -1){
        	if (c == '\n') break;
        	if (c == '\r') continue;
        	buffer.append((char)c);
        }
  
        // An empty line and end of stream both give null. A last line without a trailing \n is
        // still returned.
        if (buffer.length() == 0) return null;

        return buffer.toString();
    
    }
    

	/**
	 * Shared by every readLine call and cleared at the start of each.
	 */
	private StringBuffer buffer = new StringBuffer();




	
}
