/*
 * Gives a service plugin its server-side services: a per-plugin data folder, in-process REST
 * calls, REST endpoint registration, JSON helpers and notifications. As in ServerContextImpl, REST
 * calls and notification sending lock the shared ServerDataContext. Each builds a
 * PluginDataContext for the system login user and disposes it in finally. registerRESTEndpoint
 * connects incoming server requests to the plugin's RestRequestHandler, wrapping each one in a
 * RestRequesContexttImpl.
 */
package telvabex.catdv.server.plugin;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.RestRequestHandler;
import telvabex.catdv.plugin.ServiceContext;
import telvabex.catdv.plugin.ServicePlugin;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.server.notifications.ServerPluginEndpoint;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.CatDVRestService;
import telvabex.common.rest.PostData;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.PathUtils;
import telvabex.util.Platform;

class ServiceContextImpl implements ServiceContext {

	private ServicePlugin plugin;
	private ServerDataContext serverDataContext;
	private ServerPluginEndpoint notificationEndpoint;

	public ServiceContextImpl(ServicePlugin plugin, ServerDataContext serverDataContext) {
		this.serverDataContext = serverDataContext;
		this.plugin = plugin;
	}

	@Override
	public boolean isStandalone() {
		// Always false for this implementation, which runs inside the server.
		return false;
	}

	@Override
	public String getAppDataPath() throws Exception {
		// The app directory, a separator and the plugin's class name, so each plugin class gets a
		// folder named after it.
		return PathUtils.append(Platform.getAppDir(), File.separator, plugin.getClass().getName());
	}

	@Override
	public Object callRESTAPI(String requestMethod, String endpoint, Map<String, String> urlParameters, Object postData) throws Exception {
		synchronized (serverDataContext) {
			DataContext context = new PluginDataContext(serverDataContext, 4, PermissionsData.getSystemLoginUser(serverDataContext));
			try {
				StringBuilder path = new StringBuilder();
				path.append(endpoint);
				if (urlParameters != null) {
					boolean firstParam = true;
					for (Map.Entry<String, String> param : urlParameters.entrySet()) {
						path.append(firstParam ? "?" : "&");
						path.append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
						firstParam = false;
					}
				}
				String jsonPostData = postData != null ? JSONSerializer.serialise(postData) : null;
				// The threshold differs from ServerContextImpl: a service plugin at API version 2
				// or higher gets REST version 8, so version 1 gets 7.
				int restApiVersion =  plugin.getAPIVersion() >= 2 ? 8 : 7;
				String jsonReply = CatDVRestService.callInProcess(context, restApiVersion, requestMethod, path.toString(),
																  jsonPostData, "Plugin", serverDataContext.getSessionKey());
				// As in ServerContextImpl, a status other than "OK" throws with errorMessage, and
				// only "data" is returned on success.
				JSONObject reply = (JSONObject)JSONDeserializer.deserialise(jsonReply);
				String status = reply.getMandatoryString("status");
				if (!status.equals("OK")) throw new RuntimeException(reply.getString("errorMessage"));
				return reply.get("data");
			} finally {
				context.dispose();
			}
		}
	}

	@Override
	public void registerRESTEndpoint(String endpoint, final RestRequestHandler handler) {
		// Routes by verb code: 2, 3 and 4 go to the POST, PUT and DELETE handlers with the body.
		// Any other code, including 1, goes to processGetRequest, with the body reachable only
		// through the wrapped context.
		CatDVRestService.registerEndpoint(endpoint, new PluginRequestHandler() {
			@Override
			protected Object processRequest(CatDVRestRequestContext context, PostData postData) throws Exception {
				switch (context.getRequestMethod()) {
					case 2: return handler.processPostRequest(new RestRequesContexttImpl(context, postData), postData);
					case 3: return handler.processPutRequest(new RestRequesContexttImpl(context, postData), postData);
					case 4: return handler.processDeleteRequest(new RestRequesContexttImpl(context, postData), postData);
					default: return handler.processGetRequest(new RestRequesContexttImpl(context, postData));
				}
			}

			@Override
			protected Object processGet(CatDVRestRequestContext context) throws Exception {
				return handler.processGetRequest(new RestRequesContexttImpl(context, null));
			}
		});
	}

	@Override
	public String jsonSerialise(Object object) throws Exception {
		return JSONSerializer.serialise(object);
	}

	@Override
	public Object jsonDeserialise(String json) throws Exception {
		return JSONDeserializer.deserialise(json);
	}

	@Override
	public void sendNotification(Map<String, Object> notification) {
		synchronized (serverDataContext) {
			// Uses API version 4 directly, where ServerContextImpl takes it from getAPIVersion.
			DataContext context = new PluginDataContext(serverDataContext, 4, 
														PermissionsData.getSystemLoginUser(serverDataContext));
			try {
				NotificationService.sendNotification(context, new JSONObject(notification));
			} finally {
				context.dispose();
			}
		}
	}

	@Override
	public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener notificationListener) {
		// Each call adds another endpoint to NotificationService and keeps only the newest in the
		// field.
		notificationEndpoint = new ServerPluginEndpoint(notificationListener);
		notificationEndpoint.setFilters(filters);
		NotificationService.addEndpoint(notificationEndpoint);
	}

	@Override
	public void updateNotificationFilters(List<Map<String, Object>> filters) {
		// Does nothing until setNotificationListener has set the endpoint.
		if (notificationEndpoint != null) notificationEndpoint.setFilters(filters);
	}

}
