/*
 * Adds the user's role, whether the client is the web client, and string properties kept per
 * session, plus media path lookup and in-process REST calls made as the same user.
 */
package telvabex.catdv.plugin;

public interface ClientContext3 extends ClientContext {

	public int getRoleID();

	public String getRoleName();

	public boolean isWebClient();

	public void setSessionProperty(String name, String value);

	public String getSessionProperty(String name);

	/**
	 * Candidate local paths for a media path, as the media path mappings give them.
	 */
	public String[] lookupPath(String path, String system, String transform, String locator);

	/**
	 * Calls the REST API in process, as this user.
	 */
	public String callRESTAPI(String method, String request, String postData) throws Exception;

}
