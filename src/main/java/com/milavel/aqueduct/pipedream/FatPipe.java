/*
 * Ties a bounded in-memory circular array to a temporary overflow file so that one writer and one
 * reader can pass any amount of data. The output stream fills the array and spills anything longer
 * into a file. The input stream drains the array, takes the file from the writer through
 * switchReadToOverflow, and reads it to its end. It then deletes the file through
 * switchReadToBuffer and returns to the array. switchReadToOverflow and closeRead get the writer's
 * file before locking the pipe, so neither waits on the output stream's lock while holding this
 * one.
 */
package com.milavel.aqueduct.pipedream;

import com.milavel.exception.HotPotato;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FatPipe implements Comparable
{
   private CircularArray         circularArray;
   private FatPipeInputStream    inputStream;
   private FatPipeOutputStream   outputStream;
   private String                name;
   private File                  overflowFile;
   private InputStream           overflowInputStream;
   
   private static final int DEFAULT_BUFFER_SIZE = 8192;

   public FatPipe(String name)
   {
      this(FatPipe.DEFAULT_BUFFER_SIZE, name);
   }

   public FatPipe(int bufferSize, String name)
   {
      this.circularArray = new CircularArray(bufferSize);
      this.name          = name;
      // The input stream is not built here, so setInputStream can install one supplied by the
      // caller; otherwise getInputStream creates a default one lazily.
      outputStream       = new FatPipeOutputStream(this);

      // remember where this pipe was created
      HotPotato exceptionForStackTrace = new HotPotato("stack trace");
      // Keeps the creating thread's stack as text, which getStackTrace returns.
      stackTrace = exceptionForStackTrace.printStackTraceToString();

      PipeViewer.add(this);
   }
   
   /**
    * Closing both ends deletes any overflow file through closeRead. With the array reset and each
    * stream's flags cleared, the same objects carry a fresh byte sequence and everything written
    * before is lost, as testReopen checks.
    */
   public synchronized void reopen() throws IOException
   {
      close();
      getCircularArray().reset();
      getOutputStream().reopen();
      getInputStream().reopen();
   }   

   /**
    * Orders pipes by the time of their first write; a pipe never written to keeps Long.MAX_VALUE
    * and sorts after every written one.
    */
   public int compareTo(Object o)
   {
      FatPipe otherPipe = (FatPipe)o;
      Long time      = new Long(outputStream.getStartTime());
      Long otherTime = new Long(otherPipe.getOutputStream().getStartTime());
      return time.compareTo(otherTime);      
   }

   /**
    * Throws once any call to getInputStream, close included, has created the default stream, so
    * this must be called first.
    */
   public void setInputStream(FatPipeInputStream inputStream)
   {
      if(null != this.inputStream)
         throw new RuntimeException("InputStream is already set");
      
      this.inputStream = inputStream;
      inputStream.setPipe(this);
   }

   public FatPipeInputStream getInputStream()
   {
      if(null == inputStream)
      {
         inputStream = new FatPipeInputStream(this);
      }
      
      return inputStream;
   }
   
   public FatPipeOutputStream getOutputStream()
   {
      return outputStream;
   }

   public CircularArray getCircularArray()
   {
      return circularArray;
   }

   public InputStream switchReadToOverflow() throws IOException
   {
      //take ownership from outputstream first, then lock 'this'
      // or you will get a deadlock with outputStream
      File releasedFile = outputStream.releaseOverflowFile();

      synchronized(this)
      {
         overflowInputStream = null;
         overflowFile        = releasedFile;

         if(null != overflowFile)
            overflowInputStream =
               new BufferedInputStream(new FileInputStream(overflowFile), 1024);
      }
      // Null when the writer held no file, which the reader treats as the end of the stream.
      return overflowInputStream;
   }

   /**
    * Deleting the file here means the next overflow starts a new temp file; a failed delete is
    * reported as an IOException.
    */
   public synchronized void switchReadToBuffer() throws IOException
   {
      if(null != overflowInputStream)
      {
         overflowInputStream.close();
         overflowInputStream = null;
         if(!overflowFile.delete())
         {
            throw new IOException(overflowFile.getPath() +
                                  " could not be deleted because it is in use");
         }
      }
   }
   
   /**
    * Counts only a file the writer still holds; once the file has been handed to the reader, the
    * writer's reference is null and this gives 0.
    */
   public long availableInOverflow()
   {
      long size=0;
      File overflowFile = outputStream.getOverflowFile();
      if(null != overflowFile)
         size = overflowFile.length();
      return size;
   }
   
   public void closeRead() throws IOException
   {
      // Closing the array must unblock a writer that could be blocked
      circularArray.closeRead();

      synchronized(this)
      {
         if(null != overflowInputStream)
         {
            overflowInputStream.close();
            overflowInputStream = null;
            if(!overflowFile.delete())
            {
               throw new IOException(overflowFile.getPath() +
                                     " could not be deleted because it is in use");
            }
            overflowFile = null;
         }
      }

      //One should not wait for a lock while holding another lock since this
      // could result in a deadlock. This means the outputStream's overflow file
      // must be released outside of the synchronized section

      File releasedFile = outputStream.releaseOverflowFile();
      // A file the writer was still filling is deleted too, since no reader will consume it.
      if((null != releasedFile) && !releasedFile.delete())
      {
         throw new IOException(releasedFile.getPath() +
                               " could not be deleted because it is in use");
      }
   }

   public String   getName()                       { return name; }
   protected String getStackTrace()                { return stackTrace; }
   public void     setStackTrace(String stackTrace) { this.stackTrace = stackTrace; }
   private String  stackTrace;

   public void setOverflowDirectory(File overflowDirectory)
   {
      outputStream.setOverflowDirectory(overflowDirectory);
   }
   
   public File   getOverflowDirectory()
   {
      return outputStream.getOverflowDirectory();
   }
   
   /**
    * getInputStream creates a default input stream if none exists yet, after which setInputStream
    * throws.
    */
   public void close() throws IOException
   {
      if(null != getInputStream())
         getInputStream().close();
      if(null != getOutputStream())
         getOutputStream().close();
   }
}
