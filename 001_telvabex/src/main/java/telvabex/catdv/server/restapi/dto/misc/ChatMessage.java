/*
 * Converts chat messages between the stored SChatMessage and REST JSON. Numeric messageType 1 is
 * plain text carried as a string. Types 2 to 6 ("clips", "clipList", "marker", "status", "info")
 * carry JSON, which is deserialised for output and serialised again for storage. The constructor
 * also takes the sender's SUser to add a display name and initials. toSChannelMessage builds a new
 * message from posted JSON, and applyUpdate replaces only the content of an existing one.
 */
package telvabex.catdv.server.restapi.dto.misc;

import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SChatMessage;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.StringUtils;

public class ChatMessage extends BaseDTO
{
	public int fromUserID;
	public Integer toUserID;
	public Integer toChannelID;
	public Integer replyToMessageID;
	public long postedDate;
	public String messageType;
	public Object message;
	public String fromUserName;
	public String fromUserInitials;

	public ChatMessage(SChatMessage message, SUser fromUser) {
		super(message);
		this.fromUserID = message.fromUserID;
		this.toUserID = message.toUserID;
		this.toChannelID = message.toChannelID;
		this.replyToMessageID = message.replyToMessageID;
		this.postedDate = message.postedDate;
		this.messageType = getJsonMessageType(message.messageType);

		// type 1 is plain text, all other types hold serialised JSON
		if (message.messageType == 1)
			this.message = message.message;
		else {
			// If parsing fails, the stack trace is printed and the exception's text becomes the
			// message content, so the DTO is still built.
			try {
				this.message = JSONDeserializer.deserialise(message.message);
			}
			catch (Exception e) {
				e.printStackTrace();
				this.message = e.getMessage();
			}
		}

		// The real name is used when present; a null or empty real name falls back to the user's
		// name.
		this.fromUserName = StringUtils.isNullOrEmpty(fromUser.realname) ? fromUser.name : fromUser.realname;
		this.fromUserInitials = fromUser.getInitials();
	}



	public static SChatMessage toSChannelMessage(CatDVRestRequestContext context, JSONObject jsonMessage) {
		SChatMessage message = new SChatMessage();

		// The sender is the current user from the context, not a value in the JSON.
		message.fromUserID = context.getCurrentUserID();
		message.toUserID = jsonMessage.getInteger("toUserID");
		// Read from the JSON key "channelID".
		message.toChannelID = jsonMessage.getInteger("channelID");
		message.replyToMessageID = jsonMessage.getInteger("replyToMessageID");

		message.postedDate = System.currentTimeMillis();

 		// A missing messageType defaults to "text", which maps to 1.
 		message.messageType = getMessageType(jsonMessage.getString("messageType", "text"));
		
		if (message.messageType == 1)
			message.message = jsonMessage.getString("message");
		else {
			// Non-text content of any JSON shape is stored as its serialised string.
			message.message = JSONSerializer.serialise(jsonMessage.get("message"));
		}


		return message;
	}


	public static void applyUpdate(CatDVRestRequestContext context, JSONObject jsonMessage, SChatMessage message) {
		// Uses the stored type, so an update cannot change a message's type, only its content.
		if (message.messageType == 1)
			message.message = jsonMessage.getString("message");
		else {
			message.message = JSONSerializer.serialise(jsonMessage.get("message"));
		}
	}

	
	/**
	 * Any number outside 2 to 6, including 1, maps to "text".
	 */
	public static String getJsonMessageType(int messageType) {
		switch (messageType) {
		case 2:
			return "clips";
		case 3:
			return "clipList";
		case 4:
			return "marker";
		case 5:
			return "status";
		case 6:
			return "info";
		default:
			return "text";
		}
	}
	

	/**
	 * Inverse of getJsonMessageType, using case-sensitive comparison: "marker" gives 4 and maps
	 * back to "marker", while "Marker" or an unknown name gives 1.
	 */
	public static int getMessageType(String messageType) {
		if (messageType.equals("clips"))
			return 2;
		if (messageType.equals("clipList"))
			return 3;
		if (messageType.equals("marker"))
			return 4;
		if (messageType.equals("status"))
			return 5;
		if (messageType.equals("info"))
			return 6;

		return 1;
	}

}
