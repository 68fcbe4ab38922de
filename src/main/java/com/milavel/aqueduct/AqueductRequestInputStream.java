package com.milavel.aqueduct;

import com.milavel.exception.HotPotato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.net.URL;

/**
 * Builds an HTTP request using java.net.URL to send a POST HTTP request
 * to the server.
 * 
 */
public class AqueductRequestInputStream extends HttpRequestInputStream {
	
	/**
	 * Construct a POST request to the provided url.
	 * 
	 * @param url
	 * 		The URL to which a POST request should be sent.
	 *
	 * @exception java.io.IOException
	 * 		Thrown if the HTTP request could not be sent to the server.
	 */
	public AqueductRequestInputStream(URL url) throws IOException {
		// an empty body: the request is built on the first read, as for the other constructors
		this(url, new ByteArrayInputStream(new byte[0]));
	}

	/**
	 * Construct a POST request to the provided url with the provided HTTP body..
	 * 
	 * @param url
	 * 		The URL to which a POST request should be sent.
	 * 
	 * @param body
	 * 		The outgoing send body of the http request.
	 * 
	 * @exception java.io.IOException
	 * 		Thrown if the HTTP request could not be sent to the server.
	 */
	public AqueductRequestInputStream(URL url, InputStream body)
	throws IOException {
		// Defaults to no compression, "txt/xml" and no response filter.
		this(url, body, false, "txt/xml", null);
	}
	
	/**
	 * Construct an optionally compressed HTTP request.
	 * 
	 * @param url
	 * 		The URL to which a POST request should be sent.
	 * 
	 * @param body
	 * 		The outgoing send body of the http request.
	 * 
	 * @param compress
	 * 		Set to true to compress the request and set the content-type to jet/xml
	 */
	public  AqueductRequestInputStream(URL url, InputStream body, boolean compress) throws IOException {
		this(url, body, compress, "txt/xml", null);
	}
	
	/**
	 * Construct an optionally compressed HTTP request.
	 * 
	 * @param url
	 * 		The URL to which a POST request should be sent.
	 * 
	 * @param body
	 * 		The outgoing send body of the http request.
	 * 
	 * @param compress
	 * 		Set to true to compress the request and set the content-type to jet/xml
	 * 
	 * @param contentType
	 * 		The Content-Type of the outgoing request. Typically this should be 
	 * 		set to "txt/xml"(uncompressed) or "jet/xml"(compressed) which refer to 
	 * 		Extreme's compressors. If you want to compress the request in a 
	 * 		proprietary format of your choosing you may set the content-type to 
	 * 		whatever you like, but you will have to write the client and server 
	 * 		implementations of your compression scheme.
	 */
	public  AqueductRequestInputStream(URL url, InputStream body, boolean compress, String contentType) throws IOException {
		this(url, body, compress, contentType, null);
	}
	
	/**
	 * Construct an optionally compressed HTTP request.
	 * 
	 * @param url
	 * 		The URL to which a POST request should be sent.
	 * 
	 * @param body
	 * 		The outgoing send body of the http request.
	 * 
	 * @param useCompression
	 * 		Set to true to compress the request and set the content-type to jet/xml
	 * 
	 * @param contentType
	 * 		The Content-Type of the outgoing request. Typically this should be 
	 * 		set to "txt/xml"(uncompressed) or "jet/xml"(compressed) which refer to 
	 * 		Extreme's compressors. If you want to compress the request in a 
	 * 		proprietary format of your choosing you may set the content-type to 
	 * 		whatever you like, but you will have to write the client and server 
	 * 		implementations of your compression scheme.
	 * 
	 * @param filter
	 * 		A filter used to transform the server response when it is received, 
	 * 		or null if no transformation is to be performed.
	 */
	public AqueductRequestInputStream(URL url, InputStream body, boolean useCompression, String contentType, ResponseFilter filter) throws IOException {
		// Nothing is sent here. The request is assembled on the first read, and input stays null
		// until then.
		this.useCompression = useCompression;
		this.contentType = contentType;
		this.filter = filter;
		this.url = url;
		this.body = body;
		this.input = null;
	}

	/**
	 * Assembles the POST request, headers followed by the chunked body.
	 * 
	 * @param url
	 * 		The URL to send a POST request to.
	 * 
	 * @param body 	
	 * 		The body of the HTTP request. 
	 * 
	 * @return
	 * 		An inputsteam which if read will render the readable contents of the HTTP request.
	 * 
	 * @exception java.io.IOException
	 * 		Thrown if the POST request could not be built.
	 */
	
	protected InputStream buildPostRequest(URL url, InputStream body)
	throws IOException {
		
		// A content type starting "gzip" keeps its value and uses GZipCompressionPump. Any other
		// content type is replaced by "jet/xml" when compressing. Compression wraps the body
		// before chunking, so the chunks carry compressed bytes.
		if(useCompression){
			if(contentType.startsWith("gzip")){
				body = new GZipCompressionPump(body, false);
			}else{
				body = new CompressedBlockPump(body, false);
				contentType = "jet/xml";
			}
		}
			
		String host = url.getHost();
		int port = url.getPort();
		
		// getPort is -1 when the URL has no explicit port, and the Host header then carries the
		// bare host. With port 9031 it reads "host:9031".
		if (-1 != port) {
			host = host + ":" + port;
		}
		
		StringBuffer httpHeaders = new StringBuffer();
		// The target includes the query string as well as the path.
		httpHeaders.append("POST ").append( requestTarget(url) ).append(" HTTP/1.1\r\n");
		httpHeaders.append("HOST: ").append(host).append("\r\n");
		httpHeaders.append("Keep-Alive: timeout=60, max=100\r\n");
		httpHeaders.append("Connection: keep-alive\r\n");
		httpHeaders.append("Content-Type: ").append(contentType).append("\r\n");

		//
		//	Request full-duplex.
		//
		httpHeaders.append("full-duplex").append(": true\r\n");				
		// Chunked because the body length is not known in advance. This header must match the
		// ChunkedEncodingPump wrapping applied below.
		httpHeaders.append("Transfer-Encoding: chunked\r\n");
				
		//
		//	Add the HTTP header which carries the style sheet transformation for the response.
		//
		if (null != filter) {
			// Must be appended before the terminating blank line, or the server reads the filter
			// header as body.
			httpHeaders.append(filter.buildHttpHeader());	
		}
		
		//
		//	Add an extra newline to terminate the HTTP header.
		//
		httpHeaders.append("\r\n");
		// Header bytes use the platform default charset.
		InputStream pumpInput = new ByteArrayInputStream(httpHeaders.toString().getBytes());
		
		//
		//	A Pump wrapper which Chunks the request body.
		//
		body = new ChunkedEncodingPump(body, false);		
		
		//
		// Assemble the request
		//
		return new SequenceInputStream(pumpInput, body);
		
	}
	
		
	/* (non-Javadoc)
	 * @see com.milavel.aqueduct.HttpRequestInputStream#read()
	 */
	public int read() throws IOException {
		
		//
		//	read a single byte, waiting while none is available
		//
		int status = -1;
		// The block read may return 0 while no data is ready, so this polls every 10 ms until a
		// byte or end of stream. An interrupt is rethrown as HotPotato.
		while (0 == (status = read(singleByteArray, 0, 1))) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new HotPotato(e);
			}
		}

		if (status < 0) {
			return status;
		}
		
		// Masked to 0..255 so a 0xFF byte is not mistaken for -1, end of stream.
		return singleByteArray[0] & 0xFF;
	}
	
	/* (non-Javadoc)
	 * @see com.milavel.aqueduct.HttpRequestInputStream#read(byte[])
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	/* (non-Javadoc)
	 * @see com.milavel.aqueduct.HttpRequestInputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int offset, int length) throws IOException {
		
		if (null ==  input) {
			
			PushbackInputStream pushbackStream = new PushbackInputStream(body, 1024);
			
			//
			//	Read up to the first 1024 bytes of the request body,
			//	and push them back before the request is assembled.
			//
			byte[] data = new byte [1024];		
			int read=0;
			int count=0;
			// Loops until 1024 bytes are buffered or the body reaches end of stream, sleeping 1 s
			// on each zero-length read. The first read therefore blocks until one of those
			// happens.
			while (-1 != read && count != data.length) {
				
				//
				//	Read as much data as possible, waiting while
				//	no data is available.
				//
				read = pushbackStream.read(data, count, (data.length - count));
				if(read == 0){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						throw new HotPotato(e);
					}
				}else{
					// -1 marks end of stream and must not be added to count.
					if(-1!=read)count+=read;
				}
			}
			// Pushes the bytes back so the request body is unchanged. This fits because the
			// pushback buffer is also 1024 bytes.
			pushbackStream.unread(data, 0, count);
			
			// input is non-null from here on, so this setup runs only once per stream.
			input = buildPostRequest(url, pushbackStream);
		}
			
		return input.read(b, offset, length);
	}
	
	/* (non-Javadoc)
	 * @see com.milavel.aqueduct.HttpRequestInputStream#close()
	 */
	public void close() throws IOException {

		//
		//	If the request has not been assembled yet, just close 
		//	the body and avoid the expense of building the request 
		//	simply to close it.
		//
		if (null == input) {
			// Exceptions on close are swallowed in both branches.
			try {
				body.close();
			} catch (Exception e) {/* don't care */};
		} else {
			try {
				input.close();
			} catch (Exception e) {/* don't care */};
		}
	}
	
	/**
	 * Single byte read buffer. reused to avoid a new allocation on each read.
	 */
	private byte[] singleByteArray = new byte[1];	
	
	/**
	 * The assembled request stream, or null until the first read.
	 */
	private InputStream input = null;							

	/**
	 * Contains a filter used to transform the server response when it 
	 * is received, or null if no transformation is to be performed.
	 */
	private ResponseFilter filter = null;
	
	/**
	 * Set to true to compress the request and set the content-type to jet/xml.
	 */
	private boolean useCompression = false;
	
	/**
	 * The Content-Type of the outgoing request. Typically this should be 
	 * set to "txt/xml"(uncompressed) or "jet/xml"(compressed) which refer to 
	 * Extreme's compressors. If you want to compress the request in a 
	 * proprietary format of your choosing you may set the content-type to 
	 * whatever you like, but you will have to write the client and server 
	 * implementations of your compression scheme.
	 */
	private String contentType = "txt/xml";	
	
	/**
	 * The URL to which a POST request should be sent.
	 */
	private URL url = null;
	
	/**
	 * The outgoing send body of the http request.
	 */
	private InputStream body = null;
	
}
