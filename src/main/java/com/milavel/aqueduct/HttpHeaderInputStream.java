package com.milavel.aqueduct;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.zip.GZIPInputStream;

/** 
 * This class provides an http header eating input stream.
 *
 *
 */ 
 
public class HttpHeaderInputStream extends InputStream
    {

    /**
     * constructor
     *
     */
    public HttpHeaderInputStream( final InputStream in
                                    , final OutputStream out
                                    , final Socket socket
                                    , final RipTideInputStream rip )
        {
        // out and socket are not used here; they are only passed on to the FaucetInputStream built
        // around the body.
        this.in         = in;
        this.out        = out;
        this.socket     = socket;
        this.rip        = rip;
        this.http_response_headers = null;
        }
    
    /* ------------------------------------------------------------ */
    /**
     *
     *
     * @return HttpHeaderReader
     */
    public HttpHeaderReader getHttpHeaderReader()
        {
        // Null until read(byte[], int, int) has been called and the headers have been parsed.
        return this.http_response_headers;
        }

    /* ------------------------------------------------------------ */
    /**
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException
        {
        // Read again while 0 bytes come back; the 0xff mask maps the signed byte to 0..255.
        int read = -1;
        while(0 == (read = this.read(this.oneByteArray, 0, 1)));
        if(-1 == read)
            {
            return -1;
            }
        return this.oneByteArray[0]&0xff;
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
     * This method is called upong the first read(). The 
     * first job of this method is to read and remove the http
     * headers and set up the underlaying input stream.  
     *
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException
        {
        // statusOrLength holds the status code first and the content length after that.
        int statusOrLength = -1;
        
        // Each call of this method builds a new reader, which parses headers from wherever in
        // currently stands.
        this.http_response_headers = new HttpHeaderReader(this.in);

        /* This call reads the headers.
         */
        this.http_response_headers.read();

        /* An http error status is reported as an IOException carrying
         * the response headers.
         */
        statusOrLength = this.http_response_headers.getStatusCode();
        // A status from 400 to 599 inclusive stops here; the full header text becomes the
        // exception message, and no body is read.
        if( statusOrLength >= HTTP_ERROR_LOWER_BOUND 
                && statusOrLength <= HTTP_ERROR_UPPER_BOUND)
            {
            throw new IOException(this.http_response_headers.getHeadersAsString());
            }

        String encode = this.http_response_headers.getTransferEncoding();
        boolean chunked = false;
        if(null != encode)
            {
            // Only the whole value "chunked", in any letter case, selects chunked decoding.
            chunked = encode.equalsIgnoreCase("chunked");
            }
        
        InputStream net = null;

        if(chunked)
            {
            // Chunked encoding wins, so any Content-Length sent with it is ignored.
            net = new ChunkedInputStream(this.in);
            }
        else
            {
            /* If there was no content length it is defaulted and set to 
             *  -1 by the http headerhandler.
             */
            statusOrLength = this.http_response_headers.getContentLength();
            // A length of 0 gives an empty body; 204 and 304 responses always report 0 here.
            if( 0 <= statusOrLength)
                {
                net = new ByteLimitInputStream(this.in, statusOrLength);
                }
            /* Without a content length the body is only delimited when
             * the server closes the connection.
             */
            else
                {
                String connection = this.http_response_headers.getHeaderField("Connection");
                
                // A missing Connection header counts as not "close", so the response is rejected.
                if(!"close".equals(connection))
                    {
                    throw new HotPotato(
                        "The"
                        +" Content-length header is expected when"
                        +" the Connection header is not set to"
                        +" close: "
                        +this.http_response_headers.getHeadersAsString()
                        );
                    }
                // The body ends only when the server closes the connection.
                net = this.in;
                }
            }
        
        /* The ripTide's InputStream reference is updated to point to the
         * response body stream.
         */
        InputStream body = 
            new FaucetInputStream(net, this.out, this.socket);
        
        /* gzip compressed xml responses are decompressed.
         */
        if("gzip/xml".equals(this.http_response_headers.getContentType()))
            {
            // Only the exact type "gzip/xml" is decompressed; the GZIPInputStream constructor
            // reads the gzip header right away, so it can block or throw here.
            body = new GZIPInputStream(body);
            }
        // rip is pointed at the body stream before any body bytes are returned.
        this.rip.setInputStream(body);
        // The caller's first bytes come from the body stream, so this call returns body data and
        // not header bytes.
        return body.read(b, off, len);
        }
        
    /* ------------------------------------------------------------ */
    /**
     *
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException
        {
        // Counts bytes waiting on the raw stream, which can include header bytes or chunk framing,
        // not decoded body bytes.
        return this.in.available();
        }
            
    /* ------------------------------------------------------------ */
    /**
     *
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException
        {
        // Only the raw input is closed; out and socket are left open.
        this.in.close();
        }

    /* ------------------------------------------------------------ */
    /**
     * An internal pooled byte array for one byte read operations
     */
    private byte[] oneByteArray = new byte[1];

    /* ------------------------------------------------------------ */
    /**
     * A reference to the internal outpu stream object
     */
    private OutputStream out = null;
    
    /* ------------------------------------------------------------ */
    /**
     * A reference to the connection socket
     */
    private Socket socket = null;


    /* ------------------------------------------------------------ */
    /**
     * A reference to the inputstream used to bring the response data in
     */
    private InputStream in = null;
    
    /* ------------------------------------------------------------ */
    /**
     * The stream that is pointed at the response body once the headers are read
     */
    private RipTideInputStream rip = null;
    
    /* ------------------------------------------------------------ */
    /**
     * The headers of the http response
     */
    private HttpHeaderReader http_response_headers = null;
    
    /* ------------------------------------------------------------ */
    /**
     * The lowest HTTP response status code treated as an error
     */
    private static final int HTTP_ERROR_LOWER_BOUND = 400;

    /* ------------------------------------------------------------ */
    /**
     * The highest HTTP response status code treated as an error
     */
    private static final int HTTP_ERROR_UPPER_BOUND = 599;

    }
