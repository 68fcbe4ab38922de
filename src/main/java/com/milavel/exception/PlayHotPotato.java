package com.milavel.exception;

/**
 * Try out a hot potato.
 * 
 */
public class PlayHotPotato {
    public static void start() throws Throwable {
        // should be somewhere in this stack
        try {
            throwIt();
        } catch (Exception ex) {
            // Wrapping prints the RuntimeException's trace first, and HotPotatoTest checks that
            // order.
            throw new HotPotato("hi", ex);
        }
    }
    
    private static void throwIt() throws Exception {
        throw new RuntimeException("hello world");
    }
}
