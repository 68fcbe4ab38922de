/*
 * Contract for turning a pump class into an InputStream, built either from one input stream or
 * from matching lists of constructor types and values.
 */
package com.milavel.aqueduct.pipedream;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface PumpDelegateInterface
{
    public InputStream run(InputStream in, Class pumpClass)
        throws IOException;
    public InputStream run(List parameterTypeList, List parameterValueList, Class pumpClass)
        throws IOException;
}
