/*
 * Adapts a servlet REST request to one subclass hook. The servlet entry point parses any JSON body
 * and calls the abstract processRequest with it. It wraps the result, or a ServiceException, in a
 * Reply and writes that Reply as UTF-8 JSON. The in-process POST, PUT and DELETE entry points call
 * the same hook, so a subclass implements one method for all of them.
 */
package telvabex.catdv.server.plugin;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.common.rest.PostData;
import telvabex.common.rest.Reply;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONSerializer;

public abstract class PluginRequestHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

	
	@Override
	@SuppressWarnings("deprecation")
	public void processRequest(CatDVRestRequestContext request) throws Exception {

		int requestMethod = request.getRequestMethod();
		Object deserializedPostData = null;
		// request methods: 1 = GET, 2 = POST, 3 = PUT
		if (requestMethod != 1) {
			String postData = request.getPostData();
			// An empty body becomes null; POST and PUT then fail, while other non-GET methods go
			// ahead without data.
			deserializedPostData = postData.length() > 0 ? JSONDeserializer.deserialise(postData) : null;
			if ((deserializedPostData == null) && ((requestMethod == 2) ||
					(requestMethod == 3))) {
				throw new IllegalArgumentException("Missing POST data");
			}
		}

		Reply convertedResult = null;
		try {
			// Only a ServiceException becomes an error Reply, carrying its status, message and
			// error data; other exceptions propagate out of this method.
			Object result = processRequest(request, deserializedPostData != null ? new PostData(deserializedPostData) : null);	
			convertedResult = new Reply(result);
		} catch (ServiceException e) {
			e.printStackTrace();
			convertedResult = new Reply(e.getStatus(), e.getMessage(), e.getErrorData());
		}

		PrintWriter out = null;
		HttpServletResponse response = request.getResponse();
		
		try {
			// The content type and encoding are set before getWriter so that the writer uses
			// UTF-8.
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			//convert the outbound result data structure to JSON string.
			String serializedResultString = JSONSerializer.serialise(convertedResult);
			out = response.getWriter();
			//write the resulting JSON string to the servlet output stream.
			out.write(serializedResultString);
		} finally {
			//close the output stream.
			if(out != null){
				// Closing in finally releases the writer even if writing fails.
				out.close();
			}
		}
	}
	
	
    /**
     * Receives null post data for GET requests and for empty bodies; its return value becomes the
     * Reply payload.
     */
    protected abstract Object processRequest(CatDVRestRequestContext request, PostData deserializedPostData) throws Exception;

	// The in-process path (getReply) reaches these instead of processRequest(CatDVRestRequestContext)
	@Override
	protected Object processPost(CatDVRestRequestContext request, PostData postData) throws Exception { return processRequest(request, postData); }
	@Override
	protected Object processPut(CatDVRestRequestContext request, PostData postData) throws Exception { return processRequest(request, postData); }
	@Override
	protected Object processDelete(CatDVRestRequestContext request, PostData postData) throws Exception { return processRequest(request, postData); }
}
