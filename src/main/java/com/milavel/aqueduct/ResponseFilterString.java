package com.milavel.aqueduct;

/**
 * A String Xslt.
 */
public class ResponseFilterString implements ResponseFilter
{
    public ResponseFilterString(String xslt)
    {
        this.xslt = xslt;
    }

    /**
     * The xslt text, in the quotes that the fountain strips, becomes the header value. A null xslt
     * sends no header.
     */
    public String buildHttpHeader()
    {
        if (null == this.xslt) {
            return("");
        }
        else {
            return("xslt-filter: \"" + this.xslt + "\"\r\n");
        }
    }

    public void setFaucetOption(Faucet faucet)
    {
        faucet.setFilter(this.xslt);
    }

    private String xslt = null;
}
