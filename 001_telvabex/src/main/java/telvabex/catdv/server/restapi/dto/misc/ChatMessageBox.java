/*
 * Represents one user's message box for a chat conversation, either a channel or a direct chat
 * with another user, together with an unread count. The constructor derives the box type and
 * display name from whichever ID is set. toSChatMessageBox builds a new box for the current user
 * from JSON. applyUpdate only refreshes the time and the unread count.
 */
package telvabex.catdv.server.restapi.dto.misc;

import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SChatMessageBox;
import telvabex.common.rest.serialization.JSONObject;

public class ChatMessageBox extends BaseDTO {
	public int userID;
	public String type;
	public String name;
	public Integer chatChannelID;
	public Integer chatUserID;
	public long lastUpdated;
	public int unread;

	public ChatMessageBox(SChatMessageBox messageBox) {
		super(messageBox);
		this.userID = messageBox.userID;
		this.chatUserID = messageBox.chatUserID;
		this.chatChannelID = messageBox.chatChannelID;
		this.lastUpdated = messageBox.lastUpdated;
		this.unread = messageBox.unread;
		// A channel ID takes precedence: when it is set, the box is "channel" and is named after
		// the channel, even if chatUserID is also set; otherwise it is "direct", named after the
		// other user.
		if (messageBox.chatChannelID != null) {
			this.type = "channel";
			this.name = messageBox.chatChannelName;
		}
		else {
			this.type = "direct";  
			this.name = messageBox.chatUserName;
		}
	}


	public static SChatMessageBox toSChatMessageBox(CatDVRestRequestContext context, JSONObject jsonChatMessageBox) {
		SChatMessageBox chatMessageBox = new SChatMessageBox();
		// The owner is always the current user from the context.
		chatMessageBox.userID = context.getCurrentUserID();
		chatMessageBox.chatChannelID = jsonChatMessageBox.getInteger("chatChannelID");
		chatMessageBox.chatUserID = jsonChatMessageBox.getInteger("chatUserID");
		chatMessageBox.lastUpdated = System.currentTimeMillis();
		// unread starts at 0 when the JSON omits it.
		chatMessageBox.unread = jsonChatMessageBox.getInteger("unread", 0);

		return chatMessageBox;
	}


	public static void applyUpdate(CatDVRestRequestContext context, JSONObject jsonChatMessageBox, SChatMessageBox chatMessageBox) {
		// lastUpdated is refreshed on every update. unread is the only value the JSON can change,
		// and it keeps its current value when the key is missing.
		chatMessageBox.lastUpdated = System.currentTimeMillis();
		chatMessageBox.unread = jsonChatMessageBox.getInteger("unread", chatMessageBox.unread);
	}

}
