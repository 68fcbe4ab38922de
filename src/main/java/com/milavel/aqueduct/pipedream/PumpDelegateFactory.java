/*
 * Keeps a static name-to-delegate map so a delegate can be swapped in with rebind and dropped with
 * clean; getDelegate returns the bound one, else a new PumpDelegate on each call.
 */
package com.milavel.aqueduct.pipedream;

import java.util.HashMap;

public class PumpDelegateFactory
{
    public static final String DEFAULT = "default";

    public static PumpDelegateInterface getDelegate(String name)
    {
        Object pumpHelper = fakeBindings.get(name);
        if (null == pumpHelper)
            pumpHelper = new PumpDelegate();

        return (PumpDelegateInterface)pumpHelper;
    }

    public static void clean()
    {
        fakeBindings.clear();
    }

    public static void rebind(String name, PumpDelegateInterface pumpDelegate)
    {
        fakeBindings.put(name, pumpDelegate);
    }

    private static HashMap fakeBindings = new HashMap();
}
