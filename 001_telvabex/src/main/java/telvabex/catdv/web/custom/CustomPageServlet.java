/*
 * Serves custom pages stored as settings. A GET for "script/<name>" or "css/<name>" returns a
 * stored resource with the matching content type. Any other first path element is loaded as a page
 * definition. For pages, validateRequest first settles the caller's identity: it either redirects
 * to the login page, logs in as the anonymous user, or records the current user, and it leaves the
 * session ID and user on request attributes. renderPage reads those attributes back and writes an
 * HTML shell of stylesheets, script includes and an inline script that builds the page object once
 * the document is ready. doGet maps exceptions to HTTP statuses and always disposes the request
 * context.
 */
package telvabex.catdv.web.custom;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.data.WebWorkspaceData;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.SWebTheme;
import telvabex.common.data.PermissionException;
import telvabex.common.rest.LinkExpiredException;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.HtmlUtils;
import telvabex.util.Timestamp;

/**
 * Holds only static constants, so per-request data travels through request attributes rather than
 * servlet fields.
 */
public class CustomPageServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Relative to the custom page URL; used both for server-side redirects and inside the
	 * generated client login handler, always with cause and fwd query parameters.
	 */
	private static final String LOGIN_PAGE = "../login.jsp";

	/**
	 * Prefixed with the class name so they do not collide with other request attributes;
	 * validateRequest writes them and renderPage reads them.
	 */
	private static final String SESSION_ID_ATTRIBUTE = CustomPageServlet.class.getName()+".sessionID";
	private static final String LOGGED_IN_USER_ATTRIBUTE = CustomPageServlet.class.getName()+".loggedInUser";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CatDVRestRequestContext context=null;
		try {
			ServletContext servletContext = getServletContext();
			// "WEB.CUST" is the same client name that renderPage emits as catdv.client.
			context = new CatDVRestRequestContext(servletContext, 1, request, response, "WEB.CUST", false);
			CacheManager.checkCaches(context);
			
			String[] pathElements = context.getPathElements();
			// A request with no path elements reaches the IllegalArgumentException handler below
			// and gets a 400.
			if (pathElements.length<1) throw new IllegalArgumentException("Missing page name");
			String pageName = pathElements[0];
			// A second element is required, so a bare "/script" or "/css" falls through and is
			// loaded as a page of that name. Resource requests skip validateRequest, so they never
			// trigger a login redirect.
			if (pageName.equals("script") && pathElements.length>1) {
				String scriptName = pathElements[1];
				servePageResource(context, response, (short) 13, scriptName);
			}
			else if (pageName.equals("css") && pathElements.length>1) {
				String stylesheetName = pathElements[1];
				servePageResource(context, response, (short) 14, stylesheetName);
			}
			else {
				// A false result means a redirect has already been sent, so nothing more may be
				// written.
				if (!validateRequest(context, request, response)) return;
				PageDefinition page = PageDefinition.load(context, pageName);
				renderPage(context, page, response);
			}
		}
		catch (PermissionException e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}
		catch (LinkExpiredException ex) {
			ex.printStackTrace();
			response.sendError(HttpServletResponse.SC_GONE, ex.getMessage());
		}
		catch (NotFoundException e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
		catch (UnsupportedOperationException e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
			// Only the generic handler checks isCommitted, because renderPage may already have
			// flushed part of the page when it fails.
			if (!response.isCommitted()) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		finally {
			// Runs on success, on every error and on the early return after validateRequest.
			if (context!=null) context.dispose();
		}
	}

	/**
	 * settingsType picks both the stored entry and the content type: 14 is sent as text/css and
	 * any other type as application/javascript. A missing entry becomes a 404.
	 */
	private void servePageResource(CatDVRestRequestContext context, HttpServletResponse response, short settingsType, String name) throws Exception {
		String fileData = SettingsData.getSettingsByTypeAndName(context, settingsType, name);
		if (fileData!=null) {
			response.setContentType((settingsType==14 ? "text/css" : "application/javascript")+";charset=utf-8");
			PrintWriter out = response.getWriter();
			out.write(fileData);
			out.close();
		}
		else {
			throw new NotFoundException("Custom page resource '"+name+"'");
		}
	}

	private boolean validateRequest(CatDVRestRequestContext context, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Object sessionID = context.getSessionState().getSessionID();
		request.setAttribute(SESSION_ID_ATTRIBUTE, sessionID);
		// Clears any earlier user so that renderPage sees one only when it is set in the logged-in
		// branch below.
		request.removeAttribute(LOGGED_IN_USER_ATTRIBUTE);
		if (ServerSettings.isSessionDebugging()) System.out.println("JSP Request: "+request.getRequestURL()+" {requested:"+request.getRequestedSessionId()+",fromCookie:"+request.isRequestedSessionIdFromCookie()+",fromUrl:"+request.isRequestedSessionIdFromURL()+",valid:"+request.isRequestedSessionIdValid()+"}");

		String servletPath = request.getServletPath();
		System.out.println("servletPath: "+servletPath);

		// Three outcomes. Without an identity, if anonymous access is refused or the session has
		// expired, the caller is redirected with cause=AUTH. If anonymous access is allowed, the
		// caller is connected as the anonymous user. With a valid identity, the current user is
		// recorded.
		if (!context.hasValidIdentity()) {
			// Not logged in yet
			if (!context.isAnonymousAllowed(context) || context.hasSessionExpired()) {
				// Anonymous user not allowed
				response.sendRedirect(LOGIN_PAGE+"?cause=AUTH&fwd="+URLEncoder.encode(getRawRequestURL(request), "UTF-8"));
				return false;
			}
			else {
				// Log in as anonymous user
				try {
					LoginUser anonymousLoginUser = PermissionsData.getAnonymousLoginUser(context);
					String client = context.getRequest().getHeader("CatDV-Client");
					String clientKey = context.getRequest().getHeader("CatDV-Client-Key");
					SessionManager.connectWithCredentials(context, anonymousLoginUser, client, clientKey);
					// The attribute stays unset after an anonymous login, so renderPage writes no
					// logged-in user globals.
					request.removeAttribute(LOGGED_IN_USER_ATTRIBUTE);
				}
				catch (PermissionException ex) {
					// A permission failure while fetching or connecting the anonymous user sets
					// SUser.SYSTEM_USER as the current user, and the page still renders.
					context.getRepository().setCurrentUser(SUser.SYSTEM_USER, false);
				}
				catch (ServiceException ex) {
					// Only the BUSY status redirects; any other ServiceException status falls
					// through and the method returns true.
					if (ex.getStatus().equals("BUSY")) {
						response.sendRedirect(LOGIN_PAGE+"?cause=BUSY&fwd="+URLEncoder.encode(getRawRequestURL(request), "UTF-8"));
						return false;
					}
				}
			}
		}
		else {
			LoginUser loggedInUser = context.getCurrentUser();
			request.setAttribute(LOGGED_IN_USER_ATTRIBUTE, loggedInUser);
			// When a valid session ID arrived in the URL, it is copied into the session cookie,
			// along with the authentication cookie (the user name, or null for the anonymous
			// user).
			if (request.isRequestedSessionIdFromURL() && request.isRequestedSessionIdValid()) {
				// Migrate session ID from URL to cookie
				context.setJSessionIDCookie(request.getRequestedSessionId());
				context.setAutheticationCookie(!loggedInUser.isAnonymousUser() ? loggedInUser.getName() : null);
			}
		}
		return true;
	}

	/**
	 * Reads the attributes that validateRequest sets, so it must run after validateRequest in the
	 * same request.
	 */
	private void renderPage(CatDVRestRequestContext context, PageDefinition page, HttpServletResponse response) throws Exception {

		response.setContentType("text/html");
		// Both values are set before getWriter, since the servlet writer takes its encoding from
		// the response at that point.
		response.setCharacterEncoding("utf8");
		PrintWriter out = response.getWriter();
		
		// Deny all iframe embedding, including our own
		response.addHeader("X-Frame-Options", "DENY");
		// Enables IE's cross-site scripting filter
		response.addHeader("X-XSS-Protection", "1");
		// Renders the highest IE Version possible
		response.addHeader("X-UA-Compatible", "IE=edge");
		// prevents IE from downloading HTML in a way that ignores the original Content-Type.
		response.addHeader("X-Content-Type-Options", "nosniff");
		
		Object sessionID = context.getRequest().getAttribute(SESSION_ID_ATTRIBUTE);
		LoginUser loggedInUser = (LoginUser) context.getRequest().getAttribute(LOGGED_IN_USER_ATTRIBUTE);
		// These settings drive the theme choice and are later merged into catdv.settings.
		Map<String, Object> webSettings = WebWorkspaceData.getWebSettingsForSession(context);
		String theme = "default";
		boolean isBuiltInTheme=true;
		boolean fullPage = page.isFullPageLayout();
		// The theme is "default" unless UI customisation is allowed. In that case it comes from
		// uiTheme, with a blank value giving "default". It is then matched case-insensitively
		// against the built-in list and rewritten to the listed spelling; for example, if the list
		// held "dark", a setting of "DARK" would become "dark".
		if (ServerSettings.allowUICustomisation()) {
			theme = (String) webSettings.get("uiTheme");
			if (theme==null || theme.trim().length()==0) theme = "default";
			isBuiltInTheme=false;
			for (String builtInTheme : SWebTheme.BUILTIN_THEMES) {
				if (theme.equalsIgnoreCase(builtInTheme)) {
					isBuiltInTheme=true;
					theme = builtInTheme;
					break;
				}
			}
		}
		
		out.write("<!DOCTYPE html>\n");
		out.write("<html"+(fullPage ? " class=\"fullPage\"" : "")+" lang=\"en\">\n");
		out.write("<head>\n");
		out.write("<meta charset=\"utf-8\">\n");
		// A page title is HTML-escaped; a null title falls back to a fixed one.
		out.write("<title>"+(page.getTitle()!=null ? HtmlUtils.escapeHtml(page.getTitle()) : "CatDV: Server")+"</title>\n");
		
		out.write("<!-- Theme Stylesheets -->\n");
		// Built-in themes load from the static themes folder; any other theme name loads through
		// the REST API path.
		if (isBuiltInTheme) {
			out.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"../themes/"+theme+"/css/theme.css\" />\n");
		}
		else {
			out.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"../api/7/themes/"+theme+"/css/theme.css\" />\n");
		}
		
		List<PageDefinition.Stylesheet> stylesheets = page.getStylesheets();
		for (PageDefinition.Stylesheet stylesheet : stylesheets) {
			// The relative css/<name> URL resolves back to this servlet's css branch.
			out.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/"+stylesheet.name+"\" />\n");
		}

		out.write("<link rel=\"icon\" type=\"image/png\" href=\"../img/logo-150x150.png\" sizes=\"32x32\" />\n");
		out.write("<link rel=\"icon\" type=\"image/png\" href=\"../img/logo-298x300.png\" sizes=\"192x192\" />\n");
		
		// Appended as ?v= to script URLs so that browsers fetch fresh copies when the build
		// version changes. A hashCode of Integer.MIN_VALUE stays negative after Math.abs.
		int versionHash = Math.abs(BuildVersion.getVersion().hashCode());
		
		// Written before the page's own imports so that those scripts can rely on the shared
		// libraries.
		emitFixedDependencies(out, versionHash);
		
		List<PageDefinition.ScriptImport> scriptImports = page.getScriptImports();
		for (PageDefinition.ScriptImport scriptImport : scriptImports) {
			// path takes precedence over name. A path loads from ../js/, a name loads from
			// script/<name> served by this servlet, and an import with neither is skipped.
			if (scriptImport.path!=null) {
				writeScriptInclude(out, scriptImport.path, versionHash);
			}
			else if (scriptImport.name!=null) {
				out.write("<script type=\"text/javascript\" src=\"script/"+scriptImport.name+"?v="+versionHash+"\"></script>\n");
			}
		}
		
		// Comes after the page scripts and before the inline script that constructs ui.CustomPage.
		writeScriptInclude(out, "ui/CustomPage.js", versionHash);
		
		out.write("<script type=\"text/javascript\">\n");
		out.write("var catdv = catdv || {};\n");
		String restApiUrl = getServletContext().getInitParameter("rest.api.url");
		// Falls back to "/api" when the rest.api.url init parameter is absent.
		out.write("catdv.API_URL='"+(restApiUrl!=null ? restApiUrl : "/api")+"';\n");
		out.write("catdv.IMAGE_PATH='../themes/common/img';\n");
		out.write("catdv.version='CatDV Server "+BuildVersion.getVersion()+"';\n");
		out.write("catdv.edition='"+ServerSettings.getServerEditionName().toLowerCase()+"';\n");
		out.write("catdv.client='WEB.CUST';\n");
		
		// Build order matters: the base values go in first, the session's web settings overwrite
		// any equal keys, and the four flags are put last so they always win. Each download or
		// upload flag is true only when the server allows it and the session setting is Boolean
		// true; for example, uploads allowed but the setting absent gives false.
		Map<String,Object> serverSettings = new HashMap<String,Object>();
		serverSettings.put("useAccessControlLists",ServerSettings.useAccessControlLists());
		serverSettings.put("webPlayer", ServerSettings.getWebPlayer());
		serverSettings.put("dateTimeFormat", Timestamp.getJavaScriptFormatString());
		if (webSettings!=null) serverSettings.putAll(webSettings);
		serverSettings.put("canDownloadOriginals", ServerSettings.allowWebOriginalsDownloads() && webSettingIsTrue(webSettings, "canDownloadOriginals"));
		serverSettings.put("canDownloadProxies", ServerSettings.allowWebProxyDownloads() && webSettingIsTrue(webSettings, "canDownloadProxies"));
		serverSettings.put("canUploadMedia", ServerSettings.allowWebUploads() && webSettingIsTrue(webSettings, "canUploadMedia"));
		// Boolean.getBoolean reads a JVM system property, not a stored setting.
		serverSettings.put("includeMediaFields", Boolean.getBoolean("catdv.includeMediaFields"));
		out.write("catdv.settings = ");
		out.write(JSONSerializer.serialise(serverSettings, true));
		out.write(";\n");
		
		// Uses the object's string form, so a null session ID is written as 'null'.
		out.write("catdv.session = '"+sessionID+"';\n");
		// User globals are written only for a non-anonymous user, and string values pass through
		// escapeJsString first.
		if (loggedInUser!=null && !loggedInUser.isAnonymousUser()) {
			out.write("catdv.loggedInUser = '"+escapeJsString(loggedInUser.getName())+"';\n");
			out.write("catdv.loggedInUserRealName = "+(loggedInUser.getRealName()!=null ? "'"+escapeJsString(loggedInUser.getRealName())+"'" : "null")+";\n");
			out.write("catdv.loggedInUserID = "+Integer.toString(loggedInUser.getUserID())+";\n");
			out.write("catdv.loggedInUserRole = '"+escapeJsString(loggedInUser.getRoleName())+"';\n");
		}
		out.write("var $page;\n");
		out.write("$(document).ready(function() {\n");
		// The three constructor arguments are written as JSON literals serialised from the page
		// definition.
		out.write("  $page=new ui.CustomPage("+JSONSerializer.serialise(page.getModels(), true)+","+JSONSerializer.serialise(page.getLayout(), true)+","+JSONSerializer.serialise(page.getFielDefinitions(), true)+");\n");
		String restApiJSObject = getServletContext().getInitParameter("rest.api.js");
		String catdv_api = restApiJSObject!=null ? restApiJSObject : "catdv.RestApi";
		// The global name comes from the rest.api.js init parameter, defaulting to catdv.RestApi.
		// The handler sends the browser to the login page with the given cause and the current
		// path.
		out.write("  "+catdv_api+".registerLogInHandler(function(cause) { window.location.href='"+LOGIN_PAGE+"?cause=' + cause + '&fwd=' + escape(window.location.pathname); });\n");
		out.write("});\n");
		out.write("$(window).unload(function() {\n");
		// We have to do this on unload so we don't get logged out.
		out.write("  document.cookie = 'last_page=ui.CustomPage; path=/';\n");
		out.write("});\n");
		out.write("</script>\n");
		out.write("</head>\n");
		// The body is empty; ui.CustomPage builds the content on the client.
		out.write("<body>\n");
		out.write("</body>\n");
		out.write("</html>\n");

	}

	/**
	 * Include order matters. jQuery precedes its plugins, and the libraries precede the catdv,
	 * controls, logic and ui scripts that use them. The IE conditional block loads its two shims
	 * only in browsers older than IE 9, and from js/lib rather than ../js.
	 */
	private void emitFixedDependencies(PrintWriter out, int versionHash) {
		
		out.write("<!-- HTML5 shim and Respond.js IE8 support of HTML5 elements and media queries -->\n");
		out.write("<!--[if lt IE 9]>\n");
		out.write("  <script src=\"js/lib/html5shiv.js\"></script>\n");
		out.write("  <script src=\"js/lib/respond.min.js\"></script>\n");
		out.write("<![endif]-->\n");
		out.write("<!-- Scripts -->\n");
		
		writeScriptInclude(out, "lib/javascript.builtins.js", versionHash);
		writeScriptInclude(out, "lib/jquery.js", versionHash);
		writeScriptInclude(out, "lib/jquery.color.js", versionHash);
		writeScriptInclude(out, "lib/jquery.cookie.js", versionHash);
		writeScriptInclude(out, "lib/jquery.urlParams.js", versionHash);
		writeScriptInclude(out, "lib/jquery.effects.js", versionHash);
		writeScriptInclude(out, "lib/jquery.scrollintoview.js", versionHash);
		writeScriptInclude(out, "lib/moment.js", versionHash);
		writeScriptInclude(out, "lib/moment-timezone.js", versionHash);
		writeScriptInclude(out, "lib/bootstrap.js", versionHash);
		writeScriptInclude(out, "lib/bootstrap-datepicker.js", versionHash);
		writeScriptInclude(out, "lib/css-element-queries/ResizeSensor.js", versionHash);
		writeScriptInclude(out, "lib/css-element-queries/ElementQueries.js", versionHash);
	
		writeScriptInclude(out, "catdv/RestApi.js", versionHash);
		writeScriptInclude(out, "catdv/Util.js", versionHash);

		writeScriptInclude(out, "controls/StandardControls.js", versionHash);
		writeScriptInclude(out, "controls/DragDrop.js", versionHash);
		writeScriptInclude(out, "controls/CustomControls.js", versionHash);
		writeScriptInclude(out, "controls/DataSource.js", versionHash);
		writeScriptInclude(out, "controls/DataTable.js", versionHash);
		writeScriptInclude(out, "controls/Bootstrap.js", versionHash);
		writeScriptInclude(out, "controls/TreeView.js", versionHash);
		writeScriptInclude(out, "controls/VideoPlayer.js", versionHash);
		writeScriptInclude(out, "controls/SequencePlayer.js", versionHash);
		
		writeScriptInclude(out, "logic/Attributes.js", versionHash);
		writeScriptInclude(out, "logic/BuiltInFields.js", versionHash);
		writeScriptInclude(out, "logic/Clips.js", versionHash);
		writeScriptInclude(out, "logic/CustomObjects.js", versionHash);
		writeScriptInclude(out, "logic/Commands.js", versionHash);
		writeScriptInclude(out, "logic/Notifications.js", versionHash);
		writeScriptInclude(out, "logic/Navigation.js", versionHash);
		writeScriptInclude(out, "logic/Filters.js", versionHash);
		writeScriptInclude(out, "logic/Settings.js", versionHash);
		writeScriptInclude(out, "logic/Fields.js", versionHash);
		writeScriptInclude(out, "logic/DetailPanels.js", versionHash);
		writeScriptInclude(out, "logic/Views.js", versionHash);
		writeScriptInclude(out, "logic/Forms.js", versionHash);
		writeScriptInclude(out, "logic/HtmlTemplateProcessor.js", versionHash);
		writeScriptInclude(out, "logic/Scripting.js", versionHash);
		writeScriptInclude(out, "logic/ServerCommands.js", versionHash);
		writeScriptInclude(out, "logic/SharedLinks.js", versionHash);

		writeScriptInclude(out, "ui/dialogs/ClipDetailsDialogs.js", versionHash);
		writeScriptInclude(out, "ui/dialogs/NavigationDialogs.js", versionHash);
		writeScriptInclude(out, "ui/dialogs/SearchDialog.js", versionHash);
		writeScriptInclude(out, "ui/dialogs/ServerCommandDialogs.js", versionHash);

		writeScriptInclude(out, "ui/panels/ToolbarPanels.js", versionHash);
		writeScriptInclude(out, "ui/panels/ChatPanel.js", versionHash);
		writeScriptInclude(out, "ui/panels/PopoutNavigatorPanel.js", versionHash);
		writeScriptInclude(out, "ui/panels/ClipsPanel.js", versionHash);
		writeScriptInclude(out, "ui/panels/SearchPanels.js", versionHash);
		writeScriptInclude(out, "ui/panels/ArgumentFormPanel.js", versionHash);
		writeScriptInclude(out, "ui/panels/TreeNavigatorPanel.js", versionHash);
		writeScriptInclude(out, "ui/panels/ClipMediaPanel.js", versionHash);
		writeScriptInclude(out, "ui/panels/ClipDetailsPanel.js", versionHash);
		writeScriptInclude(out, "ui/panels/CustomPanels.js", versionHash);
		writeScriptInclude(out, "ui/panels/CustomWidgets.js", versionHash);
		writeScriptInclude(out, "ui/dialogs/SearchDialog.js", versionHash);

	}

	/**
	 * All paths are relative to ../js/ and carry the version query used to bust caches.
	 */
	private void writeScriptInclude(PrintWriter out, String scriptPath, int versionHash) {
		out.write("<script type=\"text/javascript\" src=\"../js/"+scriptPath+"?v="+versionHash+"\"></script>\n");
	}
	
	private boolean webSettingIsTrue(Map<String, Object> webSettings, String propertyName) {
		// A null map or a missing key gives false. A present value is cast and unboxed, so a
		// non-Boolean value throws ClassCastException, a null value throws NullPointerException,
		// and either one ends in a 500 from doGet.
		if (webSettings!=null && webSettings.containsKey(propertyName)) return (Boolean) webSettings.get(propertyName);
		return false;
	}

	// Escapes a value for use inside a single-quoted JavaScript string within a script block
	private static String escapeJsString(String value) {
		if (value==null) return null;
		// Backslashes are replaced first so that the escapes added afterwards are not doubled.
		// Turning "<" into \x3C keeps a value such as "</script>" from closing the block. For
		// example, O'Brien becomes O\'Brien.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\x3C");
	}

	/**
	 * Returns only the path and query, without scheme or host. An empty query string adds no "?".
	 */
	private String getRawRequestURL(HttpServletRequest request) {
		String url = request.getRequestURI();
		String queryString = request.getQueryString();
		if (queryString != null && queryString.length() > 0) url+="?"+queryString;
		return url;
	}

}
