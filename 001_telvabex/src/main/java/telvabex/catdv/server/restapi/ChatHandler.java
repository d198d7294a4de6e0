/*
 * Serves the chat REST endpoints by mapping GET, POST, PUT and DELETE requests onto ChatData calls
 * and wrapping the results in REST DTOs. Each method routes on the first path selector
 * ("channels", "messages" or "boxes"), then on the number of path elements and their literal
 * segments. Element 2 holds a numeric channel, message or box ID, and element 4 holds a message ID
 * inside a box. A referenced record is always fetched before it is returned or changed, so a
 * missing ID gives NotFoundException rather than reaching the update or delete.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.ChatData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.restapi.dto.misc.ChatChannel;
import telvabex.catdv.server.restapi.dto.misc.ChatMessage;
import telvabex.catdv.server.restapi.dto.misc.ChatMessageBox;
import telvabex.catdv.shared.SChatChannel;
import telvabex.catdv.shared.SChatMessage;
import telvabex.catdv.shared.SChatMessageBox;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;

public class ChatHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
	
	@Override
	protected Object processGet( CatDVRestRequestContext context ) throws Exception {
		
		// Built before routing because only the box-message listing uses it, for its filter, its
		// "linked" include flag and the PartialResultSet.
		StdQueryParams params = new StdQueryParams(context);
		String[] pathElements = context.getPathElements();
		String firstSelector = context.getFirstSelector();
		if (firstSelector == null)
			throw new NotFoundException(context);

		if (firstSelector.equals("channels")) {
			
			if (pathElements.length == 3) {
				// Integer.parseInt throws NumberFormatException for a non-numeric ID; this is not
				// turned into NotFoundException.
				int channelID = Integer.parseInt(pathElements[2]);
				SChatChannel sChannel = ChatData.getChatChannel(context, channelID);
				if (sChannel == null)
					throw new NotFoundException(context);
				return new ChatChannel(context, sChannel);
			}
			
			// Without an ID, the optional name, linked class and linked object parameters are
			// passed to ChatData as filters for the channel list.
			String name = context.getParameter("name");
			Integer linkedObjectClassID = ObjectClassData.getClassIDFromClassIdentifier(context, context.getParameter("linkedObjectClass"));
			Integer linkedObjectID = context.getIntegerParameter("linkedObjectID");
			List<SChatChannel> sChannels = ChatData.getChatChannels(context, name, linkedObjectClassID, linkedObjectID);
			List<ChatChannel> channels = new ArrayList<ChatChannel>();
			for (SChatChannel sChannel : sChannels) {
				channels.add(new ChatChannel(context, sChannel));
			}
			return channels;
			
		} else if (firstSelector.equals("messages")) {
			
			if (pathElements.length == 3) {
				int messageID = Integer.parseInt(pathElements[2]);
				SChatMessage sMessage = ChatData.getChatMessage(context, messageID);
				if (sMessage == null)
					throw new NotFoundException(context);
				// The sender's user record is looked up separately and passed in with the message,
				// and the same pairing is used wherever a ChatMessage is built.
				return new ChatMessage(sMessage, PermissionsData.getUser(context, sMessage.fromUserID));
			} else {
				throw new NotFoundException(context);
			}
			
		} else if (firstSelector.equals("boxes")) {

			// Matches boxes/{id}/messages, where element 2 is the box ID and element 3 is the
			// literal "messages".
			if (pathElements.length == 4 && pathElements[1].equals("boxes") && pathElements[3].equals("messages")) {
				
				int messageBoxID = Integer.parseInt(pathElements[2]);
				// The filter is lowercased once here, and matchesFilter lowercases each message,
				// so matching ignores case.
				String filter = params.filter != null ? params.filter.toLowerCase() : null;
				SChatMessageBox sMessageBox = ChatData.getChatMessageBox(context, messageBoxID);
				if (sMessageBox == null)
					throw new NotFoundException(context);
		
				// Messages are filtered in this loop before PartialResultSet sees them, so params
				// applies to the filtered list and not to the whole box.
				List<SChatMessage> sMessages = ChatData.getChatMessages(context, sMessageBox, true);
				List<ChatMessage> messages = new ArrayList<ChatMessage>();
				for (SChatMessage sMessage : sMessages) {
					if (filter != null && !matchesFilter(sMessage, filter))
						continue;
					messages.add(new ChatMessage(sMessage, PermissionsData.getUser(context, sMessage.fromUserID)));
				}

				return new PartialResultSet<ChatMessage>(params, messages);
				
			} else if (pathElements.length == 3 && pathElements[1].equals("boxes")) {
				
				int messageBoxID = Integer.parseInt(pathElements[2]);
				SChatMessageBox sMessageBox = ChatData.getChatMessageBox(context, messageBoxID);
				if (sMessageBox == null)
					throw new NotFoundException(context);
				return new ChatMessageBox(sMessageBox);
				
			} else {
				
				Integer linkedObjectClassID = ObjectClassData.getClassIDFromClassIdentifier(context, context.getParameter("linkedObjectClass"));
				Integer linkedObjectID = context.getIntegerParameter("linkedObjectID");
				String channelName = context.getParameter("name");
				
				// A linked box is only resolved when both the class and the object ID are present.
				// It is fetched or created for the current user, so this GET can create a box. If
				// either value is missing, the request falls through to the plain listing.
				if (linkedObjectClassID != null && linkedObjectID != null) {
					
					SChatMessageBox sMessageBox = ChatData.getOrCreateLinkedMessageBox(context, context.getCurrentUserID(), linkedObjectClassID, linkedObjectID, channelName);
					return new ChatMessageBox(sMessageBox);
					
				} else {
					
					// Linked boxes are left out of the listing unless the request includes
					// "linked".
					boolean includeLinked = params.includes("linked");
					List<SChatMessageBox> sMessageBoxes = ChatData.getChatMessageBoxes(context, includeLinked);
					List<ChatMessageBox> messageBoxes = new ArrayList<ChatMessageBox>();
					for (SChatMessageBox sMessageBox : sMessageBoxes) {
						messageBoxes.add(new ChatMessageBox(sMessageBox));
					}
					return messageBoxes;
				
				}

			}
			
		} else {
			
			throw new NotFoundException(context);
			
		}
	}

	// Only plain text messages (type 1) are searched
	private boolean matchesFilter( SChatMessage sMessage, String filter ) {
		// Example: filter "hello" matches a type 1 message "Say HELLO" because both sides are
		// lowercased. A non-text message never matches while a filter is set.
		return (sMessage.messageType == 1) && sMessage.message.toLowerCase().contains(filter);
	}

	@Override
	protected Object processPost( CatDVRestRequestContext context, PostData postData ) throws Exception {
		
		String[] pathElements = context.getPathElements();
		String firstSelector = context.getFirstSelector();

		if (firstSelector == null) {
			
			// A POST with no selector carries its own addressing, using a sender, a user or
			// channel recipient, and optional linked-object fields. The box is resolved from those
			// fields rather than from the path.
			JSONObject jsonAddressedMessage = postData.getJSONObject();
			String fromUser = jsonAddressedMessage.getString("fromUser");
			String toUser = jsonAddressedMessage.getString("toUser");
			String toChannel = jsonAddressedMessage.getString("toChannel");
			Integer linkedObjectClassID = ObjectClassData.getClassIDFromClassIdentifier(context, jsonAddressedMessage.getString("linkedObjectClass"));
			Integer linkedObjectID = jsonAddressedMessage.getInteger("linkedObjectID");
			// messageType defaults to "text" when it is absent.
			int messageType = ChatMessage.getMessageType(jsonAddressedMessage.getString("messageType", "text"));
			String messageText;
			// Type 1 messages store the "message" field as a plain string. Any other type stores
			// the field's value serialized as JSON text, so structured payloads survive as a
			// string.
			if (messageType == 1) {
				messageText = jsonAddressedMessage.getString("message");			
			} else {
				messageText = JSONSerializer.serialise(jsonAddressedMessage.get("message"), true);
			}
			
			SChatMessageBox sMessageBox = ChatData.getOrCreateChatMessageBox(context, fromUser, toUser, toChannel, linkedObjectClassID, linkedObjectID);
			// The message is posted as the resolved box's userID, not as the current user. The
			// boxes/{id}/messages path below does the opposite.
			return ChatData.postChatMessage(context, sMessageBox.userID, sMessageBox, messageType, messageText);
			
		} else if (firstSelector.equals("channels")) {

			JSONObject jsonChannel = postData.getJSONObject();
			// The JSON is converted to a channel, saved, and then returned from the same object.
			SChatChannel sChannel = ChatChannel.toSChannel(context, jsonChannel);
			ChatData.saveChatChannel(context, sChannel);
			return new ChatChannel(context, sChannel);
			
		} else if (firstSelector.equals("boxes")) {
			
			// Posting to boxes/{id}/messages checks that the box exists before reading the body,
			// so an unknown box fails without parsing the JSON.
			if (pathElements.length == 4 && pathElements[1].equals("boxes") && pathElements[3].equals("messages")) {
		
				int messageBoxID = Integer.parseInt(pathElements[2]);
				SChatMessageBox sMessageBox = ChatData.getChatMessageBox(context, messageBoxID);
				if (sMessageBox == null)
					throw new NotFoundException(context);
				
				JSONObject jsonMessage = postData.getJSONObject();
				int messageType = ChatMessage.getMessageType(jsonMessage.getString("messageType", "text"));
				String messageText;
				if (messageType == 1) {
					messageText = jsonMessage.getString("message");			
				} else {
					messageText = JSONSerializer.serialise(jsonMessage.get("message"), true);
				}
				// This path posts as the current user, unlike the addressed POST above.
				return ChatData.postChatMessage(context, context.getCurrentUserID(), sMessageBox, messageType, messageText);
				
			} else {
			
				JSONObject jsonMessageBox = postData.getJSONObject();
				SChatMessageBox sMessageBox = ChatMessageBox.toSChatMessageBox(context, jsonMessageBox);
				// Any box POST that is not boxes/{id}/messages is treated as creating a box from
				// the JSON body.
				ChatData.saveChatMessageBox(context, sMessageBox, true);
				return new ChatMessageBox(sMessageBox);
				
			}
			
		} else {
			
			throw new NotFoundException(context);
			
		}
	}

	@Override
	protected Object processPut( CatDVRestRequestContext context, PostData postData ) throws Exception {
		
		String[] pathElements = context.getPathElements();
		String firstSelector = context.getFirstSelector();

		if (firstSelector == null) {
			
			throw new NotFoundException(context);
			
		} else if (firstSelector.equals("channels")) {
			
			if (pathElements.length == 3) {
				
				int channelId = Integer.parseInt(pathElements[2]);
				SChatChannel sChannel = ChatData.getChatChannel(context, channelId);
				if (sChannel == null)
					throw new NotFoundException(context);
				
				JSONObject jsonChannel = postData.getJSONObject();
				// The JSON fields are applied onto the loaded channel, which is then saved whole
				// and returned.
				ChatChannel.applyUpdate(context, jsonChannel, sChannel);
				ChatData.saveChatChannel(context, sChannel);
				return new ChatChannel(context, sChannel);
				
			} else {
				
				throw new NotFoundException(context);
				
			}
			
		} else if (firstSelector.equals("boxes")) {
			
			// Matches boxes/{id}/messages/{messageID}. The message is looked up by the ID in
			// element 4 alone.
			if (pathElements.length == 5 && pathElements[1].equals("boxes") && pathElements[3].equals("messages")) {
				
				int channelMessageID = Integer.parseInt(pathElements[4]);
				SChatMessage sChatMessage = ChatData.getChatMessage(context, channelMessageID);
				if (sChatMessage == null)
					throw new NotFoundException(context);
				
				JSONObject jsonChatMessage = postData.getJSONObject();
				ChatMessage.applyUpdate(context, jsonChatMessage, sChatMessage);
				// Saved straight through the repository, unlike channels, which are saved through
				// ChatData.
				context.getRepository().updateChatMessage(sChatMessage);
				return new ChatMessage(sChatMessage, PermissionsData.getUser(context, sChatMessage.fromUserID));
				
			} else {
				
				return 0;
				
			}
			
		} else {
			
			throw new NotFoundException(context);
			
		}
	}

	@Override
	protected Object processDelete( CatDVRestRequestContext context ) throws Exception {
		
		String[] pathElements = context.getPathElements();
		String firstSelector = context.getFirstSelector();

		if (firstSelector == null) {
			
			throw new NotFoundException(context);
			
		} else if (firstSelector.equals("channels")) {
			
			if (pathElements.length == 3) {
				
				int channelId = Integer.parseInt(pathElements[2]);
				// Fetched only to confirm the channel exists, so a missing ID is reported as
				// NotFoundException. The delete result itself is returned as the response.
				SChatChannel sChannel = ChatData.getChatChannel(context, channelId);
				if (sChannel == null)
					throw new NotFoundException(context);
				
				return ChatData.deleteChatChannel(context, channelId);
				
			} else {
				
				// Deleting a channel without an ID is rejected.
				throw new UnsupportedOperationException();
			}
			
		} else if (firstSelector.equals("boxes")) {
			
			if (pathElements.length == 5 && pathElements[1].equals("boxes") && pathElements[3].equals("messages")) {
				
				throw new UnsupportedOperationException();
				
			} else if (pathElements.length == 3 && pathElements[1].equals("boxes")) {
				
				int messageBoxID = Integer.parseInt(pathElements[2]);
				// The same existence check is applied to boxes before
				// ChatData.deleteChatMessageBox runs.
				SChatMessageBox sMessageBox = ChatData.getChatMessageBox(context, messageBoxID);
				if (sMessageBox == null)
					throw new NotFoundException(context);
		
				return ChatData.deleteChatMessageBox(context, messageBoxID);
				
			} else {
				
				throw new UnsupportedOperationException();
				
			}
			
		} else {
			
			// Any selector other than "channels" or "boxes" cannot be deleted, including
			// "messages".
			throw new NotFoundException(context);
			
		}
	}

}
