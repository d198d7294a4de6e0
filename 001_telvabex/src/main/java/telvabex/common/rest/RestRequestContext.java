/*
 * Holds everything a handler needs to know about one request. It is built either from a servlet
 * request or, for in-process calls, from ready-made path elements and parameters. Path, method and
 * version are fixed at construction. Parameters and the body are read from the servlet request
 * lazily and then cached in the context. All typed parameter getters go through getParameter.
 * Subclasses supply dispose, which RestService calls once the request is finished, even after a
 * failure.
 */
package telvabex.common.rest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One REST request: method (1 GET, 2 POST, 3 PUT, 4 DELETE), API version, path elements starting at the
 * endpoint, and parameters. Servlet, request and response are null for in-process calls.
 */
public abstract class RestRequestContext {
	private final ServletContext servletContext;
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final int requestMethod;
	private final int apiVersion;
	private final String pathInfo;
	private final String[] pathElements;
	private Map<String, String[]> parameters;
	private String postData;

	// Parses the path info "/{apiVersion}/{endpoint}/{selector}/..." (the version only if expectApiVersion is true).
	// getPathInfo() then gives the path from the endpoint on, as for in-process requests.
	public RestRequestContext(ServletContext servletContext, int method, HttpServletRequest request, HttpServletResponse response, boolean expectApiVersion) {
		this.servletContext = servletContext;
		this.request = request;
		this.response = response;
		this.requestMethod = method;
		// A request with no path info is treated as the empty path, giving no elements and
		// pathInfo /.
		String path = request.getPathInfo() != null ? request.getPathInfo() : "";
		List<String> elements = new ArrayList<String>();
		// Splitting drops empty pieces, so doubled or trailing slashes are ignored: /2//clips/
		// gives [2, clips].
		for (String element : path.split("/")) {
			if (element.length() > 0) elements.add(element);
		}
		// A path without a version (the control panel asks for "/catdv/api/info") gives version 0
		if (expectApiVersion && !elements.isEmpty() && elements.get(0).matches("\\d{1,9}")) {
			this.apiVersion = Integer.parseInt(elements.remove(0));
		} else {
			this.apiVersion = 0;
		}
		this.pathElements = elements.toArray(new String[elements.size()]);
		// Rebuilt from the elements, so /2/clips/ with a version yields /clips.
		this.pathInfo = "/" + String.join("/", pathElements);
	}

	/**
	 * For in-process calls: there is no response, the given elements are taken as they are, and
	 * parameters are supplied up front so the request is never asked for them.
	 */
	public RestRequestContext(ServletContext servletContext, HttpServletRequest request, int method, int apiVersion, String[] pathElements, Map<String, String[]> parameters) {
		this.servletContext = servletContext;
		this.request = request;
		this.response = null;
		this.requestMethod = method;
		this.apiVersion = apiVersion;
		this.pathElements = pathElements;
		this.pathInfo = "/" + String.join("/", pathElements);
		this.parameters = parameters;
	}

	// Closes what the request opened
	public abstract void dispose();

	public ServletContext getServletContext() {
		return servletContext;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public int getRequestMethod() {
		return requestMethod;
	}

	public int getApiVersion() {
		return apiVersion;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	// "" when the path names no endpoint
	public String getRequestEndpoint() {
		return pathElements.length > 0 ? pathElements[0] : "";
	}

	public String[] getPathElements() {
		return pathElements;
	}

	public String getFirstSelector() {
		// Example: for /clips/42 the first selector is 42; with only an endpoint it is null.
		return pathElements.length > 1 ? pathElements[1] : null;
	}

	public Integer getFirstSelectorAsInteger() {
		String selector = getFirstSelector();
		// A non-numeric selector throws NumberFormatException, an IllegalArgumentException, which
		// RestService answers with HTTP 400.
		return selector != null ? Integer.valueOf(selector) : null;
	}

	// Read from the request only when first asked, so that a form body is not consumed before it is wanted
	Map<String, String[]> getParameters() {
		if (parameters == null) parameters = request.getParameterMap();
		return parameters;
	}

	public String getParameter(String name) {
		String[] values = getParameters().get(name);
		// A repeated parameter yields only its first value; a parameter with an empty value array
		// yields null.
		return values != null && values.length > 0 ? values[0] : null;
	}

	public String getParameter(String name, String defaultValue) {
		String value = getParameter(name);
		return value != null ? value : defaultValue;
	}

	public Integer getIntegerParameter(String name) {
		String value = getParameter(name);
		// A blank value counts as absent, and surrounding spaces are ignored, so " 7 " gives 7; a
		// non-number throws NumberFormatException.
		return value != null && value.trim().length() > 0 ? Integer.valueOf(value.trim()) : null;
	}

	public int getIntegerParameter(String name, int defaultValue) {
		Integer value = getIntegerParameter(name);
		return value != null ? value : defaultValue;
	}

	public Long getLongParameter(String name) {
		String value = getParameter(name);
		// Same rules as getIntegerParameter, for long values.
		return value != null && value.trim().length() > 0 ? Long.valueOf(value.trim()) : null;
	}

	public long getLongParameter(String name, long defaultValue) {
		Long value = getLongParameter(name);
		return value != null ? value : defaultValue;
	}

	// A parameter given without a value (e.g. "?download") counts as true
	public Boolean getBooleanParameter(String name) {
		String value = getParameter(name);
		if (value == null) return null;
		value = value.trim();
		// Any other value, such as yes or 0, gives false.
		return value.length() == 0 || value.equalsIgnoreCase("true") || value.equals("1");
	}

	public boolean getBooleanParameter(String name, boolean defaultValue) {
		Boolean value = getBooleanParameter(name);
		return value != null ? value : defaultValue;
	}

	public String getMandatoryParameter(String name) throws Exception {
		String value = getParameter(name);
		// An empty value is present and is returned; only a missing parameter fails, which
		// RestService answers with 400.
		if (value == null) throw new IllegalArgumentException("Missing parameter '" + name + "'");
		return value;
	}

	public int getMandatoryIntParameter(String name) throws Exception {
		// Spaces around the number are trimmed; a non-number throws NumberFormatException, which
		// also becomes a 400.
		return Integer.parseInt(getMandatoryParameter(name).trim());
	}

	/**
	 * The request body as text, "" if there is none. It is read on first call only, because some handlers
	 * (uploads, multipart media) read the request stream themselves.
	 */
	@Deprecated
	public String getPostData() throws IOException {
		// Caching the text means later calls never touch the already consumed stream.
		if (postData == null) {
			postData = "";
			// In-process contexts have no request, so they get the empty body.
			if (request != null) {
				String encoding = request.getCharacterEncoding();
				try (InputStream in = request.getInputStream()) {
					// Without a declared character encoding, the bytes are decoded as UTF-8.
					postData = new String(in.readAllBytes(), encoding != null ? encoding : "UTF-8");
				}
			}
		}
		return postData;
	}
}
