/*
 * Servlet that streams a file from the server's preview or media directory, chosen by servlet
 * path, with the request path info appended. It sets a content type from the file extension, or
 * forces a download, and copies the bytes in 64 KiB chunks. It reports 404 when the path contains
 * a `..` segment or the file does not exist. `getLastModified` uses the same path resolution, so
 * the servlet container can answer conditional requests.
 */
package telvabex.catdv.web.livehtml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.logic.ServerSettings;
import telvabex.util.Util;

public class GetMedia extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	public void doGet (HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		
		// Settings are reloaded on each request before `getFile`, which reads the directory
		// settings.
		ServerSettings.load(this.getServletContext());

		File file = getFile(req);
		System.out.println("getMedia "+ req.getPathInfo() +" -> "+ file);
		
		if (file != null && file.exists()) {
			String ext = file.getName();
			int dotIndex = ext.lastIndexOf('.');
			// Only the text after the last dot counts, lowercased: "Clip.MOV" gives "mov". A name
			// whose only dot is its first character, such as ".mov", gets no extension and so
			// falls through to `application/octet-stream`.
			ext = (dotIndex > 0) ? ext.substring(dotIndex+1).toLowerCase() : "";
			
			// A download is forced either by `download=true` or by the `/download` servlet path;
			// it uses a generic binary type and an attachment header carrying the file's own name.
			boolean download = Util.equals(req.getParameter("download"), "true") || req.getServletPath().equals("/download");
			
			if (download) {
				res.setContentType("application/octet-stream");
				res.setHeader("Content-Disposition","attachment; filename=\""+ file.getName() +"\"");
			}
			else {
			
				if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe")) {
					res.setContentType("image/jpeg");
				}
				else if (ext.equals("tiff") || ext.equals("tif")) {
					res.setContentType("image/tiff");
				}
				else if (ext.equals("gif")) {
					res.setContentType("image/gif");
				}
				else if (ext.equals("png")) {
					res.setContentType("image/png");
				}
				else if (ext.equals("mov")) {
					res.setContentType("video/quicktime");
				}
				else if (ext.equals("mp4") || ext.equals("m4v")) {
					res.setContentType("video/mp4");
				}
				else if (ext.equals("mpg") || ext.equals("mpeg") || ext.equals("m2v")) {
					res.setContentType("video/mpeg");
				}
				else if (ext.equals("wmv")) {
					res.setContentType("video/x-ms-wmv");
				}
				else if (ext.equals("dv")) {
					res.setContentType("video/x-dv");
				}
				else if (ext.equals("3gp")) {
					res.setContentType("video/3gpp");
				}
				else if (ext.equals("avi")) {
					res.setContentType("video/x-msvideo");
				}
				else if (ext.equals("mxf")) {
					res.setContentType("application/mxf");
				}
				else if (ext.equals("pdf")) {
					res.setContentType("application/pdf");
				}
				else if (ext.equals("psd")) {
					res.setContentType("image/x-photoshop");
				}
				else if (ext.equals("bmp")) {
					res.setContentType("image/x-bmp");
				}
				else if (ext.equals("aif") || ext.equals("aiff") || ext.equals("aifc")) {
					res.setContentType("audio/x-aiff");
				}
				else if (ext.equals("wav")) {
					res.setContentType("audio/x-wav");
				}
				else if (ext.equals("au") || ext.equals("snd")) {
					res.setContentType("audio/basic");
				}
				else if (ext.equals("mid") || ext.equals("midi")) {
					res.setContentType("audio/midi");
				}
				else if (ext.equals("mp3")) {
					res.setContentType("audio/mpeg");
				}
				else if (ext.equals("m4a") || ext.equals("m4p")) {
					res.setContentType("audio/mp4");
				}
				else {
					res.setContentType("application/octet-stream");
				}
			}
				
			// Length and modification time come from the file itself, so they match the bytes
			// copied below.
			res.setHeader("Content-Length", String.valueOf(file.length()));
			res.addDateHeader("Last-Modified", file.lastModified());
			res.addHeader("X-Generated-By", "CatDV Live HTML Publisher "+ ServletUtils.getVersion());

			FileInputStream input = new FileInputStream(file);
			OutputStream output = res.getOutputStream();
			
			byte[] buf = new byte[64*1024];
			
			while (true) {
				int len = input.read(buf);
				// `read` returns -1 at end of file, which ends the loop.
				if (len <= 0) break;
				output.write(buf, 0, len);
			}
			
			output.flush();
			input.close();
		}
		else {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
		}
	}
	
	
	private File getFile (HttpServletRequest req) {
		String servlet = req.getServletPath();
		// `/preview` reads from the preview directory; every other path uses the media equivalent
		// directory when one is set, or else the media directory.
		String prefix = servlet.equals("/preview") ? ServerSettings.getPreviewDir() : (ServerSettings.getMediaEquiv() != null) ? ServerSettings.getMediaEquiv() : ServerSettings.getMediaDir(); 
		if (prefix == null) prefix = "";
		String path = req.getPathInfo();
		if (path != null && hasParentSegment(path)) return null;
		// The prefix and path info are joined as plain strings, so a prefix "/media" with path
		// "/a/b.mov" gives "/media/a/b.mov".
		return new File(prefix + path);
	}
	
	/**
	 * Splits on both forward and back slashes; for example, "/x/../y" yields "", "x", "..", "y"
	 * and returns true.
	 */
	private static boolean hasParentSegment (String path) {
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) return true;
		}
		return false;
	}
	
	@Override
	public long getLastModified (HttpServletRequest req) {
		File f = getFile(req);
		// -1 tells `HttpServlet` the time is unknown, which is used for paths rejected by
		// `getFile`.
		return (f == null) ? -1 : f.lastModified();
	}
}
