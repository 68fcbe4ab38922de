/*
 * Round-trips text through CompressedBlockOutputStream and CompressedBlockInputStream, and checks
 * that flush pushes buffered data to the underlying stream. Two further tests pass the same
 * test-data file through block compression and through GZIPOutputStream, both given a size of
 * 32768. They print each output length without asserting anything, so the two sizes can be
 * compared by eye.
 */
package com.milavel.aqueduct;

import com.milavel.utilities.ClassPathHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import junit.framework.TestCase;

public class CompressedBlockOutputStreamTest extends TestCase {

    public CompressedBlockOutputStreamTest(String name) {
        super(name);
    }

    public void testFlush() throws Exception {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream compressedOut = new CompressedBlockOutputStream(out, 1024);

        compressedOut.write("Hello World".getBytes());
        // Compared as decoded string lengths; flush must add output even though the 11 bytes fill
        // far less than the 1024 block size.
        long bytesWrittenBeforeFlush = out.toString().length();
        compressedOut.flush();
        long bytesWrittenAfterFlush = out.toString().length();
        assertTrue(bytesWrittenAfterFlush > bytesWrittenBeforeFlush);

// read back the contents
        compressedOut.close();

        // Reads back only after close, so the block reader gets the complete output before
        // decoding it to Hello World.
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        CompressedBlockInputStream compressedIn = new CompressedBlockInputStream(in);

        String actual = StreamHelper.toString(compressedIn);
        assertEquals("Hello World", actual);

    }

    public void testCompressedFile() throws Exception {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses the same 32768 size that testCompareGzip gives GZIPOutputStream, so the printed
        // lengths compare like with like.
        OutputStream compressedOut = new CompressedBlockOutputStream(out, 32768);

        InputStream in = ClassPathHelper.openStream("testdata", "junction.set.xml");
        StreamWriter writer = new StreamWriter(compressedOut);
        writer.write(in);
        writer.close();

        System.out.println(out.toString().length());
    }

    public void testCompareGzip() throws Exception{
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream compressedOut = new GZIPOutputStream(out, 32768);

        InputStream in = ClassPathHelper.openStream("testdata", "junction.set.xml");
        StreamWriter writer = new StreamWriter(compressedOut);
        writer.write(in);
        writer.close();

        System.out.println(out.toString().length());
    }
}
