/*
 * Adapts an RMI listener to the service. The service's delivery call only queues the JSON object,
 * and a thread started in the constructor takes each one, serialises it to text and passes it to
 * the listener. The filters given at subscription can be replaced later. Any exception during
 * delivery ends the thread, which then deregisters the endpoint.
 */
package telvabex.catdv.server.notifications;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import telvabex.catdv.shared.ServerAPI;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.Log;

/**
 * This is the implementation of the Notification Service endpoint for RMI
 * clients.  It wraps a <code>NotificationListener</code>.  Notifications are
 * queued and delivered to the listener in their own thread so that the sending
 * thread is not blocked.
 */
public class RMIEndpoint implements NotificationEndpoint {
	
	private boolean DEBUG = Boolean.getBoolean("catdv.debug.notifications");
	private String clientID;
	private ServerAPI.NotificationListener listener;
	private JSONArray notificationFilters = null;
	/**
	 * Unbounded, so sendNotification never blocks while the service holds its lock; messages pile
	 * up if the listener is slow.
	 */
	private BlockingQueue<JSONObject> messageQueue = new LinkedBlockingQueue<JSONObject>();

	private Thread messageSenderThread;
	private boolean isRunning;
	
	
	/**
	 * Takes queued notifications and passes them to the listener.  On any
	 * error the sender stops and the endpoint is removed from the service.
	 */
	protected class NotificationMessageSender implements Runnable {
		public void run() {
			if (DEBUG) Log.debug("Notifications: ["+clientID+"] - MessageSender starting");
			isRunning = true;
			while (isRunning && !Thread.interrupted()) {
				try {
					if (DEBUG) Log.debug("Notifications: ["+clientID+"]- waiting for message to send");
					// Blocks until a message arrives; an interrupt here surfaces as an exception
					// and ends the loop like any other failure.
					JSONObject message = messageQueue.take();
					String jsonMessage =  JSONSerializer.serialise(message, true);
					if (DEBUG) Log.debug("Notifications: ["+clientID+"]-> '"+jsonMessage+"'");
										                        
					listener.receiveNotification(jsonMessage);
				}
				catch (Exception e) {
					e.printStackTrace();
					// One failed delivery stops the sender for good; messages still queued are
					// never sent.
					isRunning = false;
				}
			}
			
			if (DEBUG) Log.info("Notifications: ["+clientID+"] - MessageSender shutting down");
			// Deregisters itself so the service stops queueing to this endpoint; this takes the
			// service lock from the sender thread.
			NotificationService.removeEndpoint(RMIEndpoint.this);			
		}
	}
	
	public RMIEndpoint(String clientID, JSONArray notificationFilters, ServerAPI.NotificationListener listener) {
		this.clientID = clientID;
		this.notificationFilters = notificationFilters;
		this.listener = listener;
		
		messageSenderThread = new Thread(new NotificationMessageSender());
		// The thread starts before the caller registers the endpoint, so it is already waiting on
		// the queue when the first notification arrives.
		messageSenderThread.start();
	}
	
	@Override public String getIdentifier() {
		return clientID;
	}
	
	public JSONArray getNotificationFilters() {
		return notificationFilters;
	}
	
	public void sendNotification(JSONObject notification) {
		if (DEBUG) Log.debug("Notifications: send["+clientID+"]: '"+notification+"'");
		messageQueue.add(notification);
	}
	
	public void updateNotificationFilters(JSONArray notificationFilters) {
		// Replaces the whole filter array; a null array stops further deliveries but leaves the
		// thread running.
		this.notificationFilters = notificationFilters;
	}

}
