package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.FatPipe;
import com.milavel.aqueduct.pipedream.FatPipeOutputStream;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.xml.FilterXmlInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Splits a request stream of xml elements into batches written to the output streams of a faucet pool
 */
public class SplitRequestThread extends Thread {
    public SplitRequestThread(InputStream request, String requestSetName, String requestElementName, int batchSize, int faucetLimit,
            FaucetPool faucetPool) {
        // A set name of "items" gives the leader "<items>" and the trailer "</items>".
        this(request, "<" + requestSetName + ">", "</" + requestSetName + ">", requestElementName, batchSize, faucetLimit, faucetPool);
    }

    public SplitRequestThread(InputStream request, String leader, String trailer, String requestElementName, int batchSize,
            int faucetLimit, FaucetPool faucetPool) {
        this.request = request;
        this.leader = leader;
        this.trailer = trailer;
        this.requestElementName = requestElementName;
        this.batchSize = batchSize;
        this.faucetLimit = faucetLimit;
        this.faucetPool = faucetPool;
        // Splitting starts as soon as the fields are set. There is no separate start call.
        this.start();
    }

    /**
     * Split the request and write its individual Xml elements to the faucet streams
     */
    public void run() {
        int faucetCount = 1;
        int faucetIndex = 0;
        // Holds each batch's last element until the next byte shows whether another faucet is
        // needed.
        FatPipe holdingPipe = new FatPipe("holdingPipe");

        try {
            OutputStream previousOut = null;
            OutputStream out = null;
            boolean hasMore = true;
            int singleByte = 0;
            FilterXmlInputStream requestXml = new FilterXmlInputStream(requestElementName, request);
            out = faucetPool.getOutputStream(faucetIndex);
            out.write(leader.getBytes());
            // Each pass fills one faucet with batchSize elements: batchSize - 1 directly, then one
            // through the holding pipe. With batchSize 1 the direct part is skipped.
            while (true) {
                // write the non-ragged individual elements
                if (0 != batchSize - 1)
                    hasMore = this.writeElement(requestXml, batchSize - 1, out);
                if (!hasMore || faucetCount >= faucetLimit)
                    break;
                // get the next record from the holding pipe (to see if we are done with this stream)
                // if there is a ragged record then close the current stream and open a new stream
                previousOut = out;
                out = holdingPipe.getOutputStream();
                hasMore = this.writeElement(requestXml, 1, out);
                out.close();
                // Peeks one byte past the held element. -1 means the request ended exactly at a
                // batch boundary, so no new faucet is opened.
                singleByte = requestXml.read();
                hasMore = -1 != singleByte;
                if (hasMore) {
                    faucetIndex++;
                    out = faucetPool.getOutputStream(faucetIndex);
                    faucetCount++;
                    out.write(leader.getBytes());
                    // The peeked byte has already left requestXml, so it goes into the new faucet
                    // after its leader.
                    if (singleByte > 0)
                        out.write((byte) singleByte);
                }
                // The held element completes the previous faucet, so every faucet before the last
                // gets exactly batchSize elements.
                this.writeStream(holdingPipe.getInputStream(), previousOut);
                // this will set a new byte[] for the pipe
                // do not create new pipe because it will just waste
                // time creating and garbage collecting
                holdingPipe.reopen();
                if (!hasMore || faucetCount >= faucetLimit)
                    break;
            }
            // Once faucetLimit faucets exist, later batches go round robin, starting with the
            // current faucet and wrapping to 0 at faucetCount. For example, with a limit of 2 the
            // order is faucet 1, 0, 1, and so on.
            while (hasMore) {
                // iterate over the remaining faucet's and put a new batch on the pipe
                out = faucetPool.getOutputStream(faucetIndex);
                hasMore = this.writeElement(requestXml, batchSize, out);
                // round robin through the faucets
                faucetIndex++;
                if (faucetCount == faucetIndex)
                    faucetIndex = 0;
            }
            // terminate the child documents
            for (faucetIndex = 0; faucetIndex < faucetCount; faucetIndex++) {
                out = faucetPool.getOutputStream(faucetIndex);
                out.write(trailer.getBytes());
                out.close();
            }
        } catch (Exception e) {
            IOException ioe = null;
            // Other exceptions are wrapped so every faucet is given an IOException.
            if (!(e instanceof IOException))
                ioe = new HotPotato(e);
            else
                ioe = (IOException) e;
            // terminate the child documents and set the exception
            FatPipeOutputStream pipeOut = null;
            // Each opened faucet is given the failure and closed. A failure on one faucet does not
            // stop the rest.
            for (faucetIndex = 0; faucetIndex < faucetCount; faucetIndex++) {
                try {
                    pipeOut = faucetPool.getOutputStream(faucetIndex);
                    pipeOut.setException(ioe);
                } catch (Exception ignore) {
                }
                try {
                    pipeOut.close();
                } catch (Exception ignore) {
                }
            }
        } finally {
            try {
                // The holding pipe is closed on success and on failure alike.
                holdingPipe.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Write count elements of the request to the output stream
     * 
     * @param requestXml
     * @param count
     * @param out
     * @return true if the request stream has more data
     * @throws IOException
     */
    public boolean writeElement(FilterXmlInputStream requestXml, int count, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        int elementCount = 0;
        do {
            // Each element end counts as one element. Bytes are copied through until count
            // elements or -1.
            bytesRead = requestXml.read(buffer);
            if (bytesRead > 0)
                out.write(buffer, 0, bytesRead);
            else if (FilterXmlInputStream.END_OF_ELEMENT == bytesRead)
                elementCount++;
        } while (-1 != bytesRead && elementCount < count);
        // Returns false only once requestXml has returned -1.
        return -1 != bytesRead;
    }

    /**
     * write the entire stream to out
     * 
     * @param in
     * @param out
     * @throws IOException
     */
    public void writeStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        // Reads of 0 are skipped. Copying stops only at -1.
        while (-1 != (bytesRead = in.read(buffer))) {
            if (bytesRead > 0)
                out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Write a start tag to OutputStream
     * 
     * @param tagName
     * @param out
     * @throws IOException
     */
    public void writeStartTag(String tagName, OutputStream out) throws IOException {
        out.write('<');
        // Encoded with the platform default charset, as the leader and trailer are.
        out.write(tagName.getBytes());
        out.write('>');
    }

    /**
     * Write the end tag to OutputStream
     * 
     * @param tagName
     * @param out
     * @throws IOException
     */
    public void writeEndTag(String tagName, OutputStream out) throws IOException {
        out.write('<');
        out.write('/');
        out.write(tagName.getBytes());
        out.write('>');
    }

    private InputStream request = null;
    private String leader = null;
    private String trailer = null;
    private String requestElementName = null;
    /**
     * The constructor overwrites both.
     */
    private int batchSize = 100;
    private int faucetLimit = 0;
    private FaucetPool faucetPool = null;
}
