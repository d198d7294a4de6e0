/*
 * Servlet that renders one clip's details as a plain HTML page, given the clip id in the `id`
 * parameter. It loads the clip, and its source media when linked, through a per-request
 * `ServletRequestContext`, then writes labelled fields. It embeds a preview when `ServletUtils`
 * yields a preview URL and otherwise falls back to a poster thumbnail served by `getThumbnail`.
 */
package telvabex.catdv.web.livehtml;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.util.HtmlUtils;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;

public class ClipDetails extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	public void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		response.setContentType("text/html");
		PrintWriter html = response.getWriter();
		
		int clipID;
		ServletRequestContext context;
		SClip clip;
		String title;
		SSourceMedia sourceMedia;

		// The locals are assigned inside this `try` so they are definitely assigned after it,
		// since the `catch` always returns. A missing or non-numeric `id` reaches the `catch` and
		// gets a plain message.
		try {
			clipID = Integer.parseInt(request.getParameter("id"));
			context = null;
			clip = null;
			title = null;
			sourceMedia = null;
		}
		catch (Exception e) {
			html.println("Missing parameter, need to specify clip id");
			return;
		}

		// Any failure here is reported by printing the exception text as the page. The `finally`
		// disposes the context on every path, which is why the HTML below uses only data already
		// fetched.
		try {
			context = new ServletRequestContext(this.getServletContext(), request, response);
			clip = ClipData.getClip(context, clipID, true);
			title = "Clip Details: "+ HtmlUtils.escapeHtml(clip.name);
			// A `sourceMediaID` of zero or less means no linked media, so `sourceMedia` stays null
			// and its block below is skipped.
			if (clip.sourceMediaID > 0) {
				sourceMedia = context.getRepository().getSourceMedia(clip.sourceMediaID, false);
			}
		}
		catch (Exception e) {
			html.println(e.toString());
			return;
		}
		finally {
			if (context != null) context.dispose();
		}
		
		html.println("<html>");
		html.println("<head>");
		html.println("<title>"+ title +"</title>");
		html.println("</head>");
		html.println("<body bgcolor=\"white\">");

		html.println("<h1>"+ title +"</h1>");

		output(html, "Name", clip.name);
		output(html, "Tape", clip.tape);
		// A frame value of -1 marks an unset in or out point; passing null makes `output` omit the
		// line.
		output(html, "In", (clip.inFrame==-1) ? null:Timecode.newTimecode(clip.inFrame, clip.tcFmt));
		output(html, "Out", (clip.outFrame==-1) ? null:Timecode.newTimecode(clip.outFrame, clip.tcFmt));
		// Duration is out minus in, formatted with the clip's timecode format; for example, in 100
		// and out 250 gives 150 frames.
		output(html, "Duration", (clip.inFrame==-1) ? null:Timecode.newTimecode(clip.outFrame-clip.inFrame, clip.tcFmt));
		output(html, "Bin", clip.bin);
		output(html, "Notes", clip.notes);

		if (sourceMedia != null) {
			output(html, "Source Media", sourceMedia.file);
			output(html, "Audio", sourceMedia.audio);
			output(html, "Video", sourceMedia.video);
			output(html, "Importer", sourceMedia.importer);
			output(html, "QT Tracks", sourceMedia.tracks);
		}
		
		output(html, "Format", clip.format);
		if (clip.dvRecdate > 0L ) {
			output(html, "Rec Date", new Timestamp(clip.dvRecdate));
		}
		// GMT date is shown only when positive and different from the recording date, so an
		// identical value is not printed twice.
		if (clip.gmtDate != clip.dvRecdate && clip.gmtDate > 0L) {
			output(html, "GMT Date", new Timestamp(clip.gmtDate));
		}
		output(html, "Clock Adjust", clip.clockAdjust);
		output(html, "Import Notes", clip.error);
		output(html, "DV Info", clip.dvInfo);
		

		if (clip.userFields != null) {
			// User fields are labelled from 1, so index 0 prints as "User 1".
			for (int i = 0; i < clip.userFields.length; i++)
				output(html, "User "+ (i+1), clip.userFields[i]);
		}


		String tapeOrMedia = ServletUtils.getTapeOrMedia(clip.tape, sourceMedia);
		String previewUrl = ServletUtils.getPreviewURL(getServletContext(), tapeOrMedia, clip.inFrame, clip.outFrame, clip.tcFmt);
		
		if (previewUrl != null) {
			html.println("<embed src='"+ HtmlUtils.escapeHtml(previewUrl) +"' width=320 height=256 controller=true autoplay=false>");
		}
		else if (clip.posterID > 0) {
			html.println("<IMG SRC='getThumbnail?id="+ clip.posterID +"'>");
		}
		else {
			html.println("No preview or thumbnail available.");
		}
		

		html.println("<p><a href='listClips?catalog="+ clip.catalogID +"'>Return to catalog</a><p>");
		html.println("<hr>");
		html.println("<a href='/catdv/index.html'>Live HTML Publisher</a>");
		html.println("</body>");
		html.println("</html>");
	}

	/**
	 * Writes "label: value" with the value's text HTML-escaped; null values produce no line at
	 * all.
	 */
	private static void output(PrintWriter html, String label, Object value) {
		if (value != null) {
			html.println(label+": "+ HtmlUtils.escapeHtml(value.toString()) +"<BR>");
		}
	}
}
