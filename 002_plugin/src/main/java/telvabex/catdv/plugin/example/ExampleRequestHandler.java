/*
 * Answers REST calls for whatever endpoint it is registered under. GET forwards to the server's
 * own "/users" API through the stored service context, while POST, PUT and DELETE always throw
 * UnsupportedOperationException.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.JSONArray;
import telvabex.catdv.plugin.PostData;
import telvabex.catdv.plugin.RestRequestContext;
import telvabex.catdv.plugin.RestRequestHandler;
import telvabex.catdv.plugin.ServiceContext;

public class ExampleRequestHandler implements RestRequestHandler {

    ServiceContext serviceContext;

    public ExampleRequestHandler(ServiceContext serviceContext) throws Exception {
        this.serviceContext = serviceContext;
    }


    @Override
    public Object processGetRequest(RestRequestContext requestContext) throws Exception {
        // The incoming request context is ignored, and the cast throws ClassCastException if the
        // API returns anything but a JSONArray.
        return (JSONArray) serviceContext.callRESTAPI("GET", "/users", null, null);

    }

    @Override
    public Object processPostRequest(RestRequestContext requestContext, PostData postData) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object processPutRequest(RestRequestContext requestContext, PostData postData) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object processDeleteRequest(RestRequestContext requestContext, PostData postData) throws Exception {
        throw new UnsupportedOperationException();
    }

}
