/*
 * Handles requests with one method per HTTP verb; POST, PUT and DELETE also receive the posted
 * body, and each returns the response object.
 */
package telvabex.catdv.plugin;

public interface RestRequestHandler {

    public Object processGetRequest(RestRequestContext context) throws Exception;
    
    public Object processPostRequest(RestRequestContext context, PostData postData) throws Exception;
    
    public Object processPutRequest(RestRequestContext context, PostData postData) throws Exception;

    public Object processDeleteRequest(RestRequestContext context, PostData postData) throws Exception;
}
