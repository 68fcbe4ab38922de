/*
 * Servlet that answers a GET only after sleeping for the number of minutes given in the delay
 * parameter, then writes the bytes "done", with headers asking clients not to cache the reply.
 */
package com.milavel.aqueduct.testhelper;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DelayedResponse extends HttpServlet {
  protected void doGet(HttpServletRequest request,
                       HttpServletResponse response) throws
                         ServletException, IOException {
    try {
      String delay = request.getParameter("delay");

      response.setHeader("Cache-Control", "no-cache");
      response.setHeader("Pragma", "no-cache");
      response.setDateHeader("Expires", 0);

      // Fractions work: delay=0.5 sleeps 0.5*60*1000 = 30000 ms. A missing or non-numeric value
      // makes parseDouble throw, and the catch rethrows it as ServletException.
      double delayInMinutes = Double.parseDouble(delay);
      Thread.sleep((long)(delayInMinutes * 60 * 1000));

      OutputStream out = response.getOutputStream();
      out.write("done".getBytes());
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }
}
