/*
 * Adapts a server-side plugin listener to the service. Delivery calls only queue the JSON object,
 * and a thread started in the constructor hands each queued object to the listener. Filters start
 * null, so nothing is delivered until setFilters turns the plugin's list of maps into a filter
 * array. Listener exceptions are printed and skipped; only an interrupt stops the thread, which
 * then deregisters the endpoint.
 */
package telvabex.catdv.server.notifications;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import telvabex.catdv.plugin.NotificationListener;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.Log;

/**
 * This is the implementation of the Notification Service endpoint for Server-Side
 * plugins.  It wraps a <code>NotificationListener</code>.  Notifications are
 * queued and delivered to the listener in their own thread so that the sending
 * thread is not blocked.
 */
public class ServerPluginEndpoint implements NotificationEndpoint {
	
	private boolean DEBUG = Boolean.getBoolean("catdv.debug.notifications");
	private NotificationListener notificationListener;
	private String listenerID;
	private BlockingQueue<JSONObject> messageQueue = new LinkedBlockingQueue<JSONObject>();

	private Thread messageSenderThread;
	private boolean isRunning;	
	private List<Map<String, Object>> prevFilters;	
	
	private JSONArray filters;
	
	
	/**
	 * Takes queued notifications and passes them to the listener.  Listener
	 * errors are printed and the sender carries on; it stops when interrupted.
	 */
	protected class NotificationMessageSender implements Runnable {
		public void run() {
			if (DEBUG) Log.debug("Notifications: ["+listenerID+"] - MessageSender starting");
			isRunning = true;
			while (isRunning && !Thread.interrupted()) {
				try {
					if (DEBUG) Log.debug("Notifications: ["+listenerID+"]- waiting for message to send");
					JSONObject message = messageQueue.take();
					// The text is built only for the debug log; the listener receives the JSON
					// object itself.
					String jsonMessage =  JSONSerializer.serialise(message, true);
					if (DEBUG) Log.debug("Notifications: ["+listenerID+"]-> '"+jsonMessage+"'");
										                        
					notificationListener.onNotification(message);
				}
				catch (InterruptedException ex) {
					isRunning = false;
				}				
				catch (Exception e) {
					// A listener failure affects only that one message; the thread goes on taking
					// further messages.
					e.printStackTrace();
				}
			}
			
			if (DEBUG) Log.info("Notifications: ["+listenerID+"] - MessageSender shutting down");
			NotificationService.removeEndpoint(ServerPluginEndpoint.this);			
		}
	}
	
	public ServerPluginEndpoint(NotificationListener notificationListener) {
		this.notificationListener = notificationListener;
		// The identifier is the listener's class name, so two listeners of one class share a
		// lookup key in the service.
		this.listenerID = getIdentifier();
		messageSenderThread = new Thread(new NotificationMessageSender());
		messageSenderThread.start();
	}
	
	public void setFilters(List<Map<String, Object>> filters) {
		// Each map becomes one filter element; a list value inside a map is an any-of list for the
		// service's matcher, e.g. type mapped to two names matches either.
		this.filters = new JSONArray(filters.toArray());
	}

	public String getIdentifier() {
		return notificationListener.getClass().getName();
	}
	
	public JSONArray getNotificationFilters() {
		return filters;
	}
	
	public void sendNotification(JSONObject notification) {
		if (DEBUG) Log.debug("Notifications: send["+listenerID+"]: '"+notification+"'");
		messageQueue.add(notification);
	}
	
}
