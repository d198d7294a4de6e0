/*
 * Builds its message from free text, from a REST context's endpoint path, or from a servlet
 * request's URI; RestService maps it to HTTP 404.
 */
package telvabex.common.rest;

import javax.servlet.http.HttpServletRequest;

// The requested endpoint or object does not exist (HTTP 404)
public class NotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotFoundException(String what) {
		super(what);
	}

	public NotFoundException(RestRequestContext context) {
		super("Not found: " + context.getPathInfo());
	}

	public NotFoundException(HttpServletRequest request) {
		// With a null request the message is just Not found.
		super("Not found" + (request != null ? ": " + request.getRequestURI() : ""));
	}
}
