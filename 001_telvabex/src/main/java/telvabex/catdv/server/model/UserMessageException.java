/*
 * An unchecked exception, so methods can throw it without declaring it, carrying the text to show
 * unchanged.
 */
package telvabex.catdv.server.model;

/**
 * An error whose message is meant for the user as it is.
 */
public class UserMessageException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UserMessageException(String message) {
		super(message);
	}
}
