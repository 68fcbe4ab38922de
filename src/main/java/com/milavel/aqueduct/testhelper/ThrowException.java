/*
 * Both doGet and doPost throw an IOException with a method-specific message before writing
 * anything, so every request to this servlet ends in an error passed up to the container.
 */
package com.milavel.aqueduct.testhelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * servlet that always throws an IOException
 */
public class ThrowException
    extends HttpServlet
{
	/**
	 * post
	 */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
    {
		throw new IOException("doPost throw exception on purpose");
	}
	
	
	/**
	 * get
	 */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
    {
		throw new IOException("doGet throw exception on purpose");
	}
}
