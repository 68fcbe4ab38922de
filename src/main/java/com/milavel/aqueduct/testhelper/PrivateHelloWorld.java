/*
 * Servlet that answers GET with a small HTML page echoing the request's authentication type and
 * its raw Authorization header, so a test can see what credentials reached it.
 * PrivateHelloWorldProxy forwards to it.
 */
package com.milavel.aqueduct.testhelper;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrivateHelloWorld extends HttpServlet 
{
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        throws ServletException, IOException 
    {
        OutputStream out = httpServletResponse.getOutputStream();
        // Each fragment is written as bytes in the platform default charset, one after another,
        // with <br> separating the lines.
        out.write("<html><body>".getBytes());
        out.write("Private Hello World<br>".getBytes());
        
        out.write("AuthType:".getBytes());
        out.write(httpServletRequest.getAuthType().getBytes());
        out.write("<br>".getBytes());
        
        out.write("Authorization:".getBytes());
        out.write(httpServletRequest.getHeader("Authorization").getBytes());
        out.write("<br>".getBytes());
                
        out.write("</body></html>".getBytes());
    }
}
