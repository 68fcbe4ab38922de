package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.xml.FilterXmlInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Submit a set of flattened xml requests to a set of remote servers in parallel.
 * Combine the responses from the remote servers into a result set.
 * <p>
 * The input for a <code>LoadBalancingFaucet</code> must be wrapped in a start and end tag.
 * For example, if one of the lines being posted to the LoadBalancingFaucet looks like this:
 * <p>
 *   <pre>
 *     &lt;person&gt;
 *         &lt;name&gt;Jane Sample&lt;/name&gt;
 *         &lt;age&gt;21&lt;/age&gt;
 *         &lt;hair-color&gt;Punk&lt;/hair-color&gt;
 *     &lt;/person&gt;
 *   </pre>
 * <p>
 * Then the elements would be wrapped in a set tag before they were posted
 * (only 3 elements are used here to keep the example short):
 * <p>
 * <pre>
 *     &lt;people&gt;
 *         &lt;person&gt;
 *             &lt;name&gt;Jane Sample&lt;/name&gt;
 *             &lt;age&gt;21&lt;/age&gt;
 *             &lt;hair-color&gt;Punk&lt;/hair-color&gt;
 *         &lt;/person&gt;
 *         &lt;person&gt;
 *             &lt;name&gt;Me&lt;/name&gt;
 *             &lt;age&gt;Am 12&lt;/age&gt;
 *             &lt;hair-color&gt;PINK&lt;/hair-color&gt;
 *         &lt;/person&gt;
 *         &lt;person&gt;
 *             &lt;name&gt;Sam Example&lt;/name&gt;
 *             &lt;age&gt;18&lt;/age&gt;
 *             &lt;hair-color&gt;Brown&lt;/hair-color&gt;
 *         &lt;/person&gt;
 *     &lt;/people&gt;
 * </pre>
 * <p>
 * The class will load balance between a set of faucets and combine the responses into
 * a stream.  The response will look like this:<p>
 * 
 * <pre>
 * &lt;person-responses&gt;
 *   &lt;person-response&gt;
 *   &lt;/person-response&gt;
 *   &lt;person-response&gt;
 *     &lt;message.box&gt;
 *       &lt;error code="-1" message="exception"&gt;
 *           &lt;stack-trace&gt;
 *             ... large stack trace
 *           &lt;/stack-trace&gt;
 *       &lt;/error&gt;
 *     &lt;/message.box&gt;
 *   &lt;/person-response&gt;
 *   &lt;person-response&gt;
 *   &lt;/person-response&gt;
 * &lt;/person-responses&gt;
 * </pre>
 * <p>
 * The <code>LoadBalancingFaucet</code> will accept an optional {@link FaucetPool}; without one
 * an <code>AutoResumeFaucetPool</code> is created.
 */
public class LoadBalancingFaucet extends Pump implements Faucet
{
    /**
     * Instantiate the <code>LoadBalancingFaucet</code> with the following parameters:
     * <p>
     * @param requestSetName The pair of xml tags that set the flattened input into a single well formed xml doc.
     *                       The <code>leaderTag</code> is <requestSetName> and
     *                       the <code>trailerTag</code> is </requestSetName>.
     * @param requestElementName The xml tag for each of the requests in the flattened input set.
     * @param responseSetName The pair of xml tags that set the flattened input into a single well formed xml doc.
     *                       The is the leaderTag for the response stream and the </responseSetName> is the trailerTag.
     * @param responseElementName The xml tag for each of the requests in the flattened input set.
     * @param timeout Timeout in milliseconds.
     */
    public LoadBalancingFaucet(String requestSetName, String requestElementName,
            String responseSetName, String responseElementName,
            int batchSize, int faucetLimit, long timeout) throws IOException
    {
        // The set name becomes the leader and trailer, so "people" gives "<people>" and
        // "</people>".
        this("<" + requestSetName + ">", "</" + requestSetName + ">",
                requestElementName, responseSetName, responseElementName,
                batchSize, faucetLimit, timeout);
    }

    /**
     * Allow the caller to set the leader and the trailer text of the request set directly.
     */
    public LoadBalancingFaucet(String leader, String trailer, String requestElementName,
            String responseSetName, String responseElementName,
            int batchSize, int faucetLimit, long timeout) throws IOException
    {
        // No pool is built here. run creates the default pool, using the url that post stores.
        this.leader = leader;
        this.trailer = trailer;
        this.requestElementName = requestElementName;
        this.responseSetName = responseSetName;
        this.responseElementName = responseElementName;
        this.batchSize = batchSize;
        this.faucetLimit = faucetLimit;
        this.timeout = timeout;
    }

    /**
     * Uses a batch size of 100, a faucet limit of 2 and a timeout of 900000 milliseconds.
     */
    public LoadBalancingFaucet(String requestSetName, String requestElementName,
            String responseSetName, String responseElementName) throws IOException
    {
        // 900000 ms is 15 minutes.
        this(requestSetName, requestElementName, responseSetName, responseElementName, 100, 2, 900000L);
    }

    /**
     * Returns "No Errors" unless run caught an exception. In that case it returns that exception's
     * stack trace as text, which stays until a later failing run replaces it.
     */
    public InputStream getError() throws IOException
    {
        String response = "No Errors";
        
        if (null != this.faucetException) {
            HotPotato spud = new HotPotato(this.faucetException);
            response = spud.printStackTraceToString();
        }

        ByteArrayInputStream error = new ByteArrayInputStream(response.getBytes());

        return(error);
    }

    /**
     * The pipe is reopened before the run starts. The url is stored before start() because run
     * reads this.url when it creates the default pool.
     */
    public InputStream post(URL url, InputStream request) throws IOException
    {
        this.pipe.reopen();

        this.url = url;
        super.setInputStream(request);
        super.start();
        this.cancelableResponse = new CancelableInputStream(this);

        return(cancelableResponse);
    }

    /**
     * Reads the url directly and never touches the faucet pool or the request splitting.
     */
    public InputStream get(URL url) throws IOException
    {
        cancelableResponse = new CancelableInputStream(url.openStream());
        return(cancelableResponse);
    }

    /**
     * Errors are swallowed, including the one raised when neither post nor get has been called
     * yet.
     */
    public void cancel() {
        try {
            cancelableResponse.cancel();
        }
        catch (Exception ignore) { }
    }

    /**
     * Use a custom <code>FaucetPool</code> instead of the default <code>AutoResumeFaucetPool</code>.
     * A pool that is set here is reset before each run.
     */
    public void setFaucetPool(FaucetPool customFaucetPool) {
        // Without one, every run creates its own default pool.
        this.faucetPool = customFaucetPool;
    }

    /**
     * Writes the response set tag, then opens pool streams by index, copying up to batchSize
     * elements from each as it opens. It then round-robins batches over the opened streams until
     * one ends. Exceptions are stored for getError, not thrown, and then no end tag is written.
     */
    public void run(InputStream in, OutputStream out) throws IOException
    {
        List responseList = new ArrayList();
        FilterXmlInputStream responseXml = null;
        InputStream response = null;
        SplitRequestThread split = null;
        FaucetPool faucetPool = this.faucetPool;

        try {
            writeStartTag(this.responseSetName, out);

            // The default pool takes the url, tags, options and timeout as they are on this run.
            if (null == faucetPool) {
                faucetPool = new AutoResumeFaucetPool(this.url, this.leader, this.trailer,
                        this.requestElementName, this.responseSetName, this.responseElementName,
                        this.faucetOptions, timeout);
            }
            else {
                faucetPool.reset();
            }

            split = new SplitRequestThread(in, this.leader, this.trailer,
                    this.requestElementName, this.batchSize,
                    this.faucetLimit, faucetPool);

            boolean hasMore = true;
            int faucetIndex = 0;

            while (true) {
                // A null stream ends the opening phase. faucetIndex counts the opened streams and
                // always equals responseList's size.
                response = faucetPool.getInputStream(faucetIndex);
                if (null != response) {
                    faucetIndex++;

                    responseXml = new FilterXmlInputStream(this.responseElementName, response);
                    responseList.add(responseXml);
                    // Each new stream sends its first batch at once, so the output starts before
                    // all streams are open.
                    hasMore = writeElement(responseXml, this.batchSize, out);
                }

                // Stops when the pool has no stream at this index or the stream just read has
                // ended.
                if ((null == response) || (hasMore == false)) break;
            }

            int faucetCount = 0;

            // round robin over the opened responses until one is exhausted
            while (hasMore) {
                responseXml = (FilterXmlInputStream)responseList.get(faucetCount);
                hasMore = writeElement(responseXml, this.batchSize, out);

                // Wraps the index around, so with 3 open streams faucetCount goes 0, 1, 2, 0, 1
                // and so on.
                if (faucetIndex == ++faucetCount) faucetCount = 0;
            }

            // Only reached without an exception. A failed run leaves the set tag unclosed in out.
            writeEndTag(this.responseSetName, out);
        }
        catch (Exception e) {
            // Kept for getError instead of being rethrown, so callers see a short or unclosed
            // stream.
            this.faucetException = e;
        }
        finally {
            // Every opened response is closed, even after a failure. Close errors are ignored so
            // that one bad stream does not leave the others open.
            Iterator iter = responseList.iterator();
            while (iter.hasNext()) {
                try {
                    ((InputStream)iter.next()).close();
                }
                catch (Exception ignore) { }
            }
            
            try {
                // Waits for the splitter thread. If the exception came before split was built,
                // split is null and the resulting error is swallowed.
                split.join();
            } catch (Exception e) { }
        }
    }

    /**
     * Turn compression ON or OFF.
     *
     * @param useCompression True/False
     * @see #setContentType(String)
     */
    public void setCompression(boolean useCompression) {
        // These settings live in faucetOptions, which each run hands to the default pool it
        // creates.
        faucetOptions.setCompression(useCompression);
    }

    /**
     * Set the <code>contentType</code> of the response.
     * @param contentType Any valid MIME format, typically <code>"text/xml"</code> or <code>"text/html"</code>
     */
    public void setContentType(String contentType) {
        faucetOptions.setContentType(contentType);
    }

    /**
     * Apply a <code>mutation.xsl</code> to the response stream.
     * @param packageName Classpath location for the xslt
     * @param filename The name of the xslt file, e.g. "mutation.xsl"
     * @see #setFilter(String)
     * @see #setFilter(URL)
     */
    public void setFilter(String packageName, String filename) {
        faucetOptions.setFilter(packageName, filename);
    }

    /**
     * Apply an <code>xsl</code> filter to the response stream.
     * @param url The URL reference to the <code>xsl</code>
     * @see #setFilter(String)
     * @see #setFilter(String, String)
     */
    public void setFilter(URL url) {
        faucetOptions.setFilter(url);
    }

    /**
     * Apply an <code>xsl</code> filter to the response stream.
     * @param xslt The xslt to filter the response
     * @see #setFilter(URL)
     * @see #setFilter(String, String)
     */
    public void setFilter(String xslt) {
        faucetOptions.setFilter(xslt);
    }

    /**
     * Copies bytes until count elements have ended or the stream ends. Returns false only at end
     * of stream, so a true result means this stream may still have more. With count 100 it stops
     * right after the 100th element ends.
     */
    private boolean writeElement(FilterXmlInputStream requestXml, int count, OutputStream out) throws IOException
    {
        byte buffer[] = new byte[1024];
        int size = 0;
        int elementCount = 0;

        do {
            size = requestXml.read(buffer);
            // A read of 0 bytes is neither written nor counted.
            if (size > 0) {
                out.write(buffer, 0, size);
            }
            // the end of an element
            else if (FilterXmlInputStream.END_OF_ELEMENT == size) {
                elementCount++;
            }
        } while ((-1 != size) && (elementCount < count));

        return(-1 != size);
    }

    /**
     * Write the start XML tag representing the responseSetName, e.g. <code>&lt;people&gt;</code>.
     *
     * @param tagName The name of the root element
     * @param out The output stream for the data
     */
    private void writeStartTag(String tagName, OutputStream out) throws IOException
    {
        // The tag name is encoded with the platform default charset.
        out.write((byte)'<');
        out.write(tagName.getBytes());
        out.write((byte)'>');
    }

    /**
     * Write the end XML tag representing the responseSetName, e.g. <code>&lt;/people&gt;</code>.
     *
     * @param tagName The name of the root element
     * @param out The output stream for the data
     */
    private void writeEndTag(String tagName, OutputStream out) throws IOException
    {
        out.write((byte)'<');
        out.write((byte)'/');
        out.write(tagName.getBytes());
        out.write((byte)'>');
    }

    /**
     * Set the timeout on the faucet options.
     *
     * @param timeout Timeout in milliseconds.
     */
    public void setTimeout(long timeout) {
        // Changes faucetOptions only. The timeout field, which run gives to the default pool's
        // constructor, keeps its constructor value.
        faucetOptions.setTimeout(timeout);
    }

    public static final int NO_TIMEOUT = -1;

    private FaucetOptions faucetOptions = new FaucetOptions();
    private URL url = null;
    private Exception faucetException = null;
    private String leader = null;
    private String trailer = null;
    private String requestElementName = null;
    private String responseSetName = null;
    private String responseElementName = null;
    private long timeout = 0;
    /**
     * Every constructor overwrites these two defaults.
     */
    private int batchSize = 100;
    private int faucetLimit = 2;
    private FaucetPool faucetPool = null;
    private CancelableInputStream cancelableResponse = null;
}
