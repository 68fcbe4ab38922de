package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.FatPipe;
import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.aqueduct.pipedream.ShadowedInputStream;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.xml.FilterXmlInputStream;
import com.milavel.utilities.xml.FilterXmlInputStreamWrapper;
import com.milavel.utilities.xml.IncompleteXmlException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Faucet that streams response elements and, after a failure, re-posts the request elements
 * that have not been answered yet.
 * <p><p>
 */
public class AutoResumeFaucet extends Pump implements Faucet
 {
	/**
	 * The AutoResumeFaucet is meant for requests to servers that reply with XML formatted data.
	 * If you are streaming data from the server the server must separate each streamed item with parsable xml tags.
	 * <p>
	 * The request payload must be a valid xml that wraps each response element with the requestSetName and the
	 * requestElementName.  This is created for you when you use the other constructor for this class.
	 * <p>
	 * See other constructor for examples.
	 * <pre>
	 * sample raw request
	 * &lt;myRequest&gt;
	 *    &lt;element&gt;
	 *       &lt;child1&gt;343&lt;/child1&gt;
	 *       &lt;child2&gt;393&lt;/child2&gt;
	 *    &lt;/element&gt;
	 * &lt;/myRequest&gt;
	 * </pre>
	 * 
	 * @param requestSetName - this is the element that contains all your request data needing to be resumed
	 * @param requestElementName - this element is used to know how to resume a connection.
	 * @param responseSetName - this is the element that contains all your response data
	 * @param responseElementName - this is the element that contains each response item.
	 *
	 * @param resumeTimeout - how long to wait (ms) before giving up on trying to resume a connection.  Use a value of -1 for no timeout.
	 * @exception IOException can occur when it connects to the server. 
	 */
    public AutoResumeFaucet( String requestSetName, String requestElementName, String responseSetName, String responseElementName, long resumeTimeout ) throws IOException
    {
    	// The set name becomes both ends of the payload. For example, "myRequest" gives the leader
    	// "<myRequest>" and the trailer "</myRequest>".
    	this( "<"+requestSetName+">", "</"+requestSetName+">", requestElementName, responseSetName, responseElementName, resumeTimeout );
    }
    
	/**
	 * This constructor allows for greater flexibility in the requestSetName/element combination. For example if you have
	 * a server that doesn't have the syntax you require and it doesn't neatly wrap all your elements in a single
	 * element.  So this constructor allows you to have a request that is written as follows;
	 * <pre>
	 * q=(FIELD_ID:(* OR ITEM-001))&amp;rows=30&amp;start=0&amp;fl=DOC_ID&amp;indent=yes&amp;sort=score%20asc
	 * </pre>
	 * Using this constructor you could place your leader as;
	 * <pre>
	 * &lt;service&gt;sample.service&lt;/service&gt;
	 * &lt;method&gt;SolrQuery&lt;/method&gt;
	 * &lt;logConfig&gt;TEST&lt;/logConfig&gt;
	 * &lt;timeout&gt;120000&lt;/timeout&gt;
	 * &lt;SolrRequest&gt;
	 * &lt;q&gt;
	 * </pre>
	 * With the trailer as;
	 * <pre>
	 * ...
	 * indent=yes&amp;sort=score%20asc
	 * &lt;/q&gt;
	 * &lt;/SolrRequest&gt;
	 * &lt;/method&gt;
	 * &lt;/service&gt;
	 * </pre>  
	 * You still must place some sort of xml element in the trailer to know when you are finished receiving the elements.
	 * 
	 * @param leader - this is the beginning of your payload
	 * @param trailer - this is the end of your payload. Just make sure this is a valid xml or the system won't be able resume sensibly.
	 * @param requestElementName - this element is used to know how to resume a connection.
	 * @param responseSetName - this is the element that contains all your response data
	 * @param responseElementName - this is the element that contains each response item.
	 *
	 * @param resumeTimeout - how long to wait (ms) before giving up on trying to resume a connection.  Use a value of -1 for no timeout.
	 * @exception IOException can occur when it connects to the server. 
	 */
    public AutoResumeFaucet( String leader, String trailer, String requestElementName, String responseSetName, String responseElementName, long resumeTimeout ) throws IOException
    {
    	// Waits 30000 ms (30 seconds) after each failure before posting the resume request.
    	this( leader, trailer, requestElementName, responseSetName, responseElementName, resumeTimeout, 30000 );
    }

    /**
     * Shortcut method if you do not want to set a timeout for resumption of a connection to a server.
     * 
     * @param requestSetName - this is the element that contains all your request data needing to be resumed
     * @param requestElementName - this element is used to know how to resume a connection.
	 * @param responseSetName - this is the element that contains all your response data
	 * @param responseElementName - this is the element that contains each response item.
     * @throws IOException can occur when it connects to the server. 
     */
    public AutoResumeFaucet( String requestSetName, String requestElementName, String responseSetName, String responseElementName ) throws IOException
    {
        this( requestSetName, requestElementName, responseSetName, responseElementName, 900000 ); // 15 minutes
    }
    
	/**
	 * This method allows for greater flexibility in determining what xml elements to use for the various pieces
	 * of the raw request and response.
	 * 
	 * @param leader - this is the beginning of your payload
	 * @param trailer - this is the end of your payload. Just make sure this is a valid xml or the system won't be able resume sensibly.
	 * @param requestElementName - this element is used to know how to resume a connection.
	 * @param responseSetName - this is the element that contains all your response data
	 * @param responseElementName - this is the element that contains each response item.
	 *
	 * @param resumeTimeout - how long to wait (ms) before giving up on trying to resume a connection.  Use a value of -1 for no timeout.
	 * @exception IOException can occur when it connects to the server. 
	 */
    public AutoResumeFaucet( String leader, String trailer, String requestElementName, String responseSetName, String responseElementName, long resumeTimeout, long resumeDelay ) throws IOException
    {
        // Nothing connects here. The first connection is made when run posts through a looked-up
        // faucet.
        this.leader = leader;
        this.trailer = trailer;
        this.requestElementName = requestElementName;
        this.responseSetName = responseSetName;
        this.responseElementName = responseElementName;
        this.resumeTimeout = resumeTimeout;
        this.resumeDelay = resumeDelay;
    }

    /**
     * Reports the last failure run recorded, even if a later resume succeeded. Text is encoded
     * with the platform default charset.
     */
    public InputStream getError() throws IOException
    {
        String response = "No Errors";
        if ( null != lastException ) {
        	HotPotato spud = null;
        	if ( lastException instanceof HotPotato ) {
        		spud = (HotPotato)lastException;
        	} else {
        		spud = new HotPotato( lastException );
        	}
            response = spud.printStackTraceToString();
        }
        return new ByteArrayInputStream( response.getBytes() );
    }
    
    public InputStream post( URL url, InputStream request ) throws IOException
    {
        // The url is kept because every resume attempt in run posts to it again.
        this.url = url;
        super.setInputStream( request );
        super.start();
        cancelableResponse = new CancelableInputStream( this );
        return cancelableResponse;
    }
    
    public InputStream get( URL url ) throws IOException
    {
        // A plain get is not resumed. It is only wrapped so that cancel can stop it.
        cancelableResponse = new CancelableInputStream( url.openStream() );
        return cancelableResponse;
    }
    
    /**
     * Used in conjunction with cancelableResponse.
     */
    public void cancel() 
    {
        // Before post or get there is nothing to cancel. That exception, and any failure from
        // cancel itself, is swallowed.
        try {
            cancelableResponse.cancel();
        } catch ( Exception ignore ) {
        }
    }
    
    /**
     * Streams response elements from as many attempts as needed inside one responseSetName
     * element. After a failure, unanswered request elements are posted again.
     */
    public void run( InputStream in, OutputStream out ) throws IOException   
    {
        ShadowedInputStream request = null;
        FilterXmlInputStream resumeRequest = null;
        FilterXmlInputStream response = null;
        try {
            // The opening tag is written once, outside the loop. Each attempt only adds the
            // elements filtered by responseElementName, so the output stays one set.
            out.write( "<".getBytes() );
            out.write( responseSetName.getBytes() );
            out.write( ">".getBytes() );
            // A startTime of 0 means the timeout clock is not running.
            long startTime = 0;
            boolean receivedResponse = false;
            boolean done = false;
            
            // The shadow records what the post reads, so resumeRequest can replay the request
            // elements that were sent.
            request = new ShadowedInputStream( in );
            do {
                try {
                    resumeRequest = new FilterXmlInputStream(requestElementName, request.getNewShadow("AutoResumeFaucet.resumeRequest"));
                    // The shadow ends wherever the post stopped reading, so it need not hold
                    // complete XML.
                    resumeRequest.setAssertCompleteXml( false );
                    // A new faucet is looked up on every attempt, and the requester's options are
                    // applied to it each time.
                    faucet = (Faucet)WaterWorks.lookup( "FAUCET" );
                    faucetOptions.setFaucetOptions( faucet );
                    // NoCloseInputStream keeps the inner faucet from closing request, which is
                    // still needed to build the resume request.
                    response = new FilterXmlInputStream( responseElementName, new ErrorCheckInputStream( faucet.post( url, new NoCloseInputStream( request ) ), faucet ) );
                    // The loop stops when writeElement copies no bytes, which also happens at the
                    // end of the response.
                    while ( -1 != writeElement( response, out ) ) {
                        // each answered response drops its request element from the resume request
                        consumeElement( resumeRequest );
                        // Progress in this attempt resets the timeout clock at the next failure.
                        receivedResponse = true;
                    }
                    done = true;
                } catch ( Exception e ) { 
                    try {
                        // response is still null if the failure came before it was built. That
                        // exception is ignored.
                        response.close();
                    } catch ( Exception ignore ) {
                    }
                    StringBuffer buffer = new StringBuffer();
                    SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
                    buffer.append( dateFormat.format( new Date( System.currentTimeMillis() ) ) );
                    buffer.append( " Auto-resuming " + url + " after exception: " );
                    
                    HotPotato spud = null;
                    if ( e instanceof HotPotato ) {
                    	spud = (HotPotato)e;
                    } else {
                    	spud = new HotPotato( e );
                    }
                    buffer.append( spud.printStackTraceToString() );
                    System.err.println( buffer );
                    // Kept for getError and rethrown if the timeout runs out.
                    lastException = e;
                    // Once closed, nothing is resumed. The loop ends without done, but the closing
                    // tag is still written.
                    if ( ! isClosed() ) {
                        // An interrupt here escapes to the outer catch and ends run as a
                        // HotPotato.
                        Thread.sleep( resumeDelay );
                        // Only failures with no response in between count toward the timeout, and
                        // the clock starts after the first delay. With a 30000 ms delay and the
                        // 900000 ms default, instant failures give up about 31 failures after the
                        // first.
                        if ( NO_TIMEOUT != resumeTimeout ) {
                            if ( false == receivedResponse ) {
                                if ( 0 == startTime ) {
                                    startTime = System.currentTimeMillis();
                                }
                                if ( ( System.currentTimeMillis() - startTime ) > resumeTimeout ) {
                                    throw lastException;
                                }
                            } else {
                                startTime = 0; // reset 
                            }
                        }
                        // Clear progress, so the next failure judges only the next attempt.
                        receivedResponse = false;
                        // Order matters: the leader, then the request elements already read but
                        // not answered, then the unread rest of the previous request, then the
                        // trailer. This keeps the original element order.
                        request.closeShadows();
                        Vector resumeRequestVector = new Vector();
                        resumeRequestVector.add( new ByteArrayInputStream( leader.getBytes() ) );
                        resumeRequestVector.add( new FilterXmlInputStreamWrapper( resumeRequest ) );
                        resumeRequestVector.add( request );
                        resumeRequestVector.add( new ByteArrayInputStream( trailer.getBytes() ) );
                        request = new ShadowedInputStream( new SequenceInputStream( resumeRequestVector.elements() ) );
                    }
                }
            } while ( ! done && ! isClosed() );
            // Written even when the loop ended by close, so the output set is always terminated.
            out.write( "</".getBytes() );
            out.write( responseSetName.getBytes() );
            out.write( ">".getBytes() );
        } catch ( IncompleteXmlException e ) {
        	throw e;
        } catch ( Exception e ) {
        	throw new HotPotato( e );
        } finally {
            // Each close is guarded on its own, so a null or failing stream does not stop the
            // others from closing.
            try {
                request.close();
            } catch ( Exception ignore ) {
            	// ignore
            }
            try {
                resumeRequest.close();
            } catch ( Exception ignore ) {
            	// ignore
            }
            try {
                response.close();
            } catch ( Exception ignore ) {
            	// ignore
            }
            try {
                pipe.close();
            } catch ( Exception ignore ) {
            	// ignore
            }
        }
    }
    
    /**
     * Burns the elements.
     * @param in - The xml element as an input stream.
     * @throws IOException
     */
    private void consumeElement( FilterXmlInputStream in )throws IOException
    {
        // Reads and discards until the current element or the stream ends.
        byte[] buffer = new byte[2048];
        int bytesRead = 0;
        do {
            bytesRead = in.read( buffer );
        } while ( FilterXmlInputStream.END_OF_ELEMENT != bytesRead && FilterXmlInputStream.END_OF_STREAM != bytesRead );
    }
    
    /**
     * Writes the element to the out stream.
     * @param in - The xml element as an input stream.
     * @param out - the OutputStream that we write the xml to.
     */
    private int writeElement( FilterXmlInputStream in, OutputStream out )throws IOException
    {
        // The whole element is staged in the pipe before anything reaches out. An element cut off
        // by a failure is never partly written, and its request element stays unanswered for the
        // resume.
        pipe.reopen();
        // Starting at -1 means -1 is returned only when nothing was copied. A 100-byte element
        // returns 99.
        int bytesWritten = -1;
        OutputStream pipeOut = pipe.getOutputStream();
        byte[] buffer = new byte[2048];
        int bytesRead = 0;
        try {
            do {
                bytesRead = in.read( buffer );
                if ( bytesRead > 0 ) {
                    pipeOut.write( buffer, 0, bytesRead );
                }
            } while ( FilterXmlInputStream.END_OF_ELEMENT != bytesRead && FilterXmlInputStream.END_OF_STREAM != bytesRead );
            pipeOut.flush();
            pipeOut.close();  // the pipe is reopened for every element
            bytesRead = 0;
            InputStream pipeIn = pipe.getInputStream();
            while ( -1 != ( bytesRead = pipeIn.read( buffer ) ) ) {
                out.write( buffer, 0, bytesRead );
                bytesWritten += bytesRead;
            }
            return bytesWritten;
        } catch ( Exception e ) {
            throw new HotPotato( e );
        }
    }

    public void setCompression( boolean useCompression )
    {
        // Options set here are applied to the inner faucet on every attempt.
        faucetOptions.setCompression( useCompression );
    }

    public void setContentType( String contentType )
    {
        faucetOptions.setContentType( contentType );
    }

    public void setFilter( String packageName, String fileName )
    {
        faucetOptions.setFilter( packageName, fileName );
    }

    public void setFilter( URL url )
    {
        faucetOptions.setFilter( url );
    }

    public void setFilter( String xslt )
    {
        faucetOptions.setFilter( xslt );
    }

    public void setTimeout( long timeout )
    {
        faucetOptions.setTimeout( timeout );
    }

    public void setResumeDelay( long resumeDelay )
	{
		// Takes effect at the next failure's sleep.
		this.resumeDelay = resumeDelay;
	}

	private FaucetOptions faucetOptions = new FaucetOptions(); // settings provided by the requester. 
    private Exception lastException = null;
    private Faucet faucet = null;
    private URL url = null;
    private String leader = null;
    private String trailer = null;
    private String requestElementName = null;
    private String responseSetName = null;
    private String responseElementName = null;
    private long resumeTimeout = 0;
    private long resumeDelay = 0;
    private CancelableInputStream cancelableResponse = null;
    /**
     * Shared by every writeElement call and reopened for each element.
     */
    FatPipe pipe = new FatPipe( "AutoResumeFaucet.writeElementPipe" );
    /**
     * Passing this as resumeTimeout makes run resume indefinitely until the faucet is closed.
     */
    public static final int NO_TIMEOUT = -1;
}
