package telvabex.catdv.server.notifications;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.catdv.server.restapi.logic.SessionState;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializable;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.Log;

/**
 * This is the WebSocket endpoint for browser clients.  A new instance is created
 * for each connection to the URL registered by <code>NotificationContextListener</code>.
 * 
 * Once the connection is open, the endpoint of a client whose HTTP session has logged in to the
 * REST API is subscribed to the Notification Service and any notifications matching its filters
 * are forwarded to the client; any other connection is closed.
 * 
 * The client can send a message containing "filters" to set its filters, or
 * "notification" to forward a notification to all matching endpoints.
 * 
 * Outgoing notifications are queued and a single thread sends them down the WebSocket.
 */
public class WebsocketEndpoint extends Endpoint implements NotificationEndpoint, JSONSerializable {
	
	private boolean DEBUG = Boolean.getBoolean("catdv.debug.notifications");

	private Session session = null;
	private JSONArray notificationFilters = null;
	
	private BlockingQueue<JSONObject> messageQueue = new LinkedBlockingQueue<JSONObject>();
	private Thread messageSenderThread;
	private boolean isRunning;
	
	protected class Reply {
		public String type = "catdv.notifications.reply";
		public String status;
		public @DoNotSerializeIfNull String message;
		
		public Reply(String status, String message) {
			this.status = status;
			this.message = message;
		}
	}	
	
	/**
	 * Handles messages received from the client and replies with a status.
	 */
	protected class NotificationMessageHandler implements MessageHandler.Whole<String>  {
		public void onMessage(String message) {
			try {
				if (DEBUG) Log.debug("WebsocketEndpoint[session:"+session.getId()+"] <- '"+message+"'");
				JSONObject jsonMessage = (JSONObject) JSONDeserializer.deserialise(message);
				JSONArray filters = jsonMessage.getJSONArray("filters");
				JSONObject notification = jsonMessage.getJSONObject("notification");
				if (filters != null) {
					WebsocketEndpoint.this.notificationFilters = filters;
					session.getBasicRemote().sendText(JSONSerializer.serialise(new Reply("OK", null), true));		
				}
				else if (notification != null) {
					NotificationService.forwardNotification(notification);
					session.getBasicRemote().sendText(JSONSerializer.serialise(new Reply("OK", null), true));		
				}else {
					session.getBasicRemote().sendText(JSONSerializer.serialise(new Reply("ERROR", "No recognised payload"), true));				
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				try {
					session.getBasicRemote().sendText(JSONSerializer.serialise(new Reply("ERROR", e.getMessage()), true));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	protected class NotificationMessageSender implements Runnable {
		public void run() {
			if (DEBUG) Log.debug("WebsocketEndpoint[session:"+session.getId()+"] - MessageSender starting");
			isRunning = true;
			while (isRunning && !Thread.interrupted()) {
				try {
					if (DEBUG) Log.debug("WebsocketEndpoint[session:"+session.getId()+"]- waiting for message to send");
					JSONObject jsonMessage = messageQueue.take();
					String messageText =  JSONSerializer.serialise(jsonMessage, true);
					if (DEBUG) Log.debug("WebsocketEndpoint[session:"+session.getId()+"]-> '"+messageText+"'");
										                        
					session.getBasicRemote().sendText(messageText, true);  //blocks while waiting for the network to stream it down.
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (InterruptedException e) {
					e.printStackTrace();
					isRunning = false;
				}
			}
		}
	}	
	
	public JSONArray getNotificationFilters() {
		return notificationFilters;
	}
	
	public void sendNotification(JSONObject notification) {
		if (DEBUG) Log.debug("WebsocketEndpoint[session:"+session.getId()+",filters:"+notificationFilters+"] - queue: '"+notification+"'");
		messageQueue.add(notification);
	}
	
	public String getIdentifier() {
		return session.getId();
	}
	

	public void onOpen(Session session, EndpointConfig config) {
		if (DEBUG) Log.debug("WebsocketEndpoint.onOpen [session:"+session.getId()+"]");

		this.session = session;
		// only a client whose HTTP session has logged in to the REST API is subscribed
		HttpSession httpSession = (HttpSession) config.getUserProperties().get(HttpSession.class.getName());
		SessionState sessionState = httpSession != null ? (SessionState) httpSession.getAttribute(SessionManager.SESSION_STATE_ATTRIBUTE) : null;
		if (sessionState == null || !sessionState.hasValidCredentials()) {
			try {
				session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Authentication Required"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		NotificationService.addEndpoint(this);

		this.session.addMessageHandler(new NotificationMessageHandler());
		
		messageSenderThread = new Thread(new NotificationMessageSender());
		messageSenderThread.start();
	}
	
	// connection closed: unsubscribe and stop the sender thread
	public void onClose(Session session, CloseReason closeReason) {
		if (DEBUG) Log.debug("WebsocketEndpoint.onClose[session:"+session.getId()+"] closed because of:" + closeReason);
		NotificationService.removeEndpoint(this);
		isRunning = false;
		if (messageSenderThread != null) {
			messageSenderThread.interrupt();
			messageSenderThread = null;
		}
	}
	
	public void onError(Session session, Throwable throwable) {
		if (DEBUG) Log.debug("WebsocketEndpoint.onError[session:"+session.getId()+"]: "+throwable.getMessage()+"'");
		throwable.printStackTrace();
	}
	
	@Override
	public Object serializeToJSON() {
		JSONObject json = new JSONObject();
		json.put("session", session.getId());
		json.put("filters", notificationFilters);
		json.put("queue_size", messageQueue.size());
		return json;
	}	
}
