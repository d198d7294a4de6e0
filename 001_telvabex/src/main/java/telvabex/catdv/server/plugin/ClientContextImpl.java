/*
 * Captures a snapshot of who is calling a plugin and from where, and offers helpers that run
 * queries, REST calls and path lookups against the same DataContext. The constructor reads the
 * user, group and role IDs from the context and resolves group and role names through
 * PermissionsData. It then fills in client details from either an RMI connection or a plugin REST
 * request. The identity getters return these cached values, so later changes to the context do not
 * show through them. Two helpers, the distinct-value lookup and the REST call, run while holding
 * the DataContext's monitor.
 */
package telvabex.catdv.server.plugin;

import java.io.File;
import java.util.Map;

import telvabex.catdv.plugin.ClientContext4;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.ServerContext;
import telvabex.catdv.plugin.ServerContext3;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.restapi.CatDVRestService;
import telvabex.catdv.server.rmiapi.ClientConnection;
import telvabex.catdv.server.rmiapi.RmiRequestContext;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SRole;
import telvabex.common.rest.serialization.JSONObjectSerializer;
import telvabex.util.Util;

class ClientContextImpl implements ClientContext4 {

	private PluginFramework.RegisteredPlugin plugin;
	private ServerContext3 serverContext;
	private DataContext dataContext;
	
	/**
	 * Plugin API level reported to the plugin: the connection's value (0 raised to 1) for RMI
	 * clients, 2 or 4 for REST clients, and 0 if the context is neither kind.
	 */
	private int apiVersion;
	/**
	 * A negative group or role ID means none, and the matching name then stays null.
	 */
	private int userID;
	private int roleID;
	private int groupID;
	private String userName;
	private String roleName;
	private String groupName;
	/**
	 * Built as "CatDV " plus the app version for RMI clients, or as "REST [client] " plus a fixed
	 * release string for REST clients.
	 */
	private String software;
	private String ipAddress;
	private String sessionKey;
	private boolean isWebClient;
	
	
	public ClientContextImpl(DataContext context, PluginFramework.RegisteredPlugin plugin,ServerContext3 serverContext) {
		this.plugin = plugin;
		this.serverContext = serverContext;
		this.dataContext = context;
		
		this.sessionKey = context.getSessionKey();
		
		// A negative group ID skips the permissions lookup, leaving groupName null.
		groupID = Util.toInt( context.getCurrentGroupID() );
		SGroup group = groupID < 0 ? null : PermissionsData.getGroup(dataContext, groupID);
		
		groupName = group == null ? null : group.name;
		userID = context.getCurrentUserID();
		userName = context.getCurrentUserName();
		// A null role ID becomes -1, which the next step treats as no role.
		roleID = context.getCurrentUsersRoleID() == null ? -1 : context.getCurrentUsersRoleID().intValue();
		
		SRole role = roleID < 0 ? null : PermissionsData.getRole(dataContext, roleID);
		roleName = role == null ? null : role.name;
		
		// Only RMI and plugin REST contexts fill in client details; any other context leaves
		// software and ipAddress null, isWebClient false and apiVersion 0.
		if (context instanceof RmiRequestContext) {
			ClientConnection clientConnection = ((RmiRequestContext)context).getClientConnection();
			ipAddress = clientConnection.details.actualHost;
			software = "CatDV " + clientConnection.details.appVer;
			isWebClient = false;
			apiVersion = clientConnection.details.apiVersion;
			// An RMI client that reports API version 0 is treated as version 1.
			if (apiVersion == 0) {
				apiVersion = 1;
			}
			groupID = Util.toInt(context.getCurrentGroupID());
		} else if (context instanceof PluginRestRequestContext) {
			String clientVersion = ((PluginRestRequestContext)context).getCurrentClient(); 
			String clientIpAddress = ((PluginRestRequestContext)context).getClientAddress(); 
			software = "REST" + " [" + clientVersion + "] " + "7.4.3"; 
			ipAddress = clientIpAddress;
			isWebClient = true;
			
			int restApiVersion = ((PluginRestRequestContext)context).getApiVersion();
			// REST API versions below 6 map to plugin API 2 and all others to 4; for example, REST
			// version 5 gives 2 and version 8 gives 4.
			apiVersion = restApiVersion < 6 ? 2 : 4;
		}
	}
	
	/**
	 * @return this session key
	 */
	protected String getSessionKey() {
		return sessionKey;
	}
	
	public ServerContext getServerContext() {
		return serverContext;
	}
	
	public boolean isWebClient() {
		return isWebClient;
	}
	
	public String getClientSoftware() {
		return software;
	}
	
	public int getAPIVersion() {
		return apiVersion;
	}
	
	public String getIPAddress() {
		return ipAddress;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public int getUserID() {
		return userID;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public int getGroupID() {
		return groupID;
	}
	
	public int getRoleID() {
		return roleID;
	}
	
	public String getRoleName() {
		return roleName;
	}
	
	
	public Clip loadClip(int clipID) throws Exception {
		// Builds a one-term XML query with the clip ID as its parameter; zero matches and several
		// matches both yield null, so only a single hit is returned.
		Clip[] clips = performQuery("<QUERY><TERM ATTR='26' OP='64' PARAMS='"+clipID+"'></TERM></QUERY>");
		return clips.length == 1 ? clips[0] : null;
	}
    
    /**
     * Search database for clips matching a given query.
     * 
     * @param queryXML see XML-Based Database Query
     * @return matching clips
     */
    public Clip[] performQuery(String queryXML) throws Exception {
		return PluginFramework.performQuery(dataContext, queryXML);
	}

	
	public String[] getDistinctValues(int attribute, int catalogID,int groupID) throws Exception {
		// Holds the DataContext monitor so this lookup does not interleave with other calls that
		// synchronise on the same context, such as callRESTAPI.
		synchronized (dataContext) {
			return ClipData.getDistinctValues(dataContext, attribute, catalogID, groupID);
		}
	}
	
	public File createDownloadDir() throws Exception {
		// The shared PluginFramework creates a transfer directory with the "Download-" prefix,
		// scoped to this client's session key.
		return PluginFramework.getSharedInstance().createTransferDirectory("Download-",sessionKey);
	}


	public void setSessionProperty(String name, String value) {
		dataContext.setSessionProperty(name, value);
	}
	
	public String getSessionProperty(String name) {
		return dataContext.getSessionProperty(name);
	}
	
	public String[] lookupPath(String path, String system, String transform, String locator) {
		// Transform and locator are passed to MediaLocator in the opposite order from this
		// method's parameters.
		return MediaLocator.getCandidatePaths(dataContext,path, system, locator, transform, null);
	}

	public String callRESTAPI(String method, String request, String postData) throws Exception {
		// Synchronised like getDistinctValues; the in-process call is labelled "Plugin" and runs
		// under this client's session key.
		synchronized (dataContext) {
			//plugins that specify API version 4 get REST API v8 otherwise REST API v7
			int restApiVersion = plugin.getPluginApiVersion() >= 4 ? 8 : 7;
			return CatDVRestService.callInProcess(dataContext, restApiVersion, method, request, postData, "Plugin", sessionKey);
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getCurrentUserInfo() throws Exception {
		LoginUser user = dataContext.getCurrentUser();
		// The unchecked cast relies on the serialiser producing a map for a LoginUser.
		return (Map<String, Object>) JSONObjectSerializer.serialise(user);
	}
}
