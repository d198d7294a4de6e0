/*
 * ServerObject mapped with DbColumn and starting at ID -1; chatUserID and chatChannelID are
 * Integer, so the one that is not used can be null. The two name fields have no DbColumn
 * annotation.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the chatMessageBox table: a user's conversation with another user or in a channel. */
public class SChatMessageBox extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public int userID;
	@DbColumn public Integer chatUserID;
	@DbColumn public Integer chatChannelID;
	@DbColumn public long lastUpdated;
	@DbColumn public int unread;

	/** Name of the channel or of the other user, read with the row. */
	public String chatChannelName;
	public String chatUserName;

	public SChatMessageBox() {
		super(-1);
	}
}
