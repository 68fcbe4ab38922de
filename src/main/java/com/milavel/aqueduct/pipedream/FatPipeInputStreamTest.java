/*
 * JUnit 3 tests that drive a FatPipe's two streams, mostly on one thread, with capacities of 5 or
 * 10 bytes so that longer writes spill into an overflow file. They check byte order across array
 * and file, end of stream, reopen, available, a stored exception, and what the writer sees once
 * the reader has closed. One test reads on a helper thread to check that closing the writer
 * releases a blocked reader.
 */
package com.milavel.aqueduct.pipedream;

import com.milavel.aqueduct.StreamHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import junit.framework.TestCase;

public class FatPipeInputStreamTest extends TestCase
{
   public FatPipeInputStreamTest(String name)
   {
      super(name);
   }

   public void testSetException() throws Exception
   {
      FatPipe pipe = new FatPipe(10, "testSetException");
      FatPipeInputStream in  = pipe.getInputStream();

      // The exception is stored before the writer closes an empty pipe, so the first read reaches
      // end of stream and throws it instead of returning -1.
      in.setException(new IOException("exception thrown on purpose"));
      pipe.getOutputStream().close();
      try
      {
         String actual = StreamHelper.toString(in);
         fail();
      }
      catch(IOException e)
      {
         assertEquals("exception thrown on purpose", e.getMessage());
      }
   }

   public void testReadFile() throws Exception
   {
      // Exercises only plain java.io streams on a temp file; no pipe is involved.
      final File temp = File.createTempFile("temp", ".tst");
      temp.deleteOnExit();
      
      // Write something to the file using FileOutputStream
      FileOutputStream out = new FileOutputStream(temp);
      out.write(new String("hello").getBytes());
      out.close();
      
      // Read the file using FileInputStream
      FileInputStream in = new FileInputStream(temp);
      while(-1 != in.read());
      in.close();
   }

   public void testReadFromCircularArray() throws Exception
   {
      String input  = new String("1234567890");

      FatPipe pipe = new FatPipe(10, "testReadFromCircularArray");

      FatPipeOutputStream out =  pipe.getOutputStream();
      out.write(input.getBytes());
      FatPipeInputStream in  = pipe.getInputStream();

      byte[]  buffer    = new byte[10];
      // Ten bytes exactly fill a capacity-10 array, so no file is made and one read is expected to
      // return all of them.
      assertEquals(10, in.read(buffer));
      String  actual    = new String(buffer);

      assertEquals("1234567890", actual);
   }

   public void testNoOverflowWriteFaster() throws Exception
   {
      String input  = new String("1234567890");

      FatPipe pipe = new FatPipe(10, "testOverflowWriteFaster");

      FatPipeOutputStream out =  pipe.getOutputStream();
      out.write(input.getBytes());
      out.close(); //writing all the data in one shot
      FatPipeInputStream in  = pipe.getInputStream();

      byte[]  buffer    = new byte[10];
      int bytesRead = -1;
      int totalBytesRead = 0;
      while(totalBytesRead < 10)
      {
         bytesRead = in.read(buffer, totalBytesRead, buffer.length - totalBytesRead);
         if(-1 == bytesRead)
            break;
         totalBytesRead += bytesRead;
      }

      // Ten bytes fit exactly again; after the writer has closed and they are read, a further read
      // must return -1.
      bytesRead = in.read(buffer, 0, 1);

      assertEquals(-1, bytesRead);
      assertEquals(10, totalBytesRead);
      String  actual    = new String(buffer);
      assertEquals("1234567890", actual);
   }
   public void testOverflowWriteFaster() throws Exception
   {
      String input  = new String("1234567890");

      FatPipe pipe = new FatPipe(10, "testOverflowWriteFaster");

      FatPipeOutputStream out =  pipe.getOutputStream();
      out.write(input.getBytes());
      // Twenty bytes go into a capacity-10 pipe; after close the reader must get all 20 in order
      // and then -1.
      out.write(input.getBytes());
      out.close(); //writing all the data in one shot
      FatPipeInputStream in  = pipe.getInputStream();

      byte[]  buffer    = new byte[20];
      int bytesRead = -1;
      int totalBytesRead = 0;
      while(totalBytesRead < 20)
      {
         bytesRead = in.read(buffer, totalBytesRead, buffer.length - totalBytesRead);
         if(-1 == bytesRead)
            break;
         totalBytesRead += bytesRead;
      }

      bytesRead = in.read(buffer, 0, 1);

      assertEquals(-1, bytesRead);
      assertEquals(20, totalBytesRead);
      String  actual    = new String(buffer);
      assertEquals("12345678901234567890", actual);
   }

   public void testReopen() throws Exception
   {
      byte[] buffer = new byte[20];
      int bytesRead = -1;
      // Eleven bytes: with capacity 10, the first write puts 10 in the array and 1 in a file, and
      // the later writes append to that file.
      String input  = new String("09876543321");
 
      FatPipe pipe = new FatPipe(10, "testReopen");
      
      FatPipeOutputStream out =  pipe.getOutputStream();
      FatPipeInputStream  in  = pipe.getInputStream();

      out.write(input.getBytes());
      out.write(input.getBytes());

      // One byte is taken from the array before the reopen.
      bytesRead = in.read(buffer, 0, 1);

      out.write(input.getBytes());
      
      // Reopen must discard the 33 bytes written so far, so only the 20 written after it are read
      // back.
      pipe.reopen();
      
      input  = new String("1234567890");

      out.write(input.getBytes());
      out.write(input.getBytes());
      out.close();
      
      bytesRead = -1;
      int totalBytesRead = 0;
      while(totalBytesRead < 20)
      {
         bytesRead = in.read(buffer, totalBytesRead, buffer.length - totalBytesRead);
         if(-1 == bytesRead)
            break;
         totalBytesRead += bytesRead;
      }

      bytesRead = in.read(buffer, 0, 1);

      assertEquals(-1, bytesRead);
      assertEquals(20, totalBytesRead);
      String  actual    = new String(buffer);
      assertEquals("12345678901234567890", actual);
   }

   public void testOverflowReadFaster() throws Exception
   {
      String input  = new String("1234567890");

      FatPipe pipe = new FatPipe(10, "testOverflowReadFaster");

      FatPipeOutputStream out =  pipe.getOutputStream();

      out.write(input.getBytes());
      out.write(input.getBytes());

      out.flush();

      FatPipeInputStream in  = pipe.getInputStream();

      byte[]  buffer    = new byte[20];
      int bytesRead = -1;
      int totalBytesRead = 0;
      while(totalBytesRead < 20)
      {
         bytesRead = in.read(buffer, totalBytesRead, buffer.length - totalBytesRead);
         if(-1 == bytesRead)
            break;
         totalBytesRead += bytesRead;
      }

      // With the writer still open, a non-blocking read of the array after all 20 bytes are
      // consumed is expected to yield 0 bytes.
      bytesRead = pipe.getCircularArray().readNoWait (buffer, 0, 1);

      assertEquals(0, bytesRead);
      assertEquals(20, totalBytesRead);
      String  actual    = new String(buffer);
      assertEquals("12345678901234567890", actual);

      out.close();
      in.close();
   }

   public void testReaderClosesBeforeWriterIsDone() throws Exception
   {
      String input  = new String("1234567890");

      FatPipe pipe = new FatPipe(10, "testReaderClosesBeforeWriterIsDone");

      FatPipeOutputStream out =  pipe.getOutputStream();

      out.write(input.getBytes());

      FatPipeInputStream in  = pipe.getInputStream();

      in.close();

      try
      {
         // The reader has closed, so this write into the already full array must fail rather than
         // wait.
         out.write(input.getBytes());
         fail("excpected IOException");
      }
      catch(IOException e)
      {
         // The message ends with " in " and the pipe name, which the writer's exception wrapping
         // adds.
         assertEquals("closed for reading in testReaderClosesBeforeWriterIsDone",
                      e.getMessage());
      }
   }

   public void testReaderClosesBeforeWriterIsDoneSmallBuffer() throws Exception
   {
      String input  = new String("1234567890");

      FatPipe pipe = new FatPipe(5, "testReaderClosesBeforeWriterIsDoneSmallBuffer");

      FatPipeOutputStream out =  pipe.getOutputStream();

      // With capacity 5, half of this write spills into a file, which closeRead then deletes, so
      // the next write goes to the array and fails the same way.
      out.write(input.getBytes());

      FatPipeInputStream in  = pipe.getInputStream();

      in.close();

      try
      {
         out.write(input.getBytes());
         fail("excpected IOException");
      }
      catch(IOException e)
      {
         assertEquals("closed for reading in testReaderClosesBeforeWriterIsDoneSmallBuffer",
                      e.getMessage());
      }
      out.close();
   }

   public void testFatPipeInputStreamConstructor() throws Exception
   {
      FatPipeInputStream myIn = new FatPipeInputStream();

      FatPipe pipe = new FatPipe(5, "testFatPipeInputStreamConstructor");
      // setInputStream must come before any getInputStream, which would otherwise create a default
      // stream and make this call throw.
      pipe.setInputStream(myIn);
      assertEquals(myIn, pipe.getInputStream());

      String input  = new String("1234567890");

      FatPipeOutputStream out =  pipe.getOutputStream();

      out.write(input.getBytes());
      out.close();

      FatPipeInputStream in  = pipe.getInputStream();
      String actual = StreamHelper.toString(in);
      assertEquals(10, actual.length());
      assertEquals("1234567890", actual);
   }

   public void testReaderBlockedThanWriterCloses() throws Exception
   {
      FatPipe pipe = new FatPipe(5, "testReaderBlockedThanWriterCloses");
      FatPipeOutputStream out =  pipe.getOutputStream();
      FatPipeInputStream in  = pipe.getInputStream();

      ReadTwoBytesThread reader = new ReadTwoBytesThread(in);
      reader.start();

      // Gives the reader time to block on the empty array.
      reader.join(100);

      // Closing the writer must end the reader's wait with end of stream.
      out.close();

      reader.join(1000);

      // The reader thread gets one second to finish after the writer closes.
      assertTrue("reader was blocked", !reader.isAlive());
      in.close();
   }

   public void testAvailable() throws Exception
   {
      String input = new String("0123456789");

      FatPipe pipe = new FatPipe(5, "testAvailable");

      FatPipeOutputStream out =  pipe.getOutputStream();

      // With capacity 5, 5 bytes stay in the array and 5 go to the file, which close flushes, so
      // available is expected to be 10.
      out.write(input.getBytes());
      out.close();

      FatPipeInputStream in  = pipe.getInputStream();
      int available = in.available();
      in.close();
      assertEquals(10, available);
   }

   /**
    * Reads two single bytes and prints any exception instead of failing, so the test checks only
    * whether the thread ends.
    */
   final private class ReadTwoBytesThread  extends Thread
   {
      private InputStream in;

      public ReadTwoBytesThread(InputStream in) { this.in = in; }

      public void run()
      {
         try
         {
            int byteRead = in.read();
            byteRead = in.read();
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
      }
   }
   
}
