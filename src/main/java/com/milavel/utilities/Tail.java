/*
 * Serves incremental reads of a file under the web application's root to a polling client. doGet
 * takes the file path and resume offset from request parameters. doIt writes every byte from that
 * offset to the end, then writes the offset the next request should send. isWithin rejects paths
 * that resolve outside the application root. The servlet keeps no state between requests; the
 * client carries the position by echoing back the returned number.
 */
package com.milavel.utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Tail extends HttpServlet {

    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        String relativeFilePath = httpServletRequest.getParameter("file");

        String offsetAsString = httpServletRequest.getParameter("offset");
        // -1 means "no offset"; a missing or non-numeric parameter falls back to it.
        long offset = -1;
        if (null != offsetAsString) {
            try {
                offset = Long.parseLong(offsetAsString);
            } catch (NumberFormatException ignore) {}
        }
        doIt(relativeFilePath, offset, httpServletResponse.getOutputStream());
    }

    protected void doIt(String relativeFilePath, long offset, OutputStream out) throws IOException {
        // The application root on disk is the base that the requested relative path is resolved
        // against.
        File contextPath = new File(getServletContext().getRealPath(""));
        File file = new File(contextPath, relativeFilePath);
        // A path escaping the root is reported as FileNotFoundException, the same as a missing
        // file.
        if (!isWithin(contextPath, file)) {
            throw new FileNotFoundException(relativeFilePath);
        }

        long lastLineBreak;
        // A first poll without an offset sends no content, only the current length, so tailing
        // starts from the present end.
        if (-1 == offset) {
            // no offset given: start at the end of the file
            offset = file.length();
        }
        lastLineBreak = offset;

        long length = file.length();
        // Three cases: the file grew (send the new bytes), it shrank (restart at the new end), or
        // it is unchanged (send only the offset).
        if (length > offset) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "r");
                raf.seek(offset);
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                while (-1 != (bytesRead = raf.read(buffer))) {
                    out.write(buffer, 0, bytesRead);
                    String bytesAsString = new String(buffer, 0, bytesRead);
                    int index = bytesAsString.lastIndexOf('\n');
                    if (index >= 0) {
                        // Tracks the file position just after the last '\n' sent. Example: offset
                        // 100, a 30-byte read with its last '\n' at index 19 gives lastLineBreak
                        // 120 and offset 130.
                        lastLineBreak = offset + index + 1;
                    }
                    offset += bytesRead;
                }
                // When output ends mid-line, a newline is added for display and the returned
                // offset is the start of that partial line, so the next poll sends it again,
                // completed.
                if (offset != lastLineBreak) {
                    out.write('\n');
                }
            } finally {
                try {
                    raf.close();
                } catch (IOException ignore) {}
            }
        } else if (length < offset) {
            // The file is now shorter than the client's offset, so a notice is written and both
            // positions reset to the current length.
            out.write('\n');
            out.write(("[Log file truncated. Restarting at end.]").getBytes());
            out.write('\n');
            lastLineBreak = offset = length;
        }
        // return offset to ajax caller
        out.write(String.valueOf(lastLineBreak).getBytes());
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before comparing; the base itself
     * counts as within.
     */
    public static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(basePath)) {
            return true;
        }
        // The trailing separator keeps a sibling such as "/app-old" from matching a base of
        // "/app".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
}
