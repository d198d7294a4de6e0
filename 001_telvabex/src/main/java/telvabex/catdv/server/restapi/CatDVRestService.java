/*
 * Routes REST requests to one handler per endpoint name, held in a static map keyed by lower-case
 * names, and can also run a request in-process from a plain query string. The RestService hooks
 * overridden here build a context that refreshes caches, then pick a handler. That choice swaps
 * clip requests asking for an export format to an export handler. When the handler needs an
 * identity the request lacks, it either substitutes an authentication error or logs in a system or
 * anonymous user. callInProcess parses the path, parameters and JSON body itself and returns the
 * reply serialized as JSON.
 */
package telvabex.catdv.server.restapi;

import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.GenericServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.common.rest.ErrorRequestHandler;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.RequestHandler;
import telvabex.common.rest.RestService;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.Log;

public class CatDVRestService extends RestService<CatDVRestRequestContext>
{
	private static final long serialVersionUID = 1L;

	public static final int API_VERSION = 8;
	public static final int MIN_API_VERSION = 2;

	/**
	 * Keys are lower-case endpoint names, as lookups lowercase the request endpoint. Each key owns
	 * one handler instance that is shared by all requests to it.
	 */
	private static Map<String, RequestHandler<CatDVRestRequestContext>> handlerMap;

	/**
	 * Some handler classes are registered under several names, each name with its own instance:
	 * forms, panels and views each get a separate ViewHandler, and thumbnail and thumbnails each
	 * get a separate ThumbnailHandler.
	 */
	static
	{
		handlerMap = new HashMap<String, RequestHandler<CatDVRestRequestContext>>();
		handlerMap.put("anywhere", new AdobeAnywhereHandler());
		handlerMap.put("aspera", new AsperaHandler());
		handlerMap.put("auditlog", new AuditLogHandler());
		handlerMap.put("basket", new BasketHandler());
		handlerMap.put("catalogs", new CatalogHandler());
		handlerMap.put("chat", new ChatHandler());
		handlerMap.put("clips", new ClipHandler());
		handlerMap.put("cliplists", new ClipListHandler());
		handlerMap.put("commands", new ServerCommandHandler());
		handlerMap.put("fields", new FieldHandler());
		handlerMap.put("fieldgroups", new FieldGroupHandler());
		handlerMap.put("forms", new ViewHandler());
		handlerMap.put("formsets", new ViewSetHandler());
		handlerMap.put("groups", new GroupHandler());
		handlerMap.put("info", new InfoHandler());
		handlerMap.put("jobs", new JobHandler());
		handlerMap.put("mediastores", new MediaStoreHandler());
		handlerMap.put("notifications", new NotificationHandler());
		handlerMap.put("objectclasses", new ObjectClassHandler());
		handlerMap.put("objects", new ObjectHandler());
		handlerMap.put("panels", new ViewHandler());
		handlerMap.put("panelsets", new ViewSetHandler());
		handlerMap.put("reports", new ReportHandler());
		handlerMap.put("roles", new RoleHandler());
		handlerMap.put("services", new ServiceHandler());
		handlerMap.put("session", new SessionHandler());
		handlerMap.put("settings", new SettingsHandler());
		handlerMap.put("sharedlinks", new SharedLinkHandler());
		handlerMap.put("smartfolders", new SmartFolderHandler());
		handlerMap.put("sourcemedia", new SourceMediaHandler());
		handlerMap.put("suggest", new SuggestionHandler());
		handlerMap.put("themes", new ThemeHandler());
		handlerMap.put("thumbnail", new ThumbnailHandler());
		handlerMap.put("thumbnails", new ThumbnailHandler());
		handlerMap.put("media", new MediaHandler());
		handlerMap.put("uploads", new UploadHandler());
		handlerMap.put("users", new UserHandler());
		handlerMap.put("views", new ViewHandler());
		handlerMap.put("viewsets", new ViewSetHandler());
		handlerMap.put("web-workspaces", new WebWorkspaceHandler());
		handlerMap.put("workspaces", new WebWorkspaceHandler());
	}

	/**
	 * Both the duplicate check and the insert use the lower-cased name, so registering "Clips"
	 * clashes with the built-in "clips" and throws instead of replacing it.
	 */
	public static void registerEndpoint(String endpoint, RequestHandler<CatDVRestRequestContext> requestHandler)
	{
		if (handlerMap.containsKey(endpoint.toLowerCase()))
			throw new RuntimeException("Duplicate endpoint");

		handlerMap.put(endpoint.toLowerCase(), requestHandler);
	}

	@Override
	protected RequestHandler<CatDVRestRequestContext> getRequestHandler(
			CatDVRestRequestContext context) throws Exception
	{
		// Lower-casing lets "/Clips" and "/clips" reach the same handler; a name with no entry
		// ends the lookup with NotFoundException.
		RequestHandler<CatDVRestRequestContext> handler = handlerMap.get(context.getRequestEndpoint().toLowerCase());

		if (handler == null)
			throw new NotFoundException(context);

		// Clip requests with fmt=fcpxml or fmt=fcp7 get a new FCP7ExportHandler, and fmt=fcpx gets
		// a new FCPXExportHandler, in place of the shared ClipHandler. The fmt comparison is
		// case-sensitive, so "FCPX" keeps the ClipHandler.
		if (handler instanceof ClipHandler)
		{
			if (("fcpxml".equals(context.getParameter("fmt"))) || ("fcp7".equals(context.getParameter("fmt"))))
				handler = new FCP7ExportHandler();
			else if ("fcpx".equals(context.getParameter("fmt")))
				handler = new FCPXExportHandler();
		}

		if ((handler != null) &&
				(handler.requiresIdentity(context)) &&
				(!context.hasValidIdentity()))
		{
			// If anonymous access is refused or the session has expired, an error handler with
			// code AUTH is returned, so the request gets that error instead of reaching the
			// endpoint. Otherwise the request is logged in automatically below.
			if ((!context.isAnonymousAllowed(context)) || (context.hasSessionExpired()))
				handler = new ErrorRequestHandler<CatDVRestRequestContext>("AUTH", "Authentication Required");
			else
			{
				String client = context.getRequest().getHeader("CatDV-Client");
				String clientKey = context.getRequest().getHeader("CatDV-Client-Key");

				LoginUser user;
				// A workgroup server connects as the system user and any other server as the
				// anonymous user, passing along the CatDV-Client headers read above.
				if (ServerSettings.isWorkgroupServer()) 
					user = PermissionsData.getSystemLoginUser(context);
				else 
					user = PermissionsData.getAnonymousLoginUser(context); // ANON

				SessionManager.connectWithCredentials(context, user, client, clientKey);
			}
		}

		return handler;
	}

	/**
	 * Unlike the instance method, an unknown name gives null here rather than NotFoundException,
	 * and no format or identity checks are applied.
	 */
	public static RequestHandler<CatDVRestRequestContext> getRequestHandler(String requestType)
	{
		return handlerMap.get(requestType.toLowerCase());
	}

	public static String callInProcess(DataContext context, int apiVersion, String requestMethod, String queryString, String postData,
			String client, String sessionKey)
			throws Exception
	{
		try
		{
			Log.info("[" + requestMethod.toUpperCase() + "(InProc)] -> " + queryString);

			// For "/clips/123?fmt=json" the path is "/clips/123", one leading slash is removed,
			// and pathElements becomes ["clips", "123"], so the first element names the endpoint.
			int queryIndex = queryString.indexOf("?");
			String path = (queryIndex != -1 ? queryString.substring(0, queryIndex) : queryString);
			String[] pathElements = path.replaceFirst("^/", "").split("/");
			
			// The cast expects the registered handler to be a SerializedRequestHandler; any other
			// type fails with ClassCastException, which the generic catch turns into a
			// RuntimeException.
			@SuppressWarnings("unchecked")
			SerializedRequestHandler<CatDVRestRequestContext> RequestHandler = (SerializedRequestHandler<CatDVRestRequestContext>)getRequestHandler(pathElements[0]);
			
			if (RequestHandler == null) 
				throw new Exception("Endpoint '" + pathElements[0] + "' - not found");
	
			Map<String, String[]> parameterMap = new HashMap<String, String[]>();
	
			if (queryIndex != -1)
			{
				String queryPart = queryString.substring(queryIndex + 1);
				// Only pairs with exactly one "=" and a non-empty value are kept: "a=1" is kept,
				// while "flag", "a=" and "a=b=c" are dropped. Names are not decoded, values are
				// URL-decoded as UTF-8, and a repeated name keeps its last value as a one-element
				// array.
				String[] params = queryPart.split("&");
	
				for (String p : params)
				{
					String[] nv = p.split("=");
					if (nv.length == 2)
						parameterMap.put(nv[0], new String[]
								{
							URLDecoder.decode(nv[1], "UTF8")
								});
				}
			}
	
			// 1 = GET, 2 = POST, 3 = PUT, 4 = DELETE
			int method = 1;
			// Any method other than POST, PUT or DELETE, for example HEAD, is treated as GET.
			if (requestMethod.toUpperCase().equals("POST"))        method = 2;
			else if (requestMethod.toUpperCase().equals("PUT"))    method = 3;
			else if (requestMethod.toUpperCase().equals("DELETE")) method = 4;
	
			Object postObj = null;
	
			// A null or empty body leaves postObj null. A parse failure logs the raw body and is
			// rethrown, ending as a RuntimeException.
			if ((postData != null) && (postData.length() > 0))
			{
				try
				{
					postObj = JSONDeserializer.deserialise(postData);
				}
				catch (Exception ex)
				{
					Log.error("JSONDeserializer error parsing:\n--\n" + postData + "\n--\n");
					throw ex;
				}
			}
	
			CatDVRestRequestContext RequestContext = new CatDVRestRequestContext(context, method, apiVersion,
					pathElements, parameterMap, client, sessionKey);
			
			// Caches are checked before the handler runs, matching what createRequestContext does
			// for servlet requests.
			CacheManager.checkCaches(context);
			
			Object reply = RequestHandler.getReply(RequestContext, postObj);

			return JSONSerializer.serialise(reply);
		}
		catch (NotFoundException ex)
		{
			ex.printStackTrace();
			throw new FileNotFoundException(ex.getMessage());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}
	}

	@Override
	protected CatDVRestRequestContext createRequestContext(GenericServlet servlet,
			int method, HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		CatDVRestRequestContext ctx = new CatDVRestRequestContext(
				servlet.getServletContext(), method, request, response);
		
		CacheManager.checkCaches(ctx);
		
		return ctx;
	}

	@Override
	protected void logRequest(CatDVRestRequestContext context)
	{
		String queryString = context.getRequest().getQueryString();
		String query = context.getRequest().getRequestURL().toString() +
				((queryString != null) && (queryString.length() > 0) ? "?" + queryString : "");

		// Because the query string is appended first, ".../api/info" is not logged but
		// ".../api/info?x=1" is; lines go to standard output prefixed with the session state.
		if (!query.endsWith("api/info"))
			System.out.println("[" + context.getSessionState() + "] " + context.getRequest().getMethod() + " " + query);
	}
}
