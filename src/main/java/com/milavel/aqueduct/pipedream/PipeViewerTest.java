/*
 * Checks PipeViewer against real FatPipe objects: the HTML table written for open pipes, the
 * pruning of a pipe that was garbage-collected, and the newline escaping applied to stack traces
 * in links. The tests assume that constructing a FatPipe registers it with PipeViewer, since no
 * test calls add. The registry is static and shared, so each table test begins with clear, which
 * keeps pipes left over from earlier tests out of the row count.
 */
package com.milavel.aqueduct.pipedream;

import junit.framework.TestCase;

public class PipeViewerTest extends TestCase {

	public void testWriter() throws Exception {
		PipeViewer.clear();
		FatPipe one = new FatPipe( "one" );
		FatPipe two = new FatPipe( "two" );
		one.getOutputStream().write( "a".getBytes() );  // show byte written
		one.setStackTrace( "hello" ); // to test strings formatted with link
		two.setStackTrace( "world" );

		// write runs before getList; both prune closed pipes, and neither pipe is closed, so both
		// calls see two pipes.
		String actual = PipeViewer.write();
		assertEquals( 2 , PipeViewer.getList().size() );

		// Expected table: the caption "2 pipes", the header row, then one row per pipe in sorted
		// order. Pipe one shows 0 bytes read, 1 byte written and idle on both ends, while pipe two
		// shows 0 and 0; neither stack trace has a newline, so each appears in its link unchanged.
		String expected = "<span class=\"basic\">2 pipes</span><br><table border=\"1\" cellspacing=\"0\" cellpadding=\"2\" width=\"90%\" bordercolor=\"#D7DCC5\" bordercolorlight=\"#F4F6F6\" bordercolordark=\"#D7DCD5\" bgcolor=\"#FAFAFA\"><tr bgcolor=\"#3366CC\"><th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">name</span></font></th><th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">bytes read</span></font></th><th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">bytes written</span></font></th><th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">input</span></font></th><th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">output</span></font></th></font></tr><tr><td align=\"left\"><span class=\"basic\"><a href=\"javascript:viewStack('hello')\">one</a></span></td><td align=\"left\"><span class=\"basic\">0</span></td><td align=\"left\"><span class=\"basic\">1</span></td><td align=\"left\"><span class=\"basic\">idle</span></td><td align=\"left\"><span class=\"basic\">idle</span></td></tr><tr><td align=\"left\"><span class=\"basic\"><a href=\"javascript:viewStack('world')\">two</a></span></td><td align=\"left\"><span class=\"basic\">0</span></td><td align=\"left\"><span class=\"basic\">0</span></td><td align=\"left\"><span class=\"basic\">idle</span></td><td align=\"left\"><span class=\"basic\">idle</span></td></tr></table>";

		assertEquals( "\n" + expected , "\n" + actual );
	}


	public void testWithRemovedPipe() throws Exception {
		PipeViewer.clear();
		FatPipe one = new FatPipe( "one" );
		FatPipe two = new FatPipe( "two" );
		FatPipe three = new FatPipe( "three" );
		one.getOutputStream().write( "a".getBytes() );  // show byte written
		one.setStackTrace( "hello" ); // to test strings formatted with link
		two.setStackTrace( "removed" );
		three.setStackTrace( "world" );

		// Dropping the only strong reference leaves pipe two reachable solely through the weak
		// map; System.gc only requests a collection, so the count of 2 relies on the collector
		// clearing that key within the short sleep.
		two = null;
		System.gc();
		Thread.sleep( 10 );
		assertEquals( 2 , PipeViewer.getList().size() );

		String actual = PipeViewer.write();

		// Same layout as in testWriter, but the second row is three with its "world" stack trace;
		// two never appears because it has already left the map.
		String expected = "<span class=\"basic\">2 pipes</span><br><table border=\"1\" cellspacing=\"0\" cellpadding=\"2\" width=\"90%\" bordercolor=\"#D7DCC5\" bordercolorlight=\"#F4F6F6\" bordercolordark=\"#D7DCD5\" bgcolor=\"#FAFAFA\"><tr bgcolor=\"#3366CC\"><th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">name</span></font></th><th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">bytes read</span></font></th><th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">bytes written</span></font></th><th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">input</span></font></th><th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">output</span></font></th></font></tr><tr><td align=\"left\"><span class=\"basic\"><a href=\"javascript:viewStack('hello')\">one</a></span></td><td align=\"left\"><span class=\"basic\">0</span></td><td align=\"left\"><span class=\"basic\">1</span></td><td align=\"left\"><span class=\"basic\">idle</span></td><td align=\"left\"><span class=\"basic\">idle</span></td></tr><tr><td align=\"left\"><span class=\"basic\"><a href=\"javascript:viewStack('world')\">three</a></span></td><td align=\"left\"><span class=\"basic\">0</span></td><td align=\"left\"><span class=\"basic\">0</span></td><td align=\"left\"><span class=\"basic\">idle</span></td><td align=\"left\"><span class=\"basic\">idle</span></td></tr></table>";

		assertEquals( "\n" + expected , "\n" + actual );
	}

	public void testFormatStackTrace() throws Exception {
		// Seventeen lines joined by sixteen newline characters, with no newline after the last
		// line.
		String stackTrace
			= "java.lang.StringIndexOutOfBoundsException: String index out of range: -1\n"
			+ "at java.lang.String.substring(String.java:1520)\n"
			+ "at crosswalk.aqueduct.pipedream.PipeViewer.formatStackTrace(PipeViewer.java:101)\n"
			+ "at crosswalk.aqueduct.pipedream.PipeViewer.write(PipeViewer.java:65)\n"
			+ "at crosswalk.aqueduct.pipedream.ViewPipes.doGet(ViewPipes.java:52)\n"
			+ "at javax.servlet.http.HttpServlet.service(HttpServlet.java)\n"
			+ "at javax.servlet.http.HttpServlet.service(HttpServlet.java)\n"
			+ "at org.apache.tomcat.facade.ServletHandler.doService(ServletHandler.java:574)\n"
			+ "at org.apache.tomcat.core.Handler.invoke(Handler.java:322)\n"
			+ "at org.apache.tomcat.core.Handler.service(Handler.java:235)\n"
			+ "at org.apache.tomcat.facade.ServletHandler.service(ServletHandler.java:485)\n"
			+ "at org.apache.tomcat.core.ContextManager.internalService(ContextManager.java:917)\n"
			+ "at org.apache.tomcat.core.ContextManager.service(ContextManager.java:833)\n"
			+ "at org.apache.tomcat.modules.server.Ajp13Interceptor.processConnection(Ajp13Interceptor.java:341)\n"
			+ "at org.apache.tomcat.util.net.TcpWorkerThread.runIt(PoolTcpEndpoint.java:494)\n"
			+ "at org.apache.tomcat.util.threads.ThreadPool$ControlRunnable.run(ThreadPool.java:516)\n"
			+ "at java.lang.Thread.run(Thread.java:491)";
		
		// Each newline becomes the two characters backslash and n, and the final line stays as it
		// was, so the whole trace becomes one line.
		String expected
			= "java.lang.StringIndexOutOfBoundsException: String index out of range: -1\\n"
			+ "at java.lang.String.substring(String.java:1520)\\n"
			+ "at crosswalk.aqueduct.pipedream.PipeViewer.formatStackTrace(PipeViewer.java:101)\\n"
			+ "at crosswalk.aqueduct.pipedream.PipeViewer.write(PipeViewer.java:65)\\n"
			+ "at crosswalk.aqueduct.pipedream.ViewPipes.doGet(ViewPipes.java:52)\\n"
			+ "at javax.servlet.http.HttpServlet.service(HttpServlet.java)\\n"
			+ "at javax.servlet.http.HttpServlet.service(HttpServlet.java)\\n"
			+ "at org.apache.tomcat.facade.ServletHandler.doService(ServletHandler.java:574)\\n"
			+ "at org.apache.tomcat.core.Handler.invoke(Handler.java:322)\\n"
			+ "at org.apache.tomcat.core.Handler.service(Handler.java:235)\\n"
			+ "at org.apache.tomcat.facade.ServletHandler.service(ServletHandler.java:485)\\n"
			+ "at org.apache.tomcat.core.ContextManager.internalService(ContextManager.java:917)\\n"
			+ "at org.apache.tomcat.core.ContextManager.service(ContextManager.java:833)\\n"
			+ "at org.apache.tomcat.modules.server.Ajp13Interceptor.processConnection(Ajp13Interceptor.java:341)\\n"
			+ "at org.apache.tomcat.util.net.TcpWorkerThread.runIt(PoolTcpEndpoint.java:494)\\n"
			+ "at org.apache.tomcat.util.threads.ThreadPool$ControlRunnable.run(ThreadPool.java:516)\\n"
			+ "at java.lang.Thread.run(Thread.java:491)";
		
		// formatStackTrace is protected; this call compiles because the test is in the same
		// package.
		String actual = PipeViewer.formatStackTrace( stackTrace );
		
		assertEquals( actual , expected );
	}
}
