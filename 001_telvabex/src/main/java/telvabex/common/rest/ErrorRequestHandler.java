/*
 * Replaces SerializedRequestHandler's parsing, so no body is read and every method gets the same
 * reply; the status appears only inside the JSON.
 */
package telvabex.common.rest;

// Answers every request with the same error Reply
public class ErrorRequestHandler<T extends RestRequestContext> extends SerializedRequestHandler<T> {
	private final String status;
	private final String message;

	public ErrorRequestHandler(String status, String message) {
		this.status = status;
		this.message = message;
	}

	@Override
	public void processRequest(T context) throws Exception {
		sendReply(context, new Reply(status, message, null));
	}
}
