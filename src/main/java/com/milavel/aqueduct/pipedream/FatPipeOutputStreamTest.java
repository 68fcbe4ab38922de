package com.milavel.aqueduct.pipedream;

import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * Tests for FatPipeOutputStream. A pipe built with array size n keeps the first n bytes in its
 * circular array and sends the rest to an overflow file.
 */
public class FatPipeOutputStreamTest extends TestCase {
	public FatPipeOutputStreamTest( String name ) {
		super( name );
	}

	public void testSetException() throws Exception {
        String input = new String( "1234567890" );
        // make a pipe with small arrays so we can easily overflow to disk
        FatPipe pipe = new FatPipe( 10 , "testWriteToCircularArray" );
        FatPipeOutputStream out = pipe.getOutputStream();
        out.write( input.getBytes() );
        IOException e = new IOException( "exception thrown on purpose" );
        // The exception is set after ten bytes were written, yet reading still fails with this
        // exception instead of returning those bytes.
        out.setException( e );
        FatPipeInputStream in = pipe.getInputStream();

		try {
      StreamHelper.toString( in );
			fail();
		}
		catch ( IOException ex ) {
			assertEquals( "exception thrown on purpose" , ex.getMessage() );
		}

	}


    public void testWriteToCircularArray() throws Exception {
        String input = new String( "1234567890" );
        // make a pipe with small arrays so we can easily overflow to disk
        FatPipe pipe = new FatPipe( 10 , "testWriteToCircularArray" );
        FatPipeOutputStream out = pipe.getOutputStream();
        out.write( input.getBytes() );
        CircularArray array = pipe.getCircularArray();
        String actual = new String( array.getBytes() );
        // The shared newline prefix does not change the comparison. It only starts each value on
        // its own line in a failure message.
        assertEquals( "\n" + input , "\n" + actual );
    }


    public void testOverflowToFile() throws Exception {
        String input = new String( "1234567890" );
        // make a pipe with small arrays so we can easily overflow to disk
        FatPipe pipe = new FatPipe( 5 , "testOverflowToFile" );
        FatPipeOutputStream out = pipe.getOutputStream();
        out.write( input.getBytes() );

        // first half should be written to array
        CircularArray array = pipe.getCircularArray();
        String actual = new String( array.getBytes() );
        assertEquals( "\n12345" , "\n" + actual );

        // second half should be written to file
        File file = out.getOverflowFile();
        // The overflow file name starts with the name given to the pipe.
        assertTrue( file.getName().startsWith( "testOverflowToFile" ) );
        // Flush before opening the file so all five overflow bytes are on disk when read back.
        out.flushOverflow();
        FileInputStream actualStream = new FileInputStream( file );
        assertEquals( "\n67890" , "\n" + StreamHelper.toString( actualStream ) );

        pipe.closeRead();
        out.close();
    }

    public void testDisableOverflow() throws Exception {
        // make a pipe with small arrays so we can easily overflow to disk
        FatPipe pipe = new FatPipe( 5 , "testDisableOverflow" );
        FatPipeOutputStream out = pipe.getOutputStream();
        // Enabling and then disabling leaves overflow off, so the later call wins.
        out.enableOverflowToFile();
        out.disableOverflowToFile();
        
        // try to write to pipe's output, but we wont have a reader till later
        // so it should block
        String input = new String( "1234567890" );
        WriteOnThread writer = new WriteOnThread( new ByteArrayInputStream( input.getBytes() ) , out );
        writer.start();

        // give thread time to run
        Thread.sleep( 1000 );

        // now we have written 10 bytes, but none to the file
        assertEquals( 10 , writer.getTotalBytesRead() );
        assertEquals( 0 , writer.getTotalBytesWritten() );

        byte[] buffer = new byte[input.length()];
        int totalBytesRead = 0 ;
        int bytesRead = 0;
        // Reading drains the pipe. The loop stops only when the stream returns -1.
        while ( -1 != bytesRead ) {
            bytesRead = pipe.getInputStream().read( buffer , totalBytesRead , input.length() - totalBytesRead );
            if ( -1 != bytesRead ) {
                totalBytesRead += bytesRead;
            }
        }
        String actual = new String( buffer );
        assertEquals( input , actual );

        pipe.closeRead();
        // Join after closeRead so the writer thread does not outlive the test.
        writer.join();  // wait for thread to die
    }

    public void testOverflowToFileTwice() throws Exception {
        String input = new String( "1234567890" );
        // make a pipe with small arrays so we can easily overflow to disk
        FatPipe pipe = new FatPipe( 5 , "testOverflowToFileTwice" );
        FatPipeOutputStream out = pipe.getOutputStream();
        out.write( input.getBytes() );
        // Twenty bytes into an array of 5 leave 15 bytes in one overflow file: "678901234567890".
        out.write( input.getBytes() );

        // first quarter should be written to array
        CircularArray array = pipe.getCircularArray();
        String actual = new String( array.getBytes() );
        assertEquals( "\n12345" , "\n" + actual );

        // the rest should be written to file
        File file = out.getOverflowFile();
        // The "testOverflowToFile" prefix also matches this pipe's name "testOverflowToFileTwice".
        assertTrue( file.getName().startsWith( "testOverflowToFile" ) );
        out.flushOverflow();
        FileInputStream actualStream = new FileInputStream( file );
        assertEquals( "\n678901234567890" , "\n" + StreamHelper.toString( actualStream ) );

        pipe.closeRead();
        out.close();
    }

    public void testResetArrayAfterOverflow() throws Exception {
        String input = new String( "1234567890" );
        // make a pipe with small arrays so we can easily overflow to disk
        FatPipe pipe = new FatPipe( 5 , "testResetArrayAfterOverflow" );
        FatPipeOutputStream out = pipe.getOutputStream();
        out.write( input.getBytes() );
        // After switchReadToOverflow, the next write starts at position 0 of the array, so bytes 0
        // to 2 read "abc".
        pipe.switchReadToOverflow();
        input = new String( "abc" );
        out.write( input.getBytes() );

        // second write should go in array, not to file
        // create circular array anew
        assertTrue( "FatPipe circular array should not be null" , null != pipe.getCircularArray() );
        assertEquals( "abc" , new String( pipe.getCircularArray().getBytes() , 0 , 3 ) );

        pipe.closeRead();
        out.close();
    }


    public void testOverflowAfterBufferRead() throws Exception {
        FatPipe pipe = new FatPipe( 5 , "testOverflowAfterBufferRead" );
        FatPipeOutputStream out = pipe.getOutputStream();
        FatPipeInputStream in = pipe.getInputStream();

        // first subbuffer written to array
        String input = new String( "1234567890" );
        out.write( input.getBytes() );
       
        // Kept so its name can be compared with the file created after the reads.
        File overflowOne = out.getOverflowFile();

        // read into user supplied buffer
        byte[] buffer = new byte[ 5 ];
        assertEquals( 5 , in.read( buffer ) );
        // After the array's five bytes are read plus one more byte, the next write fills a fresh
        // array ("abcde") and a new overflow file ("fghij").
        in.read();

        // write should go to new temp file
        input = new String( "abcdefghij" );
        out.write( input.getBytes() );

        File overflowTwo = out.getOverflowFile();
        assertEquals( "abcde" , new String( pipe.getCircularArray().getBytes() ) );
        assertFalse( overflowOne.getName().equals( overflowTwo.getName() ) );
        out.flushOverflow();
        FileInputStream actualStream = new FileInputStream( overflowTwo );
        assertEquals( "\nfghij" , "\n" + StreamHelper.toString( actualStream ) );

        out.close();
        in.close();
    }

    /**
     * start reader/writer and let them fight it out for awhile
     */
    public void testThreadSafety() throws Exception {
        FatPipe pipe = new FatPipe( 10 , "testThreadSafety" );
        FatPipeOutputStream out = pipe.getOutputStream();
        FatPipeInputStream in = pipe.getInputStream();

        ReaderThread reader = new ReaderThread( in , 0 );
        WriterThread writer = new WriterThread( out , 0 );

        writer.start();
        reader.start();

        // Join both threads before closing so neither is cut off mid-transfer.
        reader.join();
        writer.join();
            
        in.close();
        out.close();

        assertEquals( "\n" + writer.getBuffer() , "\n" + reader.getBuffer() );
    }
}
