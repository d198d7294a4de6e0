/*
 * Servlet that writes a stored thumbnail's JPEG bytes for the numeric `id` parameter, fetching it
 * through a per-request `ServletRequestContext` that is always disposed afterwards.
 */
package telvabex.catdv.web.livehtml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.shared.SThumbnail;

public class GetThumbnail extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	public void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		int id;
		SThumbnail thumbnail;
		ServletRequestContext context;

		try {
			id = Integer.parseInt(request.getParameter("id"));
			thumbnail = null;
			context = null;
		}
		catch (Exception e) {
            response.setContentType("text/html");
            PrintWriter html = response.getWriter();
			html.println("Missing parameter, need to specify thumbnail");
			return;
		}

		// A lookup failure only prints a stack trace; the response still proceeds with an
		// `image/jpeg` content type.
		try {
			context = new ServletRequestContext(this.getServletContext(), request, response);
			thumbnail = context.getRepository().getThumbnail(id);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (context != null) context.dispose();
		}
		
		response.setContentType("image/jpeg");
		OutputStream out = response.getOutputStream();
		
		// When no thumbnail or JPEG data was found, the body is left empty and the id is logged to
		// standard error.
		if (thumbnail != null && thumbnail.jpegData != null) {
			out.write(thumbnail.jpegData);
		}
		else {
			System.err.println("Failed to getThumbnail id="+ id);
		}
	}
}
