/*
 * Subclasses do the work in doInBackground. taskComplete then receives either the result with
 * success true, or the error with success false and a null result.
 */
package telvabex.util;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs doInBackground on a worker thread, then reports the outcome to taskComplete on the event
 * dispatch thread.
 */
public abstract class InlineWorker<T> extends SwingWorker<T, Void> {

	protected abstract void taskComplete(boolean success, T result, Exception error);

	@Override
	protected void done() {
		try {
			taskComplete(true, get(), null);
		}
		catch (ExecutionException ex) {
			Throwable cause = ex.getCause();
			// Unwraps the exception thrown by doInBackground. An Error cause is passed on still
			// wrapped in the ExecutionException.
			taskComplete(false, null, cause instanceof Exception ? (Exception) cause : ex);
		}
		catch (Exception ex) {
			// cancelled or interrupted
			taskComplete(false, null, ex);
		}
	}
}
