package telvabex.catdv.plugin;

import java.util.List;
import java.util.Map;

/**
 * Version 4 of the ServerContext API
 */

public interface ServerContext4 extends ServerContext3 {

    /**
     * Save a persistent string for this plugin
     * This string can be retrieved using a call to getPluginSettings
     * @param key String identifier for this persistent value
     * @param value String value to save
     */
    public void savePluginSettings(String key, String value);

    /**
     * Retrieve a persistent string for this plugin
     * This string should have been saved earlier with a call to savePluginSettings
     * @param key String identifier for this persistent value
     */
    public String getPluginSettings(String key);

    /**
     * Send a notification to all (or a subset) of the currently connected clients 
     * @param notification A name/value map of the notification properties
     *                     This should include one of either "clientId" (the notification is sent to the specified client) 
     *                     or "catalogId" (the notification is sent to all clients that have this catalog open)
     */
    public void sendNotification(Map<String,Object> notification);

    /**
     * Specify a filter to identify the notifications that this plugin would like to receive
     * @param filters A list of name/value maps representing the notification filters/criteria
     * @param handler An object that implements NotificationListener interface
     *          this can then be notified asynchronously when notifications are received
     */
    public void setNotificationListener(List<Map<String,Object>> filters, NotificationListener handler);

    /**
     * Update the filter to identify additional notifications that this plugin would like to receive
     * @param filters A list of name/value maps representing the additional notification filters/criteria
     */
    public void updateNotificationFilters(List<Map<String,Object>> filters);

    /**
     * Call the CatDV Server REST API
     * @param method One of GET (obtain a resource), POST (create a new resource), PUT (update an existing resource) or DELETE (delete a resource)
     * @param endpoint The API endpoint (i.e. "category/431600")
     * @param parameters A map of additional parameters to be passed with the request
     *        A value is required for "catalogId" if the endpoint requires one (e.g. "clip/5757")
     *        If a single result is expected, a value is required for "_singleResult" (i.e. "_singleResult"=true)
     * @param body The POST body (may be a JSON string, byte[], an InputStream or null)
     */
    public Object callRESTAPI(String method, String endpoint, Map<String,String> parameters, Object body) throws Exception;

    /**
     * Convert a Java object into its JSON equivalent
     * @param obj The Java object to be converted to JSON
     * @return The JSON string corresponding to obj
     */
    public String jsonSerialise(Object obj) throws Exception;

    /**
     * Convert a String containing a valid JSON serialisation into its Java equivalent
     * @param json The JSON serialisation to be converted to a Java object (Map, Array etc)
     * @return The Java object resulting from the parsed JSON string
     */
    public Object jsonDeserialise(String json) throws Exception;
}
