/*
 * ServerObject mapped with DbColumn and starting at ID -1; toUserID, toChannelID and
 * replyToMessageID are Integer, so the target that is not used, or a missing reply, can be null.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the chatMessage table: a message to a user or to a channel; type 1 is plain text, others JSON. */
public class SChatMessage extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public int fromUserID;
	@DbColumn public Integer toUserID;
	@DbColumn public Integer toChannelID;
	@DbColumn public Integer replyToMessageID;
	@DbColumn public long postedDate;
	@DbColumn public int messageType;
	@DbColumn public String message;

	public SChatMessage() {
		super(-1);
	}
}
