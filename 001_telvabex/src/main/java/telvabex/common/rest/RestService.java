/*
 * Dispatches servlet calls. Each HTTP verb maps to the method number that RestRequestContext uses.
 * handleRequest then creates the context, logs it, asks the subclass for the handler, sets the
 * cache headers and lets the handler write the response. Exceptions from any of these steps end in
 * sendError, and the context is disposed in every case. Subclasses supply the three abstract
 * steps.
 */
package telvabex.common.rest;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.common.rest.serialization.JSONSerializer;

/**
 * Servlet base of a REST API at "/{apiVersion}/{endpoint}/...". Each request gets a context and is passed to
 * the handler of its endpoint. Any failure is answered with an error Reply.
 */
public abstract class RestService<T extends RestRequestContext> extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected abstract T createRequestContext(GenericServlet servlet, int method, HttpServletRequest request, HttpServletResponse response) throws Exception;

	protected abstract RequestHandler<T> getRequestHandler(T context) throws Exception;

	protected abstract void logRequest(T context);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handleRequest(1, request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handleRequest(2, request, response);
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handleRequest(3, request, response);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handleRequest(4, request, response);
	}

	private void handleRequest(int method, HttpServletRequest request, HttpServletResponse response) throws IOException {
		T context = null;
		try {
			context = createRequestContext(this, method, request, response);
			logRequest(context);
			RequestHandler<T> handler = getRequestHandler(context);
			// Headers are set before processRequest because they cannot change once the handler
			// has written the body.
			if (handler.nonCachable()) {
				response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
				response.setHeader("Pragma", "no-cache");
				response.setDateHeader("Expires", 0);
			}
			handler.processRequest(context);
		} catch (Exception e) {
			e.printStackTrace();
			// Once part of the response has been sent, it can no longer be replaced by an error
			// reply, so only the stack trace is kept.
			if (!response.isCommitted()) sendError(response, e);
		} finally {
			// If creating the context failed, context is still null and there is nothing to
			// dispose.
			if (context != null) context.dispose();
		}
	}

	// A ServiceException keeps its status (HTTP 200); anything else is status ERROR with an HTTP error code
	private void sendError(HttpServletResponse response, Exception e) throws IOException {
		Reply reply;
		if (e instanceof ServiceException) {
			reply = new Reply(((ServiceException) e).getStatus(), e.getMessage(), ((ServiceException) e).getErrorData());
		} else {
			// Falls back to toString for exceptions without a message, such as a bare
			// NullPointerException.
			reply = new Reply("ERROR", e.getMessage() != null ? e.getMessage() : e.toString(), null);
			// LinkExpiredException is tested before NotFoundException because it is a subclass; a
			// NumberFormatException counts as IllegalArgumentException and gets 400.
			response.setStatus(e instanceof LinkExpiredException ? 410 : e instanceof NotFoundException ? 404 : e instanceof IllegalArgumentException ? 400
					: e instanceof SecurityException ? 403 : e instanceof UnsupportedOperationException ? 501 : 500);
		}
		// Discards anything the handler buffered but had not sent, so the error JSON is the whole
		// body.
		response.resetBuffer();
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(JSONSerializer.serialise(reply));
	}
}
