package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.ShadowedInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;

/** HTTP/1.0 Request.
 * 
 * This class handles both GET and POST http request data. 
 *  
 * <p>
 * The ".read()" method on an instance of this class will return the
 * request.
 * </p>
 * 
 */
public class Http10RequestInputStream extends InputStream
	{

	/**
	 * constructor
	 * 
	 * @param url
	 *        Where to send the post request.
	 * 
	 * @param body
	 *        The POST entity
	 * 
	 * @throws IOException
	 *         If an io error occurs preparing the request streams.
	 */
	public Http10RequestInputStream(URL url, InputStream body)
				throws IOException
		{
		// The body is read to its end here to count its length, so the constructor blocks until
		// the body stream ends.
		this.input = this.buildPostRequest(url, body);
		}
	
	/**
	 * constructor
	 * 
	 * @param url
	 *        Where to send the GET request
	 * 
	 * @throws IOException
	 *         If an io error occurs preparing the request streams.
	 */
	public Http10RequestInputStream(URL url)
				throws IOException
		{
		// A GET sends no body, so the request holds only the request line and the Host header.
		this.input = this.buildGetRequest(url);
		}
	
	/**
	 * protected constructor.
	 * 
	 * <p>
	 * Intented for internal aqueduct package use only. No request stream
	 * is built.
	 *</p>
	 *
	 * @throws IOException
	 */
	protected Http10RequestInputStream()
				throws IOException
		{
		}
	
	/**
	 * Builds a GET Http 1.0 request
	 * <p>
	 * The components of the Http 1.0 request synthesized: HTTP GET method,
	 * host, request file and query parameters. </p>
	 *
	 * @param url
	 * 
	 * @return InputStream - A ByteArrayInputStream containing the
	 *         GET http-request-line.
	 */
	protected InputStream buildGetRequest(URL url)
		{
		String host   = url.getHost();
		int    port   = url.getPort();
		// URL.getPort() returns -1 when the URL names no port; 80 is the default port for HTTP.
		if( -1 == port )
		    {
		    port = 80;
            }
		// the path with its query
		String file   = HttpRequestInputStream.requestTarget(url);
		
		String request = 
			"GET "+file+" HTTP/1.0\r\n"+
			"Host: "+host+"\r\n\r\n";
		
	    return new ByteArrayInputStream(request.getBytes());
		}
	
	/**
	 * Builds a POST Http 1.0 request
	 * <p>
	 * The components of the Http 1.0 request synthesized: HTTP POST method,
	 * host, request file, content type and content length. </p>
	 *
	 * @param url
	 * The url to post to.
	 * @param body
	 * The POST entity.
	 * 
	 * @return InputStream The input stream containing the HTTP/1.0 POST request headers
	 *         followed by the body.
	 * 
	 * @throws IOException
	 */
	protected InputStream buildPostRequest(URL url, InputStream body)
		throws IOException
		{
		String contentType = "txt/xml";
		long   contentLength = 0;
		
		/* The body is shadowed so that it can be consumed once to count
		 * its length and once more as the request body.
		 */
		ShadowedInputStream bodyForContentLength = 
		    new ShadowedInputStream(body);
		
		/* In order to determine the content length, the entire stream must be 
		 * consumed. The shadow supplies the same data to the request.
		 */
		InputStream bodyForRequest = 
		    bodyForContentLength.getNewShadow("bodyForRequest");
		
		// Example: a 2500-byte body is read as 1024 + 1024 + 452 bytes, giving a Content-Length of
		// 2500.
		int read = 0;
		byte[] bytes = new byte[1024]; 
		while(-1 != (read=bodyForContentLength.read(bytes)))
		    {
		    contentLength += read;
		    }
		bodyForContentLength.close();
		
		// The POST request line carries the query just as the GET line does.
		StringBuffer request = new StringBuffer();
		
		/* build request line
		 */
		request.append(
		        new StringBuffer()
		            .append("POST ")
		            .append(HttpRequestInputStream.requestTarget(url)).append(" HTTP/1.0\r\n")
		            .toString()
		        );
		
		/* add headers
		 */
		request.append
		    (
            new StringBuffer()
                .append("HOST: ")
                .append(url.getHost())
                .append("\r\n")
                .toString() 
                );
		request.append("Keep-Alive: timeout=60, max=100\r\n");
		request.append("Connection: keep-alive\r\n");
		request.append
			(
			new StringBuffer()
				.append("Content-Type: ")
				.append(contentType)
				.append("\r\n")
				.toString());
        
		request.append
		    (
			new StringBuffer()
				.append("Content-Length: ")
				.append(contentLength)
				.append("\r\n")
				.toString()
            );
    	
		// This empty line ends the header block; the body bytes follow it directly in the sequence
		// stream.
		request.append("\r\n");
		
		/* prepare the body.
		 */
		InputStream requestHeadersBody = new ByteArrayInputStream(request.toString().getBytes());
		// The headers are read first and then the body shadow; closing the sequence stream closes
		// both.
		return new SequenceInputStream(requestHeadersBody, bodyForRequest); 
		}
	
	
	/* ------------------------------------------------------------ */
    /**
     *@see java.io.InputStream#read()
     */
    public int read() throws IOException
        {
        // Read again while 0 bytes come back, so the call returns either one byte or end of
        // stream; the 0xff mask maps the signed byte to 0..255.
        int read = -1;
        while(0 == (read = this.read(this.singleByteArray, 0, 1)));
        if( 0 > read )
            {
            return read;
            }
        return this.singleByteArray[0]&0xff;
        }
    
    /* ------------------------------------------------------------ */
    /**
     *
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] b) throws IOException
        {
        return this.read(b,0,b.length);
        }
        
    /* ------------------------------------------------------------ */
    /**
     *
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException
        {
        // With the protected no-argument constructor, input is never set, so a subclass made that
        // way must override the reads and close.
        return this.input.read(b,off,len);
        }
        
	/* ------------------------------------------------------------ */
	/**
	 *
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException
		{
		this.input.close();
		}
	
	/* ------------------------------------------------------------ */
	/**
	 * A pooled byte array for onebyte read methods
	 */
	private byte[] singleByteArray = new byte[1];
    
    /* ------------------------------------------------------------ */
    /**
     * the composed input stream containing all of request 
     */
    private InputStream input           = null;
    
	}
