/*
 * Maps chat channels between the stored SChatChannel and REST JSON. The constructor turns a stored
 * channel into this DTO, resolving the linked object's class ID to a class identifier through the
 * request context. toSChannel builds a new SChatChannel from posted JSON, stamping the current
 * user and time. applyUpdate edits an existing SChatChannel in place from partial JSON, keeping
 * each value the JSON leaves out.
 */
package telvabex.catdv.server.restapi.dto.misc;

import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SChatChannel;
import telvabex.common.rest.serialization.JSONObject;

public class ChatChannel extends BaseDTO {
	public String name;
	public int createdByUserID;
	public long createdDate;
	public long lastModifiedDate;
	public String message;
	public boolean isPrivate;
	public String visibility;
	public String linkedObjectClass;
	public Integer linkedObjectID;

	public ChatChannel(CatDVRestRequestContext context, SChatChannel channel) {
		super(channel);
		this.name = channel.name;
		this.createdByUserID = channel.createdByUserID;
		this.createdDate = channel.createdDate;
		// The stored lastUpdated value is exposed under the name lastModifiedDate.
		this.lastModifiedDate = channel.lastUpdated;
		this.message = channel.message;
		this.isPrivate = channel.isPrivate;
		this.visibility = channel.visibility;
		this.linkedObjectClass = ObjectClassData.getClassIdentifierFromClassID(context, channel.linkedObjectClassID);
		this.linkedObjectID = channel.linkedObjectID;
	}


	public static SChatChannel toSChannel(CatDVRestRequestContext context, JSONObject jsonChannel) {
		SChatChannel channel = new SChatChannel();

		channel.name = jsonChannel.getString("name");
		// The creator comes from the request context, so any createdByUserID in the JSON is
		// ignored.
		channel.createdByUserID = context.getCurrentUserID();
		channel.createdDate = System.currentTimeMillis();
		// Creation and last-update times share one clock reading, so a new channel starts with
		// both values equal.
		channel.lastUpdated = channel.createdDate;
		channel.message = jsonChannel.getString("message");
		// isPrivate defaults to false when the key is absent.
		channel.isPrivate = jsonChannel.getBoolean("isPrivate", false);
		channel.visibility = jsonChannel.getString("visibility");
		channel.linkedObjectClassID = ObjectClassData.getClassIDFromClassIdentifier(context, jsonChannel.getString("linkedObjectClass"));
		channel.linkedObjectID = jsonChannel.getInteger("linkedObjectID");

		return channel;
	}


	public static void applyUpdate(CatDVRestRequestContext context, JSONObject jsonChannel, SChatChannel channel) {
		channel.name = jsonChannel.getString("name", channel.name);
		// Refreshed on every update, even when the JSON changes nothing else.
		channel.lastUpdated = System.currentTimeMillis();
		channel.message = jsonChannel.getString("message", channel.message);
		channel.isPrivate = jsonChannel.getBoolean("isPrivate", channel.isPrivate);
		channel.visibility = jsonChannel.getString("visibility", channel.visibility);

		// The class identifier is resolved again only when present, so leaving out
		// linkedObjectClass keeps the existing class ID.
		String linkedObjectClassNode = jsonChannel.getString("linkedObjectClass");
		if (linkedObjectClassNode != null) {
			channel.linkedObjectClassID = ObjectClassData.getClassIDFromClassIdentifier(context, linkedObjectClassNode);
		}

		channel.linkedObjectID = jsonChannel.getInteger("linkedObjectID", channel.linkedObjectID);
	}


}
