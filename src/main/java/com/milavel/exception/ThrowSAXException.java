/*
 * Throws a RuntimeException "first exception" wrapped in a SAXException "hi there", giving
 * SAXExceptionTest a nested exception to print.
 */
package com.milavel.exception;

class ThrowSAXException {
    public static void start() throws Throwable {
        try {
            throwIt();
        } catch (Exception e) {
            throw new SAXException("hi there", e);
        }
    }
    
    private static void throwIt() throws Exception {
        throw new RuntimeException("first exception");
    }
}
