/*
 * Tests LoadBalancingFaucet by posting XML request sets and comparing the single response stream
 * it returns with an expected string. The faucet it delegates to is replaced in one of three ways:
 * a faucet registered under the global WaterWorks name "FAUCET" (an EasyMock mock scripted with
 * exact posts and option calls, or a FakeFaucet built from lookup maps), or a SimFaucetPool set
 * directly on the balancing faucet. The splitting tests script two posts of five requests each for
 * a ten-request body and expect one merged response set back. The option tests check which setter
 * calls reach the bound faucet, and several tests also check that PipeViewer holds no entries
 * afterwards.
 */
package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.PipeViewer;
import com.milavel.aqueduct.testhelper.FakeFaucet;
import com.milavel.aqueduct.testhelper.StreamMatcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import junit.framework.TestCase;

import org.easymock.MockControl;

/**
 * Uses JUnit 3 naming, so every public no-argument method whose name starts with "test" runs as a
 * separate case, and no setUp or tearDown resets the shared "FAUCET" binding between them.
 */
public class LoadBalancingFaucetTest extends TestCase {

    /**
     * The name is handed to TestCase, which uses it to choose the single test method this instance
     * runs.
     */
    public LoadBalancingFaucetTest(String name) {
        super(name);
    }


    /**
     * The expected output is the ten responses in order under one response.set element, so the
     * balancing faucet must merge the two partial responses in request order.
     */
    public void testAutoResumeFaucetWithLeaderAndTrailer() throws Exception {
        // The leader is the request text up to and including the opening request.set tag, and the
        // trailer is the matching closing tags; both are passed to the constructor below.
        String leader = "<complete.request.set><request.info.set><request.info value=\"a\"/><request.info value=\"b\"/></request.info.set><request.set>";
        String trailer = "</request.set></complete.request.set>";
        // The full body is leader, then ten request elements valued 0 to 9, then trailer.
        String request = "<complete.request.set><request.info.set><request.info value=\"a\"/><request.info value=\"b\"/></request.info.set><request.set><request value=\"0\"/><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/></request.set></complete.request.set>";
        // With createControl, any call that was not recorded fails at once, and call order is not
        // checked, so the setter expectations below may arrive in any order.
        MockControl control = MockControl.createControl(Faucet.class);
        // The default matcher decides whether recorded arguments match actual ones, including the
        // ByteArrayInputStream bodies given to post, which plain equals would only compare by
        // identity.
        control.setDefaultMatcher(new StreamMatcher());
        Faucet mockFaucet = (Faucet)control.getMock();
        // Each setter is recorded twice with false, "txt/xml" or null, so each may be called up to
        // twice with those values. There is no verify call in this test, so the calls are
        // permitted but not required.
        mockFaucet.setCompression(false);
        mockFaucet.setCompression(false);
        mockFaucet.setContentType("txt/xml");
        mockFaucet.setContentType("txt/xml");
        // The two-String, one-String and URL forms of setFilter are all allowed with null, the
        // casts choosing the overload.
        mockFaucet.setFilter((String)null, (String)null);
        mockFaucet.setFilter((String)null, (String)null);
        mockFaucet.setFilter((String)null);
        mockFaucet.setFilter((String)null);
        mockFaucet.setFilter((URL)null);
        mockFaucet.setFilter((URL)null);
        // first post using request with leader and trailer
        String triplet = null;
        String expectedResponse = null;
        // The first expected post wraps requests 0 to 4 in the same leader and trailer, so each
        // partial post is a complete document of its own.
        triplet = "<complete.request.set><request.info.set><request.info value=\"a\"/><request.info value=\"b\"/></request.info.set><request.set><request value=\"0\"/><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/></request.set></complete.request.set>";
        expectedResponse = "<response.set><response value=\"0\"/><response value=\"1\"/><response value=\"2\"/><response value=\"3\"/><response value=\"4\"/></response.set>";
        // Calling post on the mock during recording only records the expectation; expectAndReturn
        // then attaches the stream that the replayed mock returns for that one matching call.
        control.expectAndReturn(
                mockFaucet.post(new URL("http://test/servlet/Counter"),
                                 new ByteArrayInputStream(triplet.getBytes())),
                new ByteArrayInputStream(expectedResponse.getBytes()));
        // The second expected post carries requests 5 to 9, again wrapped in the leader and
        // trailer, giving two posts of five for ten requests when the fifth constructor argument
        // is 5.
        triplet = "<complete.request.set><request.info.set><request.info value=\"a\"/><request.info value=\"b\"/></request.info.set><request.set><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/></request.set></complete.request.set>";
        expectedResponse = "<response.set><response value=\"5\"/><response value=\"6\"/><response value=\"7\"/><response value=\"8\"/><response value=\"9\"/></response.set>";
        control.expectAndReturn(
                mockFaucet.post(new URL("http://test/servlet/Counter"),
                                 new ByteArrayInputStream(triplet.getBytes())),
                new ByteArrayInputStream(expectedResponse.getBytes()));
        // replay ends recording, and from here the mock answers calls; any expectation added after
        // this point would not be recorded.
        control.replay();
        // Binding must happen before the balancing faucet posts, because the test depends on it
        // reaching the mock through the "FAUCET" name.
        WaterWorks.rebind("FAUCET", mockFaucet);
        // Here the first two arguments are the leader and trailer, followed by the request element
        // name, the response set and response element names, and then the numbers 5, 2 and 1000.
        Faucet faucet = new LoadBalancingFaucet(leader, trailer, "request", "response.set", "response", 5, 2, 1000);
        InputStream response = faucet.post(new URL("http://test/servlet/Counter"),
                                           new ByteArrayInputStream(request.getBytes()));
        // The response is read through ErrorCheckInputStream bound to the same faucet, as in every
        // post-and-read test here except the option tests.
        response = new ErrorCheckInputStream(response, faucet);
        String expected = "<response.set><response value=\"0\"/><response value=\"1\"/><response value=\"2\"/><response value=\"3\"/><response value=\"4\"/><response value=\"5\"/><response value=\"6\"/><response value=\"7\"/><response value=\"8\"/><response value=\"9\"/></response.set>";
        // Reading the stream to a String drains the merged output; the assertion compares it with
        // the ten responses in order.
        String actual = StreamHelper.toString(response);
        assertEquals(expected, actual);
        // Make sure nothing left in PipeViewer
        System.gc();
        List pipes = PipeViewer.getList();
        assertEquals(0, pipes.size());
    }

    /**
     * Posting twice through one faucet instance checks that it can be reused after the first
     * response has been fully read, with both reads yielding the same text.
     */
    public void testFaucetReuse() throws Exception {
        String request = "<request.set><request value=\"0\"/><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/></request.set>";
        // The response set and element names are "request.set" and "request", the same as the
        // request names, so with the simulated pool the expected output equals the input text.
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "request.set", "request", 2, 2, 1000);
        ((LoadBalancingFaucet)faucet).setFaucetPool(new SimFaucetPool());
        String url = "http://test/servlet/Counter";
        InputStream response = faucet.post(new URL(url),
                                           new ByteArrayInputStream(request.getBytes()));
        response = new ErrorCheckInputStream(response, faucet);
        String expected = "<request.set><request value=\"0\"/><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/></request.set>";
        String actual = StreamHelper.toString(response);
        assertEquals(expected, actual);
        // The second post sends a fresh ByteArrayInputStream because the first body stream was
        // already consumed.
        response = faucet.post(new URL(url),
                               new ByteArrayInputStream(request.getBytes()));
        response = new ErrorCheckInputStream(response, faucet);
        actual = StreamHelper.toString(response);
        assertEquals(expected, actual);
        // Make sure nothing left in PipeViewer
        System.gc();
        List pipes = PipeViewer.getList();
        assertEquals(0, pipes.size());
    }

    /**
     * Covers a single post through SimFaucetPool: the ten requests come back unchanged under the
     * request.set element, and PipeViewer must end empty.
     */
    public void testFaucetWithSimFaucetPool() throws Exception {
        String request = "<request.set><request value=\"0\"/><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/></request.set>";
        // The fifth argument is 2 here, against 5 in the mock-based tests, while the expected
        // output still holds all ten elements in order.
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "request.set", "request", 2, 2, 1000);
        ((LoadBalancingFaucet)faucet).setFaucetPool(new SimFaucetPool());
        String url = "http://test/servlet/Counter";
        InputStream response = faucet.post(new URL(url),
                                           new ByteArrayInputStream(request.getBytes()));
        response = new ErrorCheckInputStream(response, faucet);
        String expected = "<request.set><request value=\"0\"/><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/></request.set>";
        String actual = StreamHelper.toString(response);
        assertEquals(expected, actual);
        // Make sure nothing left in PipeViewer
        System.gc();
        List pipes = PipeViewer.getList();
        assertEquals(0, pipes.size());
    }

    /**
     * Same split as the leader and trailer test but without either: requests are taken from a bare
     * request.set, and each partial post is a request.set of five.
     */
    public void testFaucetWithAutoResumeFaucetPool() throws Exception {
        String request = "<request.set><request value=\"0\"/><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/></request.set>";
        // A nice control returns default values for calls that were not recorded instead of
        // failing, so option setters the balancing faucet may forward need no expectations here.
        MockControl control = MockControl.createNiceControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet mockFaucet = (Faucet)control.getMock();
        String triplet = null;
        String expectedResponse = null;
        // The first partial post holds requests 0 to 4 and is answered with responses 0 to 4.
        triplet = "<request.set><request value=\"0\"/><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/></request.set>";
        expectedResponse = "<response.set><response value=\"0\"/><response value=\"1\"/><response value=\"2\"/><response value=\"3\"/><response value=\"4\"/></response.set>";
        control.expectAndReturn(
                mockFaucet.post(new URL("http://test/servlet/Counter"),
                                 new ByteArrayInputStream(triplet.getBytes())),
                new ByteArrayInputStream(expectedResponse.getBytes()));
        // The second partial post holds requests 5 to 9; together the two answers must merge into
        // one response.set of ten.
        triplet = "<request.set><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/></request.set>";
        expectedResponse = "<response.set><response value=\"5\"/><response value=\"6\"/><response value=\"7\"/><response value=\"8\"/><response value=\"9\"/></response.set>";
        control.expectAndReturn(
                mockFaucet.post(new URL("http://test/servlet/Counter"),
                                 new ByteArrayInputStream(triplet.getBytes())),
                new ByteArrayInputStream(expectedResponse.getBytes()));
        control.replay();
        WaterWorks.rebind("FAUCET", mockFaucet);
        // This faucet uses the default pool rather than SimFaucetPool, so its posts go to the mock
        // bound just above.
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "response.set", "response", 5, 2, 1000);
        InputStream response = faucet.post(new URL("http://test/servlet/Counter"),
                                           new ByteArrayInputStream(request.getBytes()));
        response = new ErrorCheckInputStream(response, faucet);
        String expected = "<response.set><response value=\"0\"/><response value=\"1\"/><response value=\"2\"/><response value=\"3\"/><response value=\"4\"/><response value=\"5\"/><response value=\"6\"/><response value=\"7\"/><response value=\"8\"/><response value=\"9\"/></response.set>";
        String actual = StreamHelper.toString(response);
        assertEquals(expected, actual);
        // Make sure nothing left in PipeViewer
        System.gc();
        List pipes = PipeViewer.getList();
        assertEquals(0, pipes.size());
    }

    /**
     * With the sixth constructor argument set to 1, FakeFaucet only knows the complete ten-request
     * body, so the expected response is all ten answers from that single known body.
     */
    public void testWithSingleFaucetLimit() throws Exception {
        String request = "<request.set><request value=\"0\"/><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/></request.set>";
        // FakeFaucet is given a map from URL text to an inner map from request body text to
        // response text.
        HashMap known = new HashMap();
        String uri = "http://test/servlet/Counter";
        HashMap vmap = new HashMap();
        String key = null;
        String value = null;
        key = "<request.set><request value=\"0\"/><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/></request.set>";
        value = "<response.set><response value=\"0\"/><response value=\"1\"/><response value=\"2\"/><response value=\"3\"/><response value=\"4\"/><response value=\"5\"/><response value=\"6\"/><response value=\"7\"/><response value=\"8\"/><response value=\"9\"/></response.set>";
        vmap.put(key, value);

        // Putting the same key again replaces the entry with an equal value, so the inner map
        // still has exactly one entry.
        vmap.put(key, value);
        known.put(uri, vmap);
        // FakeFaucet is bound under "FAUCET" as the delegate in place of a mock, so no
        // expectations or replay step are needed.
        Faucet simFaucet = new FakeFaucet(known);
        WaterWorks.rebind("FAUCET", simFaucet);
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "response.set", "response", 5, 1, 1000);
        InputStream response = faucet.post(new URL(uri),
                                           new ByteArrayInputStream(request.getBytes()));
        response = new ErrorCheckInputStream(response, faucet);
        String expected = "<response.set><response value=\"0\"/><response value=\"1\"/><response value=\"2\"/><response value=\"3\"/><response value=\"4\"/><response value=\"5\"/><response value=\"6\"/><response value=\"7\"/><response value=\"8\"/><response value=\"9\"/></response.set>";
        String actual = StreamHelper.toString(response);
        assertEquals(expected, actual);
        // Make sure nothing left in PipeViewer
        System.gc();
        List pipes = PipeViewer.getList();
        assertEquals(0, pipes.size());
    }

    /**
     * A second post to another url is answered from that url.
     */
    public void testPostToAnotherUrl() throws Exception {
        // Here FakeFaucet receives a map from URL text straight to a response string, with no
        // inner map keyed by request body.
        String request = "<request.set><request value=\"0\"/></request.set>";
        HashMap known = new HashMap();
        known.put("http://test/servlet/Counter", "<response.set><response value=\"0\"/></response.set>");
        known.put("http://test/servlet/Other", "<response.set><response value=\"other\"/></response.set>");
        WaterWorks.rebind("FAUCET", new FakeFaucet(known));
        // The same balancing faucet instance serves both posts, so the second result shows the
        // target URL of each post is honoured rather than kept from the first.
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "response.set", "response", 5, 1, 1000);
        InputStream response = faucet.post(new URL("http://test/servlet/Counter"), new ByteArrayInputStream(request.getBytes()));
        assertEquals(known.get("http://test/servlet/Counter"), StreamHelper.toString(new ErrorCheckInputStream(response, faucet)));
        // The same one-request body posted to the second URL must return the "other" response.
        response = faucet.post(new URL("http://test/servlet/Other"), new ByteArrayInputStream(request.getBytes()));
        assertEquals(known.get("http://test/servlet/Other"), StreamHelper.toString(new ErrorCheckInputStream(response, faucet)));
    }

    /**
     * Only post is recorded on a strict control, so any option setter forwarded by the balancing
     * faucet when none was set fails the test.
     */
    public void testFaucetNoOptions() throws Exception {
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet mockFaucet = (Faucet)control.getMock();
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";
        // The expected body has a single request element, so the five-per-post split from the
        // other tests yields one post identical to the input.
        control.expectAndReturn(
                mockFaucet.post(new URL("http://server/servlet/Test"),
                                 new ByteArrayInputStream(request.getBytes())),
                new ByteArrayInputStream(response.getBytes()));
        control.replay();
        // The current binding is saved so it can be restored at the end for later tests.
        Faucet oldFaucet = (Faucet) WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", mockFaucet);
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "response.set", "response", 5, 1, 1000);
        InputStream actualResponse =
            faucet.post(new URL("http://server/servlet/Test"),
                        new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));
        String expectedResponse = response;
        String actual = StreamHelper.toString(actualResponse);
        assertEquals(expectedResponse, actual);
        // verify fails if a recorded call, here the single post, never happened.
        control.verify();
        // Restoring the saved binding only runs if the assertions above pass.
        WaterWorks.rebind("FAUCET", oldFaucet);
    }

    /**
     * Checks that setCompression(true) on the balancing faucet is passed on to the bound faucet
     * with the same value before the post.
     */
    public void testFaucetCompressionOption() throws Exception {
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet mockFaucet = (Faucet)control.getMock();
        // Recording setCompression(true) makes it required by verify and, under a strict control,
        // the only value accepted.
        mockFaucet.setCompression(true);
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";
        control.expectAndReturn(
                mockFaucet.post(new URL("http://server/servlet/Test"),
                                 new ByteArrayInputStream(request.getBytes())),
                new ByteArrayInputStream(response.getBytes()));
        control.replay();
        Faucet oldFaucet = (Faucet) WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", mockFaucet);
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "response.set", "response", 5, 1, 1000);
        // The option is set before the post, so the test requires it to be forwarded no later than
        // that post.
        faucet.setCompression(true);
        InputStream actualResponse =
            faucet.post(new URL("http://server/servlet/Test"),
                        new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));
        String expectedResponse = response;
        String actual = StreamHelper.toString(actualResponse);
        assertEquals(expectedResponse, actual);
        control.verify();
        WaterWorks.rebind("FAUCET", oldFaucet);
    }

    /**
     * Checks that a content type set on the balancing faucet reaches the bound faucet unchanged.
     */
    public void testFaucetContentTypeOption() throws Exception {
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet mockFaucet = (Faucet)control.getMock();
        // Only this exact content type string is accepted; a different value would be an
        // unexpected call.
        mockFaucet.setContentType("txt/xml");
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";
        control.expectAndReturn(
                mockFaucet.post(new URL("http://server/servlet/Test"),
                                 new ByteArrayInputStream(request.getBytes())),
                new ByteArrayInputStream(response.getBytes()));
        control.replay();
        Faucet oldFaucet = (Faucet) WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", mockFaucet);
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "response.set", "response", 5, 1, 1000);
        faucet.setContentType("txt/xml");
        InputStream actualResponse =
            faucet.post(new URL("http://server/servlet/Test"),
                        new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));
        String expectedResponse = response;
        String actual = StreamHelper.toString(actualResponse);
        assertEquals(expectedResponse, actual);
        control.verify();
        WaterWorks.rebind("FAUCET", oldFaucet);
    }

    /**
     * Checks that setTimeout reaches the bound faucet with the same value, 900, not the 1000
     * passed to the constructor.
     */
    public void testFaucetTimeoutOption() throws Exception {
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet mockFaucet = (Faucet)control.getMock();
        // Recording 900 here separates the forwarded timeout from the constructor's 1000.
        mockFaucet.setTimeout(900);
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";
        control.expectAndReturn(
                mockFaucet.post(new URL("http://server/servlet/Test"),
                                 new ByteArrayInputStream(request.getBytes())),
                new ByteArrayInputStream(response.getBytes()));
        control.replay();
        Faucet oldFaucet = (Faucet) WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", mockFaucet);
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "response.set", "response", 5, 1, 1000);
        faucet.setTimeout(900);
        InputStream actualResponse =
            faucet.post(new URL("http://server/servlet/Test"),
                        new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));
        String expectedResponse = response;
        String actual = StreamHelper.toString(actualResponse);
        assertEquals(expectedResponse, actual);
        control.verify();
        WaterWorks.rebind("FAUCET", oldFaucet);
    }

    /**
     * Covers the one-String form of setFilter.
     */
    public void testFaucetStringResponseFilterOption() throws Exception {
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet mockFaucet = (Faucet)control.getMock();
        // Only the one-String overload with "xslt" is expected; a call to another setFilter
        // overload would fail under the strict control.
        mockFaucet.setFilter("xslt");
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";
        control.expectAndReturn(
                mockFaucet.post(new URL("http://server/servlet/Test"),
                                 new ByteArrayInputStream(request.getBytes())),
                new ByteArrayInputStream(response.getBytes()));
        control.replay();
        Faucet oldFaucet = (Faucet) WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", mockFaucet);
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "response.set", "response", 5, 1, 1000);
        faucet.setFilter("xslt");
        InputStream actualResponse =
            faucet.post(new URL("http://server/servlet/Test"),
                        new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));
        String expectedResponse = response;
        String actual = StreamHelper.toString(actualResponse);
        assertEquals(expectedResponse, actual);
        control.verify();
        WaterWorks.rebind("FAUCET", oldFaucet);
    }

    /**
     * Covers the two-String form of setFilter, with both strings passed through in the same order.
     */
    public void testFaucetClasspathResponseFilterOption() throws Exception {
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet mockFaucet = (Faucet)control.getMock();
        // The arguments must match in order, "package" then "filename".
        mockFaucet.setFilter("package", "filename");
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";
        control.expectAndReturn(
                mockFaucet.post(new URL("http://server/servlet/Test"),
                                 new ByteArrayInputStream(request.getBytes())),
                new ByteArrayInputStream(response.getBytes()));
        control.replay();
        Faucet oldFaucet = (Faucet) WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", mockFaucet);
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "response.set", "response", 5, 1, 1000);
        faucet.setFilter("package", "filename");
        InputStream actualResponse =
            faucet.post(new URL("http://server/servlet/Test"),
                        new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));
        String expectedResponse = response;
        String actual = StreamHelper.toString(actualResponse);
        assertEquals(expectedResponse, actual);
        control.verify();
        WaterWorks.rebind("FAUCET", oldFaucet);
    }

    /**
     * Covers the URL form of setFilter; URL equality decides whether the forwarded value matches.
     */
    public void testFaucetUrlResponseFilterOption() throws Exception {
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet mockFaucet = (Faucet)control.getMock();
        // A new URL with the same text is recorded, so matching relies on URL equality rather than
        // identity.
        mockFaucet.setFilter(new URL("http://test"));
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";
        control.expectAndReturn(
                mockFaucet.post(new URL("http://server/servlet/Test"),
                                 new ByteArrayInputStream(request.getBytes())),
                new ByteArrayInputStream(response.getBytes()));
        control.replay();
        Faucet oldFaucet = (Faucet) WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", mockFaucet);
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "response.set", "response", 5, 1, 1000);
        faucet.setFilter(new URL("http://test"));
        InputStream actualResponse =
            faucet.post(new URL("http://server/servlet/Test"),
                        new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));
        String expectedResponse = response;
        String actual = StreamHelper.toString(actualResponse);
        assertEquals(expectedResponse, actual);
        control.verify();
        WaterWorks.rebind("FAUCET", oldFaucet);
    }

    /**
     * Two different options set together must both reach the bound faucet; the strict control
     * ignores call order, so either order passes.
     */
    public void testFaucetMultipleOptions() throws Exception {
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet mockFaucet = (Faucet)control.getMock();
        // Both setFilter(URL) and setCompression(true) are required by verify.
        mockFaucet.setFilter(new URL("http://test"));
        mockFaucet.setCompression(true);
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";
        control.expectAndReturn(
                mockFaucet.post(new URL("http://server/servlet/Test"),
                                 new ByteArrayInputStream(request.getBytes())),
                new ByteArrayInputStream(response.getBytes()));
        control.replay();
        Faucet oldFaucet = (Faucet) WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", mockFaucet);
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "response.set", "response", 5, 1, 1000);
        faucet.setFilter(new URL("http://test"));
        faucet.setCompression(true);
        InputStream actualResponse =
            faucet.post(new URL("http://server/servlet/Test"),
                        new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));
        String expectedResponse = response;
        String actual = StreamHelper.toString(actualResponse);
        assertEquals(expectedResponse, actual);
        control.verify();
        WaterWorks.rebind("FAUCET", oldFaucet);
    }

    /**
     * When setFilter is called twice with different overloads, only the final call may reach the
     * bound faucet.
     */
    public void testFaucetMultipleResponseFilterOptions() throws Exception {
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet mockFaucet = (Faucet)control.getMock();
        // Only setFilter("xslt") is recorded, so a forwarded setFilter(URL) would be an unexpected
        // call on the strict control and fail the test.
        mockFaucet.setFilter("xslt");
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";
        control.expectAndReturn(
                mockFaucet.post(new URL("http://server/servlet/Test"),
                                 new ByteArrayInputStream(request.getBytes())),
                new ByteArrayInputStream(response.getBytes()));
        control.replay();
        Faucet oldFaucet = (Faucet) WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", mockFaucet);
        Faucet faucet = new LoadBalancingFaucet("request.set", "request", "response.set", "response", 5, 1, 1000);
        // The URL filter is set first and then replaced by the call below.
        faucet.setFilter(new URL("http://test"));
        faucet.setFilter("xslt");  // only the last is used
        InputStream actualResponse =
            faucet.post(new URL("http://server/servlet/Test"),
                        new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));
        String expectedResponse = response;
        String actual = StreamHelper.toString(actualResponse);
        assertEquals(expectedResponse, actual);
        control.verify();
        WaterWorks.rebind("FAUCET", oldFaucet);
    }
}
