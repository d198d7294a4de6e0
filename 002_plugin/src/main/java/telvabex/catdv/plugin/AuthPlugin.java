/*
 * Defines an authentication provider that supplies login and logout URLs and turns an assertion
 * path into a result map.
 */
package telvabex.catdv.plugin;

import java.util.Map;

public interface AuthPlugin extends Plugin {

	String getAuthProviderName();
	
	String getLoginButtonText();

	String getAuthenticationURL(String redirectUrl) throws Exception;

	String getLogoutURL() throws Exception;

	Map<String,Object> validateAssertion(String pathInfo) throws Exception;

}
