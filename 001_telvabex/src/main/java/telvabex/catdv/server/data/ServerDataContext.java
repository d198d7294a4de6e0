/*
 * Supplies a DataContext backed by a single SQLRepository plus the current login user and a
 * session key. A root context builds its own repository from the connection info, logs in the
 * system user at construction and owns the connection. A nested context borrows the parent's
 * repository, user and session key, and never reopens or closes that shared connection.
 * getRepository hands out the repository, first reopening it when it has sat idle too long or has
 * recorded an error.
 */
package telvabex.catdv.server.data;

import java.sql.SQLException;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.model.LoginUser;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.Util;

public class ServerDataContext implements DataContext {

	private DbConnectionInfo dbConnInfo;

	private String logUser;
	private String logHost;

	private int serverEdition;

	private String sessionKey;

	private boolean nestedContext = false;

	private boolean supportsNewMetadataModel = true;

	private LoginUser currentUser;

	private SQLRepository repository;

	private long repositoryLastUsed = 0L;

	/**
	 * setCurrentUser calls getRepository, which opens the connection, so the connection fields
	 * must be assigned before it runs.
	 */
	public ServerDataContext(DbConnectionInfo dbConnInfo, String logUser, String logHost,
			boolean supportsNewMetadataModel, int serverEdition) {
		this.dbConnInfo = dbConnInfo;
		this.logUser = logUser;
		this.logHost = logHost;
		this.supportsNewMetadataModel = supportsNewMetadataModel;
		this.serverEdition = serverEdition;
		this.nestedContext = false;
		setCurrentUser(PermissionsData.getSystemLoginUser(this), false);

		this.sessionKey = Util.createGUID();
	}

	/**
	 * The repository is copied from the parent, so getRepository never creates one here;
	 * nestedContext stops this context from reopening or closing a connection that the parent
	 * owns.
	 */
	public ServerDataContext(DataContext parentContext, boolean supportsNewMetadataModel, int serverEdition) {
		this.supportsNewMetadataModel = supportsNewMetadataModel;
		this.serverEdition = serverEdition;
		this.repository = parentContext.getRepository();
		this.currentUser = parentContext.getCurrentUser();
		this.nestedContext = true;
		this.sessionKey = parentContext.getSessionKey();
	}

	@Override
	public SQLRepository getRepository() throws RuntimeException {

		if (repository == null) {
			repository = SQLRepository.newInstance(dbConnInfo, logUser, logHost, false, serverEdition);
		} else {
			// re-open connections that have been idle for more than 5 minutes or have had an error
			boolean oldConnection = repositoryLastUsed > 0L
					&& System.currentTimeMillis() > repositoryLastUsed + 300 * 1000L;

			// Example: last use at 1,000,000 ms and a call at 1,300,001 ms is past the 300,000 ms
			// limit, so the connection is reopened. A value of 0 means never used, which never
			// counts as old.
			if ((oldConnection || repository.getLastError() != null) && !nestedContext) {
				try {
					// A failed close is only printed, so the reopen is still tried; only a failed
					// open reaches the caller.
					repository.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					repository.open();
				} catch (SQLException e) {
					throw new RuntimeException("Re-open database connection failed", e);
				}
			}
		}

		// Every call stamps the time, including the first one that creates the repository, so the
		// idle window runs from the last hand-out.
		repositoryLastUsed = System.currentTimeMillis();

		return repository;
	}

	@Override
	public void dispose() {
		// Clearing the field lets a later getRepository build a fresh connection. Nested contexts
		// leave the parent's repository open.
		if (repository != null && !nestedContext) {
			try {
				repository.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			repository = null;
		}
	}

	@Override
	public void setCurrentUser(LoginUser user, boolean isLoginEvent) {
		this.currentUser = user;
		// The user is also pushed into the repository, with null passed when there is no user.
		getRepository().setCurrentUser(user != null ? user.getUser() : null, isLoginEvent);
	}

	@Override
	public LoginUser getCurrentUser() {
		return this.currentUser;
	}

	@Override
	public int getCurrentUserID() {
		return currentUser != null ? currentUser.getUserID() : -1;
	}

	@Override
	public String getCurrentUserName() {
		return currentUser != null ? currentUser.getName() : "";
	}

	@Override
	public Integer getCurrentUsersRoleID() {
		return currentUser != null ? currentUser.getRoleID() : null;
	}

	@Override
	public Integer getCurrentGroupID() {
		// NOT IMPLEMENTED
		return null;
	}

	@Override
	public boolean clientSupportsNewMetadataModel() {
		return supportsNewMetadataModel;
	}

	/**
	 * Marker support follows the same flag as metadata support.
	 */
	@Override
	public boolean clientSupportsNewMarkerModel() {
		return supportsNewMetadataModel;
	}

	@Override
	public boolean clientSupportsFeature(int featureCode) {
		// NOT IMPLEMENTED
		// always returns false
		return false;
	}

	@Override
	public String getCurrentClient() {
		// NOT IMPLEMENTED
		// always returns null
		return null;
	}

	@Override
	public String getClientAddress() {
		// NOT IMPLEMENTED
		// always returns localhost
		return "localhost";
	}

	@Override
	public String getSessionProperty(String name) {
		// NOT IMPLEMENTED
		return null;
	}

	@Override
	public void setSessionProperty(String name, String value) {
		// NOT IMPLEMENTED
	}

	@Override
	public String getSessionKey() {
		return sessionKey;
	}

	public int getServerEdition() {
		return this.serverEdition;
	}
}
