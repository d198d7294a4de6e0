/*
 * Unchecked exception thrown when a client ID matches no live connection.
 */
package telvabex.catdv.server.rmiapi;

public class SessionTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SessionTimeoutException(String message) {
		super(message);
	}

}
