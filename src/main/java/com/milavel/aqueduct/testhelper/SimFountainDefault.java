/*
 * Fountain that echoes its request: action reads the whole input into a string and returns its
 * bytes as a new stream. The DTD names and description are fixed values that tests can check.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Fountain;
import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SimFountainDefault extends Fountain
{
    public InputStream action(InputStream xml)
        throws Exception
    {
        return new ByteArrayInputStream(StreamHelper.toString(xml).getBytes());
    }

    protected String getInputDtd()
    {
        return "unitTestInputDtd";
    }

    protected String getOutputDtd()
    {
        return "unitTestOutputDtd";
    }

    protected String getDescription()
    {
        return "a test description";
    }
    
}
