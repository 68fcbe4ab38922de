/*
 * Posts a fixed XML request to the Echo fountain through NioFaucet, with an XSLT filter given
 * either as stylesheet text or as a URL, and expects the filtered response. It also checks that
 * getError, called after a failing post and a later get, still returns the failing post's error.
 */
package com.milavel.aqueduct;

import com.milavel.utilities.ClassPathHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import junit.framework.TestCase;

/**
 * NioFaucet's XSLT filters against the running Echo fountain.
 */
public class NioFaucetTest extends TestCase
{
	private static final String REQUEST = "<request><echo>filtered by the fountain</echo></request>";
	private static final String EXPECTED = "<response><echo>filtered by the fountain</echo></response>";

	private URL echo;

	public NioFaucetTest(String name) throws Exception
	{
		super(name);
		// The bundle's url value is a prefix, and the fountain's class name is appended to it.
		echo = new URL(ResourceBundle.getBundle("AqueductTest").getString("url") + "com.milavel.aqueduct.testhelper.Echo");
	}

	public void testFilterSentAsString() throws Exception
	{
		NioFaucet faucet = new NioFaucet();
		// the header carries the stylesheet on one line
		faucet.setFilter(StreamHelper.toString(ClassPathHelper.openStream("xsl", "aqueductTest.xsl")).replaceAll("[\r\n]", ""));
		assertEquals(EXPECTED, post(faucet));
	}

	public void testFilterSentAsUrl() throws Exception
	{
		NioFaucet faucet = new NioFaucet();
		faucet.setFilter(new URL(echo, "/AqueductTestHelper/xsl/aqueductTest.xsl"));
		assertEquals(EXPECTED, post(faucet));
	}

	/**
	 * A get between a post and its getError leaves the error to be asked of the post's server.
	 */
	public void testGetErrorAfterAGet() throws Exception
	{
		NioFaucet faucet = new NioFaucet();
		StreamHelper.toString(faucet.post(new URL(echo, "com.milavel.aqueduct.testhelper.Fail"), new ByteArrayInputStream(REQUEST.getBytes())));
		StreamHelper.toString(faucet.get(new URL(echo, "/AqueductTestHelper/xsl/aqueductTest.xsl")));
		String error = StreamHelper.toString(faucet.getError());
		assertTrue(error, error.indexOf("An exception was thrown on purpose") != -1);
	}

	private String post(Faucet faucet) throws Exception
	{
		InputStream response = faucet.post(echo, new ByteArrayInputStream(REQUEST.getBytes()));
		// The response is wrapped in ErrorCheckInputStream together with the faucet before it is
		// turned into a string.
		return StreamHelper.toString(new ErrorCheckInputStream(response, faucet));
	}
}
