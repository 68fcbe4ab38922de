/*
 * Offers static helpers for deleting a file tree and for comparing two byte sources. Every compare
 * overload opens or accepts two streams and hands them to the four-argument stream compare. That
 * method reads both streams in lockstep and keeps a sliding window of the most recent bytes from
 * each. The wrapper overloads turn those windows into an "expected / but was" message in the
 * caller's detail buffer. They then close both streams and ignore any error from closing.
 */
package com.milavel.utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileHelper {


    /**
     * recursively delete a file. if the file is a directory, delete all of its contents.
     * @param file
     */
    public static void recursiveDelete(File file) {
        // A missing file is a no-op, so deleting the same path twice does not throw.
        if (file.exists()) {
            // Children are deleted before their parent because File.delete does not remove a
            // non-empty directory.
            if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                for (int i = 0, len = fileList.length; i < len; i++) {
                    recursiveDelete(fileList[i]);
                }
            }
            // A failed delete stops the walk with a RuntimeException naming the absolute path;
            // entries already removed stay removed.
            if (false == file.delete())
                throw new RuntimeException("unable to delete " + file.getAbsolutePath());
        }
    }


    /**
     * Files of different length are reported unequal without being opened; when lengths match, the
     * detail text is built and then discarded.
     */
    public static boolean compare(File fileOne, File fileTwo) throws IOException {
        boolean equal = false;
        if (fileOne.length() == fileTwo.length()) {
            StringBuffer detail = new StringBuffer(50);
            equal = compare(fileOne, fileTwo, detail);
        }
        return equal;
    }

    /**
     * The local file is the expected side and the URL content the actual side; detail gets text
     * only when the contents differ.
     */
    public static boolean compare(File fileOne, URL fileTwo, StringBuffer detail) throws IOException {
        StringBuffer bufferOne = new StringBuffer(50);
        StringBuffer bufferTwo = new StringBuffer(50);
        InputStream one = new FileInputStream(fileOne);
        InputStream two = fileTwo.openStream();
        boolean equal = compare(one, two, bufferOne, bufferTwo);
        if (!equal) {
            detail.append("expected:  \r\n" + bufferOne + "\r\n");
            detail.append("but was: \r\n" + bufferTwo);
        }
        try {
            one.close();
        } catch (IOException ignore) {}
        try {
            two.close();
        } catch (IOException ignore) {}
        return equal;
    }

    /**
     * Same as the other URL/File overload, but here the URL content is the expected side.
     */
    public static boolean compare(URL fileOne, File fileTwo, StringBuffer detail) throws IOException {
        StringBuffer bufferOne = new StringBuffer(50);
        StringBuffer bufferTwo = new StringBuffer(50);
        InputStream one = fileOne.openStream();
        InputStream two = new FileInputStream(fileTwo);
        boolean equal = compare(one, two, bufferOne, bufferTwo);
        if (!equal) {
            detail.append("expected:  \r\n" + bufferOne + "\r\n");
            detail.append("but was: \r\n" + bufferTwo);
        }
        try {
            one.close();
        } catch (IOException ignore) {}
        try {
            two.close();
        } catch (IOException ignore) {}
        return equal;
    }

    /**
     * Both sides are local files; fileOne is the expected side in the detail text.
     */
    public static boolean compare(File fileOne, File fileTwo, StringBuffer detail) throws IOException {
        StringBuffer bufferOne = new StringBuffer(50);
        StringBuffer bufferTwo = new StringBuffer(50);
        InputStream one = new FileInputStream(fileOne);
        InputStream two = new FileInputStream(fileTwo);
        boolean equal = compare(one, two, bufferOne, bufferTwo);
        if (!equal) {
            detail.append("expected:  \r\n" + bufferOne + "\r\n");
            detail.append("but was: \r\n" + bufferTwo);
        }
        try {
            one.close();
        } catch (IOException ignore) {}
        try {
            two.close();
        } catch (IOException ignore) {}
        return equal;
    }

    /**
     * Both sides are read through URL.openStream; fileOne is the expected side.
     */
    public static boolean compare(URL fileOne, URL fileTwo, StringBuffer detail) throws IOException {
        StringBuffer bufferOne = new StringBuffer(50);
        StringBuffer bufferTwo = new StringBuffer(50);
        InputStream one = fileOne.openStream();
        InputStream two = fileTwo.openStream();
        boolean equal = compare(one, two, bufferOne, bufferTwo);
        if (!equal) {
            detail.append("expected:  \r\n" + bufferOne + "\r\n");
            detail.append("but was: \r\n" + bufferTwo);
        }
        try {
            one.close();
        } catch (IOException ignore) {}
        try {
            two.close();
        } catch (IOException ignore) {}
        return equal;
    }

    /**
     * The caller's streams are closed here after comparing, so they cannot be read again
     * afterwards.
     */
    public static boolean compare(InputStream one, InputStream two, StringBuffer detail) throws IOException {
        StringBuffer bufferOne = new StringBuffer(50);
        StringBuffer bufferTwo = new StringBuffer(50);
        boolean equal = compare(one, two, bufferOne, bufferTwo);
        if (!equal) {
            detail.append("expected:  \r\n" + bufferOne + "\r\n");
            detail.append("but was: \r\n" + bufferTwo);
        }
        try {
            one.close();
        } catch (IOException ignore) {}
        try {
            two.close();
        } catch (IOException ignore) {}
        return equal;
    }

    /**
     * Returns true only when both streams end at the same point with every byte equal. The two
     * buffers receive the bytes around the first difference, for building messages.
     */
    public static boolean compare(InputStream one, InputStream two, StringBuffer bufferOne, StringBuffer bufferTwo) throws IOException {
        boolean equal = false;
        // The window size comes from bufferOne's capacity at entry: the wrappers pass capacity 50,
        // so at most about 50 bytes of context before the difference are kept.
        int bufferSize = bufferOne.capacity();
        // Read-ahead of up to 20480 bytes is taken from the underlying streams, so their position
        // after this call is not the point of the difference.
        InputStream streamOne = new BufferedInputStream(one, 20480);
        InputStream streamTwo = new BufferedInputStream(two, 20480);

        // The first byte of each stream is read before the loop so the loop condition can compare
        // them; an empty stream yields -1, which is appended as a char too.
        int byteOne = streamOne.read();
        int byteTwo = streamTwo.read();
        bufferOne.append((char)byteOne);
        bufferTwo.append((char)byteTwo);
        int byteCount = 0;
        // If one stream ends first, its -1 differs from the other's byte and the loop stops there
        // as a mismatch.
        while (byteOne != -1 && byteOne == byteTwo) {
            byteOne = streamOne.read();
            byteTwo = streamTwo.read();
            bufferOne.append((char)byteOne);
            bufferTwo.append((char)byteTwo);
            // Once the count passes the window size it is held there and the oldest char is
            // dropped from each buffer. Example: after 60 matching bytes with size 50, only the
            // latest 51 chars remain.
            if (++byteCount > bufferSize) {
                byteCount--;
                bufferOne.delete(0, 1);
                bufferTwo.delete(0, 1);
            }
        }
        // Reaching -1 on both streams together is the only way to get true.
        if (byteOne == -1 && byteTwo == -1) {
            equal = true;
        } else if (byteCount < bufferSize) {
            // fill up buffer
            byte[] buffer2 = new byte[bufferSize - byteCount];
            // Adds context after the difference while the window is not full. Example: a mismatch
            // at the 11th byte leaves byteCount 10, so up to 40 more bytes are read from each
            // stream; a single read may return fewer.
            int bytesRead = streamOne.read(buffer2);
            if (bytesRead > 0)
                bufferOne.append(new String(buffer2, 0, bytesRead));
            // The scratch array is reused for the second stream because the first stream's bytes
            // were already copied into bufferOne.
            bytesRead = streamTwo.read(buffer2);
            if (bytesRead > 0)
                bufferTwo.append(new String(buffer2, 0, bytesRead));
        }
        return equal;
    }
}
