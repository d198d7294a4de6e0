/*
 * Serves web themes: JSON create, read, update and delete of saved theme settings through
 * WebWorkspaceData, plus theme files such as CSS, images and fonts for four-element paths.
 * processRequest sends four-element requests with method code 1 to the file path before the
 * generic serializer runs, and requiresIdentity lets exactly those requests through without an
 * identity. CSS for a custom theme is generated from a shared template and the theme's settings
 * and cached per theme name in a static map shared by all requests. Whatever a custom theme does
 * not supply itself is served from the default theme's folder.
 */
package telvabex.catdv.server.restapi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.WebWorkspaceData;
import telvabex.catdv.server.restapi.dto.settings.WebTheme;
import telvabex.catdv.server.restapi.dto.settings.WebWorkspaceSchemaItem;
import telvabex.catdv.server.restapi.logic.ThemeTemplateProcessor;
import telvabex.catdv.shared.SWebTheme;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.caching.CachedMap;

public class ThemeHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

	/**
	 * Static, so generated CSS outlives a single request; keyed by theme name and holding
	 * processed CSS only, never raw templates.
	 */
	private static CachedMap<String,String> webThemeCssCache = new CachedMap<String, String>(8);

	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context) {

		// The test matches the routing condition in processRequest, so only the requests served as
		// theme files skip the identity requirement.
		if(context.getRequestMethod() == 1) {

			String[] pathElements = context.getPathElements();

			if( pathElements.length == 4 )
				return false;
		}

		return true;
	}

	@Override
	public boolean nonCachable() {
		// Returning false marks this handler's responses as cachable.
		return false;
	}

	@Override
	public void processRequest(CatDVRestRequestContext context) throws Exception {
		int requestMethod = context.getRequestMethod();
		String[] pathElements = context.getPathElements();

		// Theme-file requests skip super.processRequest and write bytes straight to the response
		// instead of a serialized object.
		if(requestMethod == 1 && pathElements.length == 4)
			processThemeFileRequest(context);
		else
			super.processRequest(context);
	}

	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {

		String selector = context.getFirstSelector();

		// With no selector all themes are listed; "schema" is taken as a keyword before any theme
		// lookup, so GET never treats it as a theme name.
		if(selector == null) {

			List<SWebTheme> sThemeSettingsList = WebWorkspaceData.getWebThemes(context);

			List<WebTheme> themeSettingsList = new ArrayList<WebTheme>();
			for(SWebTheme sThemeSettings : sThemeSettingsList)
				themeSettingsList.add(new WebTheme(sThemeSettings));

			return themeSettingsList;

		} else if( selector.equals("schema") ) {

			WebWorkspaceData.SWebWorkspaceSchemaItem[] sSchemaItems = WebWorkspaceData.getWebThemeSchema();

			WebWorkspaceSchemaItem[] schemaItems = new WebWorkspaceSchemaItem[sSchemaItems.length];

			for(int i = 0; i < sSchemaItems.length; i++ )
				schemaItems[i] = new WebWorkspaceSchemaItem(sSchemaItems[i]);

			return schemaItems;
		}

		String themeName = selector;

		SWebTheme sThemeSettings = WebWorkspaceData.getWebTheme(context, themeName);

		if(sThemeSettings == null)
			throw new NotFoundException(context);

		return new WebTheme(sThemeSettings);
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context,PostData postData) throws Exception {

		String themeName = context.getFirstSelector();

		if(themeName == null)
			throw new IllegalArgumentException("Missing 'themeName' selector");

		SWebTheme sThemeSettings = WebWorkspaceData.getWebTheme(context, themeName);

		if(sThemeSettings == null)
			throw new NotFoundException(context);

		JSONObject jThemeSettings = postData.getJSONObject();
		// A missing "name" keeps the current name, and "settings", when present, replaces the
		// stored settings whole rather than merging.
		sThemeSettings.name = jThemeSettings.getString("name", sThemeSettings.name);
		sThemeSettings.settings = jThemeSettings.containsKey("settings") ? jThemeSettings.getJSONObject("settings") : sThemeSettings.settings;

		return WebWorkspaceData.saveWebTheme(context, sThemeSettings);
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {

		JSONObject jThemeSettings = postData.getJSONObject();
		// A body without "name" creates a theme called "untitled"; an existing theme of the same
		// name ends the request with a MODIFIED error.
		String themeName = jThemeSettings.getString("name", "untitled");

		SWebTheme sThemeSettings = WebWorkspaceData.getWebTheme(context, themeName);

		if(sThemeSettings != null)
			throw new ServiceException("MODIFIED", "A theme named '"+themeName+"' already exists");

		sThemeSettings = new SWebTheme();
		// Every character other than letters, digits, space, hyphen and underscore becomes a
		// space, e.g. "blue.dark!" is stored as "blue dark ".
		sThemeSettings.name = themeName.replaceAll("[^A-Za-z0-9 \\-_]", " ");
		sThemeSettings.settings = jThemeSettings.getJSONObject("settings");

		return WebWorkspaceData.saveWebTheme(context, sThemeSettings);
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {

		String themeName = context.getFirstSelector();

		if(themeName == null)
			throw new IllegalArgumentException("Missing 'themeName' selector");

		SWebTheme sThemeSettings = WebWorkspaceData.getWebTheme(context, themeName);

		if(sThemeSettings == null)
			throw new NotFoundException(context);

		WebWorkspaceData.deleteWebTheme(context, sThemeSettings.ID);

		// Success is reported as the number 1.
		return 1;
	}

	/**
	 * Serves a theme file addressed as {themeName}/{type}/{file}.
	 **/
	private void processThemeFileRequest(CatDVRestRequestContext context) throws Exception {

		String[] pathElements = context.getPathElements();

		try {

			// Elements 1 to 3 are theme, file type and file name, so with no init parameter a
			// request for mytheme/css/theme.css resolves to "/themes/mytheme/css/theme.css".
			String themeName = pathElements[1];
			String type = pathElements[2];
			String file = pathElements[3];

			String themesResources = context.getServletContext().getInitParameter("theme.resources");
			String themesRoot = themesResources != null ? themesResources : "/themes";

			String resourcePath = themesRoot+"/"+themeName+"/"+type+"/"+file;

			boolean isBuiltInTheme = false;

			// A built-in theme is served straight from its own folder with no settings lookup.
			for (String builtInTheme : SWebTheme.BUILTIN_THEMES) {
				if(themeName.equals(builtInTheme)) {
					isBuiltInTheme = true;
					break;
				}
			}

			if(!isBuiltInTheme) {

				SWebTheme webTheme = WebWorkspaceData.getWebTheme(context, themeName);

				if(webTheme != null) {

					if(type.equals("css")) {

						boolean raw = context.getBooleanParameter( "raw", false );

						String css = null;

						// force regeneration of theme CCS

						if(!raw && !Boolean.getBoolean("catdv.disable.theme.cache"))
							css = webThemeCssCache.get(themeName);

						// css is still null when "raw" is set or the disable-theme-cache system
						// property is true, which forces regeneration; freshly processed CSS is
						// stored in the cache even when cache reads are disabled.
						if(css == null) {

							// Every custom theme uses the same template under custom/css, filled
							// in from that theme's settings; a raw request returns the template
							// unprocessed and bypasses the cache entirely.
							String template = new String(readResource(context, themesRoot+"/custom/css/theme.css"), "UTF8");

							if( !raw ){

								ThemeTemplateProcessor themeTemplateProcessor = new ThemeTemplateProcessor(template, webTheme.settings);

								css = themeTemplateProcessor.process();

								webThemeCssCache.put(themeName, css);

							} else {
								css = template;
							}
						}

						serveData(context, "text/css; charset=utf-8", css.getBytes("UTF8") );
						return; // return ok;

					} else if(type.equals("img")) {

						// Images come from the directory named in the theme's "image-dir" setting;
						// without it the default theme's image is served.
						String imageDir = (String)webTheme.settings.get("image-dir");

						if(imageDir != null) {

							File imageBase = new File(imageDir);
							File imageFile = new File(imageBase, file);

							// A missing file is retried with ".png" changed to ".jpg", e.g.
							// logo.png falls back to logo.jpg in the same directory.
							if(!imageFile.exists())
								imageFile = new File(imageBase, file.replace(".png", ".jpg"));

							// The canonical-path check limits served images to the image
							// directory, and an unreadable file falls through to the default
							// theme.
							if(isWithinDirectory(imageBase, imageFile) && imageFile.canRead()) {

								serveFile(context, imageFile);
								return; // ok
							}
						}
					}
				}

				// Any file a custom or unknown theme does not provide is served from the default
				// theme's folder of the same type.
				resourcePath = themesRoot+"/default/"+type+"/"+file;
			}

			serveResource(context, resourcePath);
			return; // ok

		} catch(Exception ex) {
			// The exception is printed and then rethrown so the caller still sees the failure.
			ex.printStackTrace();
			throw ex;
		}
	}

	private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended so a sibling sharing the prefix does not pass, e.g. base
		// "/img" rejects "/img2/a.png" but accepts "/img/a.png".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	private void serveFile(CatDVRestRequestContext context, File file) throws Exception {

		InputStream inputStream = new FileInputStream(file);

		// readCompleteStream closes the stream once it reaches the end.
		serveData(context, getMimeType(file.getName()), readCompleteStream(inputStream));
	}

	private byte[] readResource(CatDVRestRequestContext context, String resourcePath) throws Exception {

		ServletContext servletContext = context.getServletContext();

		InputStream inputStream = servletContext.getResourceAsStream(resourcePath);

		// A missing resource yields null, which serveResource turns into a 404 status with an
		// empty body.
		return inputStream != null ? readCompleteStream(inputStream) : null;
	}

	private void serveResource(CatDVRestRequestContext context, String resourcePath) throws Exception {

		HttpServletResponse response = context.getResponse();

		byte[] resourceDate = readResource(context, resourcePath);

		if(resourceDate == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		serveData(context, getMimeType(resourcePath), resourceDate);
	}

	private byte[] readCompleteStream(InputStream inputStream) {

		try {
			// The file is read in chunks of up to 1 MiB until read returns -1, and the whole
			// content is returned as one array.
			ByteArrayOutputStream bufferByteStream = new ByteArrayOutputStream( 1024 * 1024 );

			byte[] cbuf = new byte[1024 * 1024];
			int nr;
			while ((nr = inputStream.read(cbuf)) != -1) {
				bufferByteStream.write(cbuf, 0, nr);
			}

			inputStream.close();
			bufferByteStream.close();

			return bufferByteStream.toByteArray();

		} catch (IOException ex) {
			ex.printStackTrace();
		}

		// Reached only after an IOException, which is printed; callers receive null.
		return null;
	}

	private void serveData(CatDVRestRequestContext context, String mimeType, byte[] data) throws Exception {

		HttpServletResponse response = context.getResponse();

		response.setContentType(mimeType);
		// Content-Length is the exact byte count, since the whole body is already in memory.
		response.setHeader("Content-Length", Long.toString(data.length));

		response.setStatus(HttpServletResponse.SC_OK);

		OutputStream os = response.getOutputStream();

		os.write(data);

		os.close();
	}

	private String getMimeType(String fileName) {
		String ext = fileName;
		int dot = ext.lastIndexOf('.');
		// Only text after the last dot counts and a leading dot is ignored, e.g. "Logo.PNG" maps
		// to image/png while ".png" or a name with no dot falls through to
		// application/octet-stream.
		ext = dot > 0 ? ext.substring(dot + 1).toLowerCase() : "";
		if(ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe")) return "image/jpeg";
		if(ext.equals("tiff") || ext.equals("tif")) return "image/tiff";
		if(ext.equals("gif")) return "image/gif";
		if(ext.equals("png")) return "image/png";
		if(ext.equals("css")) return "text/css";
		if(ext.equals("woff")) return "application/font-woff";
		if(ext.equals("ttf")) return "application/font-ttf";
		if(ext.equals("eot")) return "application/vnd.ms-fontobject";
		if(ext.equals("otf")) return "application/font-otf";
		if(ext.equals("svg")) return "image/svg+xml";
		return "application/octet-stream";
	}
}
