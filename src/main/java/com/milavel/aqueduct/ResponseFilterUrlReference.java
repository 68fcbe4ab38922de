package com.milavel.aqueduct;

import java.net.URL;

/**
 * A <code>URL</code> pointing to an <code>xsl</code> file.
 */
public class ResponseFilterUrlReference implements ResponseFilter
{
    public ResponseFilterUrlReference(URL xsltUrl)
    {
        this.xsltUrl = xsltUrl;
    }

    /**
     * A null URL sends no header. Otherwise the URL's toString(), in the quotes that the fountain
     * strips, is sent as one CRLF-terminated header line.
     */
    public String buildHttpHeader()
    {
        if (null == this.xsltUrl) {
            return("");
        }
        else {
            return("xslt-filter-url: \"" + this.xsltUrl.toString() + "\"\r\n");
        }
    }

    public void setFaucetOption(Faucet faucet)
    {
        faucet.setFilter(this.xsltUrl);
    }

    private URL xsltUrl = null;
}
