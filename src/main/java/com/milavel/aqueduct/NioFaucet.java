package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Retrieve the xml response from a remote server over a socket.
 * <p>
 * The <code>URL</code> is used as the destination and the <code>InputStream</code>
 * returned by the call to {@link #post(URL, InputStream)} is the xml response stream.
 */
public class NioFaucet implements Faucet
{
    /**
     * Call only after post, since aqueductResponse and url are set there. When the response
     * carried a life jacket, the server is asked for the error text. Otherwise the result is "No
     * Errors".
     */
    public InputStream getError() throws IOException
    {
        InputStream errorResponse = new ByteArrayInputStream("No Errors".getBytes());

        String lifeJacket = this.aqueductResponse.getLifeJacket();
        if (null != lifeJacket) {
            // Keeps every path segment but the last, so "/app/run/Service" gives "app/run/" and
            // the request goes to "/app/run/com.milavel.aqueduct.GetError".
            StringTokenizer tokenizer = new StringTokenizer(this.url.getPath(), "/");

            String token = null;
            StringBuffer path = new StringBuffer();
            while (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();

                if (tokenizer.hasMoreTokens()) {
                    path.append(token + "/");
                }
            }

            int port = url.getPort();
            // A URL without an explicit port uses 80.
            if (port < 0) {
                port = 80;
            }
            URL errorUrl = new URL(url.getProtocol() + "://" + url.getHost() + ":" + port + "/" + path + "com.milavel.aqueduct.GetError");

            String requestXml = "<life.jacket>" + lifeJacket + "</life.jacket>";

            InputStream request = new Http10RequestInputStream(errorUrl, new ByteArrayInputStream(requestXml.getBytes()));
            InputStream socketResponse = new SocketClient(errorUrl, request, this.timeout);
            errorResponse = new HttpResponseInputStream(errorUrl, socketResponse);
        }

        return(errorResponse);
    }

    /**
     * Compression, content type and filter are read at call time. Setters called later affect only
     * the next post.
     */
    public InputStream post(URL url, InputStream request) throws IOException
    {
        this.url = url;

        request = new AqueductRequestInputStream(url, request,
                this.useCompression, this.contentType, this.filter);

        SocketClient socketResponse = new SocketClient(url, request, timeout);
        aqueductResponse = new AqueductResponseInputStream(url, socketResponse);
        cancelableResponse = new CancelableInputStream(aqueductResponse);

        return(cancelableResponse);
    }

    /**
     * Sends none of the compression, content type or filter options. aqueductResponse and url are
     * untouched, so getLifeJacket and getError still report the last post.
     */
    public InputStream get(URL url) throws IOException
    {
        InputStream request = new HttpRequestInputStream(url);

        SocketClient socketResponse = new SocketClient(url, request, this.timeout);

        InputStream httpResponse = new HttpResponseInputStream(url, socketResponse);
        cancelableResponse = new CancelableInputStream(httpResponse);
        
        return(cancelableResponse);

    }

    /**
     * Errors are swallowed, including the one raised when nothing has been posted yet.
     */
    public void cancel() {
        try {
            cancelableResponse.cancel();
        }
        catch (Exception ignore) { }
    }

    /**
     * Turn compression ON or OFF.  The default is OFF.
     *
     * @param useCompression True/False
     * @see #setContentType(String)
     */
    public void setCompression(boolean useCompression) {
        this.useCompression = useCompression;
    }

    /**
     * Set the <code>contentType</code> sent with the request.
     * @param contentType Any valid MIME format, typically <code>"text/xml"</code> or <code>"text/html"</code>
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Apply a <code>mutation.xsl</code> to the response stream.
     * 
     * @param packagename Classpath location for the xslt
     * @param filename The name of the xslt file, e.g. "mutation.xsl"
     * @see #setFilter(String)
     * @see #setFilter(URL)
     */
    public void setFilter(String packagename, String filename) {
        this.filter = new ResponseFilterClassPathReference(packagename, filename);
    }

    /**
     * Apply an <code>xsl</code> filter to the response stream.
     * 
     * @param xslt The xslt to filter the response
     * @see #setFilter(URL)
     * @see #setFilter(String, String)
     */
    public void setFilter(String xslt) {
        this.filter = new ResponseFilterString(xslt);
    }

    /**
     * Apply an <code>xsl</code> filter to the response stream.
     * 
     * @param url The URL reference to the <code>xsl</code>
     * @see #setFilter(String)
     * @see #setFilter(String, String)
     */
    public void setFilter(URL url) {
        this.filter = new ResponseFilterUrlReference(url);
    }

    public long getTimeout() {
        return(this.timeout);
    }

    /**
     * Set the timeout value for the <code>Faucet</code>.  Default is 5 minutes (300000 ms).
     * 
     * @param timeout The milliseconds to wait before abort
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Requires a prior post, since aqueductResponse is only set there.
     */
    public String getLifeJacket() {
        return(this.aqueductResponse.getLifeJacket());
    }

    private URL url = null;
    private boolean useCompression = false;
    private String contentType = "txt/xml";
    private ResponseFilter filter = null;
    private long timeout = 300000L;

    private AqueductResponseInputStream aqueductResponse = null;
    private CancelableInputStream cancelableResponse = null;
}
