/*
 * Runs PumpDelegate with real pump classes. One test passes only an input stream, the other a
 * typed argument list, and each reads the resulting stream back into a String to compare.
 */
package com.milavel.aqueduct.pipedream;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.aqueduct.testhelper.EchoPump;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class PumpDelegateTest extends TestCase
{
    public PumpDelegateTest(String name)
    {
        super(name);
    }

    public void testEchoPump()
        throws Exception
    {
        String input = "this is a test";

        // run the pump
        PumpDelegate delegate = new PumpDelegate();
        // EchoPump needs a public constructor taking exactly an InputStream for this lookup to
        // succeed; the test expects its output to equal the input unchanged.
        InputStream result = delegate.run(new ByteArrayInputStream(input.getBytes())
                , EchoPump.class);

        // output
        String expected = input;
        String actual = StreamHelper.toString(result);

        assertEquals(expected, actual);
    }

    public void testPumpWithMoreThanOneParameter()
        throws Exception
    {
        String input = "this is a test";

        // run the pump
        PumpDelegate delegate = new PumpDelegate();

        // Types go in constructor order.
        List parameterTypes = new ArrayList();
        parameterTypes.add(InputStream.class);
        parameterTypes.add(String.class);
        parameterTypes.add(String.class);
        // The type is the primitive int.class while the value below is an Integer, because
        // reflection unboxes arguments when it calls the constructor.
        parameterTypes.add(int.class);

        List parameterValues = new ArrayList();
        parameterValues.add(new ByteArrayInputStream(input.getBytes()));
        parameterValues.add("before|");
        parameterValues.add("|after");
        parameterValues.add(new Integer(3));

        // The expected text is the prefix, then the input repeated 3 times, then the suffix.
        InputStream result = delegate.run(parameterTypes, parameterValues
                , EchoWithParameterPump.class);

        // output
        String expected = "before|this is a testthis is a testthis is a test|after";
        String actual = StreamHelper.toString(result);

        assertEquals(expected, actual);
    }
}
