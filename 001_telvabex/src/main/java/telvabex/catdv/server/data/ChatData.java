/*
 * Implements chat on top of the SQL repository: channels, messages, and per-user message boxes
 * that each track one conversation (a direct chat with another user or a channel) with an unread
 * count. Records with a negative ID are new and get an ID from repository.getNextID on save;
 * otherwise they are updated, with lastUpdated stamped either way. getOrCreateChatMessageBox
 * resolves the sender and recipient by name and finds or creates the matching box, delegating to
 * getOrCreateLinkedMessageBox when the chat is tied to a catalog, clip or custom object.
 * postChatMessage stores a message from a box and broadcasts a chat.message notification.
 */
package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.notifications.Notification;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SChatChannel;
import telvabex.catdv.shared.SChatMessage;
import telvabex.catdv.shared.SChatMessageBox;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SCustomObject;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

public class ChatData {
	/**
	 * Carries only the IDs of the message and its endpoints, not the message text.
	 */
	public static class ChatMessageNotification extends Notification { 
		public ChatMessageNotification(SChatMessage message) {
			super("chat.message");
			messageID = message.ID;
			fromUserID = message.fromUserID;
			toUserID = message.toUserID;
			toChannelID = message.toChannelID;
		}

		public int messageID;
		/**
		 * Sender and recipient fields are left out of the serialised notification when they are
		 * null.
		 */
		@DoNotSerializeIfNull public Integer fromUserID;
		@DoNotSerializeIfNull public Integer toUserID;
		@DoNotSerializeIfNull public Integer toChannelID;
	}

	public static List<SChatChannel> getChatChannels(DataContext context, String name, Integer linkedObjectClassID, Integer linkedObjectID) {
		SQLRepository repository = context.getRepository();
		return repository.getChatChannels(name, linkedObjectClassID, linkedObjectID);
	}
	public static SChatChannel getChatChannel(DataContext context, int channelID) {
		SQLRepository repository = context.getRepository();
		return repository.getChatChannel(channelID);
	}
	public static void saveChatChannel(DataContext context, SChatChannel sChannel) {
    	SQLRepository repository = context.getRepository();
    	// A negative ID marks a new channel: it gets the next ID, the current user as creator, and
    	// one timestamp for both createdDate and lastUpdated.
    	if(sChannel.ID<0) {
    		sChannel.ID = repository.getNextID();
    		sChannel.createdByUserID = context.getCurrentUserID();
    		sChannel.createdDate = sChannel.lastUpdated = System.currentTimeMillis();
    		repository.insertChatChannel(sChannel);
    	} else {
    		sChannel.lastUpdated = System.currentTimeMillis();
    		repository.updateChatChannel(sChannel);
    	}
	}
	public static int deleteChatChannel(DataContext context, Integer channelId) {
		SQLRepository repository = context.getRepository();
		return repository.deleteChatChannel(channelId);
	}

	public static List<SChatMessage> getChatMessages(DataContext context, int messageBoxID, boolean markAsRead) {
		SChatMessageBox sChatMessageBox = getChatMessageBox(context, messageBoxID);
		// An unknown box ID is rejected with IllegalArgumentException rather than returning an
		// empty list.
		if(null==sChatMessageBox) {
			throw new IllegalArgumentException("Invlalid messageBoxID:" + messageBoxID);
		}
		return getChatMessages(context, sChatMessageBox, markAsRead);
	}
	public static List<SChatMessage> getChatMessages(DataContext context, SChatMessageBox sChatMessageBox, boolean markAsRead) {
		SQLRepository repository = context.getRepository();
		List<SChatMessage> messages;
		// A box with a chatUserID is a direct conversation, read between the current user and that
		// user; otherwise the channel's messages are read.
		if(null != sChatMessageBox.chatUserID) {
			messages = repository.getDirectMessages(context.getCurrentUserID(), sChatMessageBox.chatUserID);
		} else {
			messages = repository.getChannelMessages(sChatMessageBox.chatChannelID);
		}
		if(markAsRead) {
			// Marking as read zeroes the unread count and writes the box straight to the
			// repository, so lastUpdated is not touched as it would be by saveChatMessageBox.
			sChatMessageBox.unread = 0;
			repository.updateChatMessageBox(sChatMessageBox);
		}
		return messages;
	}
	public static SChatMessage getChatMessage(DataContext context, int chatMessageID) {
		SQLRepository repository = context.getRepository();
		return repository.getChatMessage(chatMessageID);
	}
	/**
	 * The sender is the fromUserID argument, not the box owner, while the destination channel or
	 * user is copied from the box.
	 */
	public static int postChatMessage(DataContext context, int fromUserID, SChatMessageBox sChatMessageBox, int messageType, String messageText) {
		SQLRepository repository = context.getRepository();
		SChatMessage message = new SChatMessage();
		message.ID = repository.getNextID();
		message.toChannelID = sChatMessageBox.chatChannelID;
		message.fromUserID = fromUserID;
		message.toUserID = sChatMessageBox.chatUserID;
		message.replyToMessageID = null;
		message.postedDate = System.currentTimeMillis();
		message.messageType = messageType;
		message.message = messageText;

		// Make sure the recipient of a direct message has a message box for the sender
		if(null != message.toUserID) {
			// The lookup is from the recipient's side: the owner is toUserID and the chat partner
			// is fromUserID, so a first direct message creates the reverse box with nothing
			// unread.
			SChatMessageBox recipientMessageBox = repository.getChatMessageBox(message.toUserID, message.fromUserID, null);
			if(null == recipientMessageBox) {
				recipientMessageBox = new SChatMessageBox();
				recipientMessageBox.ID = repository.getNextID();
				recipientMessageBox.userID = message.toUserID;
				recipientMessageBox.chatUserID = message.fromUserID;
				recipientMessageBox.lastUpdated = System.currentTimeMillis();
				recipientMessageBox.unread = 0;
				repository.insertChatMessageBox(recipientMessageBox);
			}
		}

		// The notification goes out only after the repository call returns, carrying the ID
		// assigned above.
		int result = repository.postChatMessage(message);

		NotificationService.sendNotification(context, new ChatMessageNotification(message));
		return result;
	}
	public static int deleteChatMessage(DataContext context, int channelMessageID) {
		SQLRepository repository = context.getRepository();
		return repository.deleteChatMessage(channelMessageID);
	}

	public static List<SChatMessageBox> getChatMessageBoxes(DataContext context, boolean includeLinked) {
		SQLRepository repository = context.getRepository();
		int userID = context.getCurrentUserID();
		return repository.getChatMessageBoxes(userID, includeLinked);
	}
	public static SChatMessageBox getChatMessageBox(DataContext context, int messageBoxID) {
		SQLRepository repository = context.getRepository();
		return repository.getChatMessageBox(messageBoxID);
	}
	public static SChatMessageBox getOrCreateChatMessageBox(CatDVRestRequestContext context, String fromUser, String toUser, String toChannel, Integer linkedObjectClassID, Integer linkedObjectID) throws Exception {
		int fromUserID;
		// Only an admin may name a different sender; for anyone else fromUser is ignored and the
		// current user sends.
		if(null != fromUser && context.getCurrentUser().isAdmin()) {
			SUser user = PermissionsData.getUserByName(context, fromUser);
			if(null == user) {
				throw new NotFoundException("Chat sender '" + fromUser + "'");
			}
			fromUserID = user.ID;
		} else {
			fromUserID = context.getCurrentUserID();
		}
		// A linked object, when both its class and ID are given, takes precedence over toUser and
		// toChannel; toUser in turn takes precedence over toChannel.
		if(null!=linkedObjectClassID && null!=linkedObjectID) {
			return getOrCreateLinkedMessageBox(context, fromUserID, linkedObjectClassID, linkedObjectID, toChannel);
		}
		SQLRepository repository = context.getRepository();

		Integer toUserID = null;
		Integer toChannelID = null;

		String userName = null;
		String channelName = null;

		if(null != toUser) {
			SUser user = PermissionsData.getUserByName(context, toUser);
			if(null == user) {
				throw new NotFoundException("Chat recipient '" + toUser + "'");
			}
			toUserID = user.ID;
			userName = user.name;
			channelName = "@" + user.name;
		} else if(null != toChannel) {
			// Name lookup may return several channels; the first one is used.
			List<SChatChannel> sChatChannels = repository.getChatChannels(toChannel, null, null);
			if(sChatChannels.size()==0) {
				throw new NotFoundException("Chat channel '" + toChannel + "'");
			}
			toChannelID = sChatChannels.get(0).ID;
			channelName = "#" + sChatChannels.get(0).name;
		} else {
			throw new IllegalArgumentException("Missing recipient user/channel");
		}

		// A fresh box is saved without the duplicate check, since this lookup has just found none
		// for the same owner, user and channel.
		SChatMessageBox sMessageBox = repository.getChatMessageBox(fromUserID, toUserID, toChannelID);
		if(null == sMessageBox) {
			sMessageBox = new SChatMessageBox();
			sMessageBox.userID = fromUserID;
			sMessageBox.chatUserID = toUserID;
			sMessageBox.chatChannelID = toChannelID;
			sMessageBox.unread = 0;
			sMessageBox.chatChannelName = channelName;
			sMessageBox.chatUserName = userName;
			saveChatMessageBox(context, sMessageBox, false);
		}
		return sMessageBox;
	}
	/**
	 * Finds the chat channel tied to an object, matching channelName case-insensitively when given
	 * or taking the first tied channel otherwise, and creates a private channel named channelName
	 * or the object's name when none matches. The sender's box for that channel is then found or
	 * created, always labelled "#" plus the object's name even if the channel was named
	 * differently.
	 */
	public static SChatMessageBox getOrCreateLinkedMessageBox(CatDVRestRequestContext context, int fromUserID, Integer linkedObjectClassID, Integer linkedObjectID, String channelName) throws Exception {
		SQLRepository repository = context.getRepository();
		String linkedObjectName = getLinkedObject(context, linkedObjectClassID, linkedObjectID);
		// A missing object is reported as NotFoundException before any channel is created.
		if(null==linkedObjectName) {
			throw new NotFoundException("Linked object linkedObjectClassID:" + linkedObjectClassID + ", linkedObjectID:" + linkedObjectID);
		}
		SChatChannel sLinkedChatChannel = null;
		List<SChatChannel> sChatChannels = repository.getChatChannels(null, linkedObjectClassID, linkedObjectID);
		if(sChatChannels.size()>0) {
			if(null != channelName) {
				for(SChatChannel channel : sChatChannels) {
					if(channel.name.equalsIgnoreCase(channelName)) {
						sLinkedChatChannel = channel;
						break;
					}
				}
			} else {
				sLinkedChatChannel = sChatChannels.get(0);
			}
		}
		if(null == sLinkedChatChannel) {
			sLinkedChatChannel = new SChatChannel();
			sLinkedChatChannel.name = ( (null != channelName) ? channelName : linkedObjectName );
			sLinkedChatChannel.message = null;
			sLinkedChatChannel.isPrivate = true;
			sLinkedChatChannel.visibility = null;
			sLinkedChatChannel.linkedObjectClassID = linkedObjectClassID;
			sLinkedChatChannel.linkedObjectID = linkedObjectID;
			saveChatChannel(context, sLinkedChatChannel);
		}

		SChatMessageBox sMessageBox = repository.getChatMessageBox(fromUserID, null, sLinkedChatChannel.ID);
		if(null == sMessageBox) {
			sMessageBox = new SChatMessageBox();
			sMessageBox.userID = fromUserID;
			sMessageBox.chatChannelID = sLinkedChatChannel.ID;
			sMessageBox.chatUserID = null;
			sMessageBox.unread = 0;
			sMessageBox.chatChannelName = "#" + linkedObjectName;
			sMessageBox.chatUserName = null;
			saveChatMessageBox(context, sMessageBox, false);
		}
		return sMessageBox;
	}
	/**
	 * checkExists makes an insert fail with RuntimeException when the same owner already has a box
	 * for that user and channel; updates skip the check.
	 */
	public static void saveChatMessageBox(DataContext context, SChatMessageBox sMessageBox, boolean checkExists) {
		SQLRepository repository = context.getRepository();
		if(sMessageBox.ID<0) {
			if(checkExists) {
				SChatMessageBox existingMessageBox = repository.getChatMessageBox(sMessageBox.userID, sMessageBox.chatUserID, sMessageBox.chatChannelID);
				if(null != existingMessageBox) {
					throw new RuntimeException("MessageBox already exists");
				}
			}
			sMessageBox.ID = repository.getNextID();
			sMessageBox.lastUpdated = System.currentTimeMillis();
			repository.insertChatMessageBox(sMessageBox);
		} else {
			sMessageBox.lastUpdated = System.currentTimeMillis();
			repository.updateChatMessageBox(sMessageBox);
		}
	}
	public static int deleteChatMessageBox(DataContext context, int messageBoxID) {
		SQLRepository repository = context.getRepository();
		return repository.deleteChatMessageBox(messageBoxID);
	}
	
	// Returns the name of the linked object, or null if it does not exist
	private static String getLinkedObject(CatDVRestRequestContext context, int linkedObjectClassID, int linkedObjectID) {
		SQLRepository repository = context.getRepository();
		// Class 1 resolves to a catalog, 2 to a clip, and any class from 100 up to a custom object
		// looked up by ID alone; every other class gives null, which the caller treats as not
		// found.
		switch(linkedObjectClassID) {
		case 1: {
			SCatalog sCatalog = repository.getCatalog(linkedObjectID, false);
			return (null != sCatalog) ? sCatalog.name : null;
		}
		case 2: {
			SClip sClip = repository.getClipNoMetadata(linkedObjectID);
			return (null != sClip) ? sClip.name : null;
		}
		default:
			if(linkedObjectClassID>=100) {
				SCustomObject sCustomObject = repository.getCustomObject(linkedObjectID, false, null);
				return (null != sCustomObject) ? sCustomObject.name : null;
			}
			break;
		}
		return null;
	}
	
	
}
