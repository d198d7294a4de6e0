/*
 * Presents a server REST request to plugin handlers through the plugin-facing RestRequestContext
 * interface. Nearly every accessor forwards to the wrapped CatDVRestRequestContext.
 * getRequestMethod turns the server's numeric verb code into its HTTP name, and getPostData
 * returns the body given at construction rather than reading it from the request.
 * ServiceContextImpl builds a new instance for each request it passes to a plugin's
 * RestRequestHandler.
 */
package telvabex.catdv.server.plugin;

import telvabex.catdv.plugin.PostData;
import telvabex.catdv.plugin.RestRequestContext;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;

public class RestRequesContexttImpl implements RestRequestContext {

	private CatDVRestRequestContext requestContext;
	/**
	 * May be null: the GET route in ServiceContextImpl builds this object with no body.
	 */
	private PostData postData;


	public RestRequesContexttImpl(CatDVRestRequestContext context, PostData postData) {
		this.requestContext = context;
		this.postData = postData;
	}

	@Override
	public int getApiVersion() {
		return requestContext.getApiVersion();
	}

	@Override
	public String getRequestMethod() {
		// Maps codes 1 to 4 to GET, POST, PUT and DELETE, so code 3 returns "PUT". Any other code
		// throws UnsupportedOperationException rather than returning null, so a caller never gets
		// an unknown verb name.
		switch(requestContext.getRequestMethod()) {
			case 1:
				return "GET";
			case 2:
				return "POST";
			case 3:
				return "PUT";
			case 4:
				return "DELETE";
			default:
				throw new UnsupportedOperationException("Unsupported HTTP verb");
		}
	}

	@Override
	public String getPathInfo() {
		return requestContext.getPathInfo();
	}

	@Override
	public String getRequestEndpoint() {
		return requestContext.getRequestEndpoint();
	}

	@Override
	public String[] getPathElements() {
		return requestContext.getPathElements();
	}

	@Override
	public String getFirstSelector() {
		return requestContext.getFirstSelector();
	}

	@Override
	public Integer getFirstSelectorAsInteger() {
		return requestContext.getFirstSelectorAsInteger();
	}

	@Override
	public String getParameter(String parameterName) {
		return requestContext.getParameter(parameterName);
	}

	@Override
	public String getParameter(String parameterName, String defaultValue) {
		return requestContext.getParameter(parameterName, defaultValue);
	}

	@Override
	public Integer getIntegerParameter(String parameterName) {
		return requestContext.getIntegerParameter(parameterName);
	}

	@Override
	public int getIntegerParameter(String parameterName, int defaultValue) {
		return requestContext.getIntegerParameter(parameterName, defaultValue);
	}

	@Override
	public Long getLongParameter(String parameterName) {
		return requestContext.getLongParameter(parameterName);
	}

	@Override
	public long getLongParameter(String parameterName, long defaultValue) {
		return requestContext.getLongParameter(parameterName, defaultValue);
	}

	@Override
	public Boolean getBooleanParameter(String parameterName) {
		return requestContext.getBooleanParameter(parameterName);
	}

	@Override
	public boolean getBooleanParameter(String parameterName, boolean defaultValue) {
		return requestContext.getBooleanParameter(parameterName, defaultValue);
	}

	@Override
	public String getMandatoryParameter(String parameterName) throws Exception {
		return requestContext.getMandatoryParameter(parameterName);
	}

	@Override
	public int getMandatoryIntParameter(String parameterName) throws Exception {
		return requestContext.getMandatoryIntParameter(parameterName);
	}

	@Override
	public PostData getPostData() {
		return postData;
	}
	
	@Override
	public String toString() {
		// Delegates, so the text describes the wrapped server request rather than this adapter.
		return requestContext.toString();
	}

}
