package com.milavel.aqueduct;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A GET writes no body and sets no status or headers of its own.
 */
public class HtmlDtdViewer extends HttpServlet
	{

	/**
	 * Does nothing.
	 *
	 * @param request
	 * @param response
	 *
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest request,
					HttpServletResponse response) throws ServletException,
		IOException
		{
		
		}

	}
