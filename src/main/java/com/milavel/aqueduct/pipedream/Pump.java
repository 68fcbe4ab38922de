package com.milavel.aqueduct.pipedream;

import com.milavel.aqueduct.NoCloseOutputStream;
import com.milavel.exception.HotPotato;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pump provides a convenient place to bridge between two streams
 */
public abstract class Pump extends FatPipeInputStream implements Runnable,
		AqueductInputStream
{
	/**
	 * Uses a 32768-byte array. The pumping thread starts before the constructor returns.
	 */
	public Pump( InputStream in, boolean allowOverflow ) throws IOException
	{
		this( in, allowOverflow, 32768 );
		// start pumping as soon as the pump is constructed
		start();
	}

	public Pump( InputStream in ) throws IOException
	{
		// Overflow stays on unless the system property aqueduct.disable.overflow is set to "true".
		this( in, !Boolean.getBoolean( "aqueduct.disable.overflow" ), 32768 );

		// start pumping as soon as the pump is constructed
		start();
	}

	/**
	 * Default constructor, puts pump in manual mode. External user can pump
	 * bytes using run(InputStream, OutputStream)
	 */
	protected Pump()
	{
		this( null, !Boolean.getBoolean( "aqueduct.disable.overflow" ), 32768 );
	}

	protected Pump( InputStream in, boolean allowOverflow, int arraySize )
	{
		pipe = new FatPipe( arraySize, this.getClass().getName() );
		// The pipe's input end is this pump, so callers reading the pump read what run writes into
		// the pipe.
		pipe.setInputStream( this );  // so we can run AqueductInputStream methods
		setAllowOverflow( allowOverflow );

		// buffer output to reduce file writes
		outputStream = new BufferedOutputStream( pipe.getOutputStream(), 1024 );
		inputStream = in;
	}

	public void setAllowOverflow( boolean allowOverflow )
	{
		if ( false == allowOverflow )
		{
			pipe.getOutputStream().disableOverflowToFile();
		}
		else
		{
			pipe.getOutputStream().enableOverflowToFile();
		}
	}

	/**
	 * make the pump reuseable
	 */
	public void setInputStream( InputStream in )
	{
		this.inputStream = in;
	}

	public Thread getThread()
	{
		return thread;
	}

	/**
	 * Do not override, otherwise cleanup is not guanranteed. Subclasses should
	 * implement run(InputStream, OutputStream)
	 */
	public final void run()
	{
		try
		{
			// Subclasses get a wrapper instead of the buffered stream itself. Closing the pipe
			// output is left to cleanup below.
			run( inputStream,
					new NoCloseOutputStream( outputStream ) );
		}
		catch ( IOException ioe )
		{
			// The upstream stream's own exception, when it reports one, replaces this one as the
			// cause.
			prematureEndOfStream = ioe;
			if ( inputStream instanceof AqueductInputStream )
			{
				/*
				 * close() did not inform us why upstream closed, see if it can
				 * tell us an exception
				 */
				IOException upstreamException = ((AqueductInputStream) inputStream)
						.getException();
				if ( null != upstreamException )
				{
					prematureEndOfStream = upstreamException;
				}
			}
		}
		catch ( Throwable t )
		{
			// Other throwables are wrapped so they can be stored and rethrown as an IOException.
			prematureEndOfStream = new HotPotato( t );
			if ( inputStream instanceof AqueductInputStream )
			{
				/*
				 * close() did not inform us why upstream closed, see if it can
				 * tell us an exception
				 */
				IOException upstreamException = ((AqueductInputStream) inputStream)
						.getException();
				if ( null != upstreamException )
				{
					prematureEndOfStream = upstreamException;
				}
			}
		}

		// Flush then close.
		// If run finishes before all the data read is written
		// to output pipe, we must assure that the pipe has not been closed.
		// Flush and immediate close can lose data.
		try
		{ // we dont care if output pipe has been closed
			// Must run before cleanup. Closing the pipe output with bytes still buffered would
			// lose them.
			outputStream.flush();
		}
		catch ( Exception ignore )
		{
		}

		cleanup(); // close input stream and pipe output
	}

	/**
	 * @param in
	 *            Input Stream to read data from. Data must also be written to
	 *            this stream (this is automatically done for subclasses)
	 * @param out
	 *            Output Stream to write results
	 */
	public abstract void run( InputStream in, OutputStream out )
			throws IOException;

	public void close() throws IOException
	{
		// cleanup may already have run at the end of run. Its close failures are ignored, so a
		// second call does no harm.
		stop();
		cleanup();
		// normal close
		super.close();
		// The pump thread ends soon after its pipe is closed, and only then closes the pipe's
		// output; waiting a moment for it means a closed pump leaves no open pipe behind.
		if ( null != thread && Thread.currentThread() != thread )
		{
			try
			{
				thread.join( 1000 );
			}
			catch ( InterruptedException e )
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * read one byte value, block if none available Throws IOException if
	 * exception occured in the Pump.run(InputStream,OutputStream);
	 */
	public int read() throws IOException
	{
		int byteRead = super.read();
		// Data already pumped is read first. The stored exception is thrown only where -1 would
		// have been returned.
		if ( -1 == byteRead && null != prematureEndOfStream )
		{
			throw prematureEndOfStream;
		}
		return byteRead;
	}

	/**
	 * read bytes into array
	 */
	public int read( byte[] b ) throws IOException
	{
		int bytesRead = super.read( b );
		if ( -1 == bytesRead && null != prematureEndOfStream )
		{
			throw prematureEndOfStream;
		}
		return bytesRead;
	}

	/**
	 * @param b
	 *            array to put bytes read from stream
	 * @param off
	 *            where to start putting bytes
	 * @param len
	 *            number of bytes to read
	 * @return number of bytes read, -1 if end of stream
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public int read( byte[] b, int off, int len ) throws IOException
	{
		int bytesRead = super.read( b, off, len );
		if ( -1 == bytesRead && null != prematureEndOfStream )
		{
			throw prematureEndOfStream;
		}
		return bytesRead;
	}

	public long skip( long n ) throws IOException
	{
		long bytesSkipped = super.skip( n );
		// Unlike read, this throws whenever an exception is stored, even if data remains.
		if ( null != prematureEndOfStream )
		{
			throw prematureEndOfStream;
		}
		return bytesSkipped;
	}

	public int available() throws IOException
	{
		int bytesAvailable = super.available();
		if ( null != prematureEndOfStream )
		{
			throw prematureEndOfStream;
		}
		return bytesAvailable;
	}

	public void reset() throws IOException
	{
		super.reset();
		if ( null != prematureEndOfStream )
		{
			throw prematureEndOfStream;
		}
	}

	// protected methods
	protected void start() throws IOException
	{
		// isRunning is set before the thread starts so run never sees it false at first. stop only
		// clears the flag.
		thread = new Thread( this );
		isRunning = true;
		thread.start();
	}

	// protected methods
	protected void stop()
	{
		isRunning = false;
	}

	protected void cleanup()
	{
		// close downstream input stream and upstream output stream
		try
		{
			// A failure closing upstream is ignored so the pipe output still gets closed.
			if ( null != inputStream )
			{
				inputStream.close();
			}
		}
		catch ( Exception e )
		{
		}
		try
		{
			pipe.getOutputStream().close();
		}
		catch ( Exception e )
		{
		}
	}

	// implement AqueductInputStream
	public IOException getException()
	{
		return prematureEndOfStream;
	}

	// protected members
	protected boolean isRunning = false;

	protected IOException prematureEndOfStream = null;

	protected FatPipe pipe = null;

	// private members
	private Thread thread = null;

	private OutputStream outputStream = null;

	private InputStream inputStream = null;

	// constants
	public static final boolean DISABLE_OVERFLOW = false;
}
