/*
 * Servlet that answers GET with an HTML page listing pipes. It writes a fixed header with three
 * CSS classes and a viewStack script that shows a stack trace in an alert box, inserts the markup
 * returned by PipeViewer.write(), and ends with a close pipes link.
 */
package com.milavel.aqueduct.pipedream;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewPipes extends HttpServlet{
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter writer = response.getWriter();   
		writer.write("<html><body>");
		writer.write("<head>");
		writer.write("<style type=\"text/css\">");
		writer.write(".headerblk{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 14px;font-weight: bold;color: #000000;text-decoration: none;}");
		writer.write(".basic{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;text-decoration: none;}");
		writer.write(".basicbold{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: bold;}");
		writer.write("</style>");
		writer.write("<title>Pipe Viewer</title>");
		writer.write("<script language=\"JavaScript\"> function viewStack(stackTrace){alert(stackTrace)}</script></head>");
		writer.write("<span class=\"headerblk\">Pipes</span>");
		writer.write("<hr>");
		writer.write(PipeViewer.write());
		writer.write("<p><span class=\"basic\"><a href=\"");
		// The href is the bare class name, a relative URL, so the browser resolves it against the
		// directory of the current request path.
		writer.write("com.milavel.aqueduct.pipedream.ClosePipes");
		writer.write("\">close pipes</a></span></p>");
		writer.write("</body>");
		writer.write("</html>");
	}
}
