/*
 * Servlet that relays an incoming GET to the PrivateHelloWorld servlet over a socket, passes along
 * the caller's Authorization header, and copies the reply into its own response.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.AuthorizatingHttpRequestInputStream;
import com.milavel.aqueduct.HttpResponseInputStream;
import com.milavel.aqueduct.SocketClient;
import com.milavel.aqueduct.StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrivateHelloWorldProxy extends HttpServlet 
{
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        throws ServletException, IOException 
    {
        OutputStream out = httpServletResponse.getOutputStream();
        URL url = new URL("http://localhost:8031/AqueductTestHelper/servlet/PrivateHelloWorld");
        // Builds the outgoing request stream for the fixed URL and carries the incoming
        // Authorization header value unchanged.
        InputStream request = new AuthorizatingHttpRequestInputStream(url, httpServletRequest.getHeader("Authorization"));
        // SocketClient and then HttpResponseInputStream are stacked on the request stream, and the
        // outermost stream is what gets copied to the servlet's output.
        InputStream client = new SocketClient(url, request, 60000);
        InputStream response = new HttpResponseInputStream(url, client);
        StreamWriter writer = new StreamWriter(out);
        writer.write(response);
        // flush pushes any bytes the writer still holds into the servlet response before doGet
        // returns.
        writer.flush();
    }
}
