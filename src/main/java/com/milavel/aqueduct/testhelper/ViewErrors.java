/*
 * Writes every LifeJacket held in the reservoir registered as "LIFEJACKET_RESERVOIR" to the
 * response as text/xml, one message after another, inside a single <error.set> element.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Reservoir;
import com.milavel.aqueduct.WaterWorks;
import com.milavel.aqueduct.lifejacket.LifeJacket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * View errors
 */
public class ViewErrors 
	extends HttpServlet
{
	/**
	 * doget for http
	 */
    public void doGet(
    	HttpServletRequest 		request, 
    	HttpServletResponse 	response
    )
		throws ServletException, IOException
    {
		Reservoir				reservoir = (Reservoir)WaterWorks.lookup("LIFEJACKET_RESERVOIR");
		Iterator				iter = reservoir.getAll();
		LifeJacket				jacket = null;
		OutputStream			out = response.getOutputStream();
		
		response.setContentType("text/xml");
		
		out.write("<error.set>".getBytes());
		
		while(iter.hasNext())
		{
			jacket = (LifeJacket)iter.next();
			
			// Messages are written unescaped, so each one must already be well-formed XML for the
			// document to stay valid; an empty reservoir yields just "<error.set></error.set>".
			out.write(jacket.getMessage().getBytes());
		}
		
		out.write("</error.set>".getBytes());
		
		out.flush();
	}
}
