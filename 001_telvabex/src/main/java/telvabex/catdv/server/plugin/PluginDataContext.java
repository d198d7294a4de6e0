/*
 * Runs plugin work as a given user on top of an existing DataContext. The constructor saves the
 * parent's current user and installs the plugin's user on the parent. dispose restores the saved
 * user, so it must be called once the work ends. Most methods forward to the parent, but
 * setCurrentUser does nothing, and clientSupportsNewMetadataModel answers from the client API
 * version passed in.
 */
package telvabex.catdv.server.plugin;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.model.LoginUser;

public class PluginDataContext implements DataContext {

	private DataContext parentContext;
	private LoginUser savedUser;
	private boolean supportsNewMetadataModel;
	
	public PluginDataContext(DataContext parentContext, int clientAPIVersion, LoginUser user) {
		this.parentContext = parentContext;
	
		this.savedUser = parentContext.getCurrentUser();
		// An API version of 3 or above counts as supporting the new metadata model; for example, 2
		// gives false and 3 gives true.
		this.supportsNewMetadataModel = clientAPIVersion >= 3;
		
		// This changes the parent's own state, so the parent reports this user until dispose runs.
		this.parentContext.setCurrentUser(user, false);
	}
	
	@Override
	public void dispose() {
		// Puts back the user saved at construction; without this call the parent keeps the
		// plugin's user.
		this.parentContext.setCurrentUser(this.savedUser, false);
	}

	@Override
    public SQLRepository getRepository() throws RuntimeException {
		return this.parentContext.getRepository();
	}


	// the user is fixed for the lifetime of this context, so changes are ignored
	@Override
	public void setCurrentUser(LoginUser user, boolean wasLogin) {
	}

	@Override
	public LoginUser getCurrentUser() {
		// Reads through to the parent, which holds the user installed by the constructor.
		return this.parentContext.getCurrentUser();
	}

	@Override
	public int getCurrentUserID() {
		return this.parentContext.getCurrentUserID();
	}

	@Override
	public String getCurrentUserName() {
		return this.parentContext.getCurrentUserName();
	}

	@Override
	public Integer getCurrentUsersRoleID() {
		return this.parentContext.getCurrentUsersRoleID();
	}

	@Override
	public String getCurrentClient() {
		return this.parentContext.getCurrentClient();
	}

	@Override
	public String getClientAddress() {
		return this.parentContext.getClientAddress();
	}

	@Override
	public Integer getCurrentGroupID() {
		return this.parentContext.getCurrentGroupID();
	}

	@Override
	public String getSessionProperty(String key) {
		return this.parentContext.getSessionProperty(key);
	}

	@Override
	public void setSessionProperty(String key, String value) {
		this.parentContext.setSessionProperty(key, value);
	}
	
	@Override
	public boolean clientSupportsNewMetadataModel() {
		return supportsNewMetadataModel;
	}

	@Override
	public boolean clientSupportsNewMarkerModel() {
		return this.parentContext.clientSupportsNewMarkerModel();
	}

	@Override
	public boolean clientSupportsFeature(int featureCode) {
		return this.parentContext.clientSupportsFeature(featureCode);
	}

	@Override
	public String getSessionKey() {
		return parentContext.getSessionKey();
	}
	
	public DataContext getParentContext(){
		return parentContext;
	}

}
