package com.milavel.aqueduct;

import com.milavel.utilities.ClassPathHelper;
import com.milavel.utilities.FileHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import junit.framework.TestCase;

/**
 * A test class for checking that the chunking output stream is writing correctly
 *
 */
public class ChunkedOutputStreamTest extends TestCase {

    public ChunkedOutputStreamTest(String name) {
        super(name);
    }

// Take string, wrap in ChunkedOutputStream and see what comes out the other end
// Expected:  "d\r\nmonkey typing\r\n"
    public void testCreateChunkedOutputStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ChunkedOutputStream cos = new ChunkedOutputStream(out);

        cos.write(new String("monkey typing").getBytes());
        // The chunk header is the length in hex, so 13 bytes of "monkey typing" gives "d", then
        // CRLF, the data and a closing CRLF.
        String expected = "d\r\nmonkey typing\r\n";
        assertEquals(expected, out.toString());
    }


// Take string, gzip it, wrap in chunked output stream, then unchunk and unzip
    public void testGzipWithChunker() throws Exception {
// compress
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ChunkedOutputStream cos = new ChunkedOutputStream(out);
        // Gzip sits above the chunker, so the compressed bytes are what gets chunked; reading back
        // undoes this in reverse order, unchunking before gunzipping.
        GZIPOutputStream gzipOut = new GZIPOutputStream(cos);

        gzipOut.write(new String("monkey").getBytes());
        gzipOut.write(new String(" typing").getBytes());
        // Closing the gzip stream writes its trailer and closes the chunker below it before the
        // bytes are read back.
        gzipOut.close();

// uncompress
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        in = new ChunkedInputStream(in);
        in = new GZIPInputStream(in);

        assertEquals("monkey typing", StreamHelper.toString(in));
    }


// Take a big file, gzip it, wrap in chunked output stream, then unchunk and unzip
    public void testGzipWithChunkerLotsOfData() throws Exception {
// compress
        File gzipFile = File.createTempFile("gzip", ".tmp");
        gzipFile.deleteOnExit();

        FileOutputStream out = new FileOutputStream(gzipFile);
        BufferedChunkedOutputStream chunked = new BufferedChunkedOutputStream(out);
        GZIPOutputStream gzipped = new GZIPOutputStream(chunked);
        StreamWriter writer = new StreamWriter(gzipped);

        writer.write(ClassPathHelper.openStream("sample.xml"));
        // Closing the gzip stream also flushes the buffered chunker and the file, so the file is
        // complete before it is reopened.
        gzipped.close();

// uncompress
        InputStream in = new FileInputStream(gzipFile);
        in = new ChunkedInputStream(in);
        in = new GZIPInputStream(in);


// compare
        StringBuffer detailOne = new StringBuffer();
        StringBuffer detailTwo = new StringBuffer();
        boolean equal = FileHelper.compare(
                ClassPathHelper.openStream("sample.xml"),
                in,
                detailOne,
                detailTwo);

        assertTrue(
                "expected:\n" + detailOne.toString() + "\nbut was:\n" + detailTwo.toString(),
                equal);
    }

    public void testWithBufferAroundStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(new ChunkedOutputStream(out), 1024);

// write once and flush
        bos.write(new String("monkey typing").getBytes());
        // The 13 bytes sit in the 1024-byte buffer until this flush; without it nothing reaches
        // the chunker and out stays empty.
        bos.flush();
        String expected = "d\r\nmonkey typing\r\n";
        assertEquals(expected, out.toString());
    }

    /**
     * A chunked stream that ends before its next chunk size reports the truncation.
     */
    public void testTruncatedChunkedInput() throws Exception {
        try {
            StreamHelper.toString(new ChunkedInputStream(new ByteArrayInputStream("5\r\nhello\r\n".getBytes())));
            fail("expected IOException");
        } catch (IOException e) {
        }
    }
}
