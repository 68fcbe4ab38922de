/*
 * Servlet that returns, as text/plain, the contents of a file named by the file parameter and
 * resolved against the web application's real path. The file is streamed through a StreamWriter
 * wrapped around a NoCloseOutputStream, and any IOException, including the rejection of a file
 * outside the folder, is rethrown as HotPotato.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.NoCloseOutputStream;
import com.milavel.aqueduct.StreamWriter;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.Tail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetFile extends HttpServlet {
  protected void doGet(HttpServletRequest request,
                       HttpServletResponse response) throws
                         ServletException, IOException {
    try {
      response.setContentType("text/plain");
      OutputStream out = response.getOutputStream();
      StreamWriter writer = new StreamWriter(new NoCloseOutputStream(out));
      // the file is named relative to the web app's folder and must lie inside it
      File folder = new File(getServletContext().getRealPath(""));
      File file = new File(folder, request.getParameter("file"));
      // A file failing Tail.isWithin is reported as FileNotFoundException with the requested name,
      // just as a missing file would be.
      if (!Tail.isWithin(folder, file)) {
        throw new FileNotFoundException(request.getParameter("file"));
      }
      writer.write(new FileInputStream(file));
      writer.close();
    } catch (IOException e) {
      throw new HotPotato(e);
    }
  }
}
