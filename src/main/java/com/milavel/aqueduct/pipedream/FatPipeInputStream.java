/*
 * Reader end of a FatPipe: bytes come from the shared circular array until it reports end, then
 * from the writer's overflow file, then from the array again. This repeats until the array ends
 * with no file left to take. An exception the writer stored through setException is thrown in
 * place of that final -1.
 */
package com.milavel.aqueduct.pipedream;

import com.milavel.aqueduct.BaseInputStream;

import java.io.IOException;
import java.io.InputStream;

public class FatPipeInputStream extends BaseInputStream implements AqueductInputStream
{
   private FatPipe        pipe;
   /**
    * Null until a pipe is attached by the constructor or by setPipe.
    */
   private CircularArray  circularArray      = null;
   private InputStream    overflowInputStream = null;
   private IOException    exception = null;
   private long           totalBytesRead = 0;
   private boolean        isReading = false;
   private boolean        isClosed  = false;
   
   public FatPipeInputStream()
   {
      this(null);      
   }
   
   public FatPipeInputStream(FatPipe pipe)
   {
      this.pipe = pipe;
      if(null != pipe)
      {
         circularArray = pipe.getCircularArray();
      }
   }

   /**
    * Clears only this stream's state; FatPipe.reopen resets the array and the overflow file, and
    * totalBytesRead keeps counting.
    */
   protected synchronized void reopen() throws IOException
   {
      isClosed            = false;
      isReading           = false;
      overflowInputStream = null;
      exception           = null;
   }
   
   public void setPipe(FatPipe pipe)
   {
      this.pipe = pipe;
      this.circularArray = this.pipe.getCircularArray();
   }

   public int read(byte [] b, int off, int len) throws IOException
   {
	      try
	      {
	         isReading = true;
	         
	         int bytesRead = -1;
	         
	         if(null == overflowInputStream)
	         {
	            bytesRead = circularArray.read(b, off, len);
	
	            // once the array is exhausted, continue with the overflow file
	            if(-1 == bytesRead)
	            {
	               // Null means the writer holds no file, so -1 stands as the end of the stream.
	               overflowInputStream = pipe.switchReadToOverflow();
	               if(null != overflowInputStream)
	               {
	                  // Recursing reads from the new file in the same call, so the switch never
	                  // reaches the caller as -1.
	                  bytesRead = read(b, off, len);
	               }
	            }
	            else
	            {
	               // Counted only on an actual read; recursive calls count their own bytes, so
	               // nothing is counted twice.
	               totalBytesRead += bytesRead;
	            }
	         }
	         else
	         {
	            bytesRead = overflowInputStream.read(b, off, len);
	            
	            if(-1==bytesRead)
	            {
	               // The file is exhausted: it is deleted, and the recursive call goes back to the
	               // array.
	               pipe.switchReadToBuffer();
	               overflowInputStream = null;
	               bytesRead = read(b, off, len);
	            }
	            else
	            {
	               totalBytesRead += bytesRead;
	            }
	         }
	         isReading = false;
	         // A stored exception replaces end of stream, so a consumer sees the writer's failure
	         // rather than a normal end.
	         if(-1 == bytesRead)
	            throwIfException();
	         return bytesRead;
	      }
	      catch(IOException e)
	      {
	         isReading = false;
	         throw e;
	      }
	   }
	   
	   public int available() throws IOException
	   {
	      long available = 0L;
	      
	      if(null != circularArray)
	         available += circularArray.getBytesFilled();
	      
	      // Example: capacity 5 with 10 bytes written leaves 5 in the array and 5 in the file,
	      // giving 10.
	      available += pipe.availableInOverflow();
	   
	      if(available > Integer.MAX_VALUE)
	         return Integer.MAX_VALUE;
	      
	      return (int)available;
	   }

   public void close() throws IOException
   {
      // closeRead runs first, outside this stream's lock, and closes the array for reading so that
      // a blocked writer is released.
      pipe.closeRead();
      synchronized (this) { isClosed  = true; }
   }

   public IOException getException() { return exception;  }
   protected void    setException(IOException e) { this.exception = e; }

   private void throwIfException() throws IOException
   {
      if(null != exception)
         throw exception;
   }

	protected String getActivity()
	{
	      String activity = "idle";

	      if(isReading)
	      {
	         if(null != overflowInputStream)
	         {
	            activity = "reading overflow";
	         }
	         else
	         {
	            activity = "reading buffer";
	         }
	      }
	      else if(isClosed)
	         activity = "closed";

	      return activity;
	}

	protected long getBytesRead() { return totalBytesRead; }
	synchronized public boolean isClosed() { return isClosed; }
}
