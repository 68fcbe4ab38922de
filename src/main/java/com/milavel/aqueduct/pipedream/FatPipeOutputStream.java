/*
 * Writer end of a FatPipe. While overflow is enabled and no file is open, a write no longer than
 * the array's capacity goes to the array. A longer write fills the array with its first capacity
 * bytes, sends the rest to a new temp file named after the pipe, and closes the array for writing.
 * Later writes append to that file until the reader takes it through releaseOverflowFile, after
 * which writes go to the array again. The file fields are guarded by this object's lock, while the
 * array is written outside it.
 */
package com.milavel.aqueduct.pipedream;

import com.milavel.aqueduct.ClientCanceledException;
import com.milavel.exception.HotPotato;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream implementation suitable for supplying data to a FatPipeInputStream.
 * <p>
 * The FatPipeOutputStream starts by writing data into a circular array. Data
 * that does not fit into the circular array is written to a temporary file.
 */
public class FatPipeOutputStream extends OutputStream
{
   public FatPipeOutputStream(FatPipe pipe)
   {
      this.pipe       = pipe;
      this.oneByteArray = new byte[1];
      this.circularArray = pipe.getCircularArray();
   }
   
   /**
    * A long write is split only while overflow is enabled; when it is disabled, every write goes
    * to the array whole.
    */
   public void enableOverflowToFile()
   {
      isOverflowEnabled = true;
   }
   
   public void disableOverflowToFile()
   {
      isOverflowEnabled = false;
   }

   /**
    * The directory is kept only if it exists after mkdirs; otherwise the previous setting stays,
    * and null means the default temp directory.
    */
   public void setOverflowDirectory(File overflowDirectory)
   {
      overflowDirectory.mkdirs();
      if(overflowDirectory.exists())
      {
         this.overflowDirectory = overflowDirectory;
      }
   }
   
   public File   getOverflowDirectory()
   {
      File overflowDirectory = this.overflowDirectory;
      if(null == overflowDirectory)
      {
         overflowDirectory = new File(System.getProperty("java.io.tmpdir"));
      }
      return overflowDirectory;
   }
   
   /**
    * FatPipe.reopen closes both ends before calling this; startTime and totalBytesWritten are
    * kept.
    */
   protected synchronized void reopen() throws IOException
   {
      //overflowDirectory, circularArray, pipe and oneByteArray stay
      // the same
      isClosed = false;
      isWriting = false;
      overflowFile = null;
      overflowOutputStream = null;
   }

   protected synchronized void flushOverflow() throws IOException
   {
      if(null != overflowOutputStream)
         overflowOutputStream.flush();
   }
   
   public void write(byte [] b, int off, int len) throws IOException
   {
      isWriting = true;
      try
      {
         // Long.MAX_VALUE marks a pipe never written to; the first write stamps the time that
         // FatPipe.compareTo orders by.
         if(Long.MAX_VALUE == startTime)
            startTime = System.currentTimeMillis();

         boolean writingToFile = false;
         synchronized(this)
         {
            // Lets write to the overflow stream rather than the circular
            // array if someone has already established an outputstream.
            if(null != overflowOutputStream)
            {
               // Once a file is open, every later byte goes after it, which keeps the bytes in
               // order.
               writingToFile = true;
               overflowOutputStream.write(b, off, len);
            }
         }

         if(!writingToFile)
         {
            if(isOverflowEnabled)
            {
               int capacity = circularArray.capacity();
               // Example: capacity 5 and a 10-byte write put bytes 0 to 4 in the array and bytes 5
               // to 9 in a new file.
               if(len <= capacity)
               {
                  circularArray.write(b, off, len);
               }
               else
               {
                  circularArray.write(b, off, capacity);
   
                  synchronized(this)
                  {
                     // A null overflowDirectory makes createTempFile use the default temporary
                     // directory.
                     overflowFile         = File.createTempFile(pipe.getName(),
                                                                ".pipe",
                                                                overflowDirectory);
                     overflowOutputStream =
                        new BufferedOutputStream(new FileOutputStream(overflowFile),
                                                 1024);

                     overflowOutputStream.write(b, off+capacity, len - capacity);
                  }
   
                  //lower the priority of the writing thread
                  Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                  // Closing the array for writing lets the reader drain it, hit its end and switch
                  // to the file; the thread priority lowered above is not restored.
                  circularArray.closeWrite();
               }
            }
            else
            {
               circularArray.write(b, off, len);
            }
         }

         // Counts every accepted byte, whether it went to the array or to the file.
         totalBytesWritten += len;
      }
      catch(ClientCanceledException e)
      {
         // A cancellation is rethrown as its own type with the pipe name added; any other
         // IOException becomes a HotPotato.
         throw new ClientCanceledException(e.getMessage() + " in " + pipe.getName(), e);
      }
      catch(IOException e)
      {
         throw new HotPotato(e.getMessage() + " in " + pipe.getName(), e);
      }
      finally
      {
         isWriting = false;
      }
   }

   public void write(int b) throws IOException
   {
      oneByteArray[0] = (byte)b;
      write(oneByteArray,0,1);
   }

   public void write(byte[] b) throws IOException
   {
      write(b, 0, b.length);
   }

   public void close() throws IOException
   {
      synchronized(this)
      {
         if (null!= overflowOutputStream)
         {
            // Closing flushes the buffered bytes, so the file holds everything written.
            overflowOutputStream.close();
            overflowOutputStream = null;
         }
      }

      circularArray.closeWrite();

      synchronized(this) { isClosed = true;  }
   }

   public void setException(IOException e)
   {
      FatPipeInputStream pipeIn = pipe.getInputStream();
      pipeIn.setException(e);
      // Closing lets the reader reach end of stream, where the stored exception is thrown; any
      // close failure is dropped.
      try { close(); } catch(IOException ignore) {}
   }

   protected synchronized File getOverflowFile()
   {
      return overflowFile;
   }

   protected synchronized File releaseOverflowFile()
   {
      //stop writing to the overflow file, and give ownership of the file
      // to the caller.

      if(null != overflowOutputStream)
      {
         try
         {
            // Closing flushes the buffered bytes before the reader opens the file; close failures
            // are ignored.
            overflowOutputStream.close();
         }
         catch(IOException ignore)
         {
         }

         overflowOutputStream = null;
         // Unless the reader has closed, the array that the spilling write closed for writing is
         // reset so that later writes use it again.
         if(!circularArray.isReadClosed())
         {
            circularArray.reset();
         }
      }

      // The field is cleared so that the caller alone owns the file and must delete it.
      File releasedFile = overflowFile;
      overflowFile      = null;
      return releasedFile;
   }

   protected String getActivity()
   {
      String activity = "idle";
      if(isWriting)
      {
         if(null != overflowOutputStream)
         {
            activity = "writing overflow";
         }
         else
         {
            activity =  "writing buffer";
         }
      }
      else if(isClosed)
         activity = "closed";

      return activity;
   }

   synchronized public boolean isClosed() { return isClosed; }
   public long getBytesWritten() { return totalBytesWritten; }
   
   protected long getStartTime() { return startTime; }
   
   private long                 startTime = Long.MAX_VALUE;
   private long                 totalBytesWritten = 0;
   private boolean              isWriting = false;
   private boolean              isClosed  = false;
   private FatPipe              pipe      = null;
   private CircularArray        circularArray = null;
   private byte[]               oneByteArray = null;
   private OutputStream         overflowOutputStream = null;
   private File                 overflowFile = null;
   private boolean              isOverflowEnabled = true;
   private File                 overflowDirectory = null;
}
