/*
 * Holds an xslt's classpath package and file name, and turns them either into two CRLF-terminated
 * HTTP header lines or into a setFilter(package, file) call on a Faucet.
 */
package com.milavel.aqueduct;

/**
 * Add a response filter for the classpath.
 */
public class ResponseFilterClassPathReference implements ResponseFilter
{
    public ResponseFilterClassPathReference(String xsltPackageName, String xsltFileName)
    {
        this.xsltPackageName = xsltPackageName;
        this.xsltFileName = xsltFileName;
    }

    public String buildHttpHeader()
    {
        // Both parts are needed: if either is null, no header is sent at all.
        if ((null != this.xsltPackageName) && (null != this.xsltFileName)) {
            return("xslt-filter-classpath-package: " + this.xsltPackageName + "\r\n"
                 + "xslt-filter-classpath-file" + ": " + this.xsltFileName + "\r\n");
        }
        else {
            return("");
        }
    }

    public void setFaucetOption(Faucet faucet)
    {
        faucet.setFilter(this.xsltPackageName, this.xsltFileName);
    }

    private String xsltPackageName = null;
    private String xsltFileName = null;
}
