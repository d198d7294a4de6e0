/*
 * Defines what the service needs from every subscriber: an identifier for lookup, filters that
 * decide delivery, and a delivery method.
 */
package telvabex.catdv.server.notifications;

import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

public interface NotificationEndpoint {

	public String getIdentifier();
	
	/**
	 * If null, send no notifications.  Otherwise a notification is sent when any
	 * filter object in the array matches it.
	 */
	public JSONArray getNotificationFilters();

	public void sendNotification(JSONObject notification);

}
