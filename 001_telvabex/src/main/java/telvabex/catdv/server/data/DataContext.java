/*
 * Per-request context that the data classes rely on for the SQL repository, the logged-in user's
 * identity and role, client details, session properties and client capability checks. Callers such
 * as ClipListData pair getRepository with getCurrentUserID to scope queries to a user.
 */
package telvabex.catdv.server.data;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.model.LoginUser;

public interface DataContext 
{
	/**
	 * Declares only an unchecked exception, so callers are not forced to handle repository
	 * acquisition failures.
	 */
	public SQLRepository getRepository() throws RuntimeException;
	public void dispose();

	public void setCurrentUser(LoginUser user, boolean acceptDefaultCatalog);
	public LoginUser getCurrentUser();
	public int getCurrentUserID();
	public String getCurrentUserName();
	
	public Integer getCurrentUsersRoleID();
	
	public String getCurrentClient();
	public String getClientAddress();

	public Integer getCurrentGroupID();

	public String getSessionProperty(String name);
	public void setSessionProperty(String name, String value);
	public String getSessionKey();

	public boolean clientSupportsNewMetadataModel();
	public boolean clientSupportsNewMarkerModel();
    public boolean clientSupportsFeature(int ver);
	
}
