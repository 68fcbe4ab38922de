/*
 * Fountain whose action never returns a stream: it always throws ServiceFailureException, which
 * gives tests a service that fails on every call. Both DTD names are "any.dtd".
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Fountain;
import com.milavel.exception.ServiceFailureException;

import java.io.InputStream;

public class ServiceFailure extends Fountain
{
    public InputStream action(InputStream xml)
        throws Exception
    {
        throw new ServiceFailureException("An service failure exception was thrown on purpose to test exception perservation");
    }

    protected String getInputDtd()
    {
        return "any.dtd";
    }

    protected String getOutputDtd()
    {
        return "any.dtd";
    }

    protected String getDescription()
    {
        return "Dont know";
    }
    
}
