package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.StreamWriter;
import com.milavel.utilities.ClassPathHelper;
import com.milavel.utilities.NotFoundInClassPathException;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Streams a classpath resource, such as a fountain's DTD: package is the package of the file, and
 * an empty package means the classpath root.
 */
public class InClassPath extends HttpServlet
{
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		String packageName = request.getParameter("package");
		if("".equals(packageName)) packageName = null;
		InputStream in = null;
		try
		{
			in = ClassPathHelper.openStream(packageName, request.getParameter("file"));
		}
		catch(NotFoundInClassPathException e)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
			return;
		}
		response.setContentType("text/plain");
		new StreamWriter(response.getOutputStream()).write(in);
		in.close();
	}
}
