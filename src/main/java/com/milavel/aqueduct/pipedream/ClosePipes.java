/*
 * Servlet whose GET calls PipeViewer.closeAll and prints any exception rather than passing it on.
 * It then answers with an empty HTML page that immediately refreshes to the ViewPipes servlet.
 */
package com.milavel.aqueduct.pipedream;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClosePipes extends HttpServlet {

	protected void doGet(
		HttpServletRequest request,
		HttpServletResponse response)
		throws ServletException, IOException {
		
		try {
			PipeViewer.closeAll();
		} catch(Exception ignore) {
			ignore.printStackTrace();
		}

		OutputStream out = response.getOutputStream();
		out.write(
			"<html><head><META HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; URL=../servlet/com.milavel.aqueduct.pipedream.ViewPipes\"></head><body></body></html>"
				.getBytes());
	}
}
