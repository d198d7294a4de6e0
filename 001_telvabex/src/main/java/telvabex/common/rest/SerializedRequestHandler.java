/*
 * Turns a JSON request into a call of one verb method, and its result into a JSON Reply.
 * processRequest parses the body. getReply wraps the body in PostData and dispatches on the method
 * number. sendReply writes the serialised Reply. Because getReply does no HTTP work, it can also
 * serve in-process contexts that have no response.
 */
package telvabex.common.rest;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONSerializer;

// A handler whose requests and answers are JSON. Subclasses override the verbs they support and return the reply data.
public abstract class SerializedRequestHandler<T extends RestRequestContext> extends RequestHandler<T> {

	@Override
	@SuppressWarnings("deprecation")
	public void processRequest(T context) throws Exception {
		int method = context.getRequestMethod();
		// GET bodies are never read; DELETE may come without a body and then gets a null PostData.
		Object postObj = method != 1 ? JSONDeserializer.deserialise(context.getPostData()) : null;
		if (postObj == null && (method == 2 || method == 3))
			throw new IllegalArgumentException("Missing POST data");
		sendReply(context, getReply(context, postObj));
	}

	// Runs the request without reading or writing HTTP; a ServiceException becomes an error Reply, other exceptions pass on
	public Reply getReply(T context, Object postObj) throws Exception {
		PostData postData = postObj != null ? new PostData(postObj) : null;
		try {
			switch (context.getRequestMethod()) {
			case 1: return new Reply(processGet(context));
			case 2: return new Reply(processPost(context, postData));
			case 3: return new Reply(processPut(context, postData));
			case 4: return new Reply(processDelete(context, postData));
			default: throw new UnsupportedOperationException("Unsupported request method");
			}
		} catch (ServiceException e) {
			// The status travels only inside the JSON, so such failures still reach the client as
			// a normal response.
			return new Reply(e.getStatus(), e.getMessage(), e.getErrorData());
		}
	}

	protected void sendReply(T context, Reply reply) throws Exception {
		HttpServletResponse response = context.getResponse();
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.write(JSONSerializer.serialise(reply));
		// Closing the writer commits the response, so nothing can be written after the reply.
		out.close();
	}

	protected Object processGet(T context) throws Exception {
		throw new UnsupportedOperationException("GET not supported");
	}

	protected Object processPost(T context, PostData postData) throws Exception {
		throw new UnsupportedOperationException("POST not supported");
	}

	protected Object processPut(T context, PostData postData) throws Exception {
		throw new UnsupportedOperationException("PUT not supported");
	}

	protected Object processDelete(T context, PostData postData) throws Exception {
		// Delegates so that a subclass that ignores the DELETE body overrides only the
		// one-argument form.
		return processDelete(context);
	}

	protected Object processDelete(T context) throws Exception {
		throw new UnsupportedOperationException("DELETE not supported");
	}
}
