/*
 * Signals a denied operation and carries only a message; code that catches RuntimeException will
 * also catch it.
 */
package telvabex.common.data;

/**
 * Thrown when the current user may not perform an operation. It is unchecked so that it passes
 * through DbConnection transactions unchanged.
 */
public class PermissionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PermissionException(String message) {
		super(message);
	}
}
