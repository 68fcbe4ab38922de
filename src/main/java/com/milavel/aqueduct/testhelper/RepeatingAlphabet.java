/*
 * Fountain whose action answers any request with a RepeatingAlphabetPump built on the request
 * stream. Both DTD names are "any.dtd" and the description is a fixed placeholder.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Fountain;

import java.io.IOException;
import java.io.InputStream;

public class RepeatingAlphabet extends Fountain
{
    public InputStream action(InputStream xml)
        throws IOException
    {
        return new RepeatingAlphabetPump(xml);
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
