/*
 * Authenticates the request behind a JSP page and writes the page's startup script block.
 * doStartTag builds a request context, falls back to an anonymous or system user, adds response
 * headers, redirects when the page's admin or login rules fail, and publishes settings, theme and
 * permission flags as page-scope attributes. It also loads the per-session web settings. doEndTag
 * runs after the tag body and reads the instance fields that doStartTag filled in: skipPage,
 * sessionID, loggedInUser, currentGroupID, webSettings, uiScript, customStylesheet and the shared
 * link. From these it emits the script and stylesheet tags and the catdv JavaScript variables, so
 * the two methods must run in that order on the same instance.
 */
package telvabex.catdv.web.tags;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.data.WebWorkspaceData;
import telvabex.catdv.server.logic.AuthenticationManager;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.catdv.shared.SSharedLink;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.SWebTheme;
import telvabex.common.data.PermissionException;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.StringUtils;
import telvabex.util.Timestamp;

/**
 * Custom JSP Tag that includes the HTML page header and initializes Javascript variables, page script includes, page class and event
 * handlers.<br/>
 * The following attributes can be set by the calling page:<br/>
 * <ul>
 * <li>pageScript: filename of page JS file, eg "/catdv/page/mediapage.js"</li>
 * <li>pageClass: name of page UI owner class eg "MediaPage"</li>
 * <li>emitUIScript: emit the global client UI script (boolean)</li>
 * <li>loginPage: login page to redirect to if not logged in</li>
 * <li>requiresAdmin: redirect if user is not an admin (boolean)</li>
 * <li>requiresSysAdmin: redirect if user is not a sysadmin (boolean)</li>
 * </ul>
 * The following Javascript variables are emitted:<br/>
 * <ul>
 * <li>catdv.loggedInUser: name of the logged in user (not emitted for the anonymous user)</li>
 * <li>catdv.session: session ID</li>
 * <li>catdv.loggedInUserID: user id of the logged in user</li>
 * </ul>
 * 
 */
public class PageHeaderTag extends TagSupport
{
	private static final long serialVersionUID = 4296789158484480012L;

	/**
	 * Tag attributes supplied by the calling page; client is also emitted as catdv.client and
	 * selects the default theme.
	 */
	private String pageScript, pageClass;
	private String client, loginPage, homePage;
	private boolean emitSettings = false;
	private boolean emitUIScript = false;
	private boolean requiresAdmin = false;
	private boolean requiresSysAdmin = false;
	
	/**
	 * Loaded per request in doStartTag and changed there (download flags, topNavLinks). It is then
	 * exposed as the "settings" attribute and merged into catdv.settings when emitSettings is set.
	 */
	private Map<String,Object> webSettings = null;

	// Checked (and emitted) on exit:
	private Object sessionID;
	private LoginUser loggedInUser = null;
	private Integer currentGroupID = null;
	private String uiScript = null;
	private String customStylesheet = null;

	private SSharedLink sharedLink = null;
	private String sharedLinkDownloadUrl = null;
	/**
	 * Set when doStartTag has redirected or hidden the page; doEndTag then returns SKIP_PAGE so
	 * nothing else of the JSP is rendered.
	 */
	private boolean skipPage = false;

	public void setPageScript(String pageScript)
	{
		this.pageScript = pageScript;
	}
	
	public void setPageClass(String pageClass)
	{	
		this.pageClass = pageClass;
	}

	public void setClient(String client)
	{
		this.client = client;
	}
	
	public void setLoginPage(String loginPage)
	{
		this.loginPage = loginPage;
	}
	
	public void setHomePage(String homePage)
	{
		this.homePage = homePage;
	}
	
	public void setEmitSettings(boolean emitSettings)
	{
		this.emitSettings = emitSettings;
	}
	
	public void setEmitUIScript(boolean emitUIScript)
	{
		this.emitUIScript  = emitUIScript;
	}

	public void setRequiresAdmin(boolean requiresAdmin)
	{
		this.requiresAdmin = requiresAdmin;
	}

	public void setRequiresSysAdmin(boolean requiresSysAdmin)
	{
		this.requiresSysAdmin = requiresSysAdmin;
	}

	/**
	 * Returns SKIP_BODY after a redirect or a failed access check, otherwise EVAL_BODY_INCLUDE.
	 */
	public int doStartTag() throws JspException
	{	
		CatDVRestRequestContext context = null;
		boolean accessChecked = false;
		// Tag handler instances can be reused by the container, so per-request results are cleared
		// before anything can return early.
		skipPage = false;
		sessionID = null;
		sharedLink = null;
		sharedLinkDownloadUrl = null;

		try
		{
			ServletContext servletContext = pageContext.getServletContext();

			HttpServletRequest request=(HttpServletRequest)super.pageContext.getRequest();
			HttpServletResponse response=(HttpServletResponse)super.pageContext.getResponse();
			context = new CatDVRestRequestContext(servletContext, 1, request, response, client, false);

			CacheManager.checkCaches(context);

			// To diagnose cookie/login problems
			if (ServerSettings.isSessionDebugging())
			{
				System.out.println("JSP Request: " + request.getRequestURL() + " {requested:" + request.getRequestedSessionId() + ",fromCookie:" + request.isRequestedSessionIdFromCookie() + ",fromUrl:" + request.isRequestedSessionIdFromURL() + ",valid:" + request.isRequestedSessionIdValid() + "}");
			}

			//First log in the user if there is no valid identity
			if (!context.hasValidIdentity())
			{
				// With no valid identity, an anonymous session is opened when allowed; if that is
				// refused, or anonymous access is off, the repository runs as SYSTEM_USER for this
				// request.
				if (context.isAnonymousAllowed(context))
				{
					// If anonymous login allowed, try login as anonymous user
					try
					{
						LoginUser anonymousUser = PermissionsData.getAnonymousLoginUser(context);
						String client=context.getRequest().getHeader("CatDV-Client");
						String clientKey=context.getRequest().getHeader("CatDV-Client-Key");
						SessionManager.connectWithCredentials(context, anonymousUser, client, clientKey);
					}
					catch (PermissionException ex)
					{
						// Anonymous login not allowed
						context.getRepository().setCurrentUser(SUser.SYSTEM_USER, false);
					}
					catch (ServiceException ex)
					{
						// Server busy
						if (ex.getStatus().equals("BUSY") && loginPage != null)
						{
							// The original path and query are URL-encoded into fwd so the login
							// page can send the user back, e.g. "/x.jsp?a=1" becomes
							// "%2Fx.jsp%3Fa%3D1".
							response.sendRedirect(loginPage + "?cause=BUSY&fwd=" + URLEncoder.encode(getRawRequestURL(request), "UTF-8"));
							return SKIP_BODY;
						}
					}
				}
				else
				{
					context.getRepository().setCurrentUser(SUser.SYSTEM_USER, false);
				}

				// Cleared even after a successful anonymous login, so for this request the admin
				// flags are false and no user variables are emitted.
				this.loggedInUser = null;
				this.currentGroupID = null;
			}
			else
			{
				this.loggedInUser = context.getCurrentUser();
				this.currentGroupID = context.getCurrentGroupID();

				//Ensure that JSESSIONID is set in cookie from URL
				if (request.isRequestedSessionIdFromURL() && request.isRequestedSessionIdValid())
				{
					context.setJSessionIDCookie(request.getRequestedSessionId());
					context.setAutheticationCookie(!loggedInUser.isAnonymousUser() ? loggedInUser.getName() : null);
				}
			}
 
 			// Prevent this page from being put into an iframe (prevent clickjacking)
			response.addHeader("X-Frame-Options", "DENY");
			response.addHeader("X-XSS-Protection", "1");
			response.addHeader("X-UA-Compatible","IE=edge");
			response.addHeader("X-Content-Type-Options", "nosniff");			

			webSettings = WebWorkspaceData.getWebSettingsForSession(context);

			// Redirect if the page requires admin rights the user does not have
			if ((requiresAdmin && (loggedInUser == null || !loggedInUser.isAdmin())) || (requiresSysAdmin && (loggedInUser== null || !loggedInUser.isSystemAdmin())))
			{
				if (loginPage != null && !ServerSettings.isWorkgroupServer())
				{
					// Inside this branch at least one flag is true, so requires is never empty
					// here; requiresSysAdmin wins, giving "&requires=sysadmin".
					String requires = (requiresSysAdmin || requiresAdmin) ? "&requires=" + (requiresSysAdmin ? "sysadmin" : "admin") : "";
					response.sendRedirect(loginPage + "?cause=AUTH&fwd=" + URLEncoder.encode(getRawRequestURL(request), "UTF-8") + requires);
				}
				else
				{
					// On a workgroup server, or without a login page, the user goes to the site
					// root instead.
					response.sendRedirect("/");
				}
				skipPage = true;
				return SKIP_BODY;
			}
			else if (loginPage != null && !context.hasValidIdentity() && (!context.isAnonymousAllowed(context) || context.hasSessionExpired()))
			{
				// Trigger login page if user is not logged in, and anonymous user login is disabled or anonymous user session has expired
				String requires = (requiresSysAdmin || requiresAdmin) ? "&requires=" + (requiresSysAdmin ? "sysadmin" : "admin") : "";
				response.sendRedirect(loginPage + "?cause=AUTH&fwd=" + URLEncoder.encode(getRawRequestURL(request), "UTF-8") + requires);
				skipPage = true;
				return SKIP_BODY;
			}
			// Read by the catch block to decide whether a failure should hide an admin-only page.
			accessChecked = true;

			if (homePage != null)
			{
				pageContext.setAttribute("homePage", homePage, PageContext.PAGE_SCOPE);
			}
			pageContext.setAttribute("ROOT", request.getContextPath(), PageContext.PAGE_SCOPE);

			// Look up theme name
			String theme = (this.client.equals("WEB.ADV") ? "dark" : "default");
			boolean isBuiltInTheme = true;
			if (ServerSettings.allowUICustomisation())
			{
				theme = (String)webSettings.get("uiTheme");
				if (theme == null || theme.trim().length() == 0)
				{
					theme = (this.client.equals("WEB.ADV") ? "dark" : "default");
				}
				
				isBuiltInTheme = false;
				// A case-insensitive match against the built-in list takes the list's spelling.
				// Any other name counts as a custom theme served by the REST API.
				for (String builtInTheme : SWebTheme.BUILTIN_THEMES)
				{
					if (theme.equalsIgnoreCase(builtInTheme))
					{
						isBuiltInTheme = true;
						theme = builtInTheme;
						break;
					}
				}
			}
			
			if (isBuiltInTheme)
			{
				pageContext.setAttribute("theme", "/catdv/themes/" + theme.toLowerCase(), PageContext.PAGE_SCOPE);
				customStylesheet = null;
			}
			else
			{
				String restApiUrl = servletContext.getInitParameter("rest.api.url");
				if (restApiUrl == null)
					restApiUrl = "/api";
			
				// For example, theme "Corporate" with no rest.api.url init parameter gives
				// "/api/6/themes/Corporate".
				pageContext.setAttribute("theme", restApiUrl + "/6/themes/" + theme, PageContext.PAGE_SCOPE);

				// Check for a custom-stylesheet setting defined in the theme
				SWebTheme sThemeSettings = WebWorkspaceData.getWebTheme(context, theme);
				customStylesheet = (sThemeSettings != null) ? (String)(sThemeSettings.settings.get("custom-stylesheet")) : null;
			}

			pageContext.setAttribute("client", this.client, PageContext.PAGE_SCOPE);
			pageContext.setAttribute("isWorkgroup",ServerSettings.isWorkgroupServer(),PageContext.PAGE_SCOPE);
			pageContext.setAttribute("isEnterprise",ServerSettings.isEnterpriseServer(),PageContext.PAGE_SCOPE);
			pageContext.setAttribute("isPegasus",ServerSettings.isPegasusServer(),PageContext.PAGE_SCOPE);
			pageContext.setAttribute("useAccessControlLists",ServerSettings.useAccessControlLists(),PageContext.PAGE_SCOPE);
			pageContext.setAttribute("showLoginMenu", ServerSettings.isEnterpriseServer() && !(Boolean)webSettings.get("hideLoginMenu"), PageContext.PAGE_SCOPE);
			pageContext.setAttribute("allowThemes", ServerSettings.allowUICustomisation(), PageContext.PAGE_SCOPE);
			pageContext.setAttribute("logonPageLogo", webSettingIsTrue(webSettings, "logonPageLogo"), PageContext.PAGE_SCOPE);

			// Read from the catdv.aspera system property. "false" or "no" disable it, "always"
			// sets both flags true, and any other value allows it without forcing it. If the
			// property is absent, neither attribute is set.
			String aspera = System.getProperty("catdv.aspera");
			if (aspera != null)
			{
				// Can use Aspera unless Aspera is set to "false" or "no" 
				pageContext.setAttribute("canUseAspera", !aspera.equals("false") && !aspera.equals("no"));
			
				// Always use Aspera when Aspera is set to "always" 
				pageContext.setAttribute("alwaysUseAspera", aspera.equals("always"));
			}
			
			// A number derived from the build version string, so it changes whenever the version
			// changes.
			pageContext.setAttribute("sv",Math.abs(BuildVersion.getVersion().hashCode()));
			pageContext.setAttribute("hasAdmin",loggedInUser != null && loggedInUser.isAdmin(),PageContext.PAGE_SCOPE);
			pageContext.setAttribute("hasSysAdmin",loggedInUser != null && loggedInUser.isSystemAdmin(),PageContext.PAGE_SCOPE);
			pageContext.setAttribute("hasGroupAdmin",loggedInUser != null && loggedInUser.isGroupAdmin(),PageContext.PAGE_SCOPE);
			
			// Boolean.getBoolean is true only when the system property equals "true", ignoring
			// case.
			webSettings.put("includeMediaFields", Boolean.getBoolean("catdv.includeMediaFields"));
			if (aspera != null)
			{
				// Can use Aspera unless Aspera is set to "false" or "no" 
				webSettings.put("canUseAspera", !aspera.equals("false") && !aspera.equals("no"));
			
				// Always use Aspera when Aspera is set to "always" 
				webSettings.put("alwaysUseAspera", aspera.equals("always"));
			}

			//Restrict download/upload permissions by the server settings
			webSettings.put("canDownloadOriginals", ServerSettings.allowWebOriginalsDownloads() && webSettingIsTrue(webSettings, "canDownloadOriginals"));
			webSettings.put("canDownloadProxies", ServerSettings.allowWebProxyDownloads() && webSettingIsTrue(webSettings, "canDownloadProxies"));
			webSettings.put("canUploadMedia", ServerSettings.allowWebUploads() && webSettingIsTrue(webSettings, "canUploadMedia"));
			
			pageContext.setAttribute("canDownloadMedia", ServerSettings.allowWebDownloads() && (webSettingIsTrue(webSettings, "canDownloadOriginals") || webSettingIsTrue(webSettings, "canDownloadProxies")), PageContext.PAGE_SCOPE);

			//string templates
			String topNavLinks = (String)webSettings.get("topNavLinks");
			// "${user}" is replaced with the URL-encoded current user name, e.g. "a b" becomes
			// "a+b"; this happens only for a valid identity.
			if (!StringUtils.isNullOrEmpty(topNavLinks) && context.hasValidIdentity())
			{
				webSettings.put("topNavLinks", topNavLinks.replace("${user}", URLEncoder.encode(context.getCurrentUserName(), "UTF-8")));
			}

			// Put settings in Java page context, for use by JSP page (or custom tags nested in the page)
			pageContext.setAttribute("settings", webSettings, PageContext.PAGE_SCOPE);

			// Each setting also becomes its own page attribute, replacing any attribute of the
			// same name set above.
			if (emitSettings && context.hasValidIdentity())
			{
				// Put settings back in JSP page context, for use by scriptlets tags in the page
				for (String setting : webSettings.keySet())
				{
					pageContext.setAttribute(setting,  webSettings.get(setting), PageContext.PAGE_SCOPE);
				}
			}

			// Load global UI script 
			if (emitUIScript)
			{
				// The script text is kept in uiScript and appended verbatim inside the script
				// block by doEndTag.
				uiScript = SettingsData.getSettingsByTypeAndName(context, (short) 5, null);
			}

			this.sessionID = context.getSessionState().getSessionID();
			
			// A "uid" request parameter selects a shared link. Its media type then overrides the
			// download and upload flags in doEndTag.
			String sharedLinkUID = pageContext.getRequest().getParameter("uid");
			if (sharedLinkUID != null)
			{
				sharedLink = SharedLinkData.getSharedLink(context, sharedLinkUID);
				sharedLinkDownloadUrl = SharedLinkData.getDownloadAssetUrl(context, sharedLink);
				if (sharedLink != null)
				{
					// True when the link's mediaType is null, "orig" or "proxy"; any other type
					// hides shared-link downloads.
					boolean canDownloadSharedLinkMedia = (sharedLink.mediaType == null || sharedLink.mediaType.equals("orig") || sharedLink.mediaType.equals("proxy"));
					pageContext.setAttribute("canDownloadSharedLinkMedia", canDownloadSharedLinkMedia, PageContext.PAGE_SCOPE);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A failure before the access checks finished hides admin-only pages rather than
			// rendering them unchecked; other pages still render their body.
			if (!accessChecked && (requiresAdmin || requiresSysAdmin))
			{
				skipPage = true;
				return SKIP_BODY;
			}
			return EVAL_BODY_INCLUDE;
		}
		finally
		{
			if (context != null)
			{
				// Runs on every path, including redirects and exceptions, so the context is always
				// released.
				context.dispose();
			}
		}

		return EVAL_BODY_INCLUDE;	
	}

	/**
	 * Builds the whole script block in memory and writes it once. An exception is printed and
	 * nothing is written, leaving the page without these variables.
	 */
	public int doEndTag() throws JspException
	{
		if (skipPage)
		{
			return SKIP_PAGE;
		}
		try
		{
			ServletContext servletContext = pageContext.getServletContext();

			StringBuilder sb = new StringBuilder();
			
			//Emit link to custom stylesheet if defined in the theme
			if (!StringUtils.isNullOrEmpty(customStylesheet))
			{
				// The stylesheet name from the theme is resolved under /catdv/page/css/.
				sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"/catdv/page/css/" + customStylesheet + "\"/>\n");
			}
			
			if (pageScript != null)
			{
				// The version hash here is not made absolute, so the sv query value can be
				// negative.
				sb.append("<script type=\"text/javascript\" src=\""+pageScript+ "?sv=" + BuildVersion.getVersion().hashCode() + "\"></script>\n");
			}

			sb.append("<script type=\"text/javascript\">\n");
			// Keeps any catdv object already defined earlier in the page.
			sb.append("var catdv = catdv || {};\n");
			String restApiUrl = servletContext.getInitParameter("rest.api.url");
			sb.append("catdv.API_URL='" + ((restApiUrl != null) ? restApiUrl : "/api") + "';\n");
			sb.append("catdv.client='"+client+"';\n");
			sb.append("catdv.version='CatDV Server " + BuildVersion.getVersion() + "';\n");
			sb.append("catdv.edition='" + ServerSettings.getServerEditionName().toLowerCase() + "';\n");
			
			// Built-in keys go in first and webSettings may override them. The download and upload
			// keys are set last, so they always take precedence.
			Map<String, Object> serverSettings = new HashMap<String, Object>();
			
			serverSettings.put("useAccessControlLists", ServerSettings.useAccessControlLists());			
			serverSettings.put("webPlayer", ServerSettings.getWebPlayer());

			serverSettings.put("dateTimeFormat", Timestamp.getJavaScriptFormatString());
			serverSettings.put("debugFCPX", Boolean.getBoolean("catdv.debugFCPX"));
			serverSettings.put("notifications", Boolean.getBoolean("catdv.web.notifications"));

			if (emitSettings && webSettings != null)
			{
				serverSettings.putAll(webSettings);
			}

			if (sharedLink != null)
			{
				// mediaType "orig" allows only originals, "proxy" or null allows only proxies, and
				// uploads are always off for shared links.
				serverSettings.put("canDownloadOriginals", (sharedLink.mediaType != null && sharedLink.mediaType.equals("orig")));
				serverSettings.put("canDownloadProxies", (sharedLink.mediaType == null || sharedLink.mediaType.equals("proxy")));
				serverSettings.put("canUploadMedia", false);
				serverSettings.put("sharedLinkDownloadUrl", sharedLinkDownloadUrl);
			}
			else
			{
				// Recomputes the same server-and-session rule as doStartTag, so the result matches
				// even when emitSettings is false.
				serverSettings.put("canDownloadOriginals", ServerSettings.allowWebOriginalsDownloads() && webSettingIsTrue(webSettings, "canDownloadOriginals"));
				serverSettings.put("canDownloadProxies", ServerSettings.allowWebProxyDownloads() && webSettingIsTrue(webSettings, "canDownloadProxies"));
				serverSettings.put("canUploadMedia", ServerSettings.allowWebUploads() && webSettingIsTrue(webSettings, "canUploadMedia"));
			}

			sb.append("catdv.settings = ").append(JSONSerializer.serialise(serverSettings, true)).append(";\n");
			// Appended with String.valueOf, so a session that was never set appears as the text
			// 'null'.
			sb.append("catdv.session = '").append(this.sessionID).append("';\n");

			if (loginPage != null)
			{
				sb.append("catdv.loginPage = ").append(JSONSerializer.serialise(loginPage)).append(";\n");
			}

			// Neither the anonymous user nor a request without identity gets these user variables.
			if (loggedInUser != null && !loggedInUser.isAnonymousUser())
			{
				sb.append("catdv.loggedInUser = ").append(JSONSerializer.serialise(loggedInUser.getName())).append(";\n");
				sb.append("catdv.loggedInUserID = ").append(Integer.toString(loggedInUser.getUserID())).append(";\n");
				sb.append("catdv.loggedInUserRole = '").append(loggedInUser.getRoleName()).append("';\n");
				sb.append("catdv.isSysAdmin = ").append(loggedInUser.isSystemAdmin() ? "true" : "false").append(";\n");
				sb.append("catdv.isGroupAdmin = ").append(loggedInUser.isGroupAdmin() ? "true" : "false").append(";\n");
				sb.append("catdv.groups = ").append(JSONSerializer.serialise(loggedInUser.getAccessibleGroups(), true)).append(";\n");
				// A missing group is emitted as the JavaScript literal null.
				sb.append("catdv.currentGroupID = ").append(currentGroupID != null ? currentGroupID.toString() : "null").append(";\n");
			}
			
			// Emit third-party auth provider
			String authProvider = AuthenticationManager.getAuthProviderName();
			if (authProvider != null)
			{
				sb.append("catdv.authProvider = ").append(JSONSerializer.serialise(authProvider) + ";\n");
				
				// This is added to the login page
				if (pageClass != null && pageClass.contains("LoginPage"))
				{
					sb.append("catdv.loginButtonText = ").append(JSONSerializer.serialise(AuthenticationManager.getLoginButtonText()) + ";\n");
				}
			}

			// Emit global UI script 
			if (emitUIScript && uiScript != null)
			{
				sb.append("\n// ---- Global Client UI Script ---- \n").append(uiScript).append("\n\n");
			}

			if (pageScript != null)
			{
				// Declared whenever a page script is included; it is assigned only in the ready
				// handler and only when pageClass is set.
				sb.append("var $page;\n");
			}

			if (pageClass != null || loginPage != null)
			{
				sb.append("$(document).ready(function() {\n");
					if (pageClass != null)
					{
						sb.append("  $page=new "+pageClass+"();\n");
					}					
					if (loginPage != null)
					{
						// Register login handler for re-directing user if their session expires while the page is in use
						String restApiJSObject = servletContext.getInitParameter("rest.api.js");
						String catdv_api = (restApiJSObject != null) ? restApiJSObject : "catdv.RestApi";
						// On session loss the browser goes to the login page with the cause and
						// the escaped path. Unlike getRawRequestURL, the query string is not
						// included.
						sb.append("  " + catdv_api + ".registerLogInHandler(function(cause) { window.location.href='" + loginPage + "?cause=' + cause + '&fwd=' + escape(window.location.pathname); });\n");
					}
					
				sb.append("});\n");
				
				// Store the current page name in a cookie
				sb.append("$(window).unload(function() {\n");
				// Records pageClass on unload; if only loginPage was set, the cookie holds "null".
				sb.append("  document.cookie = 'last_page="+pageClass+"; path=/';\n");
				sb.append("});\n");
			}
			sb.append("</script>\n");

			pageContext.getOut().write(sb.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return SKIP_BODY;	
	}
	
	/**
	 * Returns false for a null map or a missing key; a present key must hold a Boolean.
	 */
	private boolean webSettingIsTrue(Map<String, Object>webSettings, String propertyName)
	{
		if (webSettings != null && webSettings.containsKey(propertyName))
		{
			return(((Boolean)webSettings.get(propertyName)).booleanValue());
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns the path and query without scheme or host, e.g. "/catdv/media.jsp" and "id=5" give
	 * "/catdv/media.jsp?id=5". An empty query adds no "?".
	 */
	private String getRawRequestURL(HttpServletRequest request)
	{
		String url = request.getRequestURI();
		String queryString = request.getQueryString();
		if (queryString != null && queryString.length() > 0)
		{
			url += ("?" + queryString);
		}
		return(url);
	}
}
