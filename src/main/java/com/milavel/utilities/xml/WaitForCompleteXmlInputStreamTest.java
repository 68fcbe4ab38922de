/*
 * Checks AssertCompleteXmlInputStream's end-of-input check and the retry budget of
 * WaitForCompleteXmlInputStream, which retries a failed read ten times with timeout/10 ms sleeps
 * between tries. The timed tests read a temp file on a ReaderThread while this thread writes it,
 * so each outcome turns on whether the closing tag arrives before the ten retries run out.
 */
package com.milavel.utilities.xml;

import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import junit.framework.TestCase;

/**
 * <p>Class to test the <CODE>WaitForCompleteXmlInputStream</CODE> class.</p>
 */
public class WaitForCompleteXmlInputStreamTest extends TestCase
{
   public WaitForCompleteXmlInputStreamTest(String testName)
   {
      super(testName);
   }
   
   public void testAssertCompleteXmlInputStream()
      throws Exception
   {
      //complete xml
      InputStream inputStream = new AssertCompleteXmlInputStream(new ByteArrayInputStream("<hello></hello>".getBytes()));
      StreamHelper.toString(inputStream);
      try
      {
         //incomplete xml
         inputStream = new AssertCompleteXmlInputStream(new ByteArrayInputStream("<hello>".getBytes()));
         StreamHelper.toString(inputStream);
         fail();
      }
      catch(IncompleteXmlException e) {}

   }
   public void testFastWrite() throws Exception
   {
      File file = File.createTempFile("WaitForCompleteXml", ".xml");
      file.deleteOnExit();
      // The reader is opened before any bytes are written; FileInputStream reports end of file on
      // an empty or partly written file instead of blocking, which is what drives the retries.
      FileInputStream fis = new FileInputStream(file);
      FileOutputStream fos = new FileOutputStream(file);
      ReaderThread readerThread = new ReaderThread(new WaitForCompleteXmlInputStream(fis, 10000));
      readerThread.start();
      fos.write("<hello>".getBytes());
      fos.write("</hello>".getBytes());
      fos.close();
      readerThread.join();
      String data = readerThread.getStreamData();
      assertTrue("<hello></hello>".equals(data));
   }

   public void testSlowWrite() throws Exception {
      File file = File.createTempFile("WaitForCompleteXml", ".xml");
      file.deleteOnExit();
      FileInputStream fis = new FileInputStream(file);
      FileOutputStream fos = new FileOutputStream(file);
      // A 10000 ms timeout gives ten sleeps of 1000 ms, so the one-second gap between the two
      // writes is well inside the budget.
      ReaderThread readerThread = new ReaderThread(new WaitForCompleteXmlInputStream(fis, 10000));
      readerThread.start();
      fos.write("<hello>".getBytes());
      Thread.sleep(1000);
      fos.write("</hello>".getBytes());
      fos.close();
      readerThread.join();
      String data = readerThread.getStreamData();
      assertTrue("<hello></hello>".equals(data));
   }
   public void testTooSlowWrite() throws Exception {
      File file = File.createTempFile("WaitForCompleteXml", ".xml");
      file.deleteOnExit();
      FileInputStream fis = new FileInputStream(file);
      FileOutputStream fos = new FileOutputStream(file);
      // A 1000 ms timeout gives ten sleeps of 100 ms, about one second in all, which the
      // two-second gap outlasts, so the reader gives up before the closing tag is written.
      ReaderThread readerThread = new ReaderThread(new WaitForCompleteXmlInputStream(fis, 1000));
      readerThread.start();
      fos.write("<hello>".getBytes());
      Thread.sleep(2000);
      fos.write("</hello>".getBytes());
      fos.close();
      readerThread.join();
      String data = null;
      try{
         data = readerThread.getStreamData();
         fail("Expected Incomplete Exception");
      }catch(IncompleteXmlException e){
         assertTrue(true);
      }
   }
   
   public void testIncrementalSlowWrite()
      throws Exception
   {
      File file = File.createTempFile("WaitForCompleteXml", ".xml");
      file.deleteOnExit();
      FileInputStream fis = new FileInputStream(file);
      FileOutputStream fos = new FileOutputStream(file);
      // A 500 ms timeout gives ten 50 ms sleeps. The retry count returns to zero after each
      // successful read, so the 200 ms gaps between words are expected to be bridged while the
      // 6000 ms pause is not, leaving the five words already read in the buffer.
      ReaderThread readerThread = new ReaderThread(
         new WaitForCompleteXmlInputStream(fis, 500));
      readerThread.start();
      fos.write("<hello>".getBytes());
      for (int i = 0; i < 5; i++)
      {
         Thread.sleep(200);
         fos.write("world".getBytes());
      }
      Thread.sleep(6000);
      fos.write("</hello>".getBytes());
      fos.close();
      readerThread.join();
      
      String data = null;
      
      try
      {
         data = readerThread.getStreamData();
         fail("Expected Incomplete Exception");
      }
      catch (IncompleteXmlException e)
      {
         data = readerThread.getReadBuffer();
         String expectedData="<hello>worldworldworldworldworld";
         assertTrue(expectedData.equals(data));
      }
   }
}
