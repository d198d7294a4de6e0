/*
 * Keeps a static registry of subscriber endpoints and delivers each JSON notification to every
 * endpoint that has at least one matching filter. Endpoints are held in a list for delivery and in
 * a map keyed by class name plus identifier; the RMI subscribe, unsubscribe and filter-update
 * calls use the map to find a connection's endpoint. All access to both collections is guarded by
 * the list's monitor, and delivery runs while holding it; the endpoints shown only enqueue in
 * their send methods. Server-side sends stamp time, session and user, while forwarded client
 * notifications get only a time.
 */
package telvabex.catdv.server.notifications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.shared.ClientID;
import telvabex.catdv.shared.ServerAPI;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONObjectSerializer;
import telvabex.util.Log;

/**
 * This is a simple JSON notification service for sending notifications to
 * registered endpoints (RMI clients, WebSocket clients and server plugins).
 * 
 * Notifications are JSON objects with a mandatory "type" member.  Each endpoint
 * receives the notifications that match its filters.
 */
public class NotificationService {
	/**
	 * Delivery follows registration order; adding the same object twice puts it in the list twice,
	 * while the map keeps one entry.
	 */
	private static List<NotificationEndpoint> endpoints = new ArrayList<NotificationEndpoint>();
	/**
	 * Keys look like "telvabex.catdv.server.notifications.RMIEndpoint:42" for RMI connection 42.
	 */
	private static Map<String, NotificationEndpoint> endpointLookup = new HashMap<String, NotificationEndpoint>();
	/**
	 * Read once, at class load, from the system property catdv.debug.notifications.
	 */
	private static boolean DEBUG = Boolean.getBoolean("catdv.debug.notifications");

	
	public static void addEndpoint(NotificationEndpoint notificationEndpoint) {
		synchronized (endpoints) {
			endpoints.add(notificationEndpoint);
			// Two endpoints of the same class with the same identifier share a key, so the later
			// one replaces the earlier in the map while both stay in the list.
			endpointLookup.put(notificationEndpoint.getClass().getName()+":"+notificationEndpoint.getIdentifier(), notificationEndpoint);
		}
	}	

	public static void removeEndpoint(NotificationEndpoint notificationEndpoint) {
		synchronized (endpoints) {
			endpoints.remove(notificationEndpoint);
			// The key is rebuilt from getIdentifier, so it must return the same value as when the
			// endpoint was added for the map entry to be found.
			endpointLookup.remove(notificationEndpoint.getClass().getName()+":"+notificationEndpoint.getIdentifier());
		}
	}	
	
	/**
	 * Send the notification to all registered Subscribers.  The "userID"
	 * and "session" members of the notification will be set if they have
	 * not already been set.
	 * 
	 * @param context
	 * @param notification
	 */
	public static void sendNotification(DataContext context, Notification notification) {
		// Serialises the object to a JSON object and follows the JSON path; the endpoint count
		// returned there is discarded.
		sendNotification(context, JSONObjectSerializer.serialiseAsJSONObject(notification));
	}
	
	/**
	 * Send the notification to all registered Subscribers.  The "userID"
	 * and "session" members of the notification will be set if they have
	 * not already been set.
	 * 
	 * @param context
	 * @param jsonNotification
	 */
	public static int sendNotification(DataContext context, JSONObject jsonNotification) {
		// Stamps are added only where absent, so values the caller preset are kept; the passed
		// object itself is changed, and that same instance goes to every matching endpoint.
		if (jsonNotification.get("time") == null) jsonNotification.put("time", System.currentTimeMillis());
		if (context!= null && jsonNotification.get("session") == null) {
			String sessionID = context.getSessionKey();
			// A negative hash gives eight hex digits, e.g. a hash of -1 becomes FFFFFFFF.
			if (sessionID != null) jsonNotification.put("session", Integer.toHexString(sessionID.hashCode()).toUpperCase());	//a hash of the session key, not the key itself
		}
		// Skipped when either userID or fromUserID is already set, so a userID is never added
		// beside an existing fromUserID.
		if (context!= null && context.getCurrentUser() != null && jsonNotification.get("userID") == null && jsonNotification.get("fromUserID") == null) {
			jsonNotification.put("userID", context.getCurrentUserID());				
		}
		
		if (DEBUG) Log.debug("sendNotification("+jsonNotification+") to "+endpoints.size()+" endpoints");
		// The type check comes after stamping, so a rejected notification has still been modified;
		// unlike forwardNotification, a missing type throws here.
		if (!jsonNotification.containsKey("type")) { 
			throw new IllegalArgumentException("Notification missing mandatory field 'type'");
		}else {
			synchronized (endpoints) {
				for (NotificationEndpoint endpoint: endpoints) {
					// A null filter array means the endpoint receives nothing, e.g. a WebSocket
					// client that has not yet sent filters.
					JSONArray notificationFilters = endpoint.getNotificationFilters(); 
					if (notificationFilters != null && filtersMatch(jsonNotification, notificationFilters)) {
						endpoint.sendNotification(jsonNotification);
					}
				}
				// Returns the number of registered endpoints, not the number that matched.
				return endpoints.size();
			}
		}		
	}
	
	/**
	 * Forward a notification to all registered Subscribers whose filters match.
	 * The "time" member will be set if it has not already been set.
	 * 
	 * @param jsonNotification
	 * @return the number of endpoints, or -1 if the notification has no "type"
	 */
	protected static int forwardNotification(JSONObject jsonNotification) {
		// Only a time is stamped here; no context is passed, so session and user are never added.
		if (jsonNotification.get("time") == null) jsonNotification.put("time", System.currentTimeMillis());
		if (DEBUG) Log.debug("forwardNotification("+jsonNotification+") to "+endpoints.size()+" endpoints");
		// A missing type is logged and -1 is returned instead of throwing.
		if (!jsonNotification.containsKey("type")) { 
			Log.error("Notification missing mandatory field 'type'");
			return -1;
		}else {
			synchronized (endpoints) {
				for (NotificationEndpoint endpoint: endpoints) {
					JSONArray notificationFilters = endpoint.getNotificationFilters(); 
					if (notificationFilters != null && filtersMatch(jsonNotification, notificationFilters)) {
						endpoint.sendNotification(jsonNotification);
					}
				}
				return endpoints.size();
			}
		}		
	}
		
	/**
	 * Creating the endpoint starts its sender thread, so each subscribe call holds one thread
	 * until that endpoint is removed.
	 */
	public static void rmiClientSubscribe(DataContext context, int connectionID, JSONArray filters, ServerAPI.NotificationListener listener) {
		if (DEBUG) Log.debug("subscribe(client:"+connectionID+",filters:"+filters+")");
		// addEndpoint takes this same monitor again, which Java allows, so construction and
		// registration happen together with respect to senders.
		synchronized (endpoints) {
			RMIEndpoint endpoint = new RMIEndpoint(Integer.toString(connectionID), filters, listener);
			NotificationService.addEndpoint(endpoint);
		}
	}
	
	public static void rmiClientUnsubscribeRMIClient(int connectionID) {
		if (DEBUG) Log.debug("unsubscribe(client:"+connectionID+")");
		synchronized (endpoints) {
			// Uses the key addEndpoint built for this connection, e.g. "...RMIEndpoint:7"; an
			// unknown ID does nothing.
			NotificationEndpoint endpoint = endpointLookup.get(RMIEndpoint.class.getName()+":"+Integer.toString(connectionID));
			if (endpoint != null) {
				NotificationService.removeEndpoint(endpoint);
			}
		}		
	}
	
	public static void updateNotificationFilters(DataContext context, ClientID client, JSONArray filters) {
		if (DEBUG) Log.debug("updateFilters(client:"+client.connectionID+",filters:"+filters+")");
		synchronized (endpoints) {
			// The cast holds because only RMIEndpoint instances are stored under this class-name
			// prefix; an unknown connection throws, unlike unsubscribe.
			RMIEndpoint endpoint = (RMIEndpoint) endpointLookup.get(RMIEndpoint.class.getName()+":"+client.connectionID);
			if (endpoint == null) throw new RuntimeException("Can't find subscription for " + client);
			endpoint.updateNotificationFilters(filters);
		}
	}
	
	public static JSONObject getSummary() {
		synchronized (endpoints) {
			JSONObject summary = new JSONObject();
			// Each endpoint is serialised by the shared serialiser; WebsocketEndpoint supplies its
			// session, filters and queue size through serializeToJSON.
			summary.put("endpoints", JSONObjectSerializer.serialise(endpoints));
			return summary;
		}
	}


	
	/**
	 * True as soon as any filter matches, so an empty array matches nothing.
	 */
	private static boolean filtersMatch(JSONObject notification, JSONArray notificationFilters) {
		for (int i =0; i< notificationFilters.size(); i++) {
			JSONObject fiter = notificationFilters.getJsonObject(i);
			if (filterMatches(notification, fiter)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Every member of the filter must be present in the notification and match,
	 * case-insensitively, so an empty filter object matches everything; e.g.
	 * {"type":["a","b"],"userID":"*"} matches type "A" with any userID, but not a notification
	 * with no userID.
	 */
	private static boolean filterMatches(JSONObject notification, JSONObject filter) {
		for (Map.Entry<String, Object> entry: filter.entrySet()) {
			String memberName = entry.getKey();
			String messageValue = notification.getString(memberName);
			// A member missing from the notification fails the whole filter, even when the filter
			// value is the wildcard.
			if (messageValue == null) return false;
			
			Object filterValue = entry.getValue();
			if (filterValue instanceof List) {	// a JSONArray, or a List in a plug-in's filter Map
				// matches if any of the array values matches
				String[] filterValueArray = filter.getStringArray(memberName);
				boolean match = false;
				for (String arrayItemValue: filterValueArray) {
					if (messageValue.equalsIgnoreCase(arrayItemValue)) {
						match = true;
						break;
					}
				}
				if (!match) return false;
			}else {
				// simple attribute value comparison
				if (filterValue.toString().equals("*")) {
					// wildcard matches any value
				}
				else if (! messageValue.equalsIgnoreCase(filterValue.toString())) {
					return false;
				}
			}
		}
		return true;
	}

}
