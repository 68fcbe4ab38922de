/*
 * Exercises ErrorCheckInputStream against a live server whose base URL comes from the AqueductTest
 * bundle, with a helper class name appended to pick the server's behavior. Each case posts through
 * a FloodGate or RipTide, wraps the response and reads it to the end. A failing service must
 * surface the server's error text or its named exception, and an echoing service must pass the XML
 * through unchanged. The last case needs no server and uses a FakeFaucet holding a fixed error
 * string.
 */
package com.milavel.aqueduct;

import com.milavel.aqueduct.testhelper.FakeFaucet;
import com.milavel.exception.HotPotato;
import com.milavel.exception.ServiceFailureException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import junit.framework.TestCase;

public class ErrorCheckInputStreamTest extends TestCase {
    public ErrorCheckInputStreamTest(String name) {
        super(name);
    }

    public void testErrorChecking() throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle("AqueductTest");
        String server = bundle.getString("url");
        URL url = new URL(server + "com.milavel.aqueduct.testhelper.Fail");

        String request = "this test will cause a server side exception to be thrown, and will recover the error information from the server";
        FloodGate faucet = new FloodGate();
        // The response is wrapped only after post returns, then read fully, so an incomplete body
        // sends the stream to the faucet's error text.
        InputStream response = faucet.post(url, new ByteArrayInputStream(request.getBytes()));

        response = new ErrorCheckInputStream(response, faucet);


        try {
            StreamHelper.toString(response);
            fail("expected exception");
        } catch (Exception e) {
            // Either a rebuilt IOException or a HotPotato is accepted; only the message has to
            // contain the server's text.
            String message = e.getMessage();
            int index = message.indexOf("An exception was thrown on purpose to test exception handling");

            assertTrue("expected: An exception was thrown on purpose to test exception handling\nbut was: " + message.toString(),
                    -1 != index);
        }
    }

    public void testErrorCheckingWithNoError() throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle("AqueductTest");
        String server = bundle.getString("url");
        URL url = new URL(server + "com.milavel.aqueduct.testhelper.Echo");

        // The body is one complete XML element, so the completeness check passes and the echoed
        // bytes come back unchanged.
        String request = "<root>this test will cause a server side exception to be thrown, and will recover the error information from the server</root>";
        FloodGate faucet = new FloodGate();
        InputStream response = faucet.post(url, new ByteArrayInputStream(request.getBytes()));

        response = new ErrorCheckInputStream(response, faucet);
        String actual = StreamHelper.toString(response);
        assertEquals(request, actual);
    }

    public void testErrorCheckingUsingRipTide() throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle("AqueductTest");
        String server = bundle.getString("url");
        URL url = new URL(server + "com.milavel.aqueduct.testhelper.Fail");

        String request = "this test will cause a server side exception to be thrown, and will recover the error information from the server";
        // Same failure path as the FloodGate case, with RipTide as the faucet queried for the
        // error.
        RipTide faucet = new RipTide();
        InputStream response = faucet.post(url, new ByteArrayInputStream(request.getBytes()));

        response = new ErrorCheckInputStream(response, faucet);


        try {
            StreamHelper.toString(response);
            fail("expected exception");
        } catch (Exception e) {
            String message = e.getMessage();
            int index = message.indexOf("An exception was thrown on purpose to test exception handling");

            assertTrue("expected: An exception was thrown on purpose to test exception handling\nbut was: " + message.toString(),
                    -1 != index);
        }
    }

    public void testErrorCheckingWithNoErrorUsingRipTide() throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle("AqueductTest");
        String server = bundle.getString("url");
        URL url = new URL(server + "com.milavel.aqueduct.testhelper.Echo");

        String request = "<root>this test will cause a server side exception to be thrown, and will recover the error information from the server</root>";
        RipTide faucet = new RipTide();
        InputStream response = faucet.post(url, new ByteArrayInputStream(request.getBytes()));

        response = new ErrorCheckInputStream(response, faucet);
        String actual = StreamHelper.toString(response);
        assertEquals(request, actual);
    }

    public void testErrorCheckingUsingRipTideThrow() throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle("AqueductTest");
        String server = bundle.getString("url");
        // ServiceFailure names its exception class in the error, and ErrorCheckInputStream
        // rebuilds that class through its String constructor only when it is an IOException.
        URL url = new URL(server + "com.milavel.aqueduct.testhelper.ServiceFailure");

        String request = "this test will cause a server side exception to be thrown, and will preserve the IOException and error information from the server";
        RipTide faucet = new RipTide();
        InputStream response = faucet.post(url, new ByteArrayInputStream(request.getBytes()));

        response = new ErrorCheckInputStream(response, faucet);

        try {
            StreamHelper.toString(response);
            fail("expected exception");
        } catch (ServiceFailureException e) {
            assertTrue(true);
        } catch (Exception e) {
            System.out.println(StreamHelper.toString(faucet.getError()));
            fail("expected to catch a ServiceFailureException, " + e.getClass().toString());
        }
    }

    /**
     * A server error that names a class which is not an IOException ends as a HotPotato, and the
     * named class is never built.
     */
    public void testErrorNamingAClassThatIsNotAnIOException() throws Exception {
        // The class attribute names Named, which getClassOfExceptionThrown loads without
        // initializing and then rejects in asSubclass because it is not an IOException.
        String error = "<error class=\"" + Named.class.getName() + "\" message=\"failed\"/>";
        // The FakeFaucet gets an empty map and the fixed error string, and the unclosed
        // <incomplete> element sends the read into the error path.
        InputStream response = new ErrorCheckInputStream(new ByteArrayInputStream("<incomplete>".getBytes()), new FakeFaucet(new HashMap(), error));
        try {
            StreamHelper.toString(response);
            fail("expected HotPotato");
        } catch (HotPotato e) {
            // The error lacks No Errors, so the rejected class ends as a HotPotato, and built
            // staying false shows its constructor never ran.
            assertFalse(Named.built);
        }
    }

    /**
     * Has a public String constructor that getConstructor would find, so only the IOException
     * check keeps it from being built; the static flag records any construction.
     */
    public static class Named {
        static boolean built;

        public Named(String message) {
            built = true;
        }
    }
}
