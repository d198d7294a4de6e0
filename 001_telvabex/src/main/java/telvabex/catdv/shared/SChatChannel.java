/*
 * ServerObject with each stored field marked DbColumn; the constructor starts the ID at -1, and
 * toString returns the name. The linked-object fields are Integer, so a channel with no linked
 * object can hold null in both.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the chatChannel table; a channel may be linked to an object (linkedObjectClassID, linkedObjectID). */
public class SChatChannel extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public String name;
	@DbColumn public int createdByUserID;
	@DbColumn public long createdDate;
	@DbColumn public long lastUpdated;
	@DbColumn public String message;
	@DbColumn public boolean isPrivate;
	@DbColumn public String visibility;
	@DbColumn public Integer linkedObjectClassID;
	@DbColumn public Integer linkedObjectID;

	public SChatChannel() {
		super(-1);
	}

	@Override
	public String toString() {
		return name;
	}
}
