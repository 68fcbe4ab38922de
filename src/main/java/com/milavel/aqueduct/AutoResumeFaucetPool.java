package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.FatPipe;
import com.milavel.aqueduct.pipedream.FatPipeOutputStream;
import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Pool of AutoResumeFaucets, one per index.  For more information
 * on the faucets take a look at the AutoResumeFaucet.
 * </p>
 */
public class AutoResumeFaucetPool implements FaucetPool
{
    /**
     * See AutoResumeFaucet for details.
     * @param url - the URL to make connections to
     * @param leader - The leader of the xml query
     * @param trailer - The trailer of the xml query
     * @param requestElementName - This is the nest element of the xml request.
     * @param responseSetName - This is element around all the alerts 
     * @param responseElementName - This is the specific alert
     * @param faucetOptions - Must be XML content type! 
     * @param resumeTimeout - how long to wait (ms) before giving up on trying to resume a connection.
     */
    public AutoResumeFaucetPool( URL url, String leader, String trailer, String requestElementName, String responseSetName, String responseElementName, FaucetOptions faucetOptions, long resumeTimeout )
    {
        this.url = url;
        this.leader = leader;
        this.trailer = trailer;
        this.requestElementName = requestElementName;
        this.responseSetName = responseSetName;
        this.responseElementName = responseElementName;
        // Applied to every faucet the pool creates. The content type must be XML.
        this.faucetOptions = faucetOptions; 
        this.resumeTimeout = resumeTimeout;
        inputStreamList = new ArrayList();
        outputStreamList = new ArrayList();
        try {
            // Starts the first faucet, so getFaucetCount is 1 right after construction. The
            // IOException is rethrown unchecked because the constructor declares none.
            getOutputStream( 0 ); // starts the first faucet
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * Resets the pool.
     */
    public void reset() 
    {
        // Earlier streams are only dropped from the lists. Afterwards the pool holds one newly
        // started faucet again.
        inputStreamList.clear();
        outputStreamList.clear();
        try {
            getOutputStream( 0 ); // force a connection
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        }
    }
    
    public int getFaucetCount()
    {
        return inputStreamList.size();
    }
    
    public InputStream getInputStream( int index )
    {
        InputStream in = null;
        // An index not yet created returns null. A negative index makes the list throw.
        if ( index < inputStreamList.size() )
        {
            in = (InputStream)inputStreamList.get( index );
        }
        return in;
    }
    
    /**
     * Gets the outputstream.  If the index does not exist then it creates a
     * FatPipe for the index and allocates a Faucet for it.
     */
    public FatPipeOutputStream getOutputStream( int index ) throws IOException
    {
    	try {
            FatPipeOutputStream out = null;
            // New entries are always appended, so indexes must be requested in order. Asking past
            // the next free index starts a faucet, then fails on the lookup.
            if ( index < outputStreamList.size() )
            {
                out = (FatPipeOutputStream)outputStreamList.get( index );
            }
            else 
            {
                FatPipe pipe = new FatPipe( "AutoResumeFaucetPool" );
                Faucet faucet = new AutoResumeFaucet( leader, trailer, requestElementName, responseSetName, responseElementName, resumeTimeout );
                faucetOptions.setFaucetOptions( faucet );
                // The faucet reads its request from the pipe, so whatever is written to the
                // returned output stream becomes the request body.
                InputStream response = faucet.post( url, pipe.getInputStream() );
                inputStreamList.add( new ErrorCheckInputStream( response, faucet ) );
                // The input and output lists are filled together, so the same index names one
                // faucet's response and request.
                outputStreamList.add( pipe.getOutputStream() );
                out = (FatPipeOutputStream)outputStreamList.get( index );
            }
            return out;
    	} catch ( Exception e ) {
    		throw new HotPotato( e );
    	}
    }

    private FaucetOptions faucetOptions = null;
    private URL url = null;
    private List inputStreamList = null;
    private List outputStreamList = null;
    private long resumeTimeout = 0;
    private String leader = null;
    private String trailer = null;
    private String requestElementName = null;
    private String responseSetName = null;
    private String responseElementName = null;
}
