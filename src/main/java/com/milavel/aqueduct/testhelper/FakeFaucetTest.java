/*
 * JUnit tests for FakeFaucet that build one URL-keyed map in buildFaucet and post small
 * neighborhood.id.set requests against it. The tests cover one entry kind each: a plain String
 * reply, a stored FileNotFoundException, a stored RuntimeException, and a nested map chosen by the
 * pid in the request, tried with pid 4 and pid 5. Replies are compared as whole strings and
 * exceptions by their toString text.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import junit.framework.TestCase;

public class FakeFaucetTest extends TestCase {

  public FakeFaucetTest(String name) {
    super(name);
  }

  public void testGetSimpleResponse() throws Exception {
    URL u2 = new URL("http://fixtures.example/two/GetDirections");
    String xml_request = "<neighborhood.id.set>" +
                         "<neighborhood.id pid=\"3\"/>" +
                         "</neighborhood.id.set>";

    FakeFaucet ff = new FakeFaucet(buildFaucet());
    InputStream response = null;
    response = ff.post(u2, new ByteArrayInputStream(xml_request.getBytes()));

    String responseText = StreamHelper.toString(response);
    String expected =
        "<directions><neighborhood name=\"three\" pid=\"3\" "+
        "url=\"http://fixtures.example/three\"/></directions>";
    // Both sides get the same newline prefix, so equality is unaffected and only the failure
    // message layout changes.
    assertEquals("\n" + expected, "\n" + responseText);
  }

  public void testFileNotFoundException() throws Exception {
    URL u3 = new URL("http://fixtures.example/three/GetDirections");
    String xml_request = "<neighborhood.id.set>" +
                         "<neighborhood.id pid=\"3\"/>" +
                         "</neighborhood.id.set>";

    FakeFaucet ff = new FakeFaucet(buildFaucet());
    InputStream response = null;
    String expected =
        "java.io.FileNotFoundException: URL: "+
        "http://fixtures.example/three/GetDirections not found";
    try {
      response = ff.post(u3, new ByteArrayInputStream(xml_request.getBytes()));
      // Reached only if post returns normally; the stored exception object itself is thrown, so
      // its message carries the URL text set in buildFaucet.
      fail();
    } catch (FileNotFoundException fe) {
      assertEquals("\n" + expected, "\n" + fe.toString());
    }
  }

  public void testThrowRuntimeException() throws Exception {
    URL u9 = new URL("http://fixtures.example/nine/GetDirections");
    String xml_request = "<neighborhood.id.set>" +
                         "<neighborhood.id pid=\"3\"/>" +
                         "</neighborhood.id.set>";

    FakeFaucet ff = new FakeFaucet(buildFaucet());
    InputStream response = null;
    String expected =
        "java.lang.RuntimeException: URL: " +
        "http://fixtures.example/nine/GetDirections "+
        "not supported by this test";
    try {
      response = ff.post(u9, new ByteArrayInputStream(xml_request.getBytes()));
      fail();
    } catch (RuntimeException re) {
      // The expected text is the message built in buildFaucet for the nine URL, showing post
      // rethrows the stored object rather than its own "not supported faucet" error.
      assertEquals("\n" + expected, "\n" + re.toString());
    }
  }

  public void testHashMapResultPidFour() throws Exception {
    URL u4 = new URL("http://fixtures.example/four/GetDirections");
    String xml_request = "<neighborhood.id.set>" +
                         "<neighborhood.id pid=\"4\"/>" +
                         "</neighborhood.id.set>";

    FakeFaucet ff = new FakeFaucet(buildFaucet());
    InputStream response = null;
    // The body contains  pid="4" but not  pid="5", so only one nested key can match and the reply
    // is certain.
    response = ff.post(u4, new ByteArrayInputStream(xml_request.getBytes()));

    String responseText = StreamHelper.toString(response);
    String expected =
        "<directions><neighborhood name=\"four\" pid=\"4\" "+
        "url=\"http://fixtures.example/four\"/>" +
        "<unfamiliar.neighborhood pid=\"5\"/></directions>";
    assertEquals("\n" + expected, "\n" + responseText);
  }

  public void testHashMapResultPidFive() throws Exception {
    URL u4 = new URL("http://fixtures.example/four/GetDirections");
    String xml_request = "<neighborhood.id.set>" +
                         "<neighborhood.id pid=\"5\"/>" +
                         "</neighborhood.id.set>";

    FakeFaucet ff = new FakeFaucet(buildFaucet());
    InputStream response = null;
    // Same URL as the pid 4 test; here the body's  pid="5" selects the other reply in the nested
    // map.
    response = ff.post(u4, new ByteArrayInputStream(xml_request.getBytes()));

    String responseText = StreamHelper.toString(response);
    String expected =
        "<directions><unfamiliar.neighborhood pid=\"5\"/>" +
        "<neighborhood.referral name=\"one\" pid=\"1\" "+
        "url=\"http://fixtures.example/one\"/></directions>";
    assertEquals("\n" + expected, "\n" + responseText);
  }

  /**
   * Top-level keys are full URL strings because FakeFaucet looks them up with url.toString().
   * Nested keys begin with a space, so a key matches only where pid is preceded by a space, not
   * inside a longer attribute name such as xpid.
   */
  public HashMap buildFaucet() {
    String response = null;
    String urlString = null;
    HashMap faucet = new HashMap();

    urlString = "http://fixtures.example/two/GetDirections";
    response = "<directions><neighborhood name=\"three\" pid=\"3\" "+
                "url=\"http://fixtures.example/three\"/></directions>";
    faucet.put(urlString, response);

    urlString = "http://fixtures.example/three/GetDirections";
    IOException io_exception =
        new FileNotFoundException("URL: " + urlString + " not found");
    faucet.put(urlString, io_exception);

    urlString = "http://fixtures.example/nine/GetDirections";
    RuntimeException re_exception =
        new RuntimeException("URL: " + urlString + " not supported by this test");
    faucet.put(urlString, re_exception);

    urlString = "http://fixtures.example/four/GetDirections";
    HashMap four = new HashMap();
    String key = " pid=\"4\"";
    response =
        "<directions><neighborhood name=\"four\" pid=\"4\" "+
        "url=\"http://fixtures.example/four\"/>" +
        "<unfamiliar.neighborhood pid=\"5\"/></directions>";
    four.put(key, response);

    key = " pid=\"5\"";
    response =
        "<directions><unfamiliar.neighborhood pid=\"5\"/>" +
        "<neighborhood.referral name=\"one\" pid=\"1\" "+
        "url=\"http://fixtures.example/one\"/></directions>";
    four.put(key, response);

    faucet.put(urlString, four);
    return faucet;
  }
}
