/*
 * Carries a status string and an optional payload alongside the message, so code that catches it
 * can answer with that status and data rather than with a generic failure.
 */
package telvabex.common.rest;

// An error answered as a Reply with its own status: AUTH, BUSY, ERROR, INUSE or MODIFIED
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String status;
	private final Object errorData;

	public ServiceException(String status, String message) {
		this(status, message, null);
	}

	public ServiceException(String status, String message, Object errorData) {
		super(message);
		this.status = status;
		this.errorData = errorData;
	}

	public String getStatus() {
		return status;
	}

	public Object getErrorData() {
		return errorData;
	}
}
