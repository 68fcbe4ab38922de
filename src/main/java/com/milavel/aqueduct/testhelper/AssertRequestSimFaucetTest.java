/*
 * Tests AssertRequestSimFaucet against one URL whose response map entry is a directions document.
 * A matching request body must yield that response, and a body that differs only in the pid
 * attribute must raise the mismatch error. An empty request map or a null one must skip the check
 * and still return the response.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import junit.framework.TestCase;

public class AssertRequestSimFaucetTest extends TestCase {

	public AssertRequestSimFaucetTest(String string) {
		super(string);
	}
	
	public void testAssertTrue() throws Exception{
		HashMap responseMap = new HashMap();
		String url = "http://directory.example/two/GetDirections";
		String response = "<directions><neighborhood name=\"three\" pid=\"3\" url=\"http://directory.example/three\"/></directions>";
		responseMap.put(url,response);
		
		HashMap requestMap = new HashMap();
		String expected = "<neighborhood.id.set><neighborhood.id pid=\"3\"/></neighborhood.id.set>";
		requestMap.put(url,expected);
		
		AssertRequestSimFaucet faucet = new AssertRequestSimFaucet(requestMap,responseMap);
		InputStream is = null;
		is = faucet.post(new URL(url),new ByteArrayInputStream(expected.getBytes()));
		String actual = StreamHelper.toString(is);
		expected = "<directions><neighborhood name=\"three\" pid=\"3\" url=\"http://directory.example/three\"/></directions>";
		assertEquals(expected,actual);
	}
	
	public void testAssertFalse() throws Exception{
		HashMap responseMap = new HashMap();
		String url = "http://directory.example/two/GetDirections";
		String response = "<directions><neighborhood name=\"three\" pid=\"3\" url=\"http://directory.example/three\"/></directions>";
		responseMap.put(url,response);
		
		HashMap requestMap = new HashMap();
		String expected = "<neighborhood.id.set><neighborhood.id pid=\"3\"/></neighborhood.id.set>";
		requestMap.put(url, expected);

		// Differs from the expected body only in pid 1 versus 3, which the exact comparison used
		// here rejects.
		String actual = "<neighborhood.id.set><neighborhood.id pid=\"1\"/></neighborhood.id.set>";
		
		AssertRequestSimFaucet faucet = new AssertRequestSimFaucet(requestMap,responseMap);
		try{
			InputStream is = faucet.post(new URL(url),new ByteArrayInputStream(actual.getBytes()));
			actual = StreamHelper.toString(is);
			// fail throws AssertionFailedError, an Error, so the catch(Exception) below does not
			// swallow it, and the test fails if post returns normally.
			fail("expected exception");
		}catch(Exception e){
			// Only the start of the message is checked, because the expected and actual bodies
			// follow it.
			assertTrue(e.getMessage().indexOf("expected request not equal to actual request\nexpected:")>-1);
		}
	}
	
	public void testNoAssert() throws Exception{
		HashMap responseMap = new HashMap();
		String url = "http://directory.example/two/GetDirections";
		String response = "<directions><neighborhood name=\"three\" pid=\"3\" url=\"http://directory.example/three\"/></directions>";
		responseMap.put(url,response);
		// The empty request map has no entry for this URL, so the body goes to FakeFaucet unread.
		AssertRequestSimFaucet faucet = new AssertRequestSimFaucet(new HashMap(),responseMap);
		String expected = "<neighborhood.id.set><neighborhood.id pid=\"3\"/></neighborhood.id.set>";
		InputStream is = faucet.post(new URL(url),new ByteArrayInputStream(expected.getBytes()));
		String actual = StreamHelper.toString(is);
		expected = "<directions><neighborhood name=\"three\" pid=\"3\" url=\"http://directory.example/three\"/></directions>";
		assertEquals(expected,actual);
	}
	
	public void testNullRequestMap() throws Exception{
		HashMap responseMap = new HashMap();
		String url = "http://directory.example/two/GetDirections";
		String response = "<directions><neighborhood name=\"three\" pid=\"3\" url=\"http://directory.example/three\"/></directions>";
		responseMap.put(url,response);
		// A null map skips the lookup entirely, which leads to the same pass-through.
		AssertRequestSimFaucet faucet = new AssertRequestSimFaucet(null,responseMap);
		String expected = "<neighborhood.id.set><neighborhood.id pid=\"3\"/></neighborhood.id.set>";
		InputStream is = faucet.post(new URL(url),new ByteArrayInputStream(expected.getBytes()));
		String actual = StreamHelper.toString(is);
		expected = "<directions><neighborhood name=\"three\" pid=\"3\" url=\"http://directory.example/three\"/></directions>";
		assertEquals(expected,actual);
	}


}
