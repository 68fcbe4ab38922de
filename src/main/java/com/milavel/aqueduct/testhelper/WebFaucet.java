package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.RipTide;
import com.milavel.aqueduct.StreamHelper;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.xml.AssertCompleteXmlInputStream;
import com.milavel.utilities.xml.FormatXmlPump;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * external web browser which sends post, and outputs data
 * received from a fountain to the browser
 */
public class WebFaucet
    extends HttpServlet
{
	/**
	 * get method of httpservlet
	 */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
    {
    	doWork(request,response);
	}
	
	
	/**
	 * post method of httpservlet
	 */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
    {
    	doWork(request,response);
	}
	
	
	/**
	 * handle get and post requests
	 */
	protected void doWork(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader ("Expires", 0);
        response.setContentType("text/plain");
        
        OutputStream    		out = response.getOutputStream();
        InputStream				in = null, error = null;
        RipTide					faucet = null;
        
        try
        {
	        
        	String			fountain = request.getParameter("fountain");
	        URL				fountainUrl = null;
	        
	        if(!fountain.toLowerCase().startsWith("http:"))
	        {
		        URL 		requestUrlFromHttpUtils = new URL(
			        								HttpUtils.getRequestURL(request).toString()
		        								);
			    String      host = request.getHeader("host"); 
				
				String		url = new StringBuffer().append(requestUrlFromHttpUtils.getProtocol())
														.append("://")
														.append(host)
														.append(requestUrlFromHttpUtils.getPath())
														.toString();
				
				URL 		requestUrl = new URL(url);
			        		
				fountainUrl = new URL(requestUrl,fountain);
			}
	        else
	        {
	        	fountainUrl = new URL(fountain);
	        }
	        
	        
	        String      input = request.getParameter("input");
			byte[]		buffer = new byte[32768];
	        int         bytesRead = 0;
	        
	        
	        try
	        {
				// see if the xslt was passed in via param, we want to look up via param as 
				// opposed to using inputparems which look specifically at message input,
				// as we want to be able to use them in the page itself
				faucet = new RipTide();
				String xslt = request.getParameter("xslt");
				
				if(null != xslt)
				{
					faucet.setFilter(xslt);
				}
				else
				{
					// if xslt not found, then lookup the xsltUrl
					String xsltUrl = request.getParameter("xsltUrl");
					
					if(null != xsltUrl)
					{
						faucet.setFilter(new URL(xsltUrl));
					}
				}
	        	
	 	       	InputStream		fromPost = faucet.post(fountainUrl,new ByteArrayInputStream(input.getBytes()));
				
				// ok, we want to check to see if we got a complete xml document
				// for output, as otherwise we could be painted into a corner where there 
				// is no way to display the errors to the user as the </error.set> 
				// tag which would contain them wasnt encountered yet
				InputStream 	assertComplete = new AssertCompleteXmlInputStream(fromPost);
				
				// we have to check to make sure the no format parameter was not specified
				// allows the debug pages to view the raw xml
				String			noFormat = request.getParameter("noFormat");
				
				if(null == noFormat)
				{	
					// use the pumper FormatXmlPump to format the output for the user.
					in = new FormatXmlPump(assertComplete);
				}				
				else
				{
					// no format was specified, just display raw data after making sure
					// that it is a valid xml document.
					in = assertComplete;
				}
	
		       	for(buffer = new byte[32768],bytesRead = 0;(bytesRead = in.read(buffer)) != -1;out.flush())
				{
					out.write(buffer,0,bytesRead);
				}
	        }
	        catch(IOException e)
	        {
				String 		message = StreamHelper.toString(faucet.getError());
				
				// Ok, we were supposed to be able to get the error, but it isnt there
				// this will only mean that something failed during the call, but not
				// the output portion
				if(message.indexOf("No Errors") != -1)
				{
					throw new HotPotato(e);
				}
				else
				{		
					// go to an new line after the 
					// already written portion of the output
					out.write('\n');
			        out.write('\n');
			    	
					// use the pumper FormatXmlPump to format the errors for the user.
					error = new FormatXmlPump(
						new ByteArrayInputStream(message.getBytes())
					);
					
					// stream out errors
			    	while((bytesRead = error.read(buffer)) != -1)
					{
						out.write(buffer,0,bytesRead);
				        
				        out.flush();
			        }
				}
			}
		}
		catch(Exception e)
		{
			throw new HotPotato(e);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch(Exception ignore)
			{
			}

			try
			{
				error.close();
			}
			catch(Exception ignore)
			{
			}
		}
	}
}
