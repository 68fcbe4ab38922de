/*
 * Builds a pump stream by reflection. Each run overload looks up a public constructor of the given
 * class by its parameter types, calls it, and casts the new object to InputStream. Any failure in
 * lookup, construction or cast is wrapped in a HotPotato.
 */
package com.milavel.aqueduct.pipedream;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.List;

public class PumpDelegate implements PumpDelegateInterface
{
    public InputStream run(InputStream in, Class pumpClass)
        throws IOException
    {
        try
        {
            Class[] parameterTypes = new Class[] { InputStream.class };
            Object[] parameters = new Object[] { in };
            // getConstructor matches parameter types exactly, so the class needs a public
            // constructor declared with InputStream itself, not a subtype.
            Constructor constructor = pumpClass.getConstructor(parameterTypes);

            return (InputStream)constructor.newInstance(parameters);
        }
        catch (Exception e)
        {
            throw new HotPotato(e);
        }
    }

    public InputStream run(List parameterTypeList, List parameterValueList, Class pumpClass)
        throws IOException
    {
        try
        {
            Class[] parameterTypeArray = new Class[parameterTypeList.size()];
            for (int i=0; i< parameterTypeList.size(); i++)
                parameterTypeArray[i] = (Class)parameterTypeList.get(i);

            Object[] parameterValueArray = new Object[parameterValueList.size()];
            for (int i=0; i < parameterValueList.size(); i++)
                parameterValueArray[i] = parameterValueList.get(i);

            // Both lists are read by index, so entry i of each must describe the same constructor
            // argument; lists of different lengths make the lookup or newInstance fail.
            Constructor constructor = pumpClass.getConstructor(parameterTypeArray);

            return (InputStream)constructor.newInstance(parameterValueArray);
        }
        catch (Exception e)
        {
            throw new HotPotato(e);
        }
    }
}
