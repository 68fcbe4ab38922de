package com.milavel.aqueduct.pipedream;

import com.milavel.aqueduct.StreamHelper;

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
        // EchoPump must return exactly the bytes it was given.
        InputStream result = delegate.run(new ByteArrayInputStream(input.getBytes())
                , echoPumpClass == null ? (echoPumpClass = classForName("com.milavel.aqueduct.testhelper.EchoPump")) : echoPumpClass);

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

        // Types go in constructor order. The second String entry reuses the class cached by the
        // first.
        List parameterTypes = new ArrayList();
        parameterTypes.add(inputStreamClass ==  null ? (inputStreamClass = classForName("java.io.InputStream")) : inputStreamClass);
        parameterTypes.add(stringClass ==  null ? (stringClass = classForName("java.lang.String")) : stringClass);
        parameterTypes.add(stringClass ==  null ? (stringClass = classForName("java.lang.String")) : stringClass);
        // int.class matches a primitive int parameter; reflection unboxes the Integer value passed
        // below.
        parameterTypes.add(int.class);

        List parameterValues = new ArrayList();
        parameterValues.add(new ByteArrayInputStream(input.getBytes()));
        parameterValues.add("before|");
        parameterValues.add("|after");
        parameterValues.add(new Integer(3));

        InputStream result = delegate.run(parameterTypes, parameterValues
                , echoWithParameterPumpClass == null ? (echoWithParameterPumpClass = classForName("com.milavel.aqueduct.pipedream.EchoWithParameterPump")) : echoWithParameterPumpClass);

        // output
        String expected = "before|this is a testthis is a testthis is a test|after";
        // The expected text is "before|", then the input three times to match the count 3, then
        // "|after".
        String actual = StreamHelper.toString(result);

        assertEquals(expected, actual);
    }

    /**
     * Lazily filled caches of looked-up classes, used by the conditional expressions above.
     */
    static Class echoPumpClass;
    static Class inputStreamClass;
    static Class stringClass;
    static Class echoWithParameterPumpClass;

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
