/*
 * Lookup of time sources by name: getDelegate returns the one bound with rebind, or a new
 * CurrentTime when none is bound, and clean drops all bindings. The map is static, so bindings
 * last across callers until cleaned.
 */
package com.milavel.utilities;

import java.util.HashMap;

public class CurrentTimeFactory {
    public static CurrentTimeInterface getDelegate(String name) {
        Object currentTime = fakeBindings.get(name);
        
        if (null == currentTime) { currentTime = new CurrentTime(); }
        
        return (CurrentTimeInterface)currentTime;
    }
    
    public static void clean() { fakeBindings.clear(); }
    
    public static void rebind(String name, CurrentTimeInterface currentTime) { fakeBindings.put(name, currentTime); }
    
    private static HashMap fakeBindings = new HashMap();
    public static final String DEFAULT = "default";
}
