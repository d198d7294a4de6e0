/*
 * Per-request context for the REST API. It ties the servlet request to a SessionManager session
 * state, a lazily opened SQLRepository and the server settings. It implements DataContext so data
 * code can ask for the current user, group, client and address. The first two constructors work
 * from a live servlet request. The third builds an internal context with no request, reusing the
 * caller's repository and user. User queries go through sessionState and report an identity only
 * while its credentials are valid. The repository must be released with dispose.
 */
package telvabex.catdv.server.restapi;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.catdv.server.restapi.logic.SessionState;
import telvabex.common.rest.RestRequestContext;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.StringUtils;

public class CatDVRestRequestContext extends RestRequestContext implements DataContext {
	private static final String AUTHENTICATED_USER_COOKIE = "catdv_authenticated_user";
	private static final Base64.Encoder base64UrlEncoder = Base64.getUrlEncoder();

	private SessionState sessionState;
	private String sessionKey;
	private SQLRepository repository = null;
	private boolean allowAnonymous;
	private String hostAddress;
	private String client;
	
	public CatDVRestRequestContext(ServletContext servletContext, int method, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The client name comes from the CatDV-Client header, and an API version is expected in
		// the request.
		this(servletContext, method, request, response, request.getHeader("CatDV-Client"), true);
	}
	
	public CatDVRestRequestContext(ServletContext servletContext, int method, HttpServletRequest request, HttpServletResponse response, String client, boolean expectApiVersion) throws Exception {
		super(servletContext, method, request, response, expectApiVersion);
		// Settings are loaded before isAnonymousAllowed is read, so allowAnonymous reflects this
		// servlet's configuration.
		ServerSettings.load(servletContext);
		sessionState = SessionManager.getSession(servletContext, request);
		this.client = client;
		this.sessionKey = sessionState.getSessionID();
		this.allowAnonymous = ServerSettings.isAnonymousAllowed();
	}

	public CatDVRestRequestContext(ServletContext servletContext, HttpServletRequest request, int requestMethod, int apiVersion, String[] pathElements, Map<String, String[]> parameters, String client) throws Exception {
		super(servletContext, request, requestMethod, apiVersion, pathElements, parameters);
		ServerSettings.load(servletContext);
		sessionState = SessionManager.getSession(servletContext, request);
		this.client = client;
		this.sessionKey = sessionState.getSessionID();
		this.allowAnonymous = ServerSettings.isAnonymousAllowed();
	}

	public CatDVRestRequestContext(DataContext context, int requestMethod, int apiVersion, String[] pathElements, Map<String, String[]> parameters, String client, String sessionKey) throws Exception {
		super(null, null, requestMethod, apiVersion, pathElements, parameters);
		this.repository = context.getRepository();	// share repository with the calling context
		// A fresh server SessionState is created, so this context never sees the caller's session
		// properties or cached results.
		this.sessionState = new SessionState("server", null);
		this.client = client;
		this.sessionKey = sessionKey;
		this.allowAnonymous = ServerSettings.isAnonymousAllowed();
		// Copied from the caller so that getClientAddress does not fall back to Unknown for lack
		// of a request.
		this.hostAddress = context.getClientAddress();
		LoginUser currentUser = context.getCurrentUser();
		// Must run after the repository is assigned: setCurrentUser calls getRepository, whose
		// lazy branch reads a servlet request this context lacks. With no caller user, the system
		// login user is used.
		setCurrentUser(currentUser != null ? currentUser : PermissionsData.getSystemLoginUser(context), false);
	}
	
	@Override
	public SQLRepository getRepository() throws RuntimeException {
		// Opened on first use and kept until dispose. The log label is REST API, plus the user
		// name in brackets when the session has a user.
		if(repository == null) {
			LoginUser currentUser = sessionState.getCurrentUser();
			String logHost= getRequest().getRemoteHost();
			String logUser = "REST API" + (currentUser != null ? " ["+currentUser.getName()+"]" : "");
			repository = SQLRepository.newInstance(ServerSettings.getDbConnectionInfo(), logUser, logHost, true, ServerSettings.getServerEdition());
			// For a session without a user, the repository is given a null user.
			repository.setCurrentUser(currentUser != null ? currentUser.getUser() : null, false);
		}
		return repository;
	}
	
	@Override
	public void dispose() {
		// Close failures are printed and swallowed. The field is cleared either way, so a later
		// getRepository opens a new repository.
		if(repository != null) {
			try {
				repository.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			repository = null;
		}
	}

	// used for anonymous access
	public boolean isAnonymousAllowed(DataContext context) {
		// Non-enterprise servers always allow anonymous access. Enterprise servers need the
		// setting enabled and an anonymous login user to exist.
		return !ServerSettings.isEnterpriseServer() || (allowAnonymous && PermissionsData.getAnonymousLoginUser(context) != null);
	}
	
	public SessionState getSessionState() {
		return sessionState;
	}

	@Override
	public String getSessionKey() {
		return sessionKey;
	}
	
	public boolean hasSessionExpired() {
		// Only the cookie's presence is tested, not its value.
		return (getCookie(AUTHENTICATED_USER_COOKIE) != null && ServerSettings.isEnterpriseServer());
	}
	
	public void setAutheticationCookie(String userName) {
		// A null userName writes the placeholder n/a with max age 0, which makes the browser
		// delete the cookie. Path / applies the cookie to every request path.
		Cookie authenticationCookie = new Cookie(AUTHENTICATED_USER_COOKIE, userName != null ? userName : "n/a");
		authenticationCookie.setPath("/");
		if(userName == null) {
			authenticationCookie.setMaxAge(0);	// kill the cookie
		}
		getResponse().addCookie(authenticationCookie);
	}

	public void setJSessionIDCookie(String jsessionID) {
		Cookie sessionCookie = new Cookie("JSESSIONID", jsessionID);
		sessionCookie.setPath("/");
		getResponse().addCookie(sessionCookie);
	}
	
	public boolean hasValidIdentity() {
		return sessionState.hasValidCredentials();
	}

	@Override
	public void setCurrentUser(LoginUser user, boolean isLoginEvent) {
		// The session is updated before the repository so both hold the same user. user.getUser
		// and user.getName are called, so user must not be null.
		sessionState.setCurrentUser(user, isLoginEvent);
		getRepository().setCurrentUser(user.getUser(), isLoginEvent);	// must be non-null
		if(isLoginEvent == true) {
			// Only a login event sends the rest.logon notification carrying the user name and
			// session host.
			JSONObject jsonNotification = new JSONObject();
			jsonNotification.put("type", "rest.logon");
			jsonNotification.put("name", user.getName());
			jsonNotification.put("host", sessionState.getHostName());
			NotificationService.sendNotification(this, jsonNotification);
		}
	}

	@Override
	public LoginUser getCurrentUser() {
		return sessionState.getCurrentUser();
	}

	@Override
	public int getCurrentUserID() {
		Integer userId = sessionState.getUserId();
		// Returns -1 when credentials are invalid or no ID is stored, so an unauthenticated
		// session never yields a user ID.
		return sessionState.hasValidCredentials() && userId != null ? userId : -1;
	}

	@Override
	public String getCurrentUserName() {
		return sessionState.hasValidCredentials() ? sessionState.getUserName() : null;
	}
	
	@Override
	public Integer getCurrentUsersRoleID() {
		return sessionState.hasValidCredentials() ? sessionState.getRoleId() : null;
	}
	
	@Override
	public Integer getCurrentGroupID() {
		// we always store in the session state, so there is only one version
		// of this property to avoid possible confusion
		return sessionState.getCurrentGroupID();
	}

	@Override
	public String getCurrentClient() {
		// Falls back to WEB when no client name was given, for example a request without the
		// CatDV-Client header.
		return client != null ? client :"WEB";
	}
	
	@Override
	public String getClientAddress() {
		// Resolved once and then cached. A context without a request reports Unknown unless an
		// address was copied in.
		if(hostAddress == null) {
			HttpServletRequest request = getRequest();
			if(request != null) {
				hostAddress = request.getRemoteAddr();
			} else {
				hostAddress = "Unknown";
			}
		}
		return hostAddress;
	}
	
	public Cookie getCookie(String cookieName) {
		// getCookies returns null when the request carries no cookies. Otherwise the first cookie
		// with a matching name wins.
		Cookie[] cookies = getRequest().getCookies();
		if(cookies != null) {
			for(Cookie cookie : cookies) {
				if(cookie.getName().equals(cookieName))
					return cookie;
			}
		}
		return null;
	}
	
	public void setCookie(String cookieName, String cookieValue) {
		Cookie cookie = new Cookie(cookieName, cookieValue);
		cookie.setPath("/");
		getResponse().addCookie(cookie);
	}
	
	public String getClientPlatform() {
		String userAgent = getRequest().getHeader("User-Agent");
		if(userAgent == null) return null;
		// Matching ignores case. Windows is tested first, so a user agent containing both words
		// reports windows.
		if(userAgent.toLowerCase().contains("windows")) {
			return "windows";
		} else if(userAgent.toLowerCase().contains("macintosh")) {
			return "macos";
		} else {
			return null;
		}
	}

	@Override
	public boolean clientSupportsNewMetadataModel() {
		// The new metadata model needs API version 5 or later.
		return getApiVersion() > 4;
	}

	@Override
	public boolean clientSupportsNewMarkerModel() {
		return true;		// web client does support new model
	}

	@Override
	public boolean clientSupportsFeature(int featureCode) {
		// these features are only supported from API version 5 on; anything else is unsupported
		switch(featureCode) {
		case 1:
		case 2:
		case 4:
		case 8:
		case 16:
			return getApiVersion() > 4;
	
		default:
			return false;
		}
	}
	
	@Override
	public String getSessionProperty(String name) {
		return getSessionState().getSessionProperty(name);
	}

	@Override
	public void setSessionProperty(String name, String value) {
		getSessionState().setSessionProperty(name, value);
	}

	public String createCacheKey(StdQueryParams params, Object[] objects) {
		return createCacheKey(params, objects, true);	// include sorting
	}
	
	public String createCacheKey(StdQueryParams params, Object[] objects, boolean includeSorting) {
		StringBuffer sb = new StringBuffer();		
		// Concatenating with "" turns a null cacheKey into the text null instead of throwing. A _
		// separator follows whenever the prefix is non-empty.
		sb.append(params.cacheKey(includeSorting)+"");
		if(sb.length() > 0) sb.append("_");
		if(objects != null) sb.append(createKey(objects));
		// The joined text is UTF-8 encoded and then URL-safe base64 encoded. For example, prefix p
		// with objects {5, null} gives the base64 of p_5_*.
		return base64UrlEncoder.encodeToString(StringUtils.getUTF8Bytes(sb.toString()));
	}
	
	private String createKey(Object[] objects) {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i < objects.length; i++) {
			Object obj = objects[i];
			if(i > 0) sb.append("_");
			// Nested arrays are cast to Object[] and flattened with the same _ separator. Null
			// elements become *.
			sb.append(obj != null ? (obj.getClass().isArray() ? createKey((Object[]) obj) : obj.toString()) : "*");
		}
		return sb.toString();
	}
	
	public <T> List<T> getCachedResults(Class<T> clazz, String cacheKey) {
		// Cached lists live in the session, so they persist across that session's requests and are
		// shared by every handler that builds the same key.
		return getSessionState().getCachedResults(clazz, cacheKey);
	}
	
	public <T> void cacheResults(Class<T> clazz, String cacheKey, List<T> results) {
		getSessionState().cacheResults(clazz, cacheKey, results);
	}

	// returns null for non-administrators
	public Set<Integer> getAdminGroups() {
		LoginUser currentUser = getCurrentUser();
		return (currentUser != null && currentUser.isGroupAdmin()) ? currentUser.getAdminGroupIDs() : null;
	}
}
