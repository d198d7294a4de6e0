/*
 * Gives a registered server plugin its view of the server: version and license details, clip
 * queries and saves, settings, in-process REST calls, notifications and a few server properties.
 * Methods that touch clip data, REST or notification sending lock the shared ServerDataContext.
 * They build a short-lived PluginDataContext for a given user or the system user, do the work and
 * dispose that context in a finally block. Settings are stored under the plugin's class name plus
 * the caller's key. Filters can be updated only after setNotificationListener has been called.
 */
package telvabex.catdv.server.plugin;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.ServerContext4;
import telvabex.catdv.server.CatDVServer;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.server.notifications.ServerPluginEndpoint;
import telvabex.catdv.server.restapi.CatDVRestService;
import telvabex.catdv.shared.SSettings;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.StringUtils;

class ServerContextImpl implements ServerContext4 {

	private ServerDataContext serverDataContext;
	private PluginFramework.RegisteredPlugin plugin;
	/**
	 * Both license values are read once in the constructor, so this instance keeps returning what
	 * was registered at that time.
	 */
	private String licenseUser;
	private String licenseDesc;
	/**
	 * Holds only "plugin.path"; getServerProperty returns null for any other name unless it starts
	 * with "cache.version.security".
	 */
	private Map<String, String> serverProperties = new HashMap<>();
	/**
	 * Null until setNotificationListener runs; updateNotificationFilters relies on that to do
	 * nothing before then.
	 */
	private ServerPluginEndpoint notificationEndpoint;

	public ServerContextImpl(ServerDataContext serverDataContext, PluginFramework.RegisteredPlugin plugin) {
		this.serverDataContext = serverDataContext;
		this.plugin = plugin;
		this.licenseUser = RegistrationSupport.getRegisteredUser();
		this.licenseDesc = RegistrationSupport.getLicenseDescription(true);
		serverProperties.put("plugin.path", plugin.pluginPath);
	}
	
	@Override
	public int getAPIVersion() {
		// The same value is passed as the API version of every PluginDataContext built through
		// getAPIVersion.
		return 4;
	}
	
	@Override
	public String getVersion() {
		return "7.4.3";
	}

	@Override
	public String getLicenseUser() {
		return licenseUser;
	}

	@Override
	public String getLicenseDesc() {
		return licenseDesc;
	}

	@Override
	public String getDatabaseURL() {
		return CatDVServer.dbConnectionInfo.getUrl();
	}

	@Override
	public Clip loadClip(int id, int userId) throws Exception {
		// single-term query matching the clip id
		Clip[] clips = performQuery("<QUERY><TERM ATTR='26' OP='64' PARAMS='" + id + "'></TERM></QUERY>", userId);
		
		// Returns null both when nothing matches and when more than one clip comes back.
		return clips.length == 1 ? clips[0] : null;
	}

	@Override
	public Clip[] performQuery(String queryText, int userId) throws Exception {
		// Locking the shared server data context serialises this work with every other block that
		// synchronises on the same object, including the other methods here.
		synchronized (serverDataContext) {
			// The query runs as the login user looked up from userId, so results follow that
			// user's permissions.
			DataContext context = new PluginDataContext(serverDataContext, getAPIVersion(), PermissionsData.getLoginUser(serverDataContext, userId));
			try {
				return PluginFramework.performQuery(context, queryText);
			} finally {
				// Disposed in finally, so the per-call context is released even when the query
				// throws.
				context.dispose();
			}
		}
	}

	@Override
	public Clip[] saveChanges(Clip[] toSave, int userId) throws Exception {
		synchronized (serverDataContext) {
			DataContext context = new PluginDataContext(serverDataContext, getAPIVersion(), PermissionsData.getLoginUser(serverDataContext, userId));
			try {
				return PluginFramework.saveChanges(context, toSave);
			} finally {
				context.dispose();
			}
		}
	}

	@Override
	public String[] getDistinctValues(int attributeID, int catalogID, int groupID) throws Exception {
		// distinct list of values for an attribute within the given group/catalog
		synchronized (serverDataContext) {
			// Unlike performQuery, this runs as the system login user rather than as a
			// caller-chosen user.
			DataContext context = new PluginDataContext(serverDataContext, getAPIVersion(), PermissionsData.getSystemLoginUser(serverDataContext));
			try {
				return ClipData.getDistinctValues(context, attributeID, catalogID, groupID);
			} finally {
				context.dispose();
			}
		}
	}

	@Override
	public void savePluginSettings(String key, String settings) {
		// The name is the plugin class name plus the key; a class named MyPlugin with key "opts"
		// gives "MyPlugin.opts".
		String settingsName = plugin.plugin.getClass().getName() + "." + key;
		List<SSettings> existingSettings = SettingsData.findSettings(serverDataContext, (short) 18, settingsName, -1);
		// Reuses the first record found under that name, so saving the same key again overwrites
		// it; with none found, a new record with id -1 is built.
		SSettings sSettings = existingSettings.size() > 0 ? existingSettings.get(0) : new SSettings(-1);
		// Type 18 must match the type used by the lookup above and by getPluginSettings, or saved
		// values could not be found again.
		sSettings.type = 18;
		sSettings.name = settingsName;
		sSettings.value = StringUtils.getUTF8Bytes(settings);
		sSettings.userID = 0;
		sSettings.groupID = -1;
		sSettings.modified = System.currentTimeMillis();
		sSettings.visibility = null;
		SettingsData.saveSettings(serverDataContext, sSettings);
	}

	@Override
	public String getPluginSettings(String key) {
		return SettingsData.getSettingsByTypeAndName(serverDataContext, (short) 18, plugin.plugin.getClass().getName() + "." + key);
	}

	@Override
	public String callRESTAPI(String requestMethod, String queryString, String jsonPostData) throws Exception {
		synchronized (serverDataContext) {
			DataContext context = new PluginDataContext(serverDataContext, getAPIVersion(), PermissionsData.getSystemLoginUser(serverDataContext));
			try {
				// A plugin reporting API version 4 or higher gets REST version 8; version 3, for
				// example, gets 7.
				int restApiVersion =  plugin.getPluginApiVersion() >= 4 ? 8 : 7;
				return CatDVRestService.callInProcess(context, restApiVersion, requestMethod, queryString, jsonPostData, "Plugin", serverDataContext.getSessionKey());
			} finally {
				context.dispose();
			}
		}
	}
	
	@Override
	public Object callRESTAPI(String requestMethod, String endpoint, Map<String, String> urlParameters, Object postData) throws Exception {
		synchronized (serverDataContext) {
			DataContext context = new PluginDataContext(serverDataContext, 4, PermissionsData.getSystemLoginUser(serverDataContext));
			try {
				StringBuilder path = new StringBuilder();
				path.append(endpoint);
				// Builds the query string in the map's iteration order, encoding only values;
				// endpoint "clips" with {q: "a b"} becomes "clips?q=a+b". A null value makes
				// URLEncoder throw.
				if (urlParameters != null) {
					boolean firstParam = true;
					for (Map.Entry<String, String> param : urlParameters.entrySet()) {
						path.append(firstParam ? "?" : "&");
						path.append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
						firstParam = false;
					}
				}
				String jsonPostData = postData != null ? JSONSerializer.serialise(postData) : null;
				int restApiVersion =  plugin.getPluginApiVersion() >= 4 ? 8 : 7;
				String jsonReply = CatDVRestService.callInProcess(context, restApiVersion, requestMethod, path.toString(), jsonPostData, "Plugin", serverDataContext.getSessionKey());
				// The reply must be a JSON object with a status. Any status other than "OK"
				// becomes a RuntimeException carrying errorMessage, and only the "data" member is
				// returned on success.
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
			DataContext context = new PluginDataContext(serverDataContext, getAPIVersion(), PermissionsData.getSystemLoginUser(serverDataContext));
			try {
				NotificationService.sendNotification(context, new JSONObject(notification));
			} finally {
				context.dispose();
			}
		}
	}

	@Override
	public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener notificationListener) {
		// Each call adds a new endpoint to NotificationService, and only the latest is kept here
		// for updateNotificationFilters to change.
		notificationEndpoint = new ServerPluginEndpoint(notificationListener);
		notificationEndpoint.setFilters(filters);
		NotificationService.addEndpoint(notificationEndpoint);
	}

	@Override
	public void updateNotificationFilters(List<Map<String, Object>> filters) {
		if (notificationEndpoint != null) notificationEndpoint.setFilters(filters);
	}

	@Override
	public String getServerProperty(String propertyName) {
		// Any name beginning with "cache.version.security" returns the version of cache set 6 as
		// text; version 12 gives "12", and no version gives "0".
		if (propertyName.startsWith("cache.version.security")) {
			Integer version = CacheManager.getCachSetVersion(6);
			return version != null ? Integer.toString(version) : "0";
		} else {
			return serverProperties.get(propertyName);
		}
	}
	
}
