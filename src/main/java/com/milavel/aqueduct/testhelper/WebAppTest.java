/*
 * Requests pages from the running web app over HTTP and checks their content. It covers the Echo
 * fountain's info page and its DTD link, InClassPath's 404, the WebFaucetForm and WebFaucet round
 * trip, the pipe viewer pages, the Tail and GetFile servlets, and a proxy that forwards Basic
 * authorization. The server prefix comes from the AqueductTest resource bundle.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.utilities.ClassPathHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ResourceBundle;

import junit.framework.TestCase;

/**
 * The servlets of the running web app that no other test reaches, used as a browser would.
 */
public class WebAppTest extends TestCase
{
	private String server = ResourceBundle.getBundle("AqueductTest").getString("url");

	public WebAppTest(String name)
	{
		super(name);
	}

	public void testFountainInfoPageLinksItsDtd() throws Exception
	{
		URL page = new URL(server + "com.milavel.aqueduct.testhelper.Echo");
		String html = StreamHelper.toString(page.openStream());
		// An empty package parameter makes InClassPath look in the classpath root.
		String link = "com.milavel.aqueduct.testhelper.InClassPath?package=&file=any.dtd";
		assertTrue(html, html.indexOf("<a href=\"" + link + "\">") != -1);
		assertTrue(html, html.indexOf("WebFaucetForm?fountain=com.milavel.aqueduct.testhelper.Echo") != -1);
		// The linked servlet must return the same text as the DTD read straight from the
		// classpath.
		assertEquals(StreamHelper.toString(ClassPathHelper.openStream("any.dtd")), StreamHelper.toString(new URL(page, link).openStream()));
	}

	public void testInClassPathAnswersNotFoundForAMissingFile() throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(server + "com.milavel.aqueduct.testhelper.InClassPath?package=dtd&file=missing.dtd").openConnection();
		// getResponseCode returns the status without throwing on 404, unlike getInputStream.
		assertEquals(404, connection.getResponseCode());
	}

	public void testWebFaucetFormPostsToAFountain() throws Exception
	{
		String fountain = "com.milavel.aqueduct.testhelper.KnockKnock";
		String form = StreamHelper.toString(new URL(server + "com.milavel.aqueduct.testhelper.WebFaucetForm?fountain=" + fountain).openStream());
		assertTrue(form, form.indexOf("<title>" + fountain + "</title>") != -1);
		assertTrue(form, form.indexOf("<input name=\"fountain\" value=\"" + fountain + "\"") != -1);
		assertTrue(form, form.indexOf("action=\"com.milavel.aqueduct.testhelper.WebFaucet\"") != -1);

		HttpURLConnection connection = (HttpURLConnection)new URL(server + "com.milavel.aqueduct.testhelper.WebFaucet").openConnection();
		// Enabling output makes HttpURLConnection send a POST carrying the written body.
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		// The form fields go out as a URL-encoded body, and only the XML input is encoded.
		out.write(("fountain=" + fountain + "&input=" + URLEncoder.encode("<joke>knock knock</joke>", "UTF-8")).getBytes());
		out.close();
		// trim allows whitespace around the reply.
		assertEquals("<joke>who's there?</joke>", StreamHelper.toString(connection.getInputStream()).trim());
	}

	public void testViewPipesAndClosePipes() throws Exception
	{
		String pipes = StreamHelper.toString(new URL(server + "com.milavel.aqueduct.pipedream.ViewPipes").openStream());
		assertTrue(pipes, pipes.indexOf("<title>Pipe Viewer</title>") != -1);
		assertTrue(pipes, pipes.indexOf("<a href=\"com.milavel.aqueduct.pipedream.ClosePipes\">") != -1);
		String closed = StreamHelper.toString(new URL(server + "com.milavel.aqueduct.pipedream.ClosePipes").openStream());
		// ClosePipes answers with a page that points back to ViewPipes through a URL= value.
		assertTrue(closed, closed.indexOf("URL=../servlet/com.milavel.aqueduct.pipedream.ViewPipes") != -1);
	}

	public void testTailFromAnOffset() throws Exception
	{
		String file = StreamHelper.toString(ClassPathHelper.openStream("xsl", "aqueductTest.xsl"));
		// The offset is a character index into the file text read from the classpath.
		int offset = file.indexOf("<xsl:template");
		String tail = StreamHelper.toString(new URL(server + "com.milavel.utilities.Tail?file=xsl/aqueductTest.xsl&offset=" + offset).openStream());
		// the rest of the file, then the offset of the end of its last line
		assertEquals(file.substring(offset) + file.length(), tail);
	}

	public void testGetFileServesAFileOfTheWebApp() throws Exception
	{
		String file = StreamHelper.toString(ClassPathHelper.openStream("xsl", "aqueductTest.xsl"));
		assertEquals(file, StreamHelper.toString(new URL(server + "com.milavel.aqueduct.testhelper.GetFile?file=xsl/aqueductTest.xsl").openStream()));
	}

	public void testPrivateHelloWorldProxyPassesTheAuthorization() throws Exception
	{
		HttpURLConnection direct = (HttpURLConnection)new URL(server + "PrivateHelloWorld").openConnection();
		// Without credentials, the protected page answers 401.
		assertEquals(401, direct.getResponseCode());

		// Basic credentials are the Base64 form of a user name and a password joined by a colon.
		String authorization = "Basic " + java.util.Base64.getEncoder().encodeToString("aqueduct:aqueduct".getBytes());
		HttpURLConnection proxy = (HttpURLConnection)new URL(server + "com.milavel.aqueduct.testhelper.PrivateHelloWorldProxy").openConnection();
		proxy.setRequestProperty("Authorization", authorization);
		String html = StreamHelper.toString(proxy.getInputStream());
		// The proxy's page must show that it reached the protected page with BASIC authentication
		// and the same header value.
		assertTrue(html, html.indexOf("AuthType:BASIC<br>Authorization:" + authorization) != -1);
	}
}
