/*
 * RestService asks each handler whether its response may be cached before it calls processRequest;
 * requiresIdentity defaults to true.
 */
package telvabex.common.rest;

// Handles the requests to one endpoint, writing the response itself
public abstract class RequestHandler<T extends RestRequestContext> {

	public abstract void processRequest(T context) throws Exception;

	public boolean requiresIdentity(T context) {
		return true;
	}

	// false lets the client cache the response
	public boolean nonCachable() {
		return true;
	}
}
