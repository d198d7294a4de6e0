/*
 * Callback for long operations; the default method reports a plain message with code 0.
 */
package telvabex.catdv.controlpanel;

/**
 * Receives the progress of a long operation. Status codes: 0 while in progress, -1 on failure.
 */
public interface ProgressListener {

	public void updateProgress(int statusCode, String msg);

	/** Reports an in-progress message. */
	public default void updateProgress(String msg) {
		updateProgress(0, msg);
	}
}
