/*
 * Manages the REST login session: GET or POST logs in or reports the current session, GET
 * key/groups/groupID expose session data, PUT changes the current group, and DELETE logs out.
 * login() decrypts an RSA-encrypted password with the session's key pair, which GET key publishes.
 * It then checks the user against LDAP when the name contains "@", or with
 * Encryption.validatePassword otherwise, binds the user to the shared session through
 * SessionManager and chooses a login message. buildReply then turns the session into the JSON
 * reply. A POST carrying a connectionID instead binds the session to an existing RMI client
 * connection.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import telvabex.catdv.server.CatDVServer;
import telvabex.catdv.server.data.AuditLog;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.AuthenticationManager;
import telvabex.catdv.server.logic.LDAPManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.restapi.dto.security.Group;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.catdv.server.restapi.logic.SessionState;
import telvabex.catdv.server.rmiapi.ClientConnection;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.PermissionException;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Encryption;

public class SessionHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	/**
	 * Returning false lets callers without an identity reach every method here; login() and
	 * getRMISession() make their own identity checks.
	 */
	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context)
	{
		return false;
	}
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		SessionState sessionState=context.getSessionState();
		String firstSelector=context.getFirstSelector();

		if (firstSelector!=null)
		{
			// Clients fetch this public key before logging in so they can send the password
			// RSA-encrypted as epwd or encryptedPassword; login() decrypts it with the private key
			// kept in the same session state.
			if (firstSelector.equals("key"))
			{
				JSONObject reply=new JSONObject();
				reply.put("key", sessionState.getSessionKey().publicKey.toString());
				reply.put("jsessionid", sessionState.getSessionID());
				// Session diagnostics are added only when debug is requested and the caller
				// already has a valid identity.
				if (context.getBooleanParameter("debug", false) && context.hasValidIdentity())
					reply.put("sessionInfo", SessionManager.getSessionInfo());
				return reply;
			}
			else if (firstSelector.equals("groups"))
			{
				List<Group> groups=new ArrayList<Group>();
				LoginUser loggedInUser=context.getCurrentUser();
				// With no logged-in user the reply is an empty list, not an error.
				if (loggedInUser!=null)
				{
					for (SGroup sGroup : PermissionsData.getGroupsForUser(context, loggedInUser.getUserID()))
					{
						Group group=new Group(sGroup);
						// Permissions, ACL and default permissions are nulled on each group before
						// it is returned, so the reply carries none of them.
						group.permissions=null;
						group.acl=null;
						group.defaultPermissions=null;
						groups.add(group);
					}
				}
				return groups;
			}
			else if (firstSelector.equals("groupID"))
			{
				return sessionState.getCurrentGroupID();
			}
			else
			{
				throw new IllegalArgumentException("Unrecognised session selector '"+firstSelector+"'");
			}
		}
		else
		{
			// Without a selector, GET logs in from the query parameters usr, pwd or epwd; with no
			// usr it just reports the existing session (see login()).
			String username=context.getParameter("usr");
			String password=context.getParameter("pwd");
			String encryptedPassword=context.getParameter("epwd");
			
			return login(context,username,password,encryptedPassword);
		}
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		JSONObject jsonPostData=postData.getJSONObject();
		String username=jsonPostData.getString("username");
		String password=jsonPostData.getString("password");
		String encryptedPassword=jsonPostData.getString("encryptedPassword");
		Integer connectionID=jsonPostData.getInteger("connectionID");

		// A connectionID takes precedence over any credentials in the body.
		if (connectionID!=null)
		{
			return getRMISession(context,connectionID);
		}
		else
		{
			Object result=login(context,username,password,encryptedPassword);
			
			if (ServerSettings.isPegasusServer())
			{
				// This runs after login() has connected the session, so the group set belongs to
				// the user who just logged in.
				Set<Integer> usersGroups=PermissionsData.getCurrentGroups(context);
				// A user in exactly one group gets that group, and any groupID in the body is
				// ignored; otherwise the body's groupID is used. For example, groups {4} give 4,
				// while groups {4,9} with groupID 9 in the body give 9. A groupID the user does
				// not belong to is skipped here without error, whereas processPut throws.
				Integer groupID=(usersGroups.size()==1) ? usersGroups.toArray(new Integer[1])[0] : jsonPostData.getInteger("groupID");
				if (groupID!=null)
				{
					if (usersGroups.contains(groupID))
					{
						context.getSessionState().setCurrentGroupID(groupID);
					}
				}
			}
			
			return result;
		}
	}
	
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postObject) throws Exception
	{
		String firstSelector=context.getFirstSelector();

		if (firstSelector==null)
		{
			if (ServerSettings.isPegasusServer())
			{
				JSONObject jsonPostData=postObject.getJSONObject();
				if (jsonPostData!=null && jsonPostData.containsKey("groupID"))
				{
					Integer groupID=jsonPostData.getInteger("groupID");
					// Membership is checked against the current user's groups, and a group the
					// user is not in is rejected with a PermissionException.
					if (groupID!=null && !PermissionsData.getCurrentGroups(context).contains(groupID))
					{
						throw new PermissionException("User is not a member of group " + groupID);
					}
					context.getSessionState().setCurrentGroupID(groupID);
					return groupID;
				}
				else
				{
					throw new IllegalArgumentException("Missing groupID value in POST data.");
				}
			}
			else
			{
				throw new PermissionException("Setting current group requires Pegasus Server licence");
			}
		}
		else
		{
			throw new NotFoundException(context);
		}
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception
	{
		String firstSelector=context.getFirstSelector();

		if (firstSelector==null)
		{
			JSONObject reply = new JSONObject();
			// The session ID is read before disconnect, so the reply still reports the session
			// that was just closed.
			reply.put("jsessionid",context.getSessionState().getSessionID());
			
			SessionManager.disconnect(context);
			
			// When AuthenticationManager supplies a logout URL, the reply includes it.
			String logoutUrl = AuthenticationManager.getLogoutURL();
			if (logoutUrl != null) {
				reply.put("logoutUrl", logoutUrl);
			}
			if (context.getBooleanParameter("debug", false))
				reply.put("info", SessionManager.getSessionInfo());
			
			return reply;
		}
		else
		{
			throw new NotFoundException(context);
		}
	}

	private Object login(CatDVRestRequestContext context, String username, String password, String encryptedPassword) throws Exception
	{
		SQLRepository repository = context.getRepository();
		SessionState sessionState=context.getSessionState();
		
		String hostname=context.getRequest().getRemoteHost();
		// Sets the repository's log user to "Web Interface" and the remote host before any audit
		// entry is written for this request.
		repository.setLogUser("Web Interface", hostname);
		
		// With no username this is a session check, not a login: an existing identity or permitted
		// anonymous access returns the current session, and anything else raises an AUTH
		// ServiceException.
		if (username == null)
		{
			if (context.hasValidIdentity() || context.isAnonymousAllowed(context))
				return buildReply(context, sessionState);
			else
				throw new ServiceException("AUTH","Authentication Required", null);
		}
		
		// if encrypted password is set, decrypt it
		if (encryptedPassword != null)
		{
			// encryptedPassword overrides any plain password. Decrypting it needs the key pair
			// made for this session, so the client must call GET key on the same session first.
			Encryption.RSAKeyPair sessionKey=sessionState.getSessionKey();
			if (sessionKey==null) throw new Exception("Invalid session - missing keypair");
			
			password = Encryption.rsaDecrypt(encryptedPassword, sessionKey.privateKey);
		}

		// This is reached when a username was given but neither password form was.
		if (password == null)
			throw new Exception("Missing parameter 'pwd' or 'epwd'");
		
		// check authentication method based on username
		LoginUser loginUser;

		DataContext ldapCallbackContext = context;
		
		// Boolean.getBoolean reads a JVM system property. The replacement of the username happens
		// before the "@" test below, so it can decide which branch the login takes.
		if (Boolean.getBoolean("ldap.autofill.domain")) {
			// use user configured domainName on SUser to complete login name (support LDAP login)
			SUser linkedUser = PermissionsData.getLinkedUser(context, username, true);
			if (linkedUser != null)
				username = linkedUser.name;
		}
		
		// Any "@" in the username, as in user@domain, selects LDAP.
		if (username.contains("@")) {
			// login using LDAP
			try {
				loginUser = LDAPManager.logon(context, username, password);
				
			} catch (LDAPManager.LDAPException e) {
				
				e.printStackTrace();
				// LDAP failures are written to the audit log and rethrown as an ERROR
				// ServiceException carrying the LDAP message.
				AuditLog.log(ldapCallbackContext, 2, "LDAP Login Failed", e.getMessage());
				throw new ServiceException("ERROR", e.getMessage());
				
			}
				
			
		} else {
			
			// make sure login user is valid
			loginUser = PermissionsData.getLoginUser(context, username);
			// An unknown user and a wrong password fail the same way, with the same message, after
			// being logged to stdout and the audit log.
			if (loginUser == null || !Encryption.validatePassword(password, loginUser.getPassword()))
			{
				System.out.println("Failed login '"+username+"' from "+context.getRequest().getRemoteHost());
				AuditLog.log(context, 7, "REST Login Failed", username);
				throw new ServiceException("ERROR","Invalid user name or password");
			}

		}
		
		// The client identity comes from the CatDV-Client and CatDV-Client-Key headers, falling
		// back to the client and key query parameters.
		String client = context.getRequest().getHeader("CatDV-Client");
		if (client==null) client=context.getParameter("client");

		String clientKey = context.getRequest().getHeader("CatDV-Client-Key");
		if (clientKey==null) clientKey=context.getParameter("key");
		
		// create shared session state
		SessionManager.connectWithCredentials(context,loginUser,client,clientKey);
		
		AuditLog.log(context, 6, "REST Login", username);
		System.out.println("Login '"+username+"' from "+context.getRequest().getRemoteHost()+" session="+sessionState.getSessionID());
		
		// check for login message
		String globalLoginMessage = null;
		String groupSpecificLoginMessage = null;
		int numGroupSpeficicMessages=0;
		Set<Integer> usersGroups = loginUser.getAccessibleGroupIDs();
		// Login-message settings are fetched with no name filter and group -1. Each one is either
		// global (groupID -1) or tied to a group, and only groups the user can access count.
		List<SSettings> loginMessageSettings = SettingsData.findSettings(context,(short) 15, null,-1);
			
		for (SSettings loginMessageSetting : loginMessageSettings)
		{
			String loginMessage = SettingsData.getSettingsValue(loginMessageSetting);
			if (loginMessageSetting.groupID == -1)
				globalLoginMessage = loginMessage;
			else if (usersGroups.contains(loginMessageSetting.groupID))
			{
				groupSpecificLoginMessage = loginMessage;
				numGroupSpeficicMessages++;
			}
		}
		
		// A group message wins when it is the only one that matches or when there is no global
		// message. Two matching group messages plus a global one give the global message; two
		// group messages and no global one give the last group message found. When nothing
		// matches, any loginMessage already stored on the session is left in place.
		if  (groupSpecificLoginMessage!=null && (numGroupSpeficicMessages==1 || globalLoginMessage==null))
			sessionState.setSessionProperty("loginMessage", groupSpecificLoginMessage);
		else if (globalLoginMessage != null)
			sessionState.setSessionProperty("loginMessage", globalLoginMessage);
		
		return buildReply(context, sessionState);
	}

	private Object getRMISession(CatDVRestRequestContext context, int connectionID) throws Exception
	{
		SessionState sessionState=context.getSessionState();
		
		// A session that already has an identity, or allows anonymous access, is returned
		// unchanged. Only otherwise is the RMI connection looked up and bound, and an unknown
		// connection ID is rejected.
		if (!context.hasValidIdentity() && !context.isAnonymousAllowed(context))
		{
			ClientConnection connection=CatDVServer.getClientConnection(connectionID);
			if (connection==null) throw new IllegalArgumentException("Invalid connection id: "+connectionID);
			SessionManager.bindToRMIConnection(context, connection);
		}
		
		return buildReply(context, sessionState);
	}

	private Object buildReply(CatDVRestRequestContext context, SessionState sessionState)
	{
		JSONObject obj=new JSONObject();
		obj.put("jsessionid",sessionState.getSessionID());
		obj.put("user",sessionState.getUserName());
		obj.put("userID",sessionState.getUserId());
		obj.put("userRole",sessionState.getRoleName());
		LoginUser user = sessionState.getCurrentUser();
		// Both admin flags are false when the session has no current user.
		obj.put("isAdmin",user != null && user.isAdmin());
		obj.put("isSystemAdmin",user != null && user.isSystemAdmin());
		
		String loginMessage = sessionState.getSessionProperty("loginMessage");
		if (loginMessage != null)
		{
			// The ${username} and ${realname} placeholders are filled in, and realname falls back
			// to the username. For example, user "editor" with no real name turns "Hi ${realname}"
			// into "Hi editor".
			String username = user != null ? user.getName() : "";
			String realname = user != null && user.getRealName() != null ? user.getRealName() : username;
			
			loginMessage = loginMessage.replace("${username}", username);
			loginMessage = loginMessage.replace("${realname}", realname);
			
			obj.put("loginMessage", loginMessage);
		}
		if (context.getBooleanParameter("debug", false))
			obj.put("sessionInfo", SessionManager.getSessionInfo());
		return obj;
	}
}
