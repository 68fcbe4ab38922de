/*
 * Tests for AutoResumeFaucet, a Faucet wrapper that posts through whatever Faucet is bound under
 * "FAUCET" in WaterWorks. Each test binds a test double there: an EasyMock MockControl mock, or a
 * FakeFaucet that answers from a map of request text to response text. It then builds an
 * AutoResumeFaucet from the set and item element names, posts a request, and reads the whole
 * answer, often through ErrorCheckInputStream. The option tests check that settings made on the
 * wrapper reach the inner faucet. The resume tests feed truncated answers, so the wrapper must
 * re-post only the unanswered items and join the pieces; some then check PipeViewer for pipes left
 * open.
 */
package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.FatPipe;
import com.milavel.aqueduct.pipedream.PipeViewer;
import com.milavel.aqueduct.testhelper.FakeFaucet;
import com.milavel.aqueduct.testhelper.StreamMatcher;
import com.milavel.exception.HotPotato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import junit.framework.TestCase;

import org.easymock.MockControl;

/**
 * AutoResumeFaucetTest tests the AutoResumeFaucet
 */
public class AutoResumeFaucetTest extends TestCase {
	/**
	 * JUnit 3 passes the method name here so the runner can build one instance per test method.
	 */
	public AutoResumeFaucetTest(String name) {
		super(name);
	}
	public void xtest() throws Exception {
        // Bytes written to this pipe's output stream are what the faucet reads from its input
        // stream, so the request can be produced after post has been called.
        FatPipe pipe = new FatPipe("test");
        pipe.getOutputStream().write("<request.set>".getBytes());

        // The wrapper delegates each real post to the faucet bound under this key, so it must be
        // bound before the post.
        WaterWorks.rebind("FAUCET", new RipTide());
        // Both pairs of names are the request ones, because an echo answer comes back with the
        // same elements that were sent.
        Faucet faucet = new AutoResumeFaucet("request.set", "request", "request.set", "request");

        // The post starts while only the opening set tag is written, so the body is streamed as
        // the loop below produces it.
        InputStream responseStream = faucet.post(new URL("http://echo-server.example/KeyNumberNeighborhood/servlet/com.milavel.aqueduct.testhelper.Echo"), pipe.getInputStream());

        // Reading through ErrorCheckInputStream turns the faucet's error into an IOException, as
        // testRetryTimeout checks by message.
        responseStream = new ErrorCheckInputStream(responseStream, faucet);

        // Writes 10000 items with values 0 to 9999, each as its own request element.
        for (int index = 0; index < 10000; index++) {
            pipe.getOutputStream().write("<request value=\"".getBytes());
            pipe.getOutputStream().write(String.valueOf(index).getBytes());
            pipe.getOutputStream().write("\"/>".getBytes());
        }
        pipe.getOutputStream().write("</request.set>".getBytes());
        // Closing the output stream ends the request body; until then the echo can't finish its
        // answer.
        pipe.getOutputStream().close();

        // Copies the answer to standard output in chunks of up to 1024 bytes until read returns
        // -1.
        byte buffer[] = new byte[1024];
        int count = 0;
        while (-1 != (count = responseStream.read(buffer))) {
            System.out.write(buffer, 0, count);
        }
        responseStream.close();
    }
    /**
     * testBug, The AutoResumeFaucet will retry inifently.
     */
    public void testBug() throws Exception {
        //
        // StreamMatcher will read the entire InputStream
        //
        MockControl control = MockControl.createControl(Faucet.class);
        // ByteArrayInputStream keeps Object.equals, so a fresh stream would never equal the posted
        // one; the matcher compares by content instead.
        control.setDefaultMatcher(new StreamMatcher());
        Faucet faucet = (Faucet)control.getMock();

        String postUrl = "http://server/servlet/Test";
        // The set and item names given to the wrapper below are address.set and address, matching
        // this body.
        String request = "<address.set><address delimiter=\":\" map.edge.marker=\"?\" ladder=\"ladder-host.example:Icbce204e459811dab072a248d584787d\"/></address.set>";

        //
        // every request will fail
        //
        control.expectAndThrow(faucet.post(new URL(postUrl), new ByteArrayInputStream(request.getBytes())), new HotPotato("thrown on purpose"), 4);
        // The recorded expectation allows exactly four posts, each throwing HotPotato; replay ends
        // recording, so calls from here on are checked against it.
        control.replay();

        //
        // replace the default with the Faucet test double
        //
        Faucet savedFaucet = (Faucet)WaterWorks.lookup("FAUCET");
        // Rebinding after replay means the wrapper only ever reaches the mock in playback state.
        WaterWorks.rebind("FAUCET", faucet);

        // Unlike the other tests, the set names are given as full start and end tags, the answer
        // elements are content.set and content, and two long values (3000 and 1000) are passed.
        // The expected count of four posts depends on those two values.
        Faucet faucet2 = new AutoResumeFaucet("<address.set>", "</address.set>", "address", "content.set", "content", 3000L, 1000L);
        InputStream responseStream = null;
        // Reading drives the retries, so the failure can surface either from post or from the read
        // below.
        try {
			responseStream = faucet2.post(new URL(postUrl), new ByteArrayInputStream(request.getBytes()));
            responseStream = new ErrorCheckInputStream(responseStream, faucet2);
            StreamHelper.toString(responseStream);
            // fail throws AssertionFailedError, an Error and not an Exception, so the catch below
            // does not swallow it.
            fail("expected exception");
        } catch (Exception e) {
        	e.printStackTrace();
            // The HotPotato message must come through unchanged once the wrapper gives up.
            assertEquals("thrown on purpose", e.getMessage());
            // Closed, so its pipe leaves the list that the later tests count.
            responseStream.close();
        }

        // verify fails unless all four expected posts were made, so it catches both too few and
        // too many retries.
        control.verify();
        //
		// restore the original implementation
		//
		WaterWorks.rebind("FAUCET", savedFaucet);
    }
    /**
     * testFaucetNoOptions, test that no optional parameters work with the AutoResumeFaucet.
     */
    public void testFaucetNoOptions() throws Exception {
        //
        // StreamMatcher will read the entire InputStream
        //
        MockControl control = MockControl.createControl(Faucet.class);
        // Same matcher reason as above: the expected and actual request streams are different
        // objects with equal content.
        control.setDefaultMatcher(new StreamMatcher());
        Faucet faucet = (Faucet)control.getMock();

        String postUrl = "http://server/servlet/Test";
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";

        // The mock answers the full response in one post, so no resume is needed and exactly one
        // post is expected.
        control.expectAndReturn(faucet.post(new URL(postUrl), new ByteArrayInputStream(request.getBytes())), new ByteArrayInputStream(response.getBytes()));
        // After replay, any call not recorded above fails at once on this default control.
        control.replay();

        //
        // replace the default with the Faucet test double
        //
        Faucet savedFaucet = (Faucet)WaterWorks.lookup("FAUCET");
        // The binding must be in place before the wrapper posts, since the wrapper reaches the
        // inner faucet through it.
        WaterWorks.rebind("FAUCET", faucet);

        // Request items are request elements inside request.set; answer items are response
        // elements inside response.set.
        Faucet faucet2 = new AutoResumeFaucet("request.set", "request", "response.set", "response");
        InputStream responseStream = null;
		// The body equals the recorded request text, so the content matcher accepts the call.
		responseStream = faucet2.post(new URL(postUrl), new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));

        String expect = response;
        String actual = StreamHelper.toString(responseStream);

		// A complete answer passes through with no change to its bytes.
		assertEquals(expect, actual);

		// verify fails if the single expected post never reached the mock.
		control.verify();
        //
		// restore the original implementation
		//
		WaterWorks.rebind("FAUCET", savedFaucet);
    }
    /**
     * testFaucetCompressionOption, test that the compression option works with the AutoResumeFaucet.
     */
    public void testFaucetCompressionOption() throws Exception {
        //
        // StreamMatcher will read the entire InputStream
        //
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet faucet = (Faucet)control.getMock();

		// In record state this call records an expectation that setCompression(true) reach the
		// inner faucet; verify fails if the wrapper doesn't pass it on.
		faucet.setCompression(true);

        String postUrl = "http://server/servlet/Test";
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";

        control.expectAndReturn(faucet.post(new URL(postUrl), new ByteArrayInputStream(request.getBytes())), new ByteArrayInputStream(response.getBytes()));
        control.replay();

        //
        // replace the default with the Faucet test double
        //
        Faucet savedFaucet = (Faucet)WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", faucet);

        Faucet faucet2 = new AutoResumeFaucet("request.set", "request", "response.set", "response");
        // Set before post, so the setting is in place when the inner faucet is called.
        faucet2.setCompression(true);
        InputStream responseStream = null;
		responseStream = faucet2.post(new URL(postUrl), new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));

        String expect = response;
        String actual = StreamHelper.toString(responseStream);

		assertEquals(expect, actual);

		control.verify();
        //
		// restore the original implementation
		//
		WaterWorks.rebind("FAUCET", savedFaucet);
    }
    /**
     * testFaucetContentTypeOption, test that the content type option works with the AutoResumeFaucet.
     */
    public void testFaucetContentTypeOption() throws Exception {
        //
        // StreamMatcher will read the entire InputStream
        //
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet faucet = (Faucet)control.getMock();

		// Records that the inner faucet must receive setContentType with this exact string.
		faucet.setContentType("txt/xml");

        String postUrl = "http://server/servlet/Test";
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";

        control.expectAndReturn(faucet.post(new URL(postUrl), new ByteArrayInputStream(request.getBytes())), new ByteArrayInputStream(response.getBytes()));
        control.replay();

        //
        // replace the default with the Faucet test double
        //
        Faucet savedFaucet = (Faucet)WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", faucet);

        Faucet faucet2 = new AutoResumeFaucet("request.set", "request", "response.set", "response");
        // The wrapper gets the same value recorded on the mock, so a changed or dropped value
        // fails the test.
        faucet2.setContentType("txt/xml");
        InputStream responseStream = null;
		responseStream = faucet2.post(new URL(postUrl), new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));

        String expect = response;
        String actual = StreamHelper.toString(responseStream);

		assertEquals(expect, actual);

		control.verify();
        //
		// restore the original implementation
		//
		WaterWorks.rebind("FAUCET", savedFaucet);
    }
    /**
     * testFaucetStringResponseFilterOption, test that the String response filter option works with the AutoResumeFaucet.
     */
    public void testFaucetStringResponseFilterOption() throws Exception {
        //
        // StreamMatcher will read the entire InputStream
        //
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet faucet = (Faucet)control.getMock();

		// Records the one-string filter call that the wrapper must forward.
		faucet.setFilter("xslt");

        String postUrl = "http://server/servlet/Test";
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";

        control.expectAndReturn(faucet.post(new URL(postUrl), new ByteArrayInputStream(request.getBytes())), new ByteArrayInputStream(response.getBytes()));
        control.replay();

        //
        // replace the default with the Faucet test double
        //
        Faucet savedFaucet = (Faucet)WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", faucet);

        Faucet faucet2 = new AutoResumeFaucet("request.set", "request", "response.set", "response");
        // Must match the recorded argument exactly, or the mock rejects the call as unexpected.
        faucet2.setFilter("xslt");
        InputStream responseStream = null;
		responseStream = faucet2.post(new URL(postUrl), new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));

        String expect = response;
        String actual = StreamHelper.toString(responseStream);

		assertEquals(expect, actual);

		control.verify();
        //
		// restore the original implementation
		//
		WaterWorks.rebind("FAUCET", savedFaucet);
    }
    /**
     * testFaucetClasspathResponseFilterOption, test that the classpath response filter option works with the AutoResumeFaucet.
     */
    public void testFaucetClasspathResponseFilterOption() throws Exception {
        //
        // StreamMatcher will read the entire InputStream
        //
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet faucet = (Faucet)control.getMock();

		// Records the two-string form of setFilter; it is a separate method from the one-string
		// and URL forms.
		faucet.setFilter("package", "filename");

        String postUrl = "http://server/servlet/Test";
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";

        control.expectAndReturn(faucet.post(new URL(postUrl), new ByteArrayInputStream(request.getBytes())), new ByteArrayInputStream(response.getBytes()));
        control.replay();

        //
        // replace the default with the Faucet test double
        //
        Faucet savedFaucet = (Faucet)WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", faucet);

        Faucet faucet2 = new AutoResumeFaucet("request.set", "request", "response.set", "response");
        // The wrapper must forward both strings in the same order for the mock to match.
        faucet2.setFilter("package", "filename");
        InputStream responseStream = null;
		responseStream = faucet2.post(new URL(postUrl), new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));

        String expect = response;
        String actual = StreamHelper.toString(responseStream);

		assertEquals(expect, actual);

		control.verify();
        //
		// restore the original implementation
		//
		WaterWorks.rebind("FAUCET", savedFaucet);
    }
    /**
     * testFaucetUrlResponseFilterOption, test that the URL response filter option works with the AutoResumeFaucet.
     */
    public void testFaucetUrlResponseFilterOption() throws Exception {
        //
        // StreamMatcher will read the entire InputStream
        //
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet faucet = (Faucet)control.getMock();

		// URL equality decides the match, so both sides build the same URL text.
		faucet.setFilter(new URL("http://test"));

        String postUrl = "http://server/servlet/Test";
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";

        control.expectAndReturn(faucet.post(new URL(postUrl), new ByteArrayInputStream(request.getBytes())), new ByteArrayInputStream(response.getBytes()));
        control.replay();

        //
        // replace the default with the Faucet test double
        //
        Faucet savedFaucet = (Faucet)WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", faucet);

        Faucet faucet2 = new AutoResumeFaucet("request.set", "request", "response.set", "response");
        // Forwarded through the URL overload of setFilter.
        faucet2.setFilter(new URL("http://test"));
        InputStream responseStream = null;
		responseStream = faucet2.post(new URL(postUrl), new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));

        String expect = response;
        String actual = StreamHelper.toString(responseStream);

		assertEquals(expect, actual);

		control.verify();
        //
		// restore the original implementation
		//
		WaterWorks.rebind("FAUCET", savedFaucet);
    }
	public void testFaucetMultipleOptions() throws Exception {
        //
        // StreamMatcher will read the entire InputStream
        //
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet faucet = (Faucet)control.getMock();

		// Two expectations are recorded; the default control does not check their order, only that
		// each call happens.
		faucet.setFilter(new URL("http://test"));
		faucet.setCompression(true);

        String postUrl = "http://server/servlet/Test";
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";

        control.expectAndReturn(faucet.post(new URL(postUrl), new ByteArrayInputStream(request.getBytes())), new ByteArrayInputStream(response.getBytes()));
        control.replay();

        //
        // replace the default with the Faucet test double
        //
        Faucet savedFaucet = (Faucet)WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", faucet);

        Faucet faucet2 = new AutoResumeFaucet("request.set", "request", "response.set", "response");
        // Both settings are made on the wrapper in the same order as recorded, and both must reach
        // the mock.
        faucet2.setFilter(new URL("http://test"));
        faucet2.setCompression(true);
        InputStream responseStream = null;
		responseStream = faucet2.post(new URL(postUrl), new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));

        String expect = response;
        String actual = StreamHelper.toString(responseStream);

		assertEquals(expect, actual);

		control.verify();
        //
		// restore the original implementation
		//
		WaterWorks.rebind("FAUCET", savedFaucet);

    }
	public void testFaucetMultipleResponseFilterOptions() throws Exception {
        //
        // StreamMatcher will read the entire InputStream
        //
        MockControl control = MockControl.createControl(Faucet.class);
        control.setDefaultMatcher(new StreamMatcher());
        Faucet faucet = (Faucet)control.getMock();

		// Only the string filter is recorded, so a forwarded URL filter would be an unexpected
		// call and fail at once.
		faucet.setFilter("xslt");

        String postUrl = "http://server/servlet/Test";
        String request = "<request.set><request></request></request.set>";
        String response = "<response.set><response></response></response.set>";

        control.expectAndReturn(faucet.post(new URL(postUrl), new ByteArrayInputStream(request.getBytes())), new ByteArrayInputStream(response.getBytes()));
        control.replay();

        //
        // replace the default with the Faucet test double
        //
        Faucet savedFaucet = (Faucet)WaterWorks.lookup("FAUCET");
        WaterWorks.rebind("FAUCET", faucet);

        Faucet faucet2 = new AutoResumeFaucet("request.set", "request", "response.set", "response");
		// the last filter set is the one passed on
		faucet2.setFilter(new URL("http://test"));
        // Overrides the URL filter set just above; only this value may reach the inner faucet.
        faucet2.setFilter("xslt");
        InputStream responseStream = null;
		responseStream = faucet2.post(new URL(postUrl), new ByteArrayInputStream("<request.set><request></request></request.set>".getBytes()));

        String expect = response;
        String actual = StreamHelper.toString(responseStream);

		assertEquals(expect, actual);

		control.verify();
        //
		// restore the original implementation
		//
		WaterWorks.rebind("FAUCET", savedFaucet);
	}
	public void testResume() throws Exception {

		// Five request items with values 1 to 5.
		String request = "<request.set><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/></request.set>";

		// Maps each URL to a map from exact request text to the answer FakeFaucet returns for it.
		HashMap known = new HashMap();
		String url = "http://test/servlet/Counter";
		HashMap responseMap = new HashMap();
		// The first answer is cut inside the third item, so only items 1 and 2 are complete.
		String response = "<response.set><response value=\"1\"/><response value=\"2\"/><response value";
		responseMap.put(request, response);
		// The wrapper must re-post items 3 to 5 with this exact text, or FakeFaucet finds no
		// answer for it.
		String resumeRequest = 	"<request.set><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/></request.set>";
		String resumeResponse = "<response.set><response value=\"3\"/><response value=\"4\"/><response value=\"5\"/></response.set>";

		responseMap.put(resumeRequest, resumeResponse);

		known.put(url, responseMap);

		// The second argument is the text FakeFaucet reports as its error.
		Faucet faucet = new FakeFaucet(known, "from faucet.getError()");
        WaterWorks.rebind("FAUCET", faucet);
		Faucet autoResumeFaucet = new AutoResumeFaucet("request.set", "request", "response.set", "response");
		((AutoResumeFaucet)autoResumeFaucet).setResumeDelay(1000L);

        // Posts all five items; the truncated first answer makes the wrapper resume once.
        InputStream completeResponse = autoResumeFaucet.post(new URL(url), new ByteArrayInputStream(request.getBytes()));
		completeResponse = new ErrorCheckInputStream(completeResponse, autoResumeFaucet);
		// Items 1 and 2 from the first answer and 3 to 5 from the resumed one, inside a single set
		// element; the partial "<response value" is dropped.
		String expect = "<response.set><response value=\"1\"/><response value=\"2\"/><response value=\"3\"/><response value=\"4\"/><response value=\"5\"/></response.set>";
		String actual = StreamHelper.toString(completeResponse);
		assertEquals(expect, actual);

	}
	public void testResumeTwice() throws Exception {

		String request = "<request.set><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/></request.set>";

		HashMap known = new HashMap();
		String url = "http://test/servlet/Counter";
		HashMap responseMap = new HashMap();
		// Cut inside item 3, as in testResume.
		String response = "<response.set><response value=\"1\"/><response value=\"2\"/><response value";
		responseMap.put(request, response);
		String resumeRequest = 	"<request.set><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/></request.set>";
		// The second answer is cut inside item 5, so a second resume must send item 5 alone.
		String resumeResponse = "<response.set><response value=\"3\"/><response value=\"4\"/><respo";

		responseMap.put(resumeRequest, resumeResponse);

		// This key is the request for the second resume, holding only the last unanswered item.
		resumeRequest = 		"<request.set><request value=\"5\"/></request.set>";
		resumeResponse =  		"<response.set><response value=\"5\"/></response.set>";
		responseMap.put(resumeRequest, resumeResponse);

		known.put(url, responseMap);

		// No error text is given here because every step of this exchange ends in a full answer.
		Faucet faucet = new FakeFaucet(known);
        WaterWorks.rebind("FAUCET", faucet);
		Faucet autoResumeFaucet = new AutoResumeFaucet("request.set", "request", "response.set", "response");
		((AutoResumeFaucet)autoResumeFaucet).setResumeDelay(1000L);

        InputStream completeResponse = autoResumeFaucet.post(new URL(url), new ByteArrayInputStream(request.getBytes()));
		completeResponse = new ErrorCheckInputStream(completeResponse, autoResumeFaucet);
		// The three answers are joined into five complete items in one set element.
		String expect = "<response.set><response value=\"1\"/><response value=\"2\"/><response value=\"3\"/><response value=\"4\"/><response value=\"5\"/></response.set>";
		String actual = StreamHelper.toString(completeResponse);
		assertEquals(expect, actual);

		// Waits 3000 ms before counting pipes.
		Thread.sleep(3000L);

        // Every pipe the resumes used must be gone from PipeViewer's list once the answer is read.
        List pipes = PipeViewer.getList();
        assertEquals(0, pipes.size());

	}
	public void testRetryTimeout() throws Exception {

		String request = "<request.set><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/></request.set>";

		HashMap known = new HashMap();
		String url = "http://test/servlet/Counter";
		HashMap responseMap = new HashMap();
		// Cut inside item 3, so the first resume asks for items 3 to 5.
		String response = "<response.set><response value=\"1\"/><response value=\"2\"/><response value";
		responseMap.put(request, response);
		String resumeRequest = 	"<request.set><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/></request.set>";
		// Cut inside item 5, so the next resume asks for item 5 alone.
		String resumeResponse = "<response.set><response value=\"3\"/><response value=\"4\"/><respo";

		responseMap.put(resumeRequest, resumeResponse);

		resumeRequest = 		"<request.set><request value=\"5\"/></request.set>";
		// The answer to the item 5 request is cut inside its only item, so no new item is
		// completed; resumes keep going until the 3000 ms limit ends them.
		resumeResponse =  		"<response.set><response val";
		responseMap.put(resumeRequest, resumeResponse);

		known.put(url, responseMap);

		// This text is what the failing read must report.
		Faucet faucet = new FakeFaucet(known, "exception thrown on purpose");
        WaterWorks.rebind("FAUCET", faucet);
		// The fifth argument, 3000, is the retry limit this test's name refers to.
		Faucet autoResumeFaucet = new AutoResumeFaucet("request.set", "request", "response.set", "response", 3000L);
		((AutoResumeFaucet)autoResumeFaucet).setResumeDelay(1000L);

        // Post returns a stream; the failure shows only when it is read.
        InputStream completeResponse = autoResumeFaucet.post(new URL(url), new ByteArrayInputStream(request.getBytes()));
		completeResponse = new ErrorCheckInputStream(completeResponse, autoResumeFaucet);
		// The IOException carries the faucet's error text, so its message is compared with the
		// value given to FakeFaucet.
		try {
			StreamHelper.toString(completeResponse);
			fail("expected exception");
		} catch (IOException e) {
        	assertEquals("exception thrown on purpose", e.getMessage());
		}

		// Closing after the failure must still release the pipes counted below.
		completeResponse.close();

		Thread.sleep(3000L);

        List pipes = PipeViewer.getList();
        // Zero pipes means the failed exchange released everything it opened.
        assertEquals(0, pipes.size());

	}
	public void testClientAbort() throws Exception {

		String request = "<request.set><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/></request.set>";

		HashMap known = new HashMap();
		String url = "http://test/servlet/Counter";
		HashMap responseMap = new HashMap();
		// Same truncated answers as testRetryTimeout, so the exchange would keep resuming if it
		// were read.
		String response = "<response.set><response value=\"1\"/><response value=\"2\"/><response value";
		responseMap.put(request, response);
		String resumeRequest = 	"<request.set><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/></request.set>";
		String resumeResponse = "<response.set><response value=\"3\"/><response value=\"4\"/><respo";

		responseMap.put(resumeRequest, resumeResponse);

		resumeRequest = 		"<request.set><request value=\"5\"/></request.set>";
		resumeResponse =  		"<response.set><response val";
		responseMap.put(resumeRequest, resumeResponse);

		known.put(url, responseMap);

		Faucet faucet = new FakeFaucet(known, "exception thrown on purpose");
        WaterWorks.rebind("FAUCET", faucet);
		// Passes -1 where testRetryTimeout passes 3000.
		Faucet autoResumeFaucet = new AutoResumeFaucet("request.set", "request", "response.set", "response", -1L);
		((AutoResumeFaucet)autoResumeFaucet).setResumeDelay(1000L);

        InputStream completeResponse = autoResumeFaucet.post(new URL(url), new ByteArrayInputStream(request.getBytes()));
		// The stream is wrapped, but the test never reads from it.
		completeResponse = new ErrorCheckInputStream(completeResponse, autoResumeFaucet);

		// the client closes the response before reading it
		completeResponse.close();

		// The close just above comes before any read, so the wrapper must stop resuming and
		// release its pipes on close alone.
		Thread.sleep(3000L);

        List pipes = PipeViewer.getList();
        // Zero pipes shows that closing the response stream released every pipe the exchange
        // opened.
        assertEquals(0, pipes.size());

	}
}
