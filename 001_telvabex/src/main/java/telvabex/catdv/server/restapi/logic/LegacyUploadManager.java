/*
 * Handles a legacy multipart/form-data upload by streaming the request body in a single pass.
 * copyUntil finds each boundary delimiter and readLine reads the part headers in between. File
 * parts are written into the upload directory, and the other named parts are collected as
 * metadata. Only after the whole body has been read does each saved file get a sidecar, an audit
 * entry and a notification, and the reply then lists the saved file names.
 */
package telvabex.catdv.server.restapi.logic;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.AuditLog;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.common.rest.Reply;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.StringUtils;

/**
 * The older upload: one multipart/form-data POST to the media endpoint. File parts are saved in
 * the upload directory (web.uploadPath) with a metadata sidecar built from the form's other
 * fields; the reply lists the saved files. Newer clients use the chunked uploads endpoint.
 */
public class LegacyUploadManager
{
	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

	public static void processPost(CatDVRestRequestContext context, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String uploadDirectory = System.getProperty("web.uploadPath");
		if (StringUtils.isNullOrEmpty(uploadDirectory))
			throw new RuntimeException("Web Client Upload Path not set");
		String contentType = request.getContentType();
		int boundaryPos = contentType != null ? contentType.indexOf("boundary=") : -1;
		if (boundaryPos < 0 || !contentType.startsWith("multipart/form-data"))
			throw new IllegalArgumentException("Expected multipart/form-data");
		// For example, "multipart/form-data; boundary=\"abc\"; x=y" yields "abc": the quotes are
		// removed and anything after the next ";" is dropped.
		String boundary = contentType.substring(boundaryPos + 9).replace("\"", "").split(";")[0].trim();
		// Each part ends at CRLF followed by "--" and the boundary. ISO-8859-1 maps each character
		// to one byte, so the delimiter can be matched against raw bytes.
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

		File uploadRoot = new File(uploadDirectory).getCanonicalFile();
		uploadRoot.mkdirs();
		Map<String, Object> metadata = new HashMap<String, Object>();
		List<File> files = new ArrayList<File>();

		InputStream in = new BufferedInputStream(request.getInputStream());
		// The body starts with "--boundary"; copying it to nowhere up to the first delimiter
		// works once a CRLF is put in front.
		copyUntil(new SequenceInputStream(new ByteArrayInputStream(new byte[] { '\r', '\n' }), in), delimiter, new ByteArrayOutputStream());
		// After a delimiter, the rest of its line is empty before another part and starts with
		// "--" after the last one.
		while (!readLine(in).startsWith("--"))	// the rest of the delimiter line; "--" ends the body
		{
			String name = null, filename = null, header;
			// Headers run until the first blank line. Only Content-Disposition is read, for the
			// part's name and filename.
			while ((header = readLine(in)).length() > 0)
			{
				if (header.toLowerCase().startsWith("content-disposition:"))
				{
					Matcher nameMatcher = NAME.matcher(header), filenameMatcher = FILENAME.matcher(header);
					name = nameMatcher.find() ? nameMatcher.group(1) : null;
					filename = filenameMatcher.find() ? filenameMatcher.group(1) : null;
				}
			}
			if (filename != null && filename.length() > 0)
			{
				// Backslashes are turned into slashes so that getName keeps only the last path
				// segment. For example, "C:\\in\\clip.mov" becomes "clip.mov". An existing file of
				// that name is overwritten.
				File file = new File(uploadRoot, new File(filename.replace('\\', '/')).getName());
				try (OutputStream out = new FileOutputStream(file))
				{
					copyUntil(in, delimiter, out);
				}
				files.add(file);
			}
			else
			{
				ByteArrayOutputStream value = new ByteArrayOutputStream();
				copyUntil(in, delimiter, value);
				if (name != null)
					metadata.put(name, value.toString("UTF-8"));
			}
		}

		List<String> uploaded = new ArrayList<String>();
		// Files are processed only after the body has been fully read, so every sidecar and
		// notification gets all form fields, even those sent after the file part.
		for (File file : files)
		{
			UploadManager.createSidecarFile(context, uploadRoot, file, metadata);
			AuditLog.log(context, 14, "File Upload", file.getAbsolutePath());
			JSONObject jsonNotification = new JSONObject();
			jsonNotification.put("type", "web.upload");
			jsonNotification.put("file", file.getPath());
			jsonNotification.put("fileSize", file.length());
			jsonNotification.put("metadata", metadata);
			NotificationService.sendNotification(context, jsonNotification);
			uploaded.add(file.getName());
		}

		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(JSONSerializer.serialise(new Reply(uploaded)));
		// The writer is closed once the single JSON reply has been written.
		response.getWriter().close();
	}

	/**
	 * Copies bytes up to the delimiter and consumes it. As the delimiter starts with CR and has no
	 * other CR, a failed partial match can only restart at a CR.
	 */
	private static void copyUntil(InputStream in, byte[] delimiter, OutputStream out) throws IOException
	{
		int matched = 0, b;
		while ((b = in.read()) != -1)
		{
			// Matched bytes are held back, not written, until either the whole delimiter matches
			// or the partial match fails.
			if (b == delimiter[matched])
			{
				if (++matched == delimiter.length)
					return;
				continue;
			}
			// On a mismatch, the held-back prefix is written out. For example, with the delimiter
			// "\r\n--b" and input "\r\n-x", "\r\n-" is written and then "x".
			out.write(delimiter, 0, matched);
			// A CR that breaks a match can start a new one, as in "\r\r\n--b", where the first CR
			// is written and matching restarts at the second.
			matched = b == delimiter[0] ? 1 : 0;
			if (matched == 0)
				out.write(b);
		}
		// Reaching end of stream before the delimiter always throws, so a truncated body never
		// ends a part quietly.
		throw new IOException("Unexpected end of multipart data");
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
		{
			// CR bytes are dropped, so lines ending in either CRLF or LF read the same, and an
			// empty header line signals the end of a part's headers.
			if (b != '\r')
				line.write(b);
		}
		return line.toString("UTF-8");
	}
}
