package com.milavel.utilities.xml;

import com.milavel.aqueduct.BaseInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * InputStream object that marks the predefined XML entities
 * (amp, apos, gt, lt, quot) by inserting a prefix after the
 * ampersand, e.g. <code>&amp;amp;</code> becomes
 * <code>&amp;encodedamp;</code>. Other entities pass through unchanged.
 */
public class InternalGeneralEntityEncodedInputStream extends BaseInputStream {

	// ---------------------------------------------------------------- Public Constructor

	/**
	 * Constructor.
	 */
	public InternalGeneralEntityEncodedInputStream(InputStream in) {
		// The stream is read one byte at a time below, so it is buffered.
		super(new BufferedInputStream(in, 1024));
	}

	// -------------------------------------------------------------------- Method

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int bytesRead = 0;
		boolean endOfStream = false;
		while (bytesRead < length && !endOfStream) {
			// first write out anything in the read ahead buffer
			if (null != readAheadBuffer) {
        buffer[offset + bytesRead] = readAheadBuffer[readAheadIndex++];
        if (readAheadIndex >= readAheadBuffer.length) {
        	readAheadBuffer = null;
        }
        ++bytesRead;
			} else {
        int character = in.read();
        switch (character) {
          case '&' :
        		int totalPeekBytesRead = 0;
        	  int peekCharacter = 0;
        	  // Peek at most 5 bytes after '&', stopping after ';' or at end of stream. Five bytes
        	  // fit the longest predefined names, quot; and apos;. For &quots; the peek fills with
        	  // quots, which has no ';' and so matches nothing.
        	  while (peekBuffer.length != totalPeekBytesRead && -1 != peekCharacter) {
        	  	peekCharacter = in.read();
        	  	if (0 <= peekCharacter) {
        	  		peekBuffer[totalPeekBytesRead] = (byte)peekCharacter;
        	  		++totalPeekBytesRead;
        	  		if (';' == peekCharacter) {
        	  			// break out early on ';'
        	  			peekCharacter = -1;
        	  		}
        	  	}
            }
        	  // check to see that we have at least one byte read before
            // decoding bytes into a string
        	  if (0 < totalPeekBytesRead) {
        	  	String entity = new String(peekBuffer, 0, totalPeekBytesRead);
        	  	// The match includes the ';'. &amp; becomes '&' followed by encodedamp;, while
        	  	// &ampx; does not match.
        	  	if (entity.startsWith("amp;") ||
        	  			entity.startsWith("apos;") ||
        	  			entity.startsWith("gt;") ||
        	  			entity.startsWith("lt;") ||
        	  			entity.startsWith("quot;")) {
        	  		// encode entity
        	  		readAheadBuffer = (encoding + entity).getBytes();
        	  	} else {
                // Peeked bytes that are not a predefined entity are replayed unchanged, so nothing
                // consumed by the peek is lost.
                readAheadBuffer = Arrays.copyOf(peekBuffer, totalPeekBytesRead);
        	  	}
        	  	readAheadIndex = 0;
        	  }
        	  // write out current byte value
        	  buffer[offset + bytesRead] = (byte)character;
        	  // The '&' is emitted before the read-ahead bytes. Those are drained on following
        	  // iterations, or on later calls if this buffer is full.
        	  ++bytesRead;
        	  break;
          case -1 :
          	endOfStream = true;
          	break;
          default :
          	// write out current byte value
        	  buffer[offset + bytesRead] = (byte)character;
        	  ++bytesRead;
        }
			}
		}
		// Return -1 only when nothing was read, so bytes read before the end are still delivered.
		if (endOfStream && 0 == bytesRead) {
			bytesRead = -1;
		}
		return bytesRead;
	}

	// ------------------------------------------------------------- Attributes

	private byte[] peekBuffer = new byte[5];
	/**
	 * Holds peeked or encoded bytes between calls; null when there are none.
	 */
	private byte[] readAheadBuffer = null;
	private int readAheadIndex = 0;
	private static final String encoding = "encoded";

}
