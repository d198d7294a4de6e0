/*
 * Adapts a server REST request context into a DataContext, so plugin code can reach the data layer
 * as the user of the current request. Most methods forward to the wrapped parent context. dispose
 * and setCurrentUser do nothing, and both new-model capability checks report false whatever the
 * parent would say.
 */
package telvabex.catdv.server.plugin;

import javax.servlet.http.HttpServletRequest;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;

public class PluginRestRequestContext implements DataContext {

	private CatDVRestRequestContext parentContext;

	public PluginRestRequestContext(CatDVRestRequestContext parentContext) {
		this.parentContext = parentContext;
	}
	
	@Override
	public SQLRepository getRepository() throws RuntimeException {
		return parentContext.getRepository();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void setCurrentUser(LoginUser user, boolean isLoginEvent) {
		// NO-OP you can't change user creds from a plugin
	}

	@Override
	public LoginUser getCurrentUser() {
		return parentContext.getCurrentUser();
	}

	@Override
	public int getCurrentUserID() {
		return parentContext.getCurrentUserID();
	}

	@Override
	public String getCurrentUserName() {
		return parentContext.getCurrentUserName();
	}

	@Override
	public Integer getCurrentUsersRoleID() {
		return parentContext.getCurrentUsersRoleID();
	}

	@Override
	public String getCurrentClient() {
		return parentContext.getCurrentClient();
	}

	@Override
	public String getClientAddress() {
		return parentContext.getClientAddress();
	}

	@Override
	public Integer getCurrentGroupID() {
		return parentContext.getCurrentGroupID();
	}

	@Override
	public String getSessionProperty(String name) {
		return parentContext.getSessionProperty(name);
	}

	@Override
	public void setSessionProperty(String name, String value) {
		parentContext.setSessionProperty(name, value);
	}

	@Override
	public boolean clientSupportsNewMetadataModel() {
		return false;
	}

	@Override
	public boolean clientSupportsNewMarkerModel() {
		return false;
	}

	@Override
	public boolean clientSupportsFeature(int featureCode) {
		return parentContext.clientSupportsFeature(featureCode);
	}

	@Override
	public String getSessionKey() {
		return parentContext.getSessionKey();
	}

	/**
	 * Not part of DataContext, so only callers holding this concrete type can reach the underlying
	 * servlet request and API version.
	 */
	public HttpServletRequest getRequest() {
		return parentContext.getRequest();
	}

	public int getApiVersion() {
		return parentContext.getApiVersion();
	}

}
