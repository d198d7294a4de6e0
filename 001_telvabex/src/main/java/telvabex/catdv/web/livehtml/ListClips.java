/*
 * Servlet that reads a numeric "catalog" request parameter, queries that catalog's clips through
 * ClipData.performQuery using a ServletRequestContext, and writes an HTML page with a heading, the
 * catalog's comment and info, and one table row per clip. The data context is opened and disposed
 * inside the query step, so rendering works only on the arrays copied out of the result set. Each
 * clip's source media is found by linear search in lookup, and text fields pass through escapeHtml
 * before they are written.
 */
package telvabex.catdv.web.livehtml;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.ServerObject;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;

/**
 * Example of a simple servlet that runs a CatDV query and displays the results
 * as a formatted HTML table.
 */

public class ListClips extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * A missing parameter or a failed query writes a plain message and returns before any HTML
	 * page is started.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		// Basic error handling
		
		response.setContentType("text/html");
		PrintWriter html = response.getWriter();
		int catalogID;
		SClip[] clips=null;
		SCatalog[] catalogs=null;
		SSourceMedia[] sourceMedias=null;
		String title="Query Results";
		ServletRequestContext dataContext=null;
		
		try {
			// Integer.parseInt throws for a null or non-numeric value, so both cases reach the
			// catch; for example "catalog=12" gives 12, while "catalog=abc" prints the
			// missing-parameter message.
			catalogID = Integer.parseInt(request.getParameter("catalog"));
		} catch (Exception e2) {
			html.println("Missing parameter, need to specify catalog");
			return;
		}
		
		
		// Run catalog query

		try {
			// The context is created inside the try so the finally can dispose it whether the
			// query succeeds or throws; if the constructor itself throws, dataContext stays null
			// and the finally skips dispose.
			dataContext = new ServletRequestContext(getServletContext(), request, response);
			QueryDefinition query = new QueryDefinition(catalogID, null, -1);  // Query a single catalog
			SResultSet res = ClipData.performQuery(dataContext, query, false, true, -1);	
			clips = res.clips;
			catalogs = res.catalogs;
			sourceMedias = res.sourceMedias;
			
			// The catalog name is escaped here because the title is later written into both the
			// title and h1 elements without further escaping.
			if (query.isCatalogQuery() && catalogs.length>0) {
				title = "Catalog Details: " + escapeHtml(catalogs[0].name);
			}
			
		} catch (Exception e1) {
			html.println(e1.toString());
			return;
		} finally {
			if (dataContext!=null) {
				dataContext.dispose();
			}
		}


		// Output formatted table
		
		html.println("<html>");
		html.println("<head>");
		html.println("<title>" + title + "</title>");
		html.println("</head>");
		html.println("<body bgcolor=\"white\">");
		html.println("<h1>" + title + "</h1>");

		// Comment and info are printed only when exactly one catalog came back.
		if (catalogs.length==1) {
			if (catalogs[0].comment!=null) {
				html.println("<p>" + escapeHtml(catalogs[0].comment) + "</p>");
			}
			if (catalogs[0].info!=null) {
				html.println("<p>" + escapeHtml(catalogs[0].info) + "</p>");
			}
		}

		html.println("<table border=1 cols=8>");
		html.println("<tr><th>Poster</th><th>Name</th><th>Tape</th><th>In</th><th>Out</th><th>Source Media</th><th>Video</th><th>Date</th></tr>");
		
		for (int i=0; i<clips.length; i++) {
			SClip clip = clips[i];
			// A clip whose sourceMediaID is not among the returned media gets null, and the
			// media==null checks below then turn its file and video into blank cells.
			SSourceMedia media = (SSourceMedia)lookup(sourceMedias, clip.sourceMediaID);
			// An in or out frame of -1 means the point is unset and gives a null Timecode.
			Timecode in = clip.inFrame==-1 ? null : Timecode.newTimecode(clip.inFrame, clip.tcFmt);
			Timecode out = clip.outFrame==-1 ? null :  Timecode.newTimecode(clip.outFrame, clip.tcFmt);
			String name = escapeHtml(clip.name);
			String tape = escapeHtml(clip.tape);
			String mediaFile = media==null ? null : escapeHtml(media.file);
			String mediaVideo = media==null ? null : escapeHtml(media.video);

			// Escaping happens before these substitutions, so the inserted entity is not turned
			// into "&amp;nbsp;". A blank cell is written for any null value.
			if (name==null) name= "&nbsp;"; 
			if (tape==null) tape= "&nbsp;";
			if (mediaFile==null) mediaFile= "&nbsp;";
			if (mediaVideo==null) mediaVideo= "&nbsp;";
			
			int thumbnailID = clip.posterID;
			// Both the poster image and the clip name link to clipDetails with this clip's ID.
			String link = "<a href='" + "clipDetails?id=" + clip.ID + "'>";
			
			html.println("<tr valign=top><td>");
			// The thumbnail is drawn at 64x48 only for a positive posterID; otherwise the Poster
			// cell stays empty.
			if (thumbnailID>0) {
				html.println(link + "<img src='getThumbnail?id=" + thumbnailID + "' width=" + 64 + " height=" + 48 + " border=0></a>");
			}
			html.println("</td><td>");
			html.println(link + name + "</a>");
			html.println("</td><td>");
			html.println(tape);
			html.println("</td><td>");
			html.println(in);
			html.println("</td><td>");
			// The out point is left blank when it is null or equal to the in point.
			if (out!=null && !out.equals(in)) {
				html.println(out);
			}
			html.println("</td><td>");
			html.println(mediaFile);
			html.println("</td><td>");
			html.println(mediaVideo);
			html.println("</td><td nowrap>");
			html.println(new Timestamp(clip.gmtDate).toString());
			html.println("</td></tr>");
		}

		html.println("</table>");
		html.println("<hr>");
		html.println("<a href='/catdv/index.html'>Live HTML Publisher</a>");
		html.println("</body>");
		html.println("</html>");
	    
	}
	
	
	
	/**
	 * Returns null for null input. Escapes the five characters that are special in element text
	 * and in single- or double-quoted attributes, e.g. "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#39;c&#39;".
	 */
	private static String escapeHtml(String s) {
		if (s==null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the first element whose ID equals id, or null when none matches; list must not be
	 * null.
	 */
	public static ServerObject lookup (ServerObject[] list, int id) {
		for (int i=0; i<list.length; i++) {
			if (list[i].ID==id) {
				return list[i];
			}
		}
		return null;
	}

}
