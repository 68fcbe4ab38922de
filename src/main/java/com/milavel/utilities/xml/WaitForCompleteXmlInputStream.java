package com.milavel.utilities.xml;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class will block a read until it encounters a complete xml element.
 * If it doesn't receive a complete Xml Element within specified timeout it will
 * throw an IncompleteXmlException.
 * It retries 10 times to get complete Xml in intervals of
 * specifiedTimeoutTime/10 milliseconds
 */
public class WaitForCompleteXmlInputStream
   extends AssertCompleteXmlInputStream
{
   
   /**
    * Create a WaitForCompleteXmlInputStream. Read operations on this stream
    * will block until a complete Xml element is encountered, or the specified
    * timeout elapses. Attempts to read will be retried, sleeping the
    * thread for timeout/10 milliseconds between tries.
    *
    * @param inputStream the stream
    * @param msTimeout   maximum time the thread will sleep trying to read
    *                    complete xml element.
    */
   public WaitForCompleteXmlInputStream(InputStream inputStream, int msTimeout)
   {
      super(inputStream);
      timeout = msTimeout;
   }
   
   /**
    * An IncompleteXmlException makes this method sleep timeout/10 ms and then retry through
    * recursion. After 10 retries the exception is thrown. With 5000 ms that is 10 sleeps of 500
    * ms, so about 5 s in all. retryCount is reset only by a successful read, so the retries are
    * shared across calls.
    */
   public int read(byte b[], int off, int len) throws IOException
   {
      int bytesRead=0;
      try
      {
         bytesRead = super.read(b, off, len);
         retryCount=0;
      }
      catch (IncompleteXmlException e)
      {
         if (retryCount == 10)
         {
            throw e;
         }
         
         retryCount++;
         
         try
         {
            // This is integer division, so a timeout below 10 ms gives no pause between tries.
            Thread.sleep(timeout / 10);
         }
         catch (InterruptedException interrupt)
         {
            // An interrupt ends the wait as a HotPotato, which is an IOException.
            throw new HotPotato(interrupt);
         }
         
         bytesRead=read(b, off, len);
      }
      return bytesRead;
   }
   
   private int retryCount=0;
   /**
    * The constructor always overwrites this default.
    */
   private int timeout = 5000;
   
}
