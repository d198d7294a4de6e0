package telvabex.catdv.server.rmiapi;

import java.sql.SQLException;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.common.data.DbConnectionInfo;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Log;

/**
 * The RmiRequestContext holds all information about the state of client's session.
 */

public class RmiRequestContext implements DataContext {

	/**
	 * The user, session properties and session key live on the connection, so they survive
	 * repository recycling.
	 */
	private ClientConnection clientConnection;
	private DbConnectionInfo dbConnectionInfo;
	private boolean isClientConnection;
	private int serverEdition;
	private SQLRepository repository;
	private long repositoryLastUsed = 0L;
	/**
	 * -1 means no group; getCurrentGroupID reports it as null.
	 */
	private int currentGroupId = -1;
	private String fieldSetName = null;
	
	/**
	 * Create a new RmiRequestContext.
	 */

	public RmiRequestContext(ClientConnection clientConnection, DbConnectionInfo dbConnectionInfo, boolean isClientConnection, int serverEdition) {
		this.clientConnection = clientConnection;
		this.dbConnectionInfo = dbConnectionInfo;
		this.isClientConnection = isClientConnection;
		this.serverEdition = serverEdition;
	}
	
	/**
	 * Get an open SQLRepository for this connection. Reuses existing repository
	 * if already established.
	 */
	
	@Override
	public SQLRepository getRepository() throws RuntimeException {
		// Created lazily on first use, with the connection's current user applied, or null if
		// none.
		if(this.repository == null) {
			Log.debug("RmiRequestContext.getRepository() - create repository - start");
			this.repository = SQLRepository.newInstance(this.dbConnectionInfo, this.clientConnection.details.user, this.clientConnection.getHostname(), this.isClientConnection, this.serverEdition);
			this.repository.setCurrentUser(this.clientConnection.currentUser != null ? this.clientConnection.currentUser.getUser() : null, false);
			Log.debug("RmiRequestContext.getRepository() - create repository - end");
		}
		// Check if we need to reopen this connection.
		else {
			// Reopens the repository after more than 5 minutes (300,000 ms) unused, or after a
			// recorded error; 0 means never used. A failed close is only logged, but a failed
			// reopen is thrown.
			boolean oldConnection = this.repositoryLastUsed > 0 && System.currentTimeMillis() > this.repositoryLastUsed + (5 * 60 * 1000);
			if(oldConnection || this.repository.getLastError() != null) {
				Log.debug("RmiRequestContext.getRepository() - Recycling old connection");
				try {
					this.repository.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					this.repository.open();
				} catch (SQLException e) {
					throw new RuntimeException("Re-open database connection failed", e);
				}
			}
		}
		// Every call refreshes the timestamp, so constant use never triggers the reopen.
		this.repositoryLastUsed = System.currentTimeMillis();
		return this.repository;
	}
	
	/**
	 * Close any associated database connection.
	 */
	
	@Override
	public void dispose() {
		if(this.repository != null) {
			try {
				this.repository.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Cleared so the next getRepository creates a fresh repository.
			this.repository = null;
		}
	}
		
	/**
	 * Set the current user and User Role on this connection's repository.
	 */
	
	@Override
	public void setCurrentUser(LoginUser user, boolean isLoginEvent) {
		// Store the login user so that we can pick up the user's role.
		this.clientConnection.currentUser = user;
		// user must not be null. getRepository runs first so this.repository is set for setLogUser
		// below.
		this.getRepository().setCurrentUser(this.clientConnection.currentUser.getUser(), isLoginEvent);
		String name = this.clientConnection.details.user;
		// Drops any " (...)" suffix from the client name: "Editor (Mac)" logged in as "admin"
		// gives "Editor [admin]". p > 0 keeps a name starting with " (" whole.
		int p = name.indexOf(" (");
		if(p > 0) 
			name = name.substring(0, p);
		name = name + " [" + user.getName() + "]";
		this.repository.setLogUser(name, this.clientConnection.details.actualHost);
		
		// The logon notification is sent only for login events, not later user changes.
		if(isLoginEvent) {
			JSONObject serverNotification = new JSONObject();
			serverNotification.put("type", "rmi.logon");
			serverNotification.put("name", user.getName());
			serverNotification.put("host", this.clientConnection.getHostname());
			NotificationService.sendNotification(this, serverNotification);
		}

	}
	
	/**
	 * Get the currently logged on user.
	 */
	
	@Override
	public LoginUser getCurrentUser() {
		return this.clientConnection.currentUser;
	}
	
	@Override
	public int getCurrentUserID() {
		// Without a logged-on user these return -1, "" and null respectively.
		return this.clientConnection.currentUser != null ? this.clientConnection.currentUser.getUserID() : -1;
	}
	
	@Override
	public String getCurrentUserName() {
		return this.clientConnection.currentUser != null ? this.clientConnection.currentUser.getName() : "";
	}
	
	@Override
	public Integer getCurrentUsersRoleID() {
		return this.clientConnection.currentUser != null ? Integer.valueOf(this.clientConnection.currentUser.getRoleID()) : null;
	}

	public String getCurrentUsersRoleName() {
		return this.clientConnection.currentUser != null ? this.clientConnection.currentUser.getRoleName() : null;
	}

	
	/**
	 * Get the current catalog group ID for this connection.
	 */
	
	@Override
	public Integer getCurrentGroupID() {
		return this.currentGroupId != -1 ? Integer.valueOf(this.currentGroupId) : null;
	}

	/**
	 * Set the current catalog group ID for this connection.
	 */
	
	public void setCurrentGroupID(int groupID) {
		this.currentGroupId = groupID;
	}

	/**
	 * Nudge the repository's idle time.
	 */
	
	public void touchRepository() {
		this.repositoryLastUsed = System.currentTimeMillis();
	}

	/**
	 * Get the name of the current FieldSet to use.
	 */
	
	public String getFieldSetName() {
		return this.fieldSetName;
	}

	/**
	 * Set the name of the current FieldSet to use.
	 */
	
	public void setFieldSetName(String fieldSetName) {
		this.fieldSetName = fieldSetName;
	}

	/**
	 * Get the underlying ClientConnection associated with this context.
	 */
	public ClientConnection getClientConnection() {
		return this.clientConnection;
	}

	/**
	 * Get the client hostname/IP address of this client.
	 */
	
	public String getClientHostname() {
		return this.clientConnection.getHostname();
	}
	
	/**
	 * Does the client support the new Metadata model?
	 */

	@Override
	public boolean clientSupportsNewMetadataModel() {
		// Feature bit 32 marks the new metadata model and bit 64 the new marker model.
		return clientSupportsFeature(32);
	}

	/**
	 * Did the client connect using a client with the new marker model
	 * implemented? 
	 */
	
	@Override
	public boolean clientSupportsNewMarkerModel() {
		return clientSupportsFeature(64);
	}
	
	/**
	 * Generic routine to determine if the client supports a feature.
	 */
 
	@Override
	public boolean clientSupportsFeature(int featureCode) {
		return this.clientConnection.supportsFeature(featureCode);
	}

	@Override
	public String getCurrentClient() {
		return "CDV";
	}

	/**
	 * Return the value of a session property.
	 */
	
	@Override
	public String getSessionProperty(String name) {
		return this.clientConnection.sessionProperties.get(name);
	}

	/**
	 * Store the value of a session property.
	 */
	
	@Override
	public void setSessionProperty(String name, String value) {
		this.clientConnection.sessionProperties.put(name , value);
	}

	/**
	 * Get the IP address of the client.
	 */
	
	@Override
	public String getClientAddress() {
		return this.clientConnection.details.actualHost;
	}

	/**
	 * Get the session key used by the client.
	 */
	
	@Override
	public String getSessionKey() {
		return this.clientConnection.sessionKey;
	}

}
