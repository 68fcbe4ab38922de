package com.milavel.aqueduct;

import com.milavel.utilities.ClassPathHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ResourceBundle;

import junit.framework.TestCase;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;

/**
 * tests for RipTide and FloodGate.
 * 
 */
public class AqueductTest extends TestCase {
	
	/**
	 * Trivial Constructor
	 * 
	 * @param name
	 * 	The name of the test suite. 
	 */
	public AqueductTest(String name ) 
	{
		super( name );
	}

	/**
	 * Test setup.
	 */
	public void setUp() {
		// Needs an AqueductTest properties bundle with a "url" key on the class path; otherwise
		// getBundle throws MissingResourceException. Servlet class names are appended directly to
		// this value, so it must end with the separator.
		ResourceBundle bundle = ResourceBundle.getBundle("AqueductTest");
		server = bundle.getString("url");
	}

	/**
	 * Repeatedly echoes a request through a RipTide faucet for one minute.
	 */
	public void xtestBug() throws Exception {
		
		// Without the "test" prefix JUnit 3 does not run this method. It loops for 60000 ms, one
		// minute. The local server variable shadows the field.
		long start = System.currentTimeMillis();
		while(System.currentTimeMillis() - start < 60000) {
		
			String server = "http://testhost.example:9031/RelPubDunsel/servlet/";
			URL url = new URL(server + "com.milavel.aqueduct.testhelper.Echo");
			
			String request = "<request><echo>This is a test to echo xml using the RipTide Facuet implementaion.</echo></request>";
		
			Faucet faucet = new RipTide();
			InputStream response = faucet.post(url, new ByteArrayInputStream(request.getBytes()));
			response = new ErrorCheckInputStream( response, faucet );
	
			while(-1 != response.read());
		}
	}
		
	/**
	 * Tests the entire cycle including sending an xml request, 
	 * and receiving an identical xml response. This test uses
	 * a FloodGate Faucet object to transmit the XML.
	 */
	public void testEcho() throws Exception {
			
		URL url = new URL(server + "com.milavel.aqueduct.testhelper.Echo");
		
		String request =
			"<request><echo>This is a test to echo xml" +
			" using the FloodGate object.The Floodgate object uses an" +
			" URLConnection object internally which determines" +
			" the length of the request and sets the content-length header" +
			" before sending the request to the server.</echo></request>";
		
	 	FloodGate faucet = new FloodGate();
	 	InputStream response = faucet.post(url, new ByteArrayInputStream( request.getBytes() ));
	 	response = new ErrorCheckInputStream( response, faucet );
	 	
		String actual = StreamHelper.toString(response);	
		// The Echo servlet must return the request byte for byte.
		assertEquals(request, actual);
	}
	
	/**
	 * Tests that exception intelligence is received from the server.
	 * 
	 * The test will cause the server to generate a server side exception.
	 * The faucet will be used to parse the response and generate an exception.
	 * The test will check for a server life jacket which contains a stack trace
	 * of the server side expension.
	 */
	public void testLifeJacket() throws Exception {
			
		URL url = new URL(server + "com.milavel.aqueduct.testhelper.Fail");
		
		String request =
			"this test will cause a server " +
			"side exception to be thrown, and will recover the error information " +
			"from the server";
		
	 	FloodGate faucet = new FloodGate();
	 	InputStream response = faucet.post(url, new ByteArrayInputStream( request.getBytes() ));
	 	
	 	try {
	 		SAXParser parser = new SAXParser();
	 		parser.parse(new InputSource(response));
	 		
			// fail() throws AssertionFailedError, an Error and not an Exception, so the catch
			// below does not swallow it.
			fail();
	 		
	 	} catch (Exception e) {
	 		
	 		//
	 		//	There is a problem!
	 		//
	 		InputStream error = faucet.getError();
	 		// Reached only when parsing throws; the server-side failure text is read from the
	 		// faucet's error stream.
	 		byte[] buffer = new byte[1024];
	 		StringWriter errorResponse = new StringWriter();
	 		
	 		int bytesRead = 0;
	 		while( -1 != (bytesRead = error.read( buffer )) ) {
	 			errorResponse.write( new String(buffer, 0, bytesRead) );
	 		}
	 		
	 		int index =
	 			errorResponse.toString().indexOf(
	 				"An exception was thrown on purpose to test exception handling");
	 		
	 		assertTrue(
	 			"expected: An exception was thrown on purpose to test exception handling\n"
	 			+ "but was: "
	 			+ errorResponse.toString(),
	 			
	 			-1 != index);
	 	}
	}
	
	/**
	 * Tests the getError() method of the Faucet.
	 * 
	 * getError() should return an xml document "No Errors" when the post() of the 
	 * faucet completes successfully.
	 */
	public void testGetErrorWhenNoError() throws Exception {
			
		URL url = new URL(server + "com.milavel.aqueduct.testhelper.Echo");
		
		String request =
			"we are attempting to check for " +
			"errors on the server when none occurred";
		
	 	FloodGate faucet = new FloodGate();

	 	// The raw response is read here, without ErrorCheckInputStream, so getError can be checked
	 	// separately afterwards.
	 	InputStream response = faucet.post(url, new ByteArrayInputStream( request.getBytes() ));

	 	byte[] buffer = new byte[1024];
	 	StringWriter responseWriter = new StringWriter();
	 	
	 	int bytesRead = 0;
	 	while( -1 != (bytesRead = response.read( buffer )) ) {
	 		responseWriter.write( new String(buffer, 0, bytesRead) );
	 	}		
	 	assertEquals(request, responseWriter.toString());
	 	
	 	InputStream error = faucet.getError();
	 	StringWriter errorWriter = new StringWriter();
	 	while( -1 != (bytesRead = error.read( buffer )) ) {
	 		errorWriter.write( new String(buffer, 0, bytesRead) );
	 	}
	 	// Only the prefix is compared because the timestamp differs on every run.
	 	assertTrue(errorWriter.toString().startsWith("<error message=\"No Errors\" timestamp="));
	}
	
	/**
	 * Tests the XSLT filter with a style sheet sent via an HTTP header.
	 * The request is sent to the echo servlet using a FloodGate faucet and 
	 * the filtered response is compared with a predetermined String.
	 */
	public void testEchoWithLocalFilter() throws Exception {
		
		URL url = new URL(server + "com.milavel.aqueduct.testhelper.Echo");
		
		String request =
			"<request><echo>This is a test to filter the response from the " +
			"echo servlet using a style sheet sent via a HTTP header.</echo></request>";
		
		String xslt = 
			"<?xml version='1.0'?>" +
		    "   <xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">" +
		    "      <xsl:output omit-xml-declaration=\"yes\"/>" +
		    "      <xsl:template match=\"request\">" +
		    "         <response><xsl:copy-of select=\"*\"/></response>" +
		    "      </xsl:template>" +
		    "</xsl:stylesheet>";

		String expected =
			"<response><echo>This is a test to filter the response from the " +
			"echo servlet using a style sheet sent via a HTTP header.</echo></response>"; 

	 	FloodGate faucet = new FloodGate();
	 	faucet.setFilter(xslt);
	 	InputStream responseBody = faucet.post(url, new ByteArrayInputStream(request.getBytes()));
	 	responseBody = new ErrorCheckInputStream(responseBody, faucet);
	 	
		String actual = StreamHelper.toString(responseBody);
		
		assertEquals(expected, actual);
	}
	
	/**
	 * Tests the XSLT filter with a style sheet loaded from the class path 
	 * and sent via an HTTP header. The request is sent to the echo servlet 
	 * using a FloodGate faucet and the filtered response is compared with 
	 * a predetermined String.
	 */
	public void testEchoWithLocalFileFilter() throws Exception {
		
		try {
			URL url = new URL(server + "com.milavel.aqueduct.testhelper.Echo");
			
			String request =
				"<request><echo>This is a test to filter the response from the " +
				"echo servlet using a style sheet sent via a HTTP header.</echo></request>";
			
			String xslt = StreamHelper.toString(ClassPathHelper.openStream("xsl", "aqueductTest.xsl"));
			// The stylesheet is carried in an HTTP header line, so CR and LF are stripped first.
			// Tabs and spaces are kept.
			xslt = removeLineFeeds(xslt);
	
			String expected =
				"<response><echo>This is a test to filter the response from the " +
				"echo servlet using a style sheet sent via a HTTP header.</echo></response>"; 
	
		 	FloodGate faucet = new FloodGate();
		 	faucet.setFilter(xslt);
		 	InputStream responseBody = faucet.post(url, new ByteArrayInputStream(request.getBytes()));
		 	responseBody = new ErrorCheckInputStream(responseBody, faucet);
		 	
			String actual = StreamHelper.toString(responseBody);
			
			assertEquals(expected, actual);
			
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after printing so JUnit still records the failure.
			throw e;
		}
	}
	
	/**
	 * Tests the XSLT filter with a style sheet stored on the server.
	 * The request is sent to the echo servlet using a FloodGate faucet and 
	 * the filtered response is compared with a predetermined String.
	 */
	public void testFloodGateEchoWithRemoteFilter() throws Exception {
		
		try {
			URL url = new URL(server + "com.milavel.aqueduct.testhelper.Echo");
			
			String request =
				"<request><echo>This is a test to filter the response from the " +
				"echo servlet using a style sheet stored on a server.</echo></request>";
				
			
			int port = url.getPort();
			if (-1 == port){
				port = 80;
			}
			
			// The path is absolute from the server root and does not include the servlet prefix in
			// server.
			URL xsltUrl = 
				new URL(url.getProtocol(), url.getHost(), port, "/AqueductTestHelper/xsl/aqueductTest.xsl");

			String expected =
				"<response><echo>This is a test to filter the response from the " +
				"echo servlet using a style sheet stored on a server.</echo></response>"; 
	
		 	FloodGate faucet = new FloodGate();
		 	faucet.setFilter(xsltUrl);
		 	InputStream responseBody = faucet.post(url, new ByteArrayInputStream(request.getBytes()));
		 	responseBody = new ErrorCheckInputStream(responseBody, faucet);
		 	
			String actual = StreamHelper.toString(responseBody);
			
			assertEquals(expected, actual);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

		
	/**
	 * Tests the XSLT filter with a style sheet stored on the server.
	 * The request is sent to the echo servlet using a RipTide faucet, the 
	 * error stream is checked for "No Error" and the filtered response is 
	 * compared with a predetermined String.
	 */
	public void testRipTideEchoWithRemoteFilter() throws Exception {
		
		URL url = new URL(server + "com.milavel.aqueduct.testhelper.Echo");
		
		String request =
			"<request><echo>This is a test to filter the response from the " +
			"echo servlet using a style sheet stored on a server.</echo></request>";
			
		
		int port = url.getPort();
		if (-1 == port){
			port = 80;
		}
		
		URL xsltUrl = 
			new URL(url.getProtocol(), url.getHost(), port, "/AqueductTestHelper/xsl/aqueductTest.xsl");

		String expected =
			"<response><echo>This is a test to filter the response from the " +
			"echo servlet using a style sheet stored on a server.</echo></response>"; 

	 	RipTide faucet = new RipTide();
	 	
	 	faucet.setFilter(xsltUrl);
	 	InputStream response = faucet.post(url, new ByteArrayInputStream(request.getBytes() ));

	 	byte[] buffer = new byte[1024];
	 	StringWriter responseWriter = new StringWriter();
	 	
	 	int bytesRead = 0;
	 	while( -1 != (bytesRead = response.read( buffer )) ) {
	 		responseWriter.write( new String(buffer, 0, bytesRead) );
	 	}
			
	 	// The error stream is read only after the body is fully drained.
	 	InputStream errorStream = faucet.getError();
	 	String error = StreamHelper.toString(errorStream);
	 	// Matches "No Error" as a substring, which also accepts "No Errors". This check runs
	 	// before the body comparison, so a server failure reports its error text.
	 	assertTrue(error, error.indexOf("No Error") > -1);
			

		assertEquals(expected, responseWriter.toString());
	}
	
	/**
	 * Strips carriage returns and line feeds from the given text.
	 */
	private String removeLineFeeds(String text) {
		StringBuffer result = new StringBuffer();
		for (int index = 0; index < text.length(); index++) {
			char value = text.charAt(index);
			// Only CR and LF are dropped; all other characters are kept in order.
			if (('\r' != value) && ('\n' != value)) {
				result.append(value);
			}
		}
		return result.toString();
	}
	
	/**
	 * Server URL
	 */
	private String server;

}
