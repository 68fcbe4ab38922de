package com.milavel.aqueduct;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Creates a public inputStream which contains the response to an HTTP request.
 * 
 */
public class AqueductResponseInputStream extends HttpResponseInputStream{
	
	/**
	 * Constructs an InputStream which will render the contents of the response body.
	 * 
	 * @param requestUrl
	 * 		The URL the request was sent to.
	 * 
	 * @param response
	 * 		The HTTP response body.	
	 * 
	 * @throws IOException
	 * 		Thrown if the non-response body could not be read.
	 */
	public AqueductResponseInputStream(URL requestUrl, InputStream response)
	throws IOException {
		super(requestUrl, response);
	}
	
	/**
	 * Returns a lifejacket if the response contains
	 * an HTTP header named "life-jacket".
	 * 
	 * @return
	 * 		A String representing the exception life-jacket
	 * 		or null if no life-jacket was found.
	 */
	public String getLifeJacket() {
		return lifeJacket;
	}

	/**
	 * Constructs an appropriate stream for rendering the response body.
	 * 
	 * @param httpHeaders
	 * 		The HTTP headers sent with the response.
	 * 
	 * @param responseInputStream
	 * 		The HTTP response body.
	 * 
	 * @return
	 * 		An InputStream which contains a legible response from the server.
	 * 
	 * @throws IOException
	 * 		Thrown if the non-response body could not be read.
	 */
	protected InputStream buildResponse(HttpHeaderReader httpHeaders, InputStream responseInputStream)
	throws IOException {
		
		// Captured before the body stream is built, so getLifeJacket has the header even if
		// building the body throws.
		lifeJacket = httpHeaders.getHeaderField("life-jacket"); 
		
		InputStream returnValue = super.buildResponse(httpHeaders, responseInputStream);
		
		// String.valueOf turns a missing content type into "null", which matches neither branch,
		// so the body is returned undecoded.
		String contentType = String.valueOf(httpHeaders.getContentType());
		if(contentType.startsWith("jet")){
			// Decompression wraps the stream from the superclass and is the outermost layer read
			// by callers.
			returnValue = new CompressedBlockInputStream(returnValue);
		}else if(contentType.startsWith("gzip")){
			// GZIPInputStream reads the gzip header in its constructor, so this line can block or
			// throw IOException.
			returnValue = new GZIPInputStream(returnValue);
		}
		 
		return returnValue;
	}
	
	/**
	 * Holds the value of the "life-jacket" header once
	 * the response has been built.
	 */
	private String lifeJacket = null;
	
}
