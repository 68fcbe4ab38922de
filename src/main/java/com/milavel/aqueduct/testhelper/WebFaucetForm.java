/*
 * Serves the webFaucetForm.html template from the classpath "html" location. Without a "fountain"
 * parameter, the template is copied to the response unchanged. With one, the parameter is escaped,
 * and the first `<input name="fountain"` becomes `<input name="fountain" value="…"`, keeping the
 * tag's remaining attributes after it. Any empty `<title></title>` is then filled with the same
 * escaped text.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.aqueduct.StreamWriter;
import com.milavel.utilities.ClassPathHelper;
import com.milavel.utilities.xml.XmlHelper;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * class to output the form for viewing pages
 */
public class WebFaucetForm extends HttpServlet
{
	/**
	 * doget
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		OutputStream		out = response.getOutputStream();
		StreamWriter 		writer = new StreamWriter(out);
		String				fountain = request.getParameter("fountain");
		
		if(null != fountain)
		{
			String 				form = StreamHelper.toString(ClassPathHelper.openStream("html","webFaucetForm.html"));
			// The template must contain this tag; an index of -1 would make the replace below
			// throw.
			int					index = form.indexOf("<input name=\"fountain\"");
			StringBuffer		formBuffer = new StringBuffer(form);
			String				escapedFountain = escapeHtml(fountain);
			
			form = formBuffer
								.replace(
									index,
									index+"<input name=\"fountain\"".length(),
									new StringBuffer()
												.append("<input name=\"fountain\" value=\"")
												.append(escapedFountain)
												.append("\"")
												.toString()
								)
								.toString();
								
			// set title in result
			index = form.indexOf("<title></title>");
										
			// form was rebuilt from formBuffer after the first replace, so this index is valid in
			// formBuffer, and the title edit is made in place there.
			if(-1 != index)
			{
				formBuffer
									.replace(
										index,
										index+"<title></title>".length(),
										new StringBuffer()
													.append("<title>")
													.append(escapedFountain)
													.append("</title>")
													.toString()
									);
			}
										
			// getBytes uses the platform default charset for the edited page.
			writer.write(formBuffer.toString().getBytes());
		}
		else
		{
			writer.write(ClassPathHelper.openStream("html","webFaucetForm.html"));
		}
	}
	
	
	/**
	 * escape text for use in html content and attribute values
	 */
	private static String escapeHtml(String text)
	{
		// Used for both the attribute value and the title text, so quotes and markup in the
		// parameter cannot break out of either.
		return(XmlHelper.escape(text));
	}
	
}
