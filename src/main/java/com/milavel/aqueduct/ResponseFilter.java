package com.milavel.aqueduct;

/**
 * An abstraction for dealing with more than one type of response filter.
 */
public interface ResponseFilter
{
    /**
     * The implementation is expected to build the http header line for the filter.
     */
    public String buildHttpHeader();

    /**
     * The implementation will set the appropriate filter option on the <code>Faucet</code>.
     */
    public void setFaucetOption(Faucet faucet);
}
