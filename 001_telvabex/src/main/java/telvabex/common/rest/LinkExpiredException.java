/*
 * Subclasses NotFoundException so not-found handling also catches it; RestService checks it first
 * to answer 410.
 */
package telvabex.common.rest;

// A shared link that has expired or no longer refers to its object (HTTP 410)
public class LinkExpiredException extends NotFoundException {
	private static final long serialVersionUID = 1L;

	public LinkExpiredException(String message) {
		super(message);
	}
}
